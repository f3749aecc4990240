package ai.bradalix.crisis.game.adaptor;

/**
 * Thrown when no method is mapped to a message id.
 */
public class NoMappingDefinedException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoMappingDefinedException(final String messageId) {
		super("No mapping defined for message '" + messageId + "'");
	}
}
