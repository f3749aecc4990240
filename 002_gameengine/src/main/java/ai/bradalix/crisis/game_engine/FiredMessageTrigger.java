package ai.bradalix.crisis.game_engine;

import ai.bradalix.crisis.game.adaptor.common.events.GameAdaptorEvent;
import ai.bradalix.crisis.game.adaptor.data.family.MessageTrigger;

/**
 * Represents a fired trigger. It contains the {@link MessageTrigger} object
 * and the {@link GameAdaptorEvent} which fired it (may be <b>null</b>). 
 * When a {@link UserActionEvents#SIMULATION_END} trigger fires, the cause is null. 
 * 
 *        
 */
public class FiredMessageTrigger {

  protected MessageTrigger trigger;

  /**
   * Null when MessageTriggerListener.simulationEnded queues the trigger, because that callback has
   * no event. Code that calls getCause must allow for null.
   */
  protected GameAdaptorEvent cause;

  /**
   * Constructor.
   * 
   * @param trigger
   *          the {@link MessageTrigger}.
   * @param cause
   *          the {@link GameAdaptorEvent} which fired the trigger.
   */
  public FiredMessageTrigger(final MessageTrigger trigger, final GameAdaptorEvent cause) {
    this.trigger = trigger;
    this.cause = cause;
  }

  /**
   * @return the {@link GameAdaptorEvent} which fired the trigger.
   */
  public GameAdaptorEvent getCause() {
    return this.cause;
  }

  /**
   * @return the {@link MessageTrigger} that fired.
   */
  public MessageTrigger getTrigger() {
    return this.trigger;
  }
}
