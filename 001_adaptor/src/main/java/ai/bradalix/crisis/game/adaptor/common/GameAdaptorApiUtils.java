package ai.bradalix.crisis.game.adaptor.common;

import ai.bradalix.crisis.game.adaptor.data.family.Agent;
import ai.bradalix.crisis.game.adaptor.data.family.Messages;
import ai.bradalix.crisis.game.adaptor.data.family.ModelFamily;
import ai.bradalix.crisis.game.adaptor.data.family.ModelMessages;

import java.lang.reflect.InvocationTargetException;

/**
 * Argument checks and lookups shared by the adaptor and the engine. Every check throws
 * IllegalArgumentException when it fails.
 */
public final class GameAdaptorApiUtils {

	public static void require(final boolean condition) {
		if (!condition) {
			throw new IllegalArgumentException("Requirement failed");
		}
	}

	public static void require(final boolean condition, final String format, final Object... args) {
		if (!condition) {
			throw new IllegalArgumentException(String.format(format, args));
		}
	}

	public static boolean nonEmpty(final String s) {
		return s != null && !s.trim().isEmpty();
	}

	public static void requireValidMessageId(final String messageId) {
		require(nonEmpty(messageId), "Invalid message id: '%s'", messageId);
	}

	public static void requireValidPlayerId(final String playerId) {
		require(nonEmpty(playerId), "Invalid player id: '%s'", playerId);
	}

	public static void requireValidAgentType(final String agentType) {
		require(nonEmpty(agentType), "Invalid agent type: '%s'", agentType);
	}

	public static void requireValidActionId(final String actionId) {
		require(nonEmpty(actionId), "Invalid action id: '%s'", actionId);
	}

	public static void requireValidTimeout(final long timeout) {
		require(timeout >= 0, "Invalid timeout: %d", timeout);
	}

	/**
	 * The name of a variable in generated source code, kept apart from the model's own names.
	 */
	public static String generatedSourceCodeIdentifier(final String name) {
		return GameAdaptorConstants.GENERATED_PREFIX + name;
	}

	/**
	 * Calls the id getter that Manipulator adds to every agent class.
	 */
	public static int getConcreteAgentId(final Object agent) {
		require(agent != null);
		return (Integer) callGenerated(agent, GameAdaptorConstants.GENERATED_ID_METHOD_NAME_FOR_AGENTS, new Class<?>[0]);
	}

	/**
	 * Calls the id setter that Manipulator adds to every agent class.
	 */
	public static void setConcreteAgentId(final Object agent, final int id) {
		require(agent != null);
		callGenerated(agent, GameAdaptorConstants.GENERATED_ID_SETTER_METHOD_NAME_FOR_AGENTS, new Class<?>[] { int.class }, id);
	}

	private static Object callGenerated(final Object agent, final String methodName, final Class<?>[] types, final Object... args) {
		try {
			return agent.getClass().getMethod(methodName, types).invoke(agent, args);
		} catch (final NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			throw new IllegalArgumentException("Not a manipulated agent: " + agent.getClass().getName(), e);
		}
	}

	/**
	 * @return the family's model message with the id, or null
	 */
	public static ModelMessages.ModelMessage getModelMessage(final ModelFamily family, final String messageId) {
		if (family.getModelMessages() != null) {
			for (final ModelMessages.ModelMessage message : family.getModelMessages().getModelMessage()) {
				if (message.getMessageId().equals(messageId)) {
					return message;
				}
			}
		}
		return null;
	}

	/**
	 * @return the message with the id of the agent type, or null
	 */
	public static Messages.Message getAgentMessage(final ModelFamily family, final String agentType, final String messageId) {
		if (family.getAgents() != null) {
			for (final Agent agent : family.getAgents().getAgent()) {
				if (agent.getAgentType().equals(agentType) && agent.getMessages() != null) {
					for (final Messages.Message message : agent.getMessages().getMessage()) {
						if (message.getMessageId().equals(messageId)) {
							return message;
						}
					}
				}
			}
		}
		return null;
	}

	private GameAdaptorApiUtils() {
		throw new AssertionError();
	}
}
