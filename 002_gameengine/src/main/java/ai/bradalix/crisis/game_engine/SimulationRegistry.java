/*
 * Keeps running simulations findable by numeric id, by user hash and by admin hash, using three
 * maps that point at the same SimulationInfo objects. Every method synchronizes on the registry
 * instance, so an insert or a removal updates all three maps as one step with respect to the other
 * calls.
 */
package ai.bradalix.crisis.game_engine;

import java.util.HashMap;
import java.util.Map;

public class SimulationRegistry {

	Map<Integer,SimulationInfo> simulationRegistry = new HashMap<>();
	Map<String,SimulationInfo> byUserHash = new HashMap<>();
	Map<String,SimulationInfo> byAdminHash = new HashMap<>();
	
	public synchronized SimulationInfo putSimulation(Integer simId,SimulationInfo simulationInfo) {
		byUserHash.put(simulationInfo.userHash,simulationInfo);
		byAdminHash.put(simulationInfo.adminHash,simulationInfo);
		// Returns the object previously stored under simId, or null if there was none.
		return simulationRegistry.put(simId,simulationInfo);
	}
	
	public synchronized SimulationInfo removeSimulation(Integer simId) {
		// Removal is driven by the id map, and the stored object's own hashes choose which entries
		// to drop from the two hash maps.
		SimulationInfo removed = simulationRegistry.remove(simId);
		if (removed != null) {
			byUserHash.remove(removed.userHash);
			byAdminHash.remove(removed.adminHash);
		}
		return removed;
	}
	
	public synchronized SimulationInfo getSimulation(Integer simId) {
		return simulationRegistry.get(simId);
	}

	public synchronized SimulationInfo getSimulationByUserHash(String userHash) {
		return byUserHash.get(userHash);
	}
	
	public synchronized SimulationInfo getSimulationByAdminHash(String adminHash) {
		return byAdminHash.get(adminHash);
	}
}
