package ai.bradalix.crisis.game.adaptor.simulation;

import ai.bradalix.crisis.game.adaptor.GameAdaptor;
import ai.bradalix.crisis.game.adaptor.common.GameAdaptorApiUtils;

import sim.engine.SimState;

/**
 * Describes the current execution state of a simulation.
 * 
 * Each instance stores the action ID of the expected next incoming message, the simulation step
 * the state belongs to and the timeout (in milliseconds) within which the message must arrive
 * (counted from the creation time).
 */
public class SimulationExecutionState
{
	//=================================================================================================
	// members
	
	private final long creationTime;			// creation timestamp in epoch milliseconds
	
	private final String actionId;				// the next incoming message must have this action ID
	
	private final long step;					// the current step or the step this state belongs to
	private final long timeout;					// timeout belongs to the ActionId
	
	/**
	 * These -1 sentinels mark the state before any turn. The constructor accepts them but nothing
	 * lower.
	 */
	private static final long INITIAL_STEP = -1;
	private static final long INITIAL_TIMEOUT = -1;
	
	//=================================================================================================
	// constructor
	
	/**
	 * @param actionId the action ID the next incoming message must have
	 * @param step
	 * @param timeout
	 * @throws IllegalArgumentException if actionId is invalid
	 * 
	 * @see GameAdaptorApiUtils#requireValidActionId(String)
	 */
	private SimulationExecutionState(final String actionId, final long step, final long timeout) {
		GameAdaptorApiUtils.requireValidActionId(actionId);
		GameAdaptorApiUtils.require(step >= INITIAL_STEP);
		GameAdaptorApiUtils.require(timeout >= INITIAL_TIMEOUT);
		
		this.creationTime = System.currentTimeMillis();
		this.actionId = actionId;
		this.step = step;
		this.timeout = timeout;
	}

	/** 
	 * Creates new instance based on the actionId (step, timeout will be filled with the current values).
	 * @param actionId
	 * @throws RuntimeException if the simulation has not yet been created
	 */
	public SimulationExecutionState(final String actionId) {
		// The simulation thread and its SimState must already exist when this runs.
		this(actionId,
			 GameAdaptor.getInstance().getSimulationThread().getSimState().schedule.getSteps(),
			 GameAdaptor.getInstance().getTimeoutForMessage(actionId));
	}
	
	public static SimulationExecutionState createFirst() {
		// With step -1, isNewTurn is already true at schedule step 0.
		return new SimulationExecutionState("N/A", INITIAL_STEP, INITIAL_TIMEOUT);
	}
	
	//=================================================================================================
	// methods

	public String getActionId() { return actionId; } 
	
	public long getTimeout() { return timeout; }
	
	/** 
	 * @return the remaining timeout in milliseconds ('0' means that the simulation execution should not wait anymore) 
	 */
	
	public long getRemainingTimeout() { 
		// For example, a state created at 1000 with timeout 500 returns 200 at 1300 and 0 from
		// 1500 on. The first state, with timeout -1, returns 0.
		return Math.max(0, (creationTime + timeout) - System.currentTimeMillis());
	}
	
	public boolean isNewTurn() {
		final SimState simState = GameAdaptor.getInstance().getSimulationThread().getSimState();
		// Strictly less, so a state counts as a new turn once the schedule has advanced past its
		// recorded step.
		return step < simState.schedule.getSteps();
	}
	
	public boolean hasTimeouted() {
		// The comparison is strict, so at exactly creationTime + timeout this is still false while
		// getRemainingTimeout already returns 0.
		return creationTime + timeout < System.currentTimeMillis();
	}
	
	@Override
	public String toString() {
		return "SimulationExecutionState [creationTime=" + creationTime + ", actionId=" + actionId + ", step=" + step + ", timeout=" + timeout + "]";
	}
}
