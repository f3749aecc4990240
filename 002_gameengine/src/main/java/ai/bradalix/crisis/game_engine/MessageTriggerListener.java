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
import ai.bradalix.crisis.game.adaptor.data.family.Argument;
import ai.bradalix.crisis.game.adaptor.data.family.MessageTrigger;
import ai.bradalix.crisis.game.adaptor.data.family.UserActionEvents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.log4j.Logger;

/**
 * Listener implementation which listens for every supported events the game adaptor produces. If an event occurs, the corresponding
 * method decides whether the {@link MessageTrigger} object's criteria is satisfied. If yes, then a {@link FiredMessageTrigger} instance
 * is put to an internal queue for handling the event.
 * 
 *        
 */
public class MessageTriggerListener implements AdaptorListener {

  /** Wildcard value for trigger arguments. */
  private static final String FIREON_ANY = "any";

  /** Logger, named after {@link MessageTrigger}. */
  private final Logger log = Logger.getLogger(MessageTrigger.class);

  /** Registered triggers and their message signatures, keyed by method name. */
  private final Map<MessageTrigger, Map<String, MessageSignature>> triggers;

  /** Internal queue of fired triggers. */
  final BlockingQueue<FiredMessageTrigger> events;

  /**
   * Constructor for {@link MessageTriggerListener}.
   */
  public MessageTriggerListener() {
    // HashMap is not thread-safe, so every read or write of triggers happens in a method or block
    // synchronized on this.
    this.triggers = new HashMap<MessageTrigger, Map<String, MessageSignature>>();
    // No capacity is given, so the deque is unbounded and put never waits for space. Fired
    // triggers pile up until a consumer takes them.
    this.events = new LinkedBlockingDeque<FiredMessageTrigger>();
  }

  /**
   * Returns all of the trigger objects fired on the given {@link UserActionEvents} type, if there is any.
   * 
   * @param event
   *          a listening event.
   * @return all of the {@link MessageTrigger} objects fired on the {@link UserActionEvents} value. Never {@code null} but can be empty.
   */
  public List<MessageTrigger> getTriggers(final UserActionEvents event) {
    // The result is a copy built under the lock. The callbacks below can loop over it without
    // holding the lock, and addTrigger can change the map meanwhile.
    final List<MessageTrigger> result = new ArrayList<MessageTrigger>();
    synchronized (this) {
      for (final MessageTrigger trigger : this.triggers.keySet()) {
        if (trigger.getEvent().equals(event)) {
          result.add(trigger);
        }
      }
      return result;
    }
  }

  /**
   * Returns all of the message signatures registered for the given {@link MessageTrigger}.
   * 
   * @param trigger
   *          a trigger object belongs to a {@link UserActionEvents} type.
   * @return all of the {@link MessageSignature} objects registered for the given {@code trigger} object.
   */
  public synchronized Collection<MessageSignature> getMessageSignatures(final MessageTrigger trigger) {
    // The trigger must already be registered. For an unknown trigger, get returns null and
    // values() throws NullPointerException. The list overload below skips unknown triggers
    // instead.
    return new ArrayList<MessageSignature>(this.triggers.get(trigger).values());
  }

  /**
   * Returns all of the message signatures registered for the given {@link MessageTrigger}s.
   * 
   * @param triggers
   *          a list of {@link MessageTrigger} objects belong to any number of {@link UserActionEvents} types.
   * @return all of the {@link MessageSignature} objects registered for the given {@code triggers}.
   */
  public synchronized List<MessageSignature> getMessageSignatures(final List<? extends MessageTrigger> triggers) {
    final List<MessageSignature> result = new ArrayList<MessageSignature>();
    for (final MessageTrigger messageTrigger : triggers) {
      final Map<String, MessageSignature> messageSignatures = this.triggers.get(messageTrigger);
      // Unregistered triggers are skipped, so the result can be shorter than the input or empty.
      if (messageSignatures != null) {
        result.addAll(messageSignatures.values());
      }
    }
    return result;
  }

