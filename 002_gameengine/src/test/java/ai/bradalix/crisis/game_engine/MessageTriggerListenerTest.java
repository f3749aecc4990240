/*
 * Unit tests of MessageTriggerListener that call its event methods directly and read what it has
 * queued in its events field. Each test builds triggers with a single argument through trigger()
 * and registers them on a listener that JUnit creates anew for each test method. Each test then
 * checks which trigger, if any, an event has fired.
 */
package ai.bradalix.crisis.game_engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.bradalix.crisis.game.adaptor.common.events.ExceptionInModelEvent;
import ai.bradalix.crisis.game.adaptor.common.events.PlayerJoinedEvent;
import ai.bradalix.crisis.game.adaptor.common.events.WaitInitedForEvent;
import ai.bradalix.crisis.game.adaptor.data.family.Argument;
import ai.bradalix.crisis.game.adaptor.data.family.MessageTrigger;
import ai.bradalix.crisis.game.adaptor.data.family.UserActionEvents;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class MessageTriggerListenerTest {

	private final MessageTriggerListener listener = new MessageTriggerListener();

	/**
	 * value carries the matched text for actionId and agentId; for exceptionType it is null and
	 * type holds a class name. Every trigger is registered with a turnInfo signature without
	 * arguments.
	 */
	private MessageTrigger trigger(final UserActionEvents event, final String name, final String value, final String type) {
		final MessageTrigger trigger = new MessageTrigger();
		trigger.setEvent(event);
		final Argument argument = new Argument();
		argument.setName(name);
		argument.setValue(value);
		argument.setType(type);
		trigger.getArg().add(argument);
		listener.addTrigger(trigger, new MessageSignature("turnInfo", new Object[0]));
		return trigger;
	}

	@Test
	void anyMatchesEveryActionAndANamedActionOnlyItself() {
		final MessageTrigger any = trigger(UserActionEvents.NEW_TURN, "actionId", "any", null);
		trigger(UserActionEvents.NEW_TURN, "actionId", "invest", null);

		// The action sell matches only the any trigger, so exactly one fired trigger is queued,
		// and not the one for invest.
		listener.waitInitedFor(new WaitInitedForEvent("sell", 1000));

		assertEquals(1, listener.events.size());
		// poll() takes the fired trigger off the queue.
		assertSame(any, listener.events.poll().getTrigger());
	}

	@Test
	void aFixedAgentIdFiresOnlyForThatAgent() {
		final MessageTrigger agentOne = trigger(UserActionEvents.USER_CONNECTED, "agentId", "1", null);

		// Agent 2 does not match the fixed value 1, so nothing is queued; agent 1 then fires, and
		// the join event is kept as its cause.
		listener.playerJoined(new PlayerJoinedEvent("p", "trader", 2));
		assertTrue(listener.events.isEmpty());

		final PlayerJoinedEvent join = new PlayerJoinedEvent("q", "trader", 1);
		listener.playerJoined(join);
		final FiredMessageTrigger fired = listener.events.poll();
		assertSame(agentOne, fired.getTrigger());
		assertSame(join, fired.getCause());
	}

	@Test
	void anExceptionTypeFiresForItsSubclassesOnly() {
		// IOException is a checked exception outside RuntimeException, so it fires nothing;
		// IllegalStateException extends RuntimeException and fires once.
		trigger(UserActionEvents.UNHANDLED_EXCEPTION_CAUGHT, "exceptionType", null, "java.lang.RuntimeException");

		listener.exceptionInModel(new ExceptionInModelEvent(new IOException()));
		assertTrue(listener.events.isEmpty());

		listener.exceptionInModel(new ExceptionInModelEvent(new IllegalStateException()));
		assertEquals(1, listener.events.size());
	}
}
