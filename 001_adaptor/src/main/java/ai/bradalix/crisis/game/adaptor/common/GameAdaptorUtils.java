/*
 * Static entry points that the code injected into agent action methods calls, so each call goes to
 * the single GameAdaptor instance. suspendIfNecessary starts a new turn when needed and blocks
 * human-controlled agents until their action arrives or the turn times out. playerActionBuffered
 * and callAlternative then let the injected code swap in the action the player chose. A method is
 * found by matching the runtime types of the stored arguments and is called through reflection.
 */
package ai.bradalix.crisis.game.adaptor.common;

import ai.bradalix.crisis.game.adaptor.GameAdaptor;
import ai.bradalix.crisis.game.adaptor.NoControllingPlayerException;
import ai.bradalix.crisis.game.adaptor.simulation.SimulationExecutionState;

import cern.colt.Arrays;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.apache.commons.lang.reflect.MethodUtils;

public final class GameAdaptorUtils {
	
	//=================================================================================================
	// members
	
	private static final Logger logger = Logger.getLogger(GameAdaptorUtils.class.getName());
	
	//=================================================================================================
	// methods
	
	//------------------------------------------------------------------------------------------------
	public static boolean hasInstance() { return GameAdaptor.hasInstance(); }
	
	//------------------------------------------------------------------------------------------------
	private static SimulationExecutionState getLastState() { return GameAdaptor.getInstance().getSimulationThread().getLastState(); }
	
	//------------------------------------------------------------------------------------------------
	public static void suspendIfNecessary(final int agentId, final String actionId) {
		// Rejects an invalid action id before any turn state is changed.
		GameAdaptorApiUtils.requireValidActionId(actionId);
		
		logger.info("Suspend if necessary call from the model from agent " + agentId + " for action " + actionId + "." + GameAdaptorConstants.EoL + "Last known state is " + getLastState());
		
		// The first call in a new turn clears every agent's acted state. It then records this
		// action id as the new state and tells the buffers a turn has begun.
		if (getLastState().isNewTurn()) {
			GameAdaptor.getInstance().resetAgentActedStates();
			GameAdaptor.getInstance().getSimulationThread().setNewState(actionId);
			GameAdaptor.getInstance().getBuffers().newTurn(getLastState());
		}
		
		// After a timeout, no agent waits; the call returns at once.
		if (getLastState().hasTimeouted())
			return;
		
		// Agents controlled by the model carry on without blocking; only human-controlled agents
		// wait for input.
		if (GameAdaptor.getInstance().isHumanControlledAgent(agentId)) {
			waitForAction(agentId, actionId);
		}
	}
	
	//------------------------------------------------------------------------------------------------
	private static void waitForAction(final int agentId, final String actionId) {
		// Waits at most the time left before the turn times out.
		GameAdaptor.getInstance().getBuffers().waitForAction(agentId, actionId, getLastState().getRemainingTimeout());
	}
	
	//------------------------------------------------------------------------------------------------
	public static boolean playerActionBuffered(final int id, final String messageId) {
		return GameAdaptor.getInstance().getBuffers().playerActionBuffered(id, messageId);
	}
	
	//------------------------------------------------------------------------------------------------
	public static String getPlayerIdForAgent(final int agentId) throws NoControllingPlayerException {
		return GameAdaptor.getInstance().getPlayerIdForAgent(agentId);
	}


	//------------------------------------------------------------------------------------------------
	private static Class<?>[] paramTypes(final Object[] params) {
		final Class<?>[] ret = new Class<?>[params.length];
		for (int i = 0; i < ret.length; ++i) {
			// Uses each argument's runtime class, so every element must be non-null.
			ret[i] = params[i].getClass();
		}
		return ret;
	}
	
	//------------------------------------------------------------------------------------------------
	public static Object trickyCall(final Object  o, final Object[] params, final String functionName)
	{
		// The match need not be exact: any accessible method whose parameter types accept these
		// argument classes can be chosen.
		final Method method = MethodUtils.getMatchingAccessibleMethod(o.getClass(), functionName, paramTypes(params));
		if (method == null)
			throw new IllegalArgumentException(
					String.format("No matching method '%s' exists on type %s with parameters %s.",
							  	   functionName,
							  	   o != null ? o.getClass() : "null",
							  	   Arrays.toString(params)));
		
		try
		{
			// Any exception from the call is wrapped in an unchecked exception that names the
			// function, the type and the arguments, including exceptions thrown by the called
			// method itself.
			return method.invoke(o, params);
		}
		catch (Exception e)
		{
			throw new RuntimeException(String.format("Unexpected exception while executing function '%s' in type %s with parameters %s.",
												     functionName,
												     o != null ? o.getClass() : "null",
												     Arrays.toString(params)),
									   e);
		}
	}
	
	//------------------------------------------------------------------------------------------------
	public static <T> T callAlternative(final Object agent, final String messageId, final String mappedToMethodName) {
		// Reads the id that was assigned to this agent instance, then uses it with the message id
		// to fetch the parameters the player's action stored in the buffers.
		final int agentId = GameAdaptorApiUtils.getConcreteAgentId(agent);
		final Object[] params = GameAdaptor.getInstance().getBuffers().getActionParams(agentId, messageId);		
		// The unchecked cast to T does not check anything; a wrong type fails only where the
		// caller casts the result, as the generated code does.
		return (T) trickyCall(agent, params, mappedToMethodName);
	}
	
	//------------------------------------------------------------------------------------------------
	public static void info(final String format, final Object ...args) {
		// Formats with String.format before logging, so the format string must match the
		// arguments.
		logger.info(String.format(format, args));
	}
	
	//=================================================================================================
	// assistant methods
	
	//------------------------------------------------------------------------------------------------
	private GameAdaptorUtils() { throw new AssertionError("Go away!"); }
}
