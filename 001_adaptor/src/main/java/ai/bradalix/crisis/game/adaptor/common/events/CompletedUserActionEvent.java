/*
 * Carries the id of the action whose wait ended and whether every player acted; both values are
 * readable only through toString.
 */
package ai.bradalix.crisis.game.adaptor.common.events;

/**
 * The wait for an action ended.
 */
public class CompletedUserActionEvent extends GameAdaptorEvent {

	private final String actionId;
	private final boolean allPlayersActed;

	public CompletedUserActionEvent(final String actionId, final boolean allPlayersActed) {
		this.actionId = actionId;
		this.allPlayersActed = allPlayersActed;
	}

	@Override
	public String toString() {
		return "CompletedUserActionEvent [actionId=" + actionId + ", allPlayersActed=" + allPlayersActed + "]";
	}
}
