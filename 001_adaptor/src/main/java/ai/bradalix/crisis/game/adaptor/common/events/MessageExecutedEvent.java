/*
 * Records a message id, the player who sent it and its parameters; only the message id has a
 * getter.
 */
package ai.bradalix.crisis.game.adaptor.common.events;

import java.util.Arrays;

/**
 * A player's message was executed.
 */
public class MessageExecutedEvent extends GameAdaptorEvent {

	private final String msgId;
	private final String playerId;
	private final Object[] params;

	public MessageExecutedEvent(final String msgId, final String playerId, final Object[] params) {
		this.msgId = msgId;
		this.playerId = playerId;
		// Stored without copying; a null array prints as "null" through Arrays.toString.
		this.params = params;
	}

	public String getMsgId() {
		return msgId;
	}

	@Override
	public String toString() {
		return "MessageExecutedEvent [msgId=" + msgId + ", playerId=" + playerId + ", params=" + Arrays.toString(params) + "]";
	}
}
