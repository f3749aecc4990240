/*
 * A minimal agent for the test model: the schedule steps it, it adds up hours through work(int),
 * and it records whichever controlling player id it is told.
 */
package testmodel;

import ai.bradalix.crisis.game.adaptor.agents.IPlayerIdAwareAgent;

import sim.engine.SimState;
import sim.engine.Steppable;

public class TestAgent implements Steppable, IPlayerIdAwareAgent {

	private static final long serialVersionUID = 1L;

	private int hours;
	private String playerId;

	@Override
	public void step(final SimState state) {
		work();
	}

	public void work() {
	}

	public void work(final int h) {
		// The hours accumulate, so each call adds to the running total that getHours returns.
		hours += h;
	}

	public int getHours() {
		return hours;
	}

	public String agentShared() {
		return "agent";
	}

	public String getPlayerId() {
		return playerId;
	}

	@Override
	public void setControllingPlayerId(final String playerId) {
		this.playerId = playerId;
	}

	@Override
	public void unregisterControllingPlayer() {
		// Cleared to null so that GameAdaptorTest can see the agent was released.
		playerId = null;
	}
}
