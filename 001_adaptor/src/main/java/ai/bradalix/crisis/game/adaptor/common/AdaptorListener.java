/*
 * Declares the callbacks a game adaptor invokes for each kind of event: turn waits, recorded and
 * completed actions, player binding changes, model exceptions, executed messages and the end of
 * the simulation. Each callback except simulationEnded receives one event object from the events
 * package. A listener that needs only a few callbacks can extend EmptyAdaptorListener instead of
 * implementing all nine.
 */
package ai.bradalix.crisis.game.adaptor.common;

import ai.bradalix.crisis.game.adaptor.common.events.ActionEvaluationEvent;
import ai.bradalix.crisis.game.adaptor.common.events.CompletedUserActionEvent;
import ai.bradalix.crisis.game.adaptor.common.events.ExceptionInModelEvent;
import ai.bradalix.crisis.game.adaptor.common.events.MessageExecutedEvent;
import ai.bradalix.crisis.game.adaptor.common.events.PlayerDisconnectedEvent;
import ai.bradalix.crisis.game.adaptor.common.events.PlayerJoinedEvent;
import ai.bradalix.crisis.game.adaptor.common.events.PlayerRenamedEvent;
import ai.bradalix.crisis.game.adaptor.common.events.WaitInitedForEvent;

/**
 * Receives the events of a game adaptor, in the thread that caused them.
 */
public interface AdaptorListener {

	void waitInitedFor(WaitInitedForEvent event);

	void completedUserAction(CompletedUserActionEvent event);

	void actionEvaluation(ActionEvaluationEvent event);

	void playerJoined(PlayerJoinedEvent event);

	void playerDisconnected(PlayerDisconnectedEvent event);

	void playerRenamed(PlayerRenamedEvent event);

	void exceptionInModel(ExceptionInModelEvent event);

	void messageExecuted(MessageExecutedEvent event);

	/**
	 * Takes no event object; GameAdaptorTest expects it to be heard exactly once after stop.
	 */
	void simulationEnded();
}
