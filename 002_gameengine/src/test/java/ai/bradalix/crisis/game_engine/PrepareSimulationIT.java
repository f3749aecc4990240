/*
 * Checks the result code that prepare-sim gives in its X-PETIIResultCode header, and the pages a
 * prepared simulation serves under its user and admin hashes. It uses simIds 7 to 11 of the shared
 * engine.
 */
package ai.bradalix.crisis.game_engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class PrepareSimulationIT {

	private static String resultCode(final HttpResponse<String> response) {
		return response.headers().firstValue("X-PETIIResultCode").orElse(null);
	}

	@Test
	void preparedSimulationServesItsPlayerAndAdminPages() throws Exception {
		assertEquals("Success", resultCode(Engine.prepare("example", 1, 7)));

		final HttpResponse<String> join = new Engine().get("/join/u7");
		assertEquals(200, join.statusCode());
		// The client follows redirects, so the response URI is the page finally reached,
		// /join/u7/index.html.
		assertTrue(join.uri().getPath().endsWith("/join/u7/index.html"), join.uri().toString());
		assertTrue(join.body().contains("<title>Traders</title>"), join.body());

		final HttpResponse<String> admin = new Engine().get("/admin/a7");
		assertTrue(admin.uri().getPath().endsWith("/admin/a7/admin.html"), admin.uri().toString());
		assertTrue(admin.body().contains("<title>Traders admin</title>"), admin.body());
	}

	@Test
	void prepareRefusesATakenIdAndWhatThePortalLacks() throws Exception {
		assertEquals("Success", resultCode(Engine.prepare("example", 1, 8)));
		// Preparing simId 8 a second time is refused; an unknown family, and model 42 of a known
		// family, are reported as missing.
		assertEquals("SimulationIdAlreadyExists", resultCode(Engine.prepare("example", 1, 8)));
		assertEquals("MissingModelFamily", resultCode(Engine.prepare("nosuchfamily", 1, 9)));
		assertEquals("MissingModel", resultCode(Engine.prepare("example", 42, 10)));
		// A text file named broken.zip is written under the work dir's broken folder before family
		// broken is prepared, and the prepare still gives MissingModelFamily.
		Files.writeString(Files.createDirectories(Engine.workDir.resolve("broken")).resolve("broken.zip"), "not a zip");
		assertEquals("MissingModelFamily", resultCode(Engine.prepare("broken", 1, 11)));
	}
}
