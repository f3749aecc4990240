package example.traders;

import ai.bradalix.crisis.game.adaptor.agents.IPlayerActionAwareAgent;
import ai.bradalix.crisis.game.adaptor.agents.IPlayerIdAwareAgent;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import sim.engine.SimState;
import sim.engine.Steppable;

/**
 * Example agent of the example family (stand-in content for the portal stand-in).
 */
public class Trader implements Steppable, IPlayerIdAwareAgent, IPlayerActionAwareAgent {

	private static final long serialVersionUID = 1L;

	private int points;

	private String playerId;

	private final Set<String> actedInCurrentTurn = new HashSet<String>();

	public Trader(final int points) {
		this.points = points;
	}

	@Override
	public void step(final SimState state) {
		invest();
	}

	/** The action: waits for the player, then runs invest(int) with the player's amount. */
	public void invest() {
		points += 1;
	}

	/** The alternative of the action, called with the player's value. */
	public void invest(final int amount) {
		points += amount;
	}

	/** An agent message. */
	public Map<String, Object> getStatus() {
		final Map<String, Object> status = new HashMap<String, Object>();
		status.put("points", points);
		status.put("player", playerId);
		status.put("acted", new HashSet<String>(actedInCurrentTurn));
		return status;
	}

	/** The score method. */
	public Map<String, Integer> getScore() {
		return Collections.singletonMap("points", points);
	}

	@Override
	public void setControllingPlayerId(final String playerId) {
		this.playerId = playerId;
	}

	@Override
	public void unregisterControllingPlayer() {
		playerId = null;
	}

	@Override
	public void setActedInCurrentTurn(final String actionId, final boolean acted) {
		if (acted) {
			actedInCurrentTurn.add(actionId);
		} else {
			actedInCurrentTurn.remove(actionId);
		}
	}
}
