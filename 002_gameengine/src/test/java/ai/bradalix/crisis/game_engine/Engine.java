/*
 * Starts the game engine and a PortalStub once, lazily and on free loopback ports, and gives each
 * test an HTTP client for that one engine. Every request method goes through base(), so the first
 * request sent by any test pays for the startup. The portal, the work directory and the system
 * properties are set up before Jetty deploys the war. Each Engine object keeps its own cookie jar,
 * so two objects using the same hash act as two separate browsers. play, status and longPoll parse
 * the JSON answers with Jackson, and eventually polls a condition for work the engine finishes in
 * the background.
 */
package ai.bradalix.crisis.game_engine;

import ai.bradalix.crisis.portal_stub.PortalStub;

import com.fasterxml.jackson.databind.ObjectMapper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The built war in Jetty and the portal stand-in serving the example family, both on loopback,
 * started once for all the tests of a JVM; and a client with the cookies of one player.
 */
final class Engine {

	/**
	 * portal and workDir stay null until base() has run once; tests that read them, such as
	 * ManageIT with Engine.workDir, reach them only after a request has been sent.
	 */
	static PortalStub portal;
	static Path workDir;
	private static String base;

	/**
	 * Synchronized so that concurrent first calls start a single portal and a single server; base
	 * is assigned last, so while it is null the whole setup runs again on the next call.
	 */
	static synchronized String base() throws Exception {
		if (base == null) {
			portal = new PortalStub(Paths.get("../stubs/example-family/target/portal"), 0);
			portal.start();
			workDir = Files.createTempDirectory("gameengine-it");
			System.setProperty("workdir", workDir.toString());
			// The portal was created with port 0, so its URL is built from the port it actually
			// bound.
			System.setProperty("portal.baseurl", "http://127.0.0.1:" + portal.getPort() + PortalStub.CONTEXT);
			System.setProperty("gameengine.longpolltimeout", "2");
			// Port 0 again lets the system pick a free port, which is read back from the first
			// connector after start().
			final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
			server.setHandler(new WebAppContext("target/gameengine.war", "/gameengine"));
			server.start();
			base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/gameengine";
		}
		return base;
	}

	/** Prepares a simulation with the hashes u{simId} and a{simId}. */
	static HttpResponse<String> prepare(final String familyId, final int modelId, final int simId) throws Exception {
		// For example prepare("example", 1, 20) requests
		// /prepare-sim/example/1/20?userHash=u20&adminHash=a20 from a fresh client, so no cookies
		// from earlier calls go with it.
		return new Engine().get("/prepare-sim/" + familyId + "/" + modelId + "/" + simId + "?userHash=u" + simId + "&adminHash=a" + simId);
	}

	/**
	 * Following redirects makes the response URI the final one, which PrepareSimulationIT checks
	 * for the index and admin pages.
	 */
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NORMAL).build();

	HttpResponse<String> get(final String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base() + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	HttpResponse<byte[]> download(final String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base() + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	HttpResponse<String> post(final String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base() + path)).POST(HttpRequest.BodyPublishers.noBody()).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** A /play call; the answer as a map. */
	@SuppressWarnings("unchecked")
	Map<String, Object> play(final String hash, final String query) throws Exception {
		// The status code is not checked; a body that is not a JSON object makes Jackson throw.
		return new ObjectMapper().readValue(get("/play/" + hash + "?" + query).body(), Map.class);
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> status(final String hash) throws Exception {
		return (Map<String, Object>) play(hash, "method=status").get("simulationResponse");
	}

	@SuppressWarnings("unchecked")
	List<Map<String, Object>> longPoll(final String hash) throws Exception {
		return new ObjectMapper().readValue(get("/play/" + hash + "?method=longPoll").body(), List.class);
	}

	/** Waits up to ten seconds for what the engine or the portal does in another thread. */
	static void eventually(final Callable<Boolean> condition) throws Exception {
		// The condition is tried before any sleep, so one that is already true returns at once;
		// otherwise it is retried every 100 ms and the test fails once 10 s have passed.
		final long end = System.currentTimeMillis() + 10_000;
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < end, "condition not met in time");
			Thread.sleep(100);
		}
	}
}
