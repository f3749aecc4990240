package ai.bradalix.crisis.game.adaptor.agents;

/**
 * An agent that can die; the actions of a dead agent do not wait for its player.
 */
public interface IMortalAgent {

	boolean isAlive();
}
