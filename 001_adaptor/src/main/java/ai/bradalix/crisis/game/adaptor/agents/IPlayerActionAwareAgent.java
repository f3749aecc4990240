package ai.bradalix.crisis.game.adaptor.agents;

/**
 * An agent that is told whether its player has submitted an action in the current turn.
 */
public interface IPlayerActionAwareAgent {

	void setActedInCurrentTurn(String actionId, boolean acted);
}
