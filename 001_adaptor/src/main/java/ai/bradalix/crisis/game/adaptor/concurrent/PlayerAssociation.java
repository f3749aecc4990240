/*
 * Tracks which player controls which agent, keeping a bidirectional player-to-agent-id map beside
 * a player-to-agent-type map that must hold the same player keys. Every public method is
 * synchronized on the instance, so a rename or unregister updates both maps as one step for other
 * callers. getAgentBindings joins these maps with the configured agent lists to split each agent
 * type's concrete agents into bound and unbound lists.
 */
package ai.bradalix.crisis.game.adaptor.concurrent;

import ai.bradalix.crisis.game.adaptor.GameAdaptor;
import ai.bradalix.crisis.game.adaptor.NoControllingPlayerException;
import ai.bradalix.crisis.game.adaptor.common.BoundAgents;
import ai.bradalix.crisis.game.adaptor.common.GameAdaptorApiUtils;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerAssociation {

	/**
	 * Bidirectional, so one agent id maps back to at most one player; Guava's put rejects a second
	 * player for an id already held.
	 */
	private final BiMap<String, Integer> player2agent;
	private final Map<String, String> player2agentType;
	
	public PlayerAssociation(final BiMap<String, Integer> player2agent, final Map<String, String> player2agentType) {
		GameAdaptorApiUtils.require(player2agent != null);
		GameAdaptorApiUtils.require(player2agentType != null);
		
		// Both arguments are copied into fresh maps, so later changes to the caller's maps do not
		// reach this object.
		this.player2agent = HashBiMap.create(player2agent);
		this.player2agentType = new HashMap<String, String>(player2agentType);
	}
	
	/**
	 * The check is only whether some player holds this id, via the inverse side of the bimap.
	 */
	public synchronized boolean isHumanControlledAgent(final int agentId) {
		return player2agent.containsValue(agentId);
	}
	
	public synchronized String getPlayerIdForAgent(final int agentId) throws NoControllingPlayerException {
		if(!player2agent.containsValue(agentId)) {
			throw new NoControllingPlayerException(String.format("Agent %d is not controlled by a player.", agentId));
		}
		return player2agent.inverse().get(agentId);
	}

	public synchronized int getAgentIdForPlayer(final String playerId) throws NoControllingPlayerException {
		if(!player2agent.containsKey(playerId)) {
			throw new NoControllingPlayerException(String.format("Player %s does not control any agents.", playerId));
		}
		return player2agent.get(playerId);
	}

	public synchronized String getAgentTypeForPlayer(final String playerId) throws NoControllingPlayerException {
		if(!player2agentType.containsKey(playerId)) {
			throw new NoControllingPlayerException(String.format("Player %s does not control any agents.", playerId));
		}
		return player2agentType.get(playerId);
	}
  
	/**
	 * If agentId is already bound to a different player, the bimap put throws
	 * IllegalArgumentException before the type map is touched; re-assigning a player to a new id
	 * replaces its old binding.
	 */
	public synchronized void assignPlayerToAgent(final String playerId, final String agentType, final int agentId) {
		GameAdaptorApiUtils.requireValidPlayerId(playerId);
		GameAdaptorApiUtils.requireValidAgentType(agentType);
		
		player2agent.put(playerId, agentId);
		player2agentType.put(playerId, agentType);
	}
	
	/**
	 * Returns 300 when newPlayerId is already taken, 200 when oldPlayerId is missing from either
	 * map, and 0 after moving the binding.
	 */
	public synchronized int renamePlayer(final String oldPlayerId, final String newPlayerId) {
		GameAdaptorApiUtils.requireValidPlayerId(oldPlayerId);
		GameAdaptorApiUtils.requireValidPlayerId(newPlayerId);

		if(player2agent.containsKey(newPlayerId)) {
			return 300;
		}
		if(!player2agent.containsKey(oldPlayerId) || !player2agentType.containsKey(oldPlayerId)) {
			return 200;
		}
		
		// copy values for old key
		final int agentId = player2agent.get(oldPlayerId);
		final String agentTypeId = player2agentType.get(oldPlayerId);
		// move the values from the old key to the new one
		player2agent.remove(oldPlayerId);
		player2agent.put(newPlayerId, agentId);
		player2agentType.remove(oldPlayerId);
		player2agentType.put(newPlayerId, agentTypeId);
		return 0;
	}

	public synchronized int unregisterPlayer(final String playerId, final String agentType) throws NoControllingPlayerException {
		GameAdaptorApiUtils.requireValidPlayerId(playerId);
		GameAdaptorApiUtils.requireValidAgentType(agentType);
		// Only the agent map is checked; the type entry is removed without a check, which leaves
		// nothing behind when it is absent.
		if(!player2agent.containsKey(playerId)) {
			throw new NoControllingPlayerException(String.format("Player %s does not control any agents.", playerId));
		}
		final int agentId = player2agent.remove(playerId);
		player2agentType.remove(playerId);
		
		return agentId;
	}
	
	/**
	 * For each configured agent type, the concrete agents are split by whether their id is
	 * currently bound to a player; both lists are unmodifiable.
	 */
	public synchronized BoundAgents getAgentBindings() {
		final Map<String, List<?>> agentType2boundedAgents = new HashMap<String, List<?>>();
		final Map<String, List<?>> agentType2unboundedAgents = new HashMap<String, List<?>>();
		for (final String agentType : GameAdaptor.getInstance().getConfig().getAgentTypes()) {
			final List<?> fullAgentList = GameAdaptor.getInstance().getConfig().getConcreteAgentListForAgentType(agentType);
			final List<?> boundAgents = filterBound(fullAgentList);			
			final List<?> unboundAgents = filterUnbound(fullAgentList, boundAgents);
			agentType2boundedAgents.put(agentType, boundAgents);
			agentType2unboundedAgents.put(agentType, unboundAgents);
		}
		return new BoundAgents(player2agent, player2agentType, agentType2boundedAgents, agentType2unboundedAgents);
	}
	
	/* Private */
	
	@SuppressWarnings({"rawtypes", "unchecked" })
	private List<?> filterBound(final List<?> fullAgentList) {		
		final List ret = new ArrayList();
		for (final Object o : fullAgentList) {
			final int id = GameAdaptorApiUtils.getConcreteAgentId(o);
			// An agent is bound when any player holds its concrete id, whatever agent type that
			// player registered with.
			if(player2agent.containsValue(id)) {
				ret.add(o);
			}
		}
		return Collections.unmodifiableList(ret);
	}

	@SuppressWarnings({"rawtypes", "unchecked" })
	private List<?> filterUnbound(final List<?> fullAgentList, final List<?> bindedAgents) {
		final List ret = new ArrayList(fullAgentList);		
		// removeAll uses equals, so every element equal to a bound agent is dropped, duplicates
		// included, leaving the rest in original order.
		ret.removeAll(bindedAgents);
		return Collections.unmodifiableList(ret);
	}	
}
