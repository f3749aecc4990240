/*
 * Sits between incoming player commands and the simulation thread. Actions are stored as
 * PlayerAction entries and recorded by opening a per-agent, per-action CountDownLatch, which wakes
 * a simulation thread blocked in waitForAction. The simulation then takes the parameters with
 * getActionParams, which removes the entry. Other commands run at once through executeMessage,
 * which reflectively calls the mapped method on the SimState or on the player's agent. A
 * one-permit semaphore lets messages run only when the simulation thread has released it, and
 * newTurn discards the latches at each turn.
 */
package ai.bradalix.crisis.game.adaptor.buffer;

import ai.bradalix.crisis.game.adaptor.GameAdaptor;
import ai.bradalix.crisis.game.adaptor.NoControllingPlayerException;
import ai.bradalix.crisis.game.adaptor.NoMappingDefinedException;
import ai.bradalix.crisis.game.adaptor.agents.IPlayerActionAwareAgent;
import ai.bradalix.crisis.game.adaptor.common.GameAdaptorUtils;
import ai.bradalix.crisis.game.adaptor.simulation.SimulationExecutionState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import sim.engine.SimState;

public class Buffers {
  private static final Logger logger = Logger.getLogger(Buffers.class.getName());

  /**
   * Pending submitted actions. Every access synchronizes on the set itself, because player threads
   * add and the simulation thread reads and removes.
   */
  private final Set<PlayerAction> actions = new HashSet<PlayerAction>();
  private final GameAdaptor adaptor;

  public Buffers(final GameAdaptor adaptor) {
    this.adaptor = adaptor;
  }

  /**
   * Gives false both for agents no human controls and for a player who disconnects during the
   * check, so the caller never sees the exception.
   */
  public boolean playerActionBuffered(final int agentId, final String method) {
    try {
      if (!adaptor.isHumanControlledAgent(agentId)) {
        return false;
      }
      return hasUserSubmittedAction(agentId, method);
    } catch (final NoControllingPlayerException e) {
      // agent became disconnected meanwhile
      return false;
    }
  }

