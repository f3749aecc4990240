package ai.bradalix.crisis.game.adaptor;

/**
 * Thrown when a player controls no agent, or an agent has no controlling player.
 */
public class NoControllingPlayerException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoControllingPlayerException(final String message) {
		super(message);
	}
}
