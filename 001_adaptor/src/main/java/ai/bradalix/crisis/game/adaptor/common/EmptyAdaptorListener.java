/*
 * Gives every AdaptorListener callback an empty body, so a listener can subclass it and override
 * only the events it handles, as GameAdaptorTest does with waitInitedFor, playerDisconnected and
 * simulationEnded. Any event whose method is not overridden is dropped.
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
 * An {@link AdaptorListener} whose callbacks do nothing; subclasses override what they need.
 */
public class EmptyAdaptorListener implements AdaptorListener {

	@Override
	public void waitInitedFor(final WaitInitedForEvent event) {}

	@Override
	public void completedUserAction(final CompletedUserActionEvent event) {}

	@Override
	public void actionEvaluation(final ActionEvaluationEvent event) {}

	@Override
	public void playerJoined(final PlayerJoinedEvent event) {}

	@Override
	public void playerDisconnected(final PlayerDisconnectedEvent event) {}

	@Override
	public void playerRenamed(final PlayerRenamedEvent event) {}

	@Override
	public void exceptionInModel(final ExceptionInModelEvent event) {}

	@Override
	public void messageExecuted(final MessageExecutedEvent event) {}

	/**
	 * This is the only one of the nine callbacks without an event parameter; the other eight each
	 * receive their event object.
	 */
	@Override
	public void simulationEnded() {}
}