  /**
   * Registers a {@link MessageTrigger} to the listener, optionally with a signature.
   * 
   * @param trigger
   *          a trigger that will be fired if it's rules are satisfied by the incoming event's properties.
   * @param signature
   *          the message signature for the action for the {@code trigger}, or {@code null}.
   */
  public synchronized void addTrigger(final MessageTrigger trigger, final MessageSignature signature) {
    // A trigger registered with a null signature still gets an empty map. getTriggers then finds
    // it, so it fires even with no signature to run.
    Map<String, MessageSignature> triggerMap = this.triggers.get(trigger);
    if (triggerMap == null) {
      triggerMap = new HashMap<String, MessageSignature>();
      this.triggers.put(trigger, triggerMap);
    }

    if (signature != null) {
      triggerMap.put(signature.methodName, signature);
    }
  }

  /**
   * Removes a {@link MessageSignature} of the given {@link MessageTrigger}.
   * 
   * @param trigger
   *          the message trigger object.
   * @param methodName
   *          the method name of the signature.
   * @return the removed signature, or {@code null} if there wasn't any signature found with the given parameters.
   */
  public synchronized MessageSignature removeTrigger(final MessageTrigger trigger, final String methodName) {
    final Map<String, MessageSignature> triggerMap = this.triggers.get(trigger);
    if (triggerMap != null) {
      // Removing the last signature leaves the trigger registered with an empty map. It keeps
      // being found by getTriggers and keeps firing.
      return triggerMap.remove(methodName);
    }
    return null;
  }

  @Override
  public void waitInitedFor(final WaitInitedForEvent event) {
    // Only the first argument named "actionId" counts. When it is missing or "any", the event's
    // own id is used, so the comparison below always succeeds.
    for (final MessageTrigger trigger : getTriggers(UserActionEvents.NEW_TURN)) {
      String actionName = null;
      final List<Argument> argList = trigger.getArg();
      for (final Argument argument : argList) {
        if (argument.getName().equals("actionId")) {
          actionName = argument.getValue();
          break;
        }
      }

      if (actionName == null || actionName.equals(FIREON_ANY)) {
        actionName = event.getActionId();
      }

      if (event.getActionId().equals(actionName)) {
        try {
          // If the thread is interrupted here, the error is logged and this trigger is dropped.
          // The loop goes on with the remaining triggers.
          this.events.put(new FiredMessageTrigger(trigger, event));
        } catch (final InterruptedException e) {
          this.log.error("Could not added a '" + trigger.getEvent() + "' trigger to the queue.", e);
        }
      }
    }
  }

  /**
   * This event fires no trigger.
   */
  @Override
  public void completedUserAction(final CompletedUserActionEvent event) {}

  @Override
  public void actionEvaluation(final ActionEvaluationEvent event) {
    // Same matching as waitInitedFor, but for USER_ACTED triggers: a missing or "any" actionId
    // matches every action.
    for (final MessageTrigger trigger : getTriggers(UserActionEvents.USER_ACTED)) {
      String actionName = null;
      final List<Argument> argList = trigger.getArg();
      for (final Argument argument : argList) {
        if (argument.getName().equals("actionId")) {
          actionName = argument.getValue();
          break;
        }
      }

      if (actionName == null || actionName.equals(FIREON_ANY)) {
        actionName = event.getActionId();
      }

      if (event.getActionId().equals(actionName)) {
        try {
          this.events.put(new FiredMessageTrigger(trigger, event));
        } catch (final InterruptedException e) {
          this.log.error("Could not added a '" + trigger.getEvent() + "' trigger to the queue.", e);
        }
      }
    }
  }