  private boolean hasUserSubmittedAction(final int agentId, final String method) throws NoControllingPlayerException {
    synchronized (actions) {
      // The assert runs only when assertions are enabled. If the player disconnects after the
      // outside check, getPlayerIdForAgent throws and playerActionBuffered turns that into false.
      assert adaptor.isHumanControlledAgent(agentId);
      final String playerId = adaptor.getPlayerIdForAgent(agentId);
      for (final PlayerAction act : actions) {
        if (act.fromPlayer(playerId) && act.forMessage(method)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Actions are checked before messages. An action is both buffered and recorded, so any
   * simulation wait on it is released. Messages are executed under the message semaphore.
   */
  public Object message(final String msgId, final String playerId, final Object[] paramValues) throws NoControllingPlayerException, NoMappingDefinedException {
    logger.info(String.format("Processing incoming message %s from player %s with parameters %s", msgId, playerId, Arrays.toString(paramValues)));
    if (adaptor.getConfig().isActionId(msgId)) {
      logger.info("Recognised action, buffered call.");
      addSubmittedAction(new PlayerAction(playerId, msgId, paramValues));
      recordAction(msgId, playerId, paramValues);
      return "<<<Action submitted>>>";
    }

    if (adaptor.isMessageId(msgId)) {
      logger.info(String.format("Recognised message %s, forwarding call to message buffer", msgId));
      final PlayerMessage msg = new PlayerMessage(msgId, playerId, paramValues);

      return executeMessage(msg);
    }

    throw new IllegalArgumentException(String.format("Unrecognized command: %s\nAlternatives are:\n- Actions: %s\n- Properties: %s",
            msgId, adaptor.getActionIds(), adaptor.getPropertyIds()));
  }

  /**
   * Takes the first matching pending action and removes it, so a second call for the same player
   * and method fails unless another action was submitted. When several match, the set's iteration
   * order decides which one is taken. Every failure, including a missing submission or an unbound
   * agent, surfaces as IllegalStateException.
   */
  public Object[] getActionParams(final int agentId, final String methodName) {
    try {
      synchronized (actions) {
        final String playerId = adaptor.getPlayerIdForAgent(agentId);
        final Iterator<PlayerAction> it = actions.iterator();
        while (it.hasNext()) {
          final PlayerAction act = it.next();
          if (act.fromPlayer(playerId) && act.forMessage(methodName)) {
            it.remove();
            return act.getParams();
          }
        }
        throw new IllegalArgumentException("User haven't submitted any values!");
      }
    } catch (final Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public boolean addSubmittedAction(final PlayerAction playerAction) {
    synchronized (actions) {
      return actions.add(playerAction);
    }
  }

  /**
   * Latches keyed by agent id and action id joined with an underscore; agent 7 and action "move"
   * give the key "7_move". The map is guarded by synchronizing on itself.
   */
  private final Map<String, CountDownLatch> actionWaiters = new HashMap<String, CountDownLatch>();

  /**
   * Clearing the latches means an action recorded in the previous turn cannot release a wait in
   * the new one.
   */
  public void newTurn(final SimulationExecutionState state) {
    logger.info("New simulation turn identified, updated last known state to " + state);

    adaptor.notifyWaitInitedFor(state.getActionId(), state.getTimeout());

    synchronized (actionWaiters) {
      actionWaiters.clear();
    }
  }

  /**
   * Caller must hold the actionWaiters lock. Both recordAction and waitForAction create the latch
   * when it is missing, so they share one latch in either order. If the action is recorded first,
   * the latch is already at zero and the later await returns at once.
   */
  private CountDownLatch synchedGetOrCreateNewWaiter(final int agentId, final String actionId) {
    if (!actionWaiters.containsKey(agentId + "_" + actionId)) {
      final CountDownLatch newCdl = new CountDownLatch(1);
      actionWaiters.put(agentId + "_" + actionId, newCdl);
    }

    return actionWaiters.get(agentId + "_" + actionId);
  }

  /**
   * Controls when executeMessage may run. The simulation thread holds it from the start of its loop
   * to its end (lockMessages, unlockMessages). waitForAction releases it for the duration of the
   * wait and re-acquires it afterwards, so the two calls must stay paired.
   */
  private final Semaphore messageSemaphore = new Semaphore(1);

  public void lockMessages() {
    messageSemaphore.acquireUninterruptibly();
  }

  public void unlockMessages() {
    messageSemaphore.release();
  }

  /**
   * The caller must hold the message semaphore. The method returns the same way whether the latch
   * opened or the timeout ran out, so callers can use playerActionBuffered to tell the two apart.
   * A timeout of zero or less returns at once when no action was recorded.
   */
  public void waitForAction(final int agentId, final String actionId, final long remainingTimeout) {
    CountDownLatch cdl = null;
    synchronized (actionWaiters) {
      cdl = synchedGetOrCreateNewWaiter(agentId, actionId);
    }

    try {
      // messages may be executed while waiting for the action
      logger.info("[messageLock] Unlock: trying to release");
      messageSemaphore.release();
      logger.info("[messageLock] Unlock: successful");

      // waits until the action is recorded or the timeout elapses
      cdl.await(remainingTimeout, TimeUnit.MILLISECONDS);
    } catch (final InterruptedException e) {
      throw new IllegalStateException(e);
    } catch (final Throwable t) {
      // Other errors are only logged, so the finally block still re-acquires the permit and the
      // caller's later unlockMessages stays balanced.
      logger.log(Level.SEVERE, "Unexpected error during locking for action " + actionId, t);
    } finally {
      logger.info("[messageLock] Lock: trying to acquire");
      try {
        // Blocks until any message running in executeMessage finishes, so the simulation never
        // resumes in the middle of a message.
        messageSemaphore.acquire();
      } catch (final InterruptedException e) {
        throw new IllegalStateException(e);
      }
      logger.info("[messageLock] Lock: successful");
    }
  }

  /**
   * Throws before touching any latch if the player controls no agent. Otherwise it opens the
   * latch, creating one already opened if no wait has started yet, marks the agent as acted if it
   * supports that, and fires the evaluation event.
   */
  public void recordAction(final String actionId, final String playerId, final Object[] paramValues) throws NoControllingPlayerException {
    final int agentId = GameAdaptor.getInstance().getAgentIdForUser(playerId);
    synchronized (actionWaiters) {
      final CountDownLatch cdl = synchedGetOrCreateNewWaiter(agentId, actionId);
      cdl.countDown();
    }

    setActedStateOfAgentIfItsAware(actionId, playerId);

    adaptor.notifyActionEvaluation(actionId, playerId, paramValues); // fires an event about the action evaluation
  }

  private void setActedStateOfAgentIfItsAware(final String actionId, final String playerId) throws NoControllingPlayerException {
    final Object agent = GameAdaptor.getInstance().getAgentOfUser(playerId);
    if (agent instanceof IPlayerActionAwareAgent) {
      final IPlayerActionAwareAgent awareAgent = (IPlayerActionAwareAgent) agent;
      awareAgent.setActedInCurrentTurn(actionId, true);
    }
  }

  /**
   * Resolves the method name through the message mapping; an unmapped id becomes an
   * IllegalArgumentException.
   */
  private Object callFunctionMappedToMessage(final Object target, final String msg, final Object[] params) {
    try {
      final String functionName = GameAdaptor.getInstance().getFunctionMappedTo(msg);
      return GameAdaptorUtils.trickyCall(target, params, functionName);
    } catch (final NoMappingDefinedException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * The semaphore is held for the whole call, so at most one message runs at a time and only while
   * the simulation is waiting, not started yet or ended. The finally block releases it, if it was
   * acquired, and fires the executed event even when the call threw.
   */
  public Object executeMessage(final PlayerMessage msg) throws NoControllingPlayerException {
    // Tracks whether the permit was actually taken, so an interrupt during acquire does not
    // release a permit this thread never held, which would raise the count to two.
    boolean acquired = false;
    try {
      // available while the simulation waits for an action
      logger.info("[messageLock] Lock: trying to acquire");
      messageSemaphore.acquire();
      acquired = true;
      logger.info("[messageLock] Lock: successful");

      if (GameAdaptor.getInstance().isGlobalMessageId(msg.getMsgId())) {
        // the Simulation is the message target object
        final SimState simState = GameAdaptor.getInstance().getSimulationThread().getSimState();
        final Object ret = callFunctionMappedToMessage(simState, msg.getMsgId(), msg.getParams());
        logger.info("Recognised a global simulation message, returning value " + ret);
        return ret;
      }
      if (GameAdaptor.getInstance().isAgentMessageId(msg.getMsgId())) {
        // the Agent is the message target object
        final Object agent = GameAdaptor.getInstance().getAgentOfUser(msg.getPlayerId());
        final Object ret = callFunctionMappedToMessage(agent, msg.getMsgId(), msg.getParams());
        logger.info("Recognised message, returning value " + ret);
        return ret;
      }

      throw new IllegalArgumentException(String.format("Unrecognized command: %s\nAlternatives are:\n- Actions: %s\n- Properties: %s",
              msg.getMsgId(), GameAdaptor.getInstance().getActionIds(), GameAdaptor.getInstance().getPropertyIds()));
    } catch (final InterruptedException e) {
      throw new IllegalStateException(e);
    } finally {
      if (acquired) {
        logger.info("[messageLock] Unlock: trying to release");
        messageSemaphore.release();
        logger.info("[messageLock] Unlock: successful");
      }

      // Runs even when the call threw or was interrupted, so listeners are told about every
      // message attempt.
      GameAdaptor.getInstance().notifyMessageExecuted(msg.getMsgId(), msg.getPlayerId(), msg.getParams());
    }
  }
}
