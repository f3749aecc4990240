/*
 * Turns each player-join callback from the game adaptor into a true value on a blocking queue, so
 * another thread can block on that queue until a join arrives. Every other adaptor callback has an
 * empty body and is ignored.
 */
package ai.bradalix.crisis.game_engine;

import ai.bradalix.crisis.game.adaptor.common.AdaptorListener;
import ai.bradalix.crisis.game.adaptor.common.events.ActionEvaluationEvent;
import ai.bradalix.crisis.game.adaptor.common.events.CompletedUserActionEvent;
import ai.bradalix.crisis.game.adaptor.common.events.ExceptionInModelEvent;
import ai.bradalix.crisis.game.adaptor.common.events.MessageExecutedEvent;
import ai.bradalix.crisis.game.adaptor.common.events.PlayerDisconnectedEvent;
import ai.bradalix.crisis.game.adaptor.common.events.PlayerJoinedEvent;
import ai.bradalix.crisis.game.adaptor.common.events.PlayerRenamedEvent;
import ai.bradalix.crisis.game.adaptor.common.events.WaitInitedForEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.log4j.Logger;

/**
 * An {@link AdaptorListener} implementation that signals player join events through a queue.
 * 
 */
public class PlayerJoinedListener implements AdaptorListener {

  /** Queue for incoming player join events. */
  final BlockingQueue<Boolean> events;

  /** Log4j service class instance. */
  Logger log = Logger.getLogger(getClass());

  /**
   * Constructor for {@link PlayerJoinedListener}.
   */
  public PlayerJoinedListener() {
    // The deque has no capacity argument, so its only bound is Integer.MAX_VALUE. In practice put
    // does not block, and each join adds one element that carries nothing beyond the signal
    // itself.
    this.events = new LinkedBlockingDeque<Boolean>();
  }

  @Override
  public void waitInitedFor(final WaitInitedForEvent event) {}

  @Override
  public void completedUserAction(final CompletedUserActionEvent event) {}

  @Override
  public void actionEvaluation(final ActionEvaluationEvent event) {}

  @Override
  public void playerJoined(final PlayerJoinedEvent event) {
    // If the thread is interrupted during put, the error is logged and this join adds nothing to
    // the queue. A waiting thread then gets no signal for it.
    try {
      this.events.put(true);
    } catch (final InterruptedException e) {
      this.log.error("Interrupted while sending user joint event to the request thread", e);
    }
  }

  @Override
  public void playerDisconnected(final PlayerDisconnectedEvent event) {}

  @Override
  public void playerRenamed(final PlayerRenamedEvent event) {}

  @Override
  public void exceptionInModel(final ExceptionInModelEvent event) {}

  @Override
  public void messageExecuted(final MessageExecutedEvent event) {}

  @Override
  public void simulationEnded() {}

}
