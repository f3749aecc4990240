package ai.bradalix.crisis.game.adaptor.agents;

/**
 * An agent that is told which player controls it.
 */
public interface IPlayerIdAwareAgent {

	void setControllingPlayerId(String playerId);

	void unregisterControllingPlayer();
}
