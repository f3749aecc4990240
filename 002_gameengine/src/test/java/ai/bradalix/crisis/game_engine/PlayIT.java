/*
 * Walks one simulation, simId 20 of the example family, through registration, player listing,
 * start, actions, model messages, armed long-poll messages, renames and stop. The tests run in
 * @Order and share static clients and playerId, so each one relies on the state the earlier ones
 * left, and a single test run alone can fail. The admin uses hash a20. player, alice and a few
 * one-off clients all use u20 and differ only in their separate cookie jars. Status codes come
 * back as numbers in the JSON and are compared with int literals, because Jackson reads them as
 * Integer.
 */
package ai.bradalix.crisis.game_engine;

import static ai.bradalix.crisis.game_engine.Engine.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One simulation of the example family, played from registration to stop.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayIT {

	private static final Engine admin = new Engine();
	private static final Engine player = new Engine();
	private static final Engine alice = new Engine();
	/**
	 * Set by the first test from the register answer and used by the later ones.
	 */
	private static String playerId;

	@BeforeAll
	static void prepare() throws Exception {
		assertEquals("Success", Engine.prepare("example", 1, 20).headers().firstValue("X-PETIIResultCode").orElse(null));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> players() throws Exception {
		return (List<Map<String, Object>>) admin.play("a20", "method=getPlayers").get("players");
	}

	@Test
	@Order(1)
	void registerBindsPlayersToFreeAgentsOfTheirType() throws Exception {
		// Type dragon is refused with 300 for both hashes; without a type the admin hash registers
		// (0), but the user hash gets 400.
		assertEquals(300, admin.play("a20", "method=register&type=dragon").get("statusCode"));
		assertEquals(0, admin.play("a20", "method=register").get("statusCode"));
		assertEquals(400, player.play("u20", "method=register").get("statusCode"));
		assertEquals(300, player.play("u20", "method=register&type=dragon").get("statusCode"));

		final Map<String, Object> registered = player.play("u20", "method=register&type=trader");
		assertEquals(0, registered.get("statusCode"));
		playerId = (String) registered.get("playerId");
		// status reads the agent's status map, whose player entry is the id set on the Trader when
		// the player was bound.
		assertEquals(playerId, player.status("u20").get("player"));

		// registering again, as a reloaded page does, supersedes the player's open long poll
		final FutureTask<List<Map<String, Object>>> poll = new FutureTask<>(() -> player.longPoll("u20"));
		// The long poll blocks, so it runs on its own thread. The 500 ms sleep gives it time to
		// open before the second register, and the poll's answer then carries status 900.
		new Thread(poll).start();
		Thread.sleep(500);
		// Registering again from the same cookie jar gives back the same playerId.
		assertEquals(playerId, player.play("u20", "method=register&type=trader").get("playerId"));
		assertEquals(900, poll.get().get(0).get("statusCode"));

		// With forward=true the user name and password go to the portal, and the user name becomes
		// the playerId. A new client with alice and a wrong password gets 100, the code
		// PortalStub's authenticate gives for a known name with another password.
		assertEquals("alice", alice.play("u20", "method=register&type=trader&user=alice&passwd=pw&forward=true").get("playerId"));
		assertEquals(100, new Engine().play("u20", "method=register&type=trader&user=alice&passwd=wrong&forward=true").get("statusCode"));
	}

	@Test
	@Order(2)
	void getPlayersListsThePlayersAndALaterJoinFiresTheArmedTrigger() throws Exception {
		// The order follows registration: the first player, then alice.
		assertEquals(List.of(Map.of("playerId", playerId, "type", "trader"), Map.of("playerId", "alice", "type", "trader")), players());
		assertEquals(0, admin.play("a20", "method=getPlayers&onPlayerJoined=true").get("statusCode"));

		// A third client takes the last of the model's 3 traders. This fires the getPlayers
		// trigger armed just before, so the admin's long poll holds the listing of all 3 players.
		assertEquals(0, new Engine().play("u20", "method=register&type=trader").get("statusCode"));

		final Map<String, Object> fired = admin.longPoll("a20").get(0);
		assertEquals("getPlayers", fired.get("triggeredMethodName"));
		assertEquals(3, ((List<?>) fired.get("simulationResponse")).size());
	}

	@Test
	@Order(3)
	void startRunsTheSimulationAndTellsThePortal() throws Exception {
		assertEquals(false, player.play("u20", "method=isStarted").get("simulationResponse"));
		assertEquals(200, admin.post("/play/a20?method=start").statusCode());
		assertEquals(true, player.play("u20", "method=isStarted").get("simulationResponse"));
		// The RUNNING report reaches the portal's update-state handler from another thread, so it
		// is polled for.
		eventually(() -> Engine.portal.getReports().contains("20/RUNNING"));
	}

	@Test
	@Order(4)
	void theRunningModelUsesThePlayersAction() throws Exception {
		// invest with amount 100 goes to Trader.invest(int), which adds 100. The trader's own
		// steps also add one point each, so the test waits for at least before plus 100.
		final int before = (Integer) player.status("u20").get("points");
		assertEquals("<<<Action submitted>>>", player.play("u20", "method=invest&amount=100").get("simulationResponse"));
		eventually(() -> (Integer) player.status("u20").get("points") >= before + 100);
	}

	@Test
	@Order(5)
	void aModelMessageAnswersFromTheModel() throws Exception {
		final Map<String, Object> answer = player.play("u20", "method=currentStep");
		assertEquals(0, answer.get("statusCode"));
		// currentStep answers with TradersModel.getStep(), the schedule's step count, which is
		// above 0 because the model has been running since test 3.
		assertTrue(((Number) answer.get("simulationResponse")).longValue() > 0, answer.toString());
	}

	@Test
	@Order(6)
	void anArmedMessageComesBackInLongPollUntilDisabled() throws Exception {
		// turnInfo arms a message whose result later arrives through the long poll, here as a
		// number.
		assertEquals(0, player.play("u20", "method=turnInfo").get("statusCode"));
		final Map<String, Object> fired = player.longPoll("u20").get(0);
		assertEquals("turnInfo", fired.get("triggeredMethodName"));
		assertTrue(fired.get("simulationResponse") instanceof Number, fired.toString());

		assertEquals(0, player.play("u20", "method=turnInfo&disable=true").get("statusCode"));
		// The first poll after disabling takes what was already queued; the one after it must hold
		// no turnInfo result.
		player.longPoll("u20");
		assertFalse(player.longPoll("u20").stream().anyMatch(result -> "turnInfo".equals(result.get("triggeredMethodName"))));

		assertEquals(700, alice.longPoll("u20").get(0).get("statusCode"));
	}

	@Test
	@Order(7)
	void renameGoesThroughThePortalAndIsRolledBackWhenThePortalRefuses() throws Exception {
		// alice joined through the portal, so the portal's rename finds her among simulation 20's
		// members and accepts bob.
		final Map<String, Object> renamed = alice.play("u20", "method=renameUser&newUser=bob");
		assertEquals(0, renamed.get("statusCode"));
		assertEquals("bob", renamed.get("playerId"));
		assertEquals("bob", alice.status("u20").get("player"));

		// the portal knows no player of this id, so it refuses the rename
		assertEquals(1000, player.play("u20", "method=renameUser&newUser=carol").get("statusCode"));
		// After code 1000 the first player's old id is still in getPlayers and on the agent's
		// status.
		assertTrue(players().contains(Map.of("playerId", playerId, "type", "trader")));
		assertEquals(playerId, player.status("u20").get("player"));
	}

	@Test
	@Order(8)
	void stopReturnsTheScoresAndEndsThePlay() throws Exception {
		final Map<String, Object> stopped = admin.play("a20", "method=stop");
		assertEquals(0, stopped.get("statusCode"));
		final Map<?, ?> scores = (Map<?, ?>) stopped.get("simulationResponse");
		// There is one score map for each registered player, 3 in all.
		assertEquals(3, scores.size());
		assertTrue((Integer) ((Map<?, ?>) scores.get(playerId)).get("points") >= 110, scores.toString());

		// PortalStub records a report as simId/STATE followed by a space and the scores form
		// field, so the prefix 20/STOPPED { means the scores arrived and begin with {.
		eventually(() -> Engine.portal.getReports().stream().anyMatch(report -> report.startsWith("20/STOPPED {")));
		// A stopped simulation answers the user hash with 800.
		assertEquals(800, player.play("u20", "method=status").get("statusCode"));
	}
}
