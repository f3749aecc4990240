/*
 * Drives one GameAdaptor, built from the test family and simulation XML, through three ordered
 * tests that share its state: binding and message handling, unregistering, and starting and then
 * stopping the simulation thread. A single listener, registered before init, releases a latch at
 * the first turn wait and collects disconnect events and end markers for later tests to inspect.
 * The order matters: test 2 expects heard to hold only p2's disconnect, and test 3 relies on p1
 * still being bound from test 1 so that it can unregister it.
 */
package ai.bradalix.crisis.game.adaptor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.bradalix.crisis.game.adaptor.buffer.PlayerAction;
import ai.bradalix.crisis.game.adaptor.common.EmptyAdaptorListener;
import ai.bradalix.crisis.game.adaptor.common.events.PlayerDisconnectedEvent;
import ai.bradalix.crisis.game.adaptor.common.events.WaitInitedForEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs the test model of src/test through a real adaptor; the model classes are only named in the
 * XML, so that they are first loaded after the adaptor patched them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameAdaptorTest {

	/**
	 * Static because JUnit creates a new test instance per method, while the ordered tests must
	 * share one adaptor and its bindings.
	 */
	private static GameAdaptor adaptor;
	/**
	 * A CopyOnWriteArrayList because callbacks may arrive on the simulation thread while the test
	 * thread reads the list.
	 */
	private static final List<Object> heard = new CopyOnWriteArrayList<>();
	/**
	 * Counted down at the first waitInitedFor; test 3 waits on it to know that the running
	 * simulation has reached its first turn.
	 */
	private static final CountDownLatch firstTurn = new CountDownLatch(1);

	@BeforeAll
	static void createAdaptor() throws Exception {
		adaptor = new GameAdaptor(GameAdaptorTest.class.getResource("/testmodel/family.xml"),
				GameAdaptorTest.class.getResource("/testmodel/simulation.xml"));
		adaptor.addAdaptorListener(new EmptyAdaptorListener() {
			@Override
			public void waitInitedFor(final WaitInitedForEvent event) {
				firstTurn.countDown();
			}

			@Override
			public void playerDisconnected(final PlayerDisconnectedEvent event) {
				heard.add(event);
			}

			@Override
			public void simulationEnded() {
				heard.add("simulationEnded");
			}
		});
		adaptor.init();
	}

	/**
	 * Fetches the concrete worker at that index from the adaptor's config, so the assertions can
	 * reach the agent object itself.
	 */
	private static Object agent(final int index) {
		return adaptor.getConfig().getConcreteAgentListForAgentType("worker").get(index);
	}

	@Test
	@Order(1)
	void anActionIsDeliveredOnceAndUnknownMessagesAreRefused() throws Exception {
		adaptor.registerPlayerForAgent("p1", "worker", 0);

		// The action is buffered, not executed, so the reply is the submission marker. A second
		// 'work' from p1 is refused because PlayerAction equality ignores parameters, so the
		// buffer still holds {3}.
		assertEquals("<<<Action submitted>>>", adaptor.handleMessage("work", "p1", 3));
		assertFalse(adaptor.getBuffers().addSubmittedAction(new PlayerAction("p1", "work", new Object[] { 4 })));
		// Reading agent 0's buffered params consumes them, which is why the same read then throws
		// IllegalStateException.
		assertArrayEquals(new Object[] { 3 }, adaptor.getBuffers().getActionParams(0, "work"));
		assertThrows(IllegalStateException.class, () -> adaptor.getBuffers().getActionParams(0, "work"));

		// The unknown id surfaces here as IllegalArgumentException. 'shared' reaches the model's
		// method, which returns the label parameter set from simulation.xml.
		assertThrows(IllegalArgumentException.class, () -> adaptor.handleMessage("nope", "p1"));
		assertEquals("two workers", adaptor.handleMessage("shared", "p1"));
	}

	@Test
	@Order(2)
	void unregisterPlayerFreesTheAgent() throws Exception {
		adaptor.registerPlayerForAgent("p2", "worker", 1);
		// getPlayerId is called reflectively because the test holds the agent only as an Object.
		assertEquals("p2", agent(1).getClass().getMethod("getPlayerId").invoke(agent(1)));

		adaptor.unregisterPlayer("p2", "worker");

		assertFalse(adaptor.getAgentBindings().getPlayer2agent().containsKey("p2"));
		assertTrue(adaptor.getAgentBindings().getAgentType2unboundAgents().get("worker").contains(agent(1)));
		// After unbinding, the agent is back in the unbound list and its player id was cleared
		// through unregisterControllingPlayer.
		assertNull(agent(1).getClass().getMethod("getPlayerId").invoke(agent(1)));
		final PlayerDisconnectedEvent event = (PlayerDisconnectedEvent) heard.get(0);
		assertEquals("p2", event.getPlayerId());
		assertEquals(1, event.getAgentId());

		// A second unregister of the same player fires no further event, so heard still holds one
		// entry.
		adaptor.unregisterPlayer("p2", "worker");
		assertEquals(1, heard.size());
	}

	@Test
	@Order(3)
	void stopEndsTheRunnerThread() throws Exception {
		// with no player to wait for, the running simulation never lets a message in
		adaptor.unregisterPlayer("p1", "worker");
		adaptor.start();
		assertTrue(firstTurn.await(10, TimeUnit.SECONDS));
		// The message runs in its own FutureTask because it blocks; the 500 ms get must time out,
		// and the call only completes after stop, still returning the model's label.
		final FutureTask<Object> message = new FutureTask<>(() -> adaptor.handleMessage("shared", "p1"));
		new Thread(message).start();
		assertThrows(TimeoutException.class, () -> message.get(500, TimeUnit.MILLISECONDS));
		adaptor.stop();
		assertEquals("two workers", message.get(5, TimeUnit.SECONDS));

		// After stop the runner thread must be gone and simulationEnded must have been fired once.
		assertFalse(adaptor.getSimulationThread().isAlive());
		assertEquals(1, heard.stream().filter("simulationEnded"::equals).count());
	}
}
