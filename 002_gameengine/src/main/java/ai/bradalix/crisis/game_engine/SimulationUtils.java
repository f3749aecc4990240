/*
 * Tears down a simulation in the background. It removes the simulation's join and admin URL
 * patterns from the shared handler mapping, deletes its working directory at
 * workdir/familyId/simId, and then drops it from the registry. The familyId argument is used only
 * when the registry no longer holds the simulation.
 */
package ai.bradalix.crisis.game_engine;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;

@Component
public class SimulationUtils {

	@Autowired SimulationRegistry simulationRegistry;
	@Autowired
	private SimpleUrlHandlerMapping simpleUrlHandlerMapping;
	@Value("${workdir}") private String workDir;
	
	@Async
	public void releaseSimulation(int simId, String familyId) throws IOException {
		SimulationInfo simulationInfo = simulationRegistry.getSimulation(simId);
		if (simulationInfo != null) {
			// Locking the mapping keeps the URL map edit and the re-initialisation that
			// re-registers handlers from it together, for other threads that lock the same object.
			synchronized (simpleUrlHandlerMapping) {
				simpleUrlHandlerMapping.getUrlMap().remove("/join/" + simulationInfo.userHash + "/**");
				simpleUrlHandlerMapping.getUrlMap().remove("/admin/" + simulationInfo.adminHash + "/**");
				simpleUrlHandlerMapping.initApplicationContext();
			}
		}
		Path simDir = Paths.get(workDir,simulationInfo == null ? familyId : simulationInfo.familyId,String.valueOf(simId));
		FileUtils.deleteDirectory(simDir.toFile());
		// The registry entry is removed only after the directory is deleted, so an IOException
		// from the delete leaves the simulation registered.
		if (simulationInfo != null) simulationRegistry.removeSimulation(simId);
	}
}
