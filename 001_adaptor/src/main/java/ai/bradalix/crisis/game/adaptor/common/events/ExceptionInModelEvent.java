/*
 * Wraps the throwable raised by the model so listeners can inspect it.
 */
package ai.bradalix.crisis.game.adaptor.common.events;

/**
 * The model threw.
 */
public class ExceptionInModelEvent extends GameAdaptorEvent {

	private final Throwable cause;

	public ExceptionInModelEvent(final Throwable cause) {
		this.cause = cause;
	}

	/**
	 * This class is not a Throwable, so getCause is a plain getter.
	 */
	public Throwable getCause() {
		return cause;
	}

	@Override
	public String toString() {
		return "ExceptionInModelEvent [cause=" + cause + "]";
	}
}
