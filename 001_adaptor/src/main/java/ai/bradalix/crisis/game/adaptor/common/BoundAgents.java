/*
 * Holds a read-only snapshot of agent bindings: the agent id and the agent type bound to each
 * player id, and the bound and unbound agent lists of each agent type.
 */
package ai.bradalix.crisis.game.adaptor.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A snapshot of the player-to-agent bindings and of the bound and free agents of each agent type.
 */
public class BoundAgents {

	private final Map<String, Integer> player2agent;
	private final Map<String, String> player2agentType;
	private final Map<String, List<?>> agentType2boundAgents;
	private final Map<String, List<?>> agentType2unboundAgents;

	public BoundAgents(final Map<String, Integer> player2agent, final Map<String, String> player2agentType,
			final Map<String, List<?>> agentType2boundAgents, final Map<String, List<?>> agentType2unboundAgents) {
		// Each map is copied before it is wrapped, so later changes to the caller's maps do not
		// show here. Only the outer maps are copied; the lists inside them are the same list
		// objects the caller passed. A null argument makes the HashMap copy throw
		// NullPointerException.
		this.player2agent = Collections.unmodifiableMap(new HashMap<>(player2agent));
		this.player2agentType = Collections.unmodifiableMap(new HashMap<>(player2agentType));
		this.agentType2boundAgents = Collections.unmodifiableMap(new HashMap<>(agentType2boundAgents));
		this.agentType2unboundAgents = Collections.unmodifiableMap(new HashMap<>(agentType2unboundAgents));
	}

	public Map<String, Integer> getPlayer2agent() {
		return player2agent;
	}

	public Map<String, String> getPlayer2agentType() {
		return player2agentType;
	}

	public Map<String, List<?>> getAgentType2boundAgents() {
		return agentType2boundAgents;
	}

	public Map<String, List<?>> getAgentType2unboundAgents() {
		return agentType2unboundAgents;
	}
}
