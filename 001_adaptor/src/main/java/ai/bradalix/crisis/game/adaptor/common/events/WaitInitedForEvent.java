package ai.bradalix.crisis.game.adaptor.common.events;

/**
 * A new turn began: the simulation waits for the action within the timeout.
 */
public class WaitInitedForEvent extends GameAdaptorEvent {

	private final String actionId;
	private final long timeout;

	public WaitInitedForEvent(final String actionId, final long timeout) {
		this.actionId = actionId;
		this.timeout = timeout;
	}

	public String getActionId() {
		return actionId;
	}

	@Override
	public String toString() {
		return "WaitInitedForEvent [actionId=" + actionId + ", timeout=" + timeout + "]";
	}
}
