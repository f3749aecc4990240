package ai.bradalix.crisis.game_engine;

import ai.bradalix.crisis.game.adaptor.common.events.GameAdaptorEvent;

/**
 * Wrapper class for a {@link GameAdaptorEvent} together with its class name.
 *  
 */
public class EventArgument {

  protected String eventClassName;

  protected GameAdaptorEvent event;

  /**
   * Constructor.
   * 
   * @param eventClassName
   *          the class name of the game adaptor event.
   * @param event
   *          the game adaptor event.
   */
  public EventArgument(final String eventClassName, final GameAdaptorEvent event) {
    // Both values are stored as given, without checks. The class name is kept apart from the event
    // and is never compared with event.getClass().
    this.eventClassName = eventClassName;
    this.event = event;
  }

  /**
   * Returns the class name of the game adaptor event.
   * 
   * @return the class name of the game adaptor event.
   */
  public String getEventClassName() {
    return this.eventClassName;
  }

  /**
   * Returns the game adaptor event.
   * 
   * @return the game adaptor event.
   */
  public GameAdaptorEvent getEvent() {
    return this.event;
  }
}
