/*
 * Carries the player id, agent type and agent id of a new binding. It matches
 * PlayerDisconnectedEvent field for field, so a listener can pair the two to keep track of
 * bindings.
 */
package ai.bradalix.crisis.game.adaptor.common.events;

/**
 * A player was bound to an agent.
 */
public class PlayerJoinedEvent extends GameAdaptorEvent {

	private final String playerId;
	private final String agentTypeId;
	private final int agentId;

	public PlayerJoinedEvent(final String playerId, final String agentTypeId, final int agentId) {
		this.playerId = playerId;
		this.agentTypeId = agentTypeId;
		this.agentId = agentId;
	}

	public String getPlayerId() {
		return playerId;
	}

	public String getAgentTypeId() {
		return agentTypeId;
	}

	public int getAgentId() {
		return agentId;
	}

	@Override
	public String toString() {
		return "PlayerJoinedEvent [playerId=" + playerId + ", agentTypeId=" + agentTypeId + ", agentId=" + agentId + "]";
	}
}
