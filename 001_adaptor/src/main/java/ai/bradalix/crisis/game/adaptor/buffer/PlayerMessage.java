/*
 * Immutable record of a non-action message from a player: a validated message id, a validated
 * player id and a non-null parameter array. The array is copied on the way in and on the way out,
 * so neither sender nor receiver can change the stored values.
 */
package ai.bradalix.crisis.game.adaptor.buffer;

import ai.bradalix.crisis.game.adaptor.common.GameAdaptorApiUtils;

import java.util.Arrays;

public class PlayerMessage {
  private final String messageId;
  private final String playerId;
  private final Object[] params;

  public PlayerMessage(final String messageId, final String playerId, final Object[] params) {
    GameAdaptorApiUtils.requireValidMessageId(messageId);
    GameAdaptorApiUtils.requireValidPlayerId(playerId);

    GameAdaptorApiUtils.require(params != null);
    this.messageId = messageId;
    this.playerId = playerId;
    // clone copies only the array; the parameter objects themselves stay shared.
    this.params = params.clone();
  }

  public String getMsgId() {
    return messageId;
  }

  public String getPlayerId() {
    return playerId;
  }

  public Object[] getParams() {
    return params.clone();
  }

  @Override
  public String toString() {
    return "Message [messageId=" + messageId + ", playerId=" + playerId + ", params=" + Arrays.toString(params) + "]";
  }
}
