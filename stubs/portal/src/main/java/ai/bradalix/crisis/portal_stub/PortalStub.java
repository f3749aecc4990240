package ai.bradalix.crisis.portal_stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the portal, the server that hands simulations to the engine. It serves the model
 * family zips and model XMLs from a folder, answers the engine's authenticate, check and rename
 * posts from what it keeps in memory, and prints the states and scores the engine reports.
 *
 * <p>Usage: {@code java -jar portal-stub.jar FOLDER [PORT]}; it listens on 127.0.0.1 under /portal.
 */
public class PortalStub {

	public static final String CONTEXT = "/portal";

	private final Path root;
	private final HttpServer server;

	/** Portal accounts: screen name to password. */
	private final Map<String, String> users = new HashMap<>();

	/** The screen names taking part in each simulation. */
	private final Map<String, Set<String>> members = new HashMap<>();

	/** What the engine reported, as "simId/STATE" with " scores" when it sent any. */
	private final List<String> reports = Collections.synchronizedList(new ArrayList<>());

	public PortalStub(final Path root, final int port) throws IOException {
		this.root = root.toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(CONTEXT + "/modelfamily/", this::serveFile);
		server.createContext(CONTEXT + "/model/", this::serveFile);
		server.createContext(CONTEXT + "/authenticate", exchange -> answer(exchange, "x-regResult", authenticate(form(exchange))));
		server.createContext(CONTEXT + "/check", exchange -> answer(exchange, "x-checkResult", check(form(exchange))));
		server.createContext(CONTEXT + "/rename", exchange -> answer(exchange, "x-renameResult", rename(form(exchange))));
		server.createContext(CONTEXT + "/update-state/", this::updateState);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public List<String> getReports() {
		return reports;
	}

	public static void main(final String[] args) throws IOException {
		final PortalStub portal = new PortalStub(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8081);
		portal.start();
		System.out.println("Portal stand-in serving " + portal.root + " on http://127.0.0.1:" + portal.getPort() + CONTEXT);
	}

	private void serveFile(final HttpExchange exchange) throws IOException {
		final Path file = root.resolve(exchange.getRequestURI().getPath().substring(CONTEXT.length() + 1)).normalize();
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
		exchange.sendResponseHeaders(200, Files.size(file));
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file, out);
		}
	}

	private static boolean validName(final String name) {
		return name != null && name.matches("\\w{1,32}");
	}

	private synchronized Set<String> membersOf(final Map<String, String> form) {
		return members.computeIfAbsent(form.get("simulationId"), id -> new HashSet<>());
	}

	private synchronized String authenticate(final Map<String, String> form) {
		final String name = form.get("screenName");
		final String password = form.getOrDefault("password", "");
		if (!validName(name)) {
			return "300";
		}
		if (users.containsKey(name) && !users.get(name).equals(password)) {
			return "100";
		}
		if (!membersOf(form).add(name)) {
			return "200";
		}
		users.putIfAbsent(name, password);
		return "0";
	}

	private synchronized String check(final Map<String, String> form) {
		final String name = form.get("screenName");
		if (!validName(name)) {
			return "300";
		}
		if (membersOf(form).contains(name)) {
			return "200";
		}
		if (users.containsKey(name) && !users.get(name).equals(form.getOrDefault("password", ""))) {
			return "100";
		}
		return "0";
	}

	private synchronized String rename(final Map<String, String> form) {
		final String newName = form.get("newName");
		final Set<String> simMembers = membersOf(form);
		if (!validName(newName)) {
			return "300";
		}
		if (!simMembers.contains(form.get("oldName"))) {
			return "400";
		}
		if (!simMembers.add(newName)) {
			return "200";
		}
		simMembers.remove(form.get("oldName"));
		return "0";
	}

	private void updateState(final HttpExchange exchange) throws IOException {
		final String simAndState = exchange.getRequestURI().getPath().substring((CONTEXT + "/update-state/").length());
		final String scores = form(exchange).get("scores");
		final String report = scores == null ? simAndState : simAndState + " " + scores;
		reports.add(report);
		System.out.println("Portal stand-in: simulation " + report);
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}

	private static Map<String, String> form(final HttpExchange exchange) throws IOException {
		final Map<String, String> form = new HashMap<>();
		final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (final String pair : body.split("&")) {
			final int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void answer(final HttpExchange exchange, final String header, final String code) throws IOException {
		exchange.getResponseHeaders().add(header, code);
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}
}
