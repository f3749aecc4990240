package ai.bradalix.crisis.game.adaptor.common.events;

/**
 * Base of the events a game adaptor fires to its listeners.
 */
public abstract class GameAdaptorEvent {
}