  @Override
  public void playerJoined(final PlayerJoinedEvent event) {
    for (final MessageTrigger trigger : getTriggers(UserActionEvents.USER_CONNECTED)) {
      String playerId = null;
      String agentIdStr = null;
      int agentId = -1;
      String agentType = null;
      final List<Argument> argList = trigger.getArg();
      // There is no break here, so if a trigger names an argument twice, the last value wins. Each
      // of the three arguments is optional and defaults to a wildcard.
      for (final Argument argument : argList) {
        if (argument.getName().equals("playerId")) {
          playerId = argument.getValue();
        }
        if (argument.getName().equals("agentId")) {
          agentIdStr = argument.getValue();
        }
        if (argument.getName().equals("agentType")) {
          agentType = argument.getValue();
        }
      }

      if (playerId == null || playerId.equals(FIREON_ANY)) {
        playerId = event.getPlayerId();
      }

      if (agentIdStr == null || agentIdStr.equals(FIREON_ANY)) {
        agentId = event.getAgentId();
      } else {
        // A value that is neither absent, "any" nor a decimal int throws NumberFormatException.
        // The exception leaves this callback, and later triggers in the loop are not checked.
        agentId = Integer.parseInt(agentIdStr);
      }

      if (agentType == null || agentType.equals(FIREON_ANY)) {
        agentType = event.getAgentTypeId();
      }

      // All three conditions must hold. With every argument a wildcard, each side equals the
      // event's own value, so any join fires the trigger.
      if (event.getPlayerId().equals(playerId) && event.getAgentId() == agentId
          && event.getAgentTypeId().equals(agentType)) {
        try {
          this.events.put(new FiredMessageTrigger(trigger, event));
        } catch (final InterruptedException e) {
          this.log.error("Could not added a '" + trigger.getEvent() + "' trigger to the queue.", e);
        }
      }
    }
  }

  @Override
  public void playerRenamed(final PlayerRenamedEvent event) {
    for (final MessageTrigger trigger : getTriggers(UserActionEvents.USER_RENAMED)) {
      String oldPlayerId = null;
      String newPlayerId = null;
      String agentIdStr = null;
      int agentId = -1;
      String agentType = null;
      final List<Argument> argList = trigger.getArg();
      // The else-if chain reads each name once per argument; for a repeated name the last value
      // wins.
      for (final Argument argument : argList) {
        if (argument.getName().equals("oldPlayerId")) {
          oldPlayerId = argument.getValue();
        } else if (argument.getName().equals("newPlayerId")) {
          newPlayerId = argument.getValue();
        } else if (argument.getName().equals("agentId")) {
          agentIdStr = argument.getValue();
        } else if (argument.getName().equals("agentType")) {
          agentType = argument.getValue();
        }
      }

      if (oldPlayerId == null || oldPlayerId.equals(FIREON_ANY)) {
        oldPlayerId = event.getOldPlayerId();
      }

      if (newPlayerId == null || newPlayerId.equals(FIREON_ANY)) {
        newPlayerId = event.getNewPlayerId();
      }

      if (agentIdStr == null || agentIdStr.equals(FIREON_ANY)) {
        agentId = event.getAgentId();
      } else {
        agentId = Integer.parseInt(agentIdStr);
      }

      if (agentType == null || agentType.equals(FIREON_ANY)) {
        agentType = event.getAgentTypeId();
      }

      // Old and new player ids are matched separately, so a trigger can fix one and leave the
      // other as a wildcard.
      if (event.getOldPlayerId().equals(oldPlayerId) && event.getNewPlayerId().equals(newPlayerId)
          && event.getAgentId() == agentId && event.getAgentTypeId().equals(agentType)) {
        try {
          this.events.put(new FiredMessageTrigger(trigger, event));
        } catch (final InterruptedException e) {
          this.log.error("Could not added a '" + trigger.getEvent() + "' trigger to the queue.", e);
        }
      }
    }
  }

  @Override
  public void playerDisconnected(final PlayerDisconnectedEvent event) {
    // Same matching as playerJoined, including the NumberFormatException on a non-numeric agentId.
    for (final MessageTrigger trigger : getTriggers(UserActionEvents.USER_DISCONNECTED)) {
      String playerId = null;
      String agentIdStr = null;
      int agentId = -1;
      String agentType = null;
      final List<Argument> argList = trigger.getArg();
      for (final Argument argument : argList) {
        if (argument.getName().equals("playerId")) {
          playerId = argument.getValue();
        }
        if (argument.getName().equals("agentId")) {
          agentIdStr = argument.getValue();
        }
        if (argument.getName().equals("agentType")) {
          agentType = argument.getValue();
        }
      }

      if (playerId == null || playerId.equals(FIREON_ANY)) {
        playerId = event.getPlayerId();
      }

      if (agentIdStr == null || agentIdStr.equals(FIREON_ANY)) {
        agentId = event.getAgentId();
      } else {
        agentId = Integer.parseInt(agentIdStr);
      }

      if (agentType == null || agentType.equals(FIREON_ANY)) {
        agentType = event.getAgentTypeId();
      }

      if (event.getPlayerId().equals(playerId) && event.getAgentId() == agentId
          && event.getAgentTypeId().equals(agentType)) {
        try {
          this.events.put(new FiredMessageTrigger(trigger, event));
        } catch (final InterruptedException e) {
          this.log.error("Could not added a '" + trigger.getEvent() + "' trigger to the queue.", e);
        }
      }
    }
  }

