package ai.bradalix.crisis.game.adaptor.definitions;

import ai.bradalix.crisis.game.adaptor.common.GameAdaptorApiUtils;

/**
 * Defines a message: its id and the method it is mapped to in the simulation or an agent.
 */
public class MessageDefinition
{
	private final String messageId;
	private final String mappedToMethodName;

	public MessageDefinition(final String messageId, final String mappedToMethodName) {
		GameAdaptorApiUtils.requireValidMessageId(messageId);
		GameAdaptorApiUtils.require(GameAdaptorApiUtils.nonEmpty(mappedToMethodName));
		this.messageId = messageId;
		this.mappedToMethodName = mappedToMethodName;
	}

	public String getMessageId() { return messageId; }
	public String getMappedToMethodName() { return mappedToMethodName; }

	@Override
	public String toString() {
		return "MessageDefinition [messageId=" + messageId + ", mappedToMethodName=" + mappedToMethodName + "]";
	}
}
