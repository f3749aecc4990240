/*
 * Carries the player id, agent type and agent id of a binding that was removed. GameAdaptorTest
 * reads the player and agent ids after unregisterPlayer and expects one event per real unbinding.
 */
package ai.bradalix.crisis.game.adaptor.common.events;

/**
 * A player left its agent.
 */
public class PlayerDisconnectedEvent extends GameAdaptorEvent {

	private final String playerId;
	private final String agentTypeId;
	private final int agentId;

	public PlayerDisconnectedEvent(final String playerId, final String agentTypeId, final int agentId) {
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
		return "PlayerDisconnectedEvent [playerId=" + playerId + ", agentTypeId=" + agentTypeId + ", agentId=" + agentId + "]";
	}
}
