/*
 * Tests the management endpoints: synchronize-state, which answers in the x-simState header,
 * list-simulations, kill-simulation and download-logs. Besides simulations prepared through the
 * engine, folders made by hand under Engine.workDir at family/simId serve as simulations that
 * exist only as files. All tests share the one engine of the JVM, so each uses its own simIds to
 * stay clear of the others and of PlayIT and PrepareSimulationIT.
 */
package ai.bradalix.crisis.game_engine;

import static ai.bradalix.crisis.game_engine.Engine.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

class ManageIT {

	private static String state(final int simId) throws Exception {
		// A missing header gives null, which then fails the assertEquals against the expected
		// state.
		return new Engine().get("/synchronize-state/example/" + simId).headers().firstValue("x-simState").orElse(null);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> simulations() throws Exception {
		return new ObjectMapper().readValue(new Engine().get("/manage/list-simulations").body(), List.class);
	}

	/** Prepares the simulation, registers the admin and a player and starts it. */
	private static Engine startedSimulation(final int simId) throws Exception {
		// The admin registers without a type and the player as a trader, the same calls that
		// answer 0 in PlayIT; start is sent as a POST.
		Engine.prepare("example", 1, simId);
		final Engine admin = new Engine();
		admin.play("a" + simId, "method=register");
		new Engine().play("u" + simId, "method=register&type=trader");
		admin.post("/play/a" + simId + "?method=start");
		return admin;
	}

	@Test
	void downloadLogsZipsTheLogFolderAndReleasesTheSimulation() throws Exception {
		final Engine admin = startedSimulation(30);
		// Waiting for step 1 means TradersModel.start() has run and written its first line to
		// model.log before the simulation is stopped.
		eventually(() -> ((Number) admin.play("a30", "method=currentStep").get("simulationResponse")).longValue() >= 1);
		admin.play("a30", "method=stop");

		final ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(new Engine().download("/download-logs/example/30").body()));
		final ZipEntry entry = zip.getNextEntry();
		// The zip's first entry must be model.log, whose text begins with the line
		// TradersModel.start() writes for its 3 traders.
		assertEquals("model.log", entry.getName());
		assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).startsWith("Started with 3 traders"));

		// The release happens after the download has answered, so the folder's removal is polled
		// for; the simulation then reports CLOSED.
		eventually(() -> !Files.exists(Engine.workDir.resolve("example/30")));
		assertEquals("CLOSED", state(30));
	}

	@Test
	void synchronizeStateFollowsTheSimulation() throws Exception {
		Engine.prepare("example", 1, 31);
		// Prepared but not started gives INITIALIZED, started gives RUNNING and stopped gives
		// STOPPED.
		assertEquals("INITIALIZED", state(31));
		final Engine admin = startedSimulation(32);
		assertEquals("RUNNING", state(32));
		admin.play("a32", "method=stop");
		assertEquals("STOPPED", state(32));

		final Path stray = Files.createDirectories(Engine.workDir.resolve("example/555"));
		// A folder holding only the logger config file, never prepared, reports FILES_ONLY, while
		// simId 556, with no folder and no preparation, reports CLOSED.
		Files.createFile(stray.resolve("simple.model.logger.config"));
		assertEquals("FILES_ONLY", state(555));
		assertEquals("CLOSED", state(556));
	}

	@Test
	void listSimulationsShowsRegisteredAndStraySimulations() throws Exception {
		Engine.prepare("example", 1, 33);
		Files.createDirectories(Engine.workDir.resolve("example/557"));

		final List<Map<String, Object>> simulations = simulations();
		// Jackson reads small JSON integers as Integer, so the parsed maps can equal Map.of with
		// int values; the empty folder 557 is listed with modelId 0.
		assertTrue(simulations.contains(Map.of("familyId", "example", "modelId", 1, "simId", 33, "state", "INITIALIZED")), simulations.toString());
		assertTrue(simulations.contains(Map.of("familyId", "example", "modelId", 0, "simId", 557, "state", "FILES_ONLY")), simulations.toString());
		assertFalse(simulations.stream().anyMatch(simulation -> "download".equals(simulation.get("familyId"))));
	}

	@Test
	void killSimulationReleasesRegisteredAndStraySimulations() throws Exception {
		startedSimulation(34);
		Files.createDirectories(Engine.workDir.resolve("example/558"));

		// A running simulation and a bare folder are both killed with a 200 answer.
		assertEquals(200, new Engine().get("/manage/kill-simulation/example/34").statusCode());
		assertEquals(200, new Engine().get("/manage/kill-simulation/example/558").statusCode());

		// The removal is asynchronous, so the list is polled until neither simId 34 nor 558
		// appears.
		eventually(() -> simulations().stream().noneMatch(simulation -> List.of(34, 558).contains(simulation.get("simId"))));
		assertEquals("CLOSED", state(34));
		// A user hash of the killed simulation then gets status 800, the same code PlayIT sees
		// after a stop.
		assertEquals(800, new Engine().play("u34", "method=isStarted").get("statusCode"));
	}
}