  @Override
  public void exceptionInModel(final ExceptionInModelEvent event) {
    final List<MessageTrigger> triggerList = getTriggers(UserActionEvents.UNHANDLED_EXCEPTION_CAUGHT);

    for (final MessageTrigger trigger : triggerList) {
      String exceptionType = null;
      final List<Argument> argList = trigger.getArg();
      for (final Argument argument : argList) {
        // The exception class name is taken from the argument's type, not from its value.
        if (argument.getName().equals("exceptionType")) {
          exceptionType = argument.getType();
          break;
        }
      }

      if (exceptionType == null || exceptionType.equals(FIREON_ANY)) {
        // With the wildcard, the cause's own class is used, so the isAssignableFrom check below
        // always passes.
        exceptionType = event.getCause().getClass().getName();
      }

      try {
        // Class.forName resolves the name with this class's loader. An unknown name is logged
        // below and the trigger is skipped.
        final Class<?> exceptionClass = Class.forName(exceptionType);
        // Subclasses match too. A trigger naming java.lang.RuntimeException also fires for an
        // IllegalStateException cause.
        if (exceptionClass.isAssignableFrom(event.getCause().getClass())) {
          try {
            this.events.put(new FiredMessageTrigger(trigger, event));
          } catch (final InterruptedException e) {
            this.log.error("Could not added a '" + trigger.getEvent() + "' trigger to the queue.", e);
          }
        }
      } catch (final ClassNotFoundException e) {
        this.log.error("Could not find the class specified in fireOn tag!", e);
      }
    }
  }

  @Override
  public void messageExecuted(final MessageExecutedEvent event) {
    for (final MessageTrigger trigger : getTriggers(UserActionEvents.MESSAGE_HANDLED)) {
      String messageName = null;
      final List<Argument> argList = trigger.getArg();
      for (final Argument argument : argList) {
        // Only the first argument named "messageId" counts; it is compared with the event's
        // getMsgId.
        if (argument.getName().equals("messageId")) {
          messageName = argument.getValue();
          break;
        }
      }

      if (messageName == null || messageName.equals(FIREON_ANY)) {
        messageName = event.getMsgId();
      }

      if (event.getMsgId().equals(messageName)) {
        try {
          this.events.put(new FiredMessageTrigger(trigger, event));
        } catch (final InterruptedException e) {
          this.log.error("Could not added a '" + trigger.getEvent() + "' trigger to the queue.", e);
        }
      }
    }
  }

  @Override
  public void simulationEnded() {
    // Each registered SIMULATION_END trigger queues two entries, both with a null cause: the
    // trigger itself and a fresh endTrigger. With n such triggers, 2n entries are queued and n new
    // triggers are registered. With none registered, nothing is queued.
    for (final MessageTrigger trigger : getTriggers(UserActionEvents.SIMULATION_END)) {
      try {
        this.events.put(new FiredMessageTrigger(trigger, null));
        final MessageTrigger endTrigger = new MessageTrigger();
        endTrigger.setEvent(UserActionEvents.SIMULATION_END);
        // Registering inside the loop is possible because getTriggers returned a copy. The loop
        // keeps walking the list taken before any endTrigger was added.
        addTrigger(endTrigger, null);
        this.events.put(new FiredMessageTrigger(endTrigger, null));
      } catch (final InterruptedException e) {
        this.log.error("Could not added a '" + trigger.getEvent() + "' trigger to the queue.", e);
      }
    }
  }
}
