/*
 * Carries both player ids together with the agent type and agent id that pass from the old id to
 * the new one. A listener that keeps a binding table keyed by player id can drop oldPlayerId and
 * insert newPlayerId with the same agent, with no further lookup.
 */
package ai.bradalix.crisis.game.adaptor.common.events;

/**
 * A player got a new id and keeps its agent.
 */
public class PlayerRenamedEvent extends GameAdaptorEvent {

	private final String oldPlayerId;
	private final String newPlayerId;
	private final String agentTypeId;
	private final int agentId;

	public PlayerRenamedEvent(final String oldPlayerId, final String newPlayerId, final String agentTypeId, final int agentId) {
		this.oldPlayerId = oldPlayerId;
		this.newPlayerId = newPlayerId;
		this.agentTypeId = agentTypeId;
		this.agentId = agentId;
	}

	public String getOldPlayerId() {
		return oldPlayerId;
	}

	public String getNewPlayerId() {
		return newPlayerId;
	}

	public String getAgentTypeId() {
		return agentTypeId;
	}

	public int getAgentId() {
		return agentId;
	}

	@Override
	public String toString() {
		return "PlayerRenamedEvent [oldPlayerId=" + oldPlayerId + ", newPlayerId=" + newPlayerId + ", agentTypeId=" + agentTypeId + ", agentId=" + agentId + "]";
	}
}
