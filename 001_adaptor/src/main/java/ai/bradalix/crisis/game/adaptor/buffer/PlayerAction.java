package ai.bradalix.crisis.game.adaptor.buffer;

import ai.bradalix.crisis.game.adaptor.common.GameAdaptorApiUtils;

import java.util.Arrays;

/**
 * An action a player submitted, waiting for the simulation. Two actions are equal when the same
 * player submitted the same action id, whatever the parameters, so a player has at most one
 * buffered action of each id.
 */
public class PlayerAction {
  private final String playerId;
  private final String actionId;
  private final Object[] params;

  public PlayerAction(final String playerId, final String actionId, final Object[] params) {
    GameAdaptorApiUtils.requireValidPlayerId(playerId);
    GameAdaptorApiUtils.requireValidActionId(actionId);
    GameAdaptorApiUtils.require(params != null);
    this.playerId = playerId;
    this.actionId = actionId;
    this.params = params.clone();
  }

  public boolean fromPlayer(final String id) {
    return playerId.equals(id);
  }

  public boolean forMessage(final String id) {
    return actionId.equals(id);
  }

  public Object[] getParams() {
    return params.clone();
  }

  @Override
  public int hashCode() {
    return 31 * playerId.hashCode() + actionId.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final PlayerAction other = (PlayerAction) obj;
    return playerId.equals(other.playerId) && actionId.equals(other.actionId);
  }

  @Override
  public String toString() {
    return "Action [playerId=" + playerId + ", actionId=" + actionId + ", params=" + Arrays.toString(params) + "]";
  }
}
