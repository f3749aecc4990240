/*
 * Records which player submitted which action and with which parameter values; only the action id
 * has a getter.
 */
package ai.bradalix.crisis.game.adaptor.common.events;

import java.util.Arrays;

/**
 * A player's action was recorded.
 */
public class ActionEvaluationEvent extends GameAdaptorEvent {

	private final String actionId;
	private final String playerId;
	private final Object[] paramValues;

	public ActionEvaluationEvent(final String actionId, final String playerId, final Object[] paramValues) {
		this.actionId = actionId;
		this.playerId = playerId;
		// The array is stored as given and is not copied, so later writes to it by the caller show
		// in toString.
		this.paramValues = paramValues;
	}

	public String getActionId() {
		return actionId;
	}

	@Override
	public String toString() {
		return "ActionEvaluationEvent [actionId=" + actionId + ", playerId=" + playerId + ", paramValues=" + Arrays.toString(paramValues) + "]";
	}
}
