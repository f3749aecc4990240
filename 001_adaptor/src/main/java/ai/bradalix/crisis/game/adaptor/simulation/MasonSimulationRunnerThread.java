/*
 * Wraps a MASON simulation in its own thread: the constructor loads the simulation class by name,
 * takes a seed from the arguments and builds one SimState through the class's (long) constructor.
 * init() then applies the parameter map through setters, calls the named agent-creation method and
 * numbers the agents. run() passes this object to SimState.doLoop as its factory, so the loop runs
 * the same state that init() prepared. The thread also keeps the latest SimulationExecutionState,
 * replaced by setNewState.
 */
package ai.bradalix.crisis.game.adaptor.simulation;

import ai.bradalix.crisis.game.adaptor.GameAdaptor;
import ai.bradalix.crisis.game.adaptor.GameConfig;
import ai.bradalix.crisis.game.adaptor.buffer.Buffers;
import ai.bradalix.crisis.game.adaptor.common.GameAdaptorApiUtils;
import ai.bradalix.crisis.game.adaptor.common.GameAdaptorUtils;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

import sim.engine.MakesSimState;
import sim.engine.SimState;

/**
 * Runs a MASON simulation. 
 */
public class MasonSimulationRunnerThread extends Thread implements MakesSimState
{
	private static final Logger logger = Logger.getLogger(MasonSimulationRunnerThread.class.getName());

	//=================================================================================================
	// members
	
	private final Class<?> simClass;
	private final String agentCreationFunction;
	private final String[] simArgs;
	private final Map<String, Object> params;
	
	private final SimState simState;
	
	//=================================================================================================
	// constructors
	
	public MasonSimulationRunnerThread(final String className, final String agentCreationFunction, final List<String> simArgs, final Map<String, Object> params) throws ClassNotFoundException {
		GameAdaptorApiUtils.require(className != null);
		GameAdaptorApiUtils.require(GameAdaptorApiUtils.nonEmpty(agentCreationFunction));
		GameAdaptorApiUtils.require(simArgs != null);
		GameAdaptorApiUtils.require(params != null);
		
		this.simClass = Class.forName(className);
		this.agentCreationFunction = agentCreationFunction;
		this.simArgs = simArgs.toArray(new String[simArgs.size()]);
		this.params = params;
		
		// Built here so that a bad seed or a missing (long) constructor fails with a
		// RuntimeException before the thread exists.
		this.simState = initSimState();
		setContextClassLoader(getClass().getClassLoader());
	}
	
	//=================================================================================================
	// methods
	
	public void init() {
		setParamsForInitializedSimulation();
		callAgentCreationFunction();
		assignAgentIds();
	}
	
	public SimState getSimState() {
		return simState;
	}
	
	@Override
	public void run() {
		// Players' messages run only while the loop waits for an action, or before or after it.
		final Buffers buffers = GameAdaptor.getInstance().getBuffers();
		buffers.lockMessages();
		try {
			// doLoop asks this factory for its state through newInstance, which hands back the
			// prebuilt simState.
			SimState.doLoop(this, simArgs);
		} catch (final Throwable e) {
			e.printStackTrace();
			GameAdaptor.getInstance().notifyExceptionInModelEvent(e);
		} finally {
			buffers.unlockMessages();
		}
	}

	@Override
	public Class<?> simulationClass() {
		return simClass;
	}
	
	@Override 
	public SimState newInstance(final long seed, final String[] args) {
		// The seed and arguments from doLoop are ignored; the seed was already applied when
		// simState was built.
		return simState;
	}
	
	//=================================================================================================
	// private methods
	
	// Returns the argument following the given key, or null if the key is not present
	private static String argumentForKey(final String key, final String[] args, final int startingAt) {
		// The loop stops one short of the end, so a key in last place has no value and yields
		// null, e.g. {"-seed"} gives null.
		for(int x = 0; x < args.length - 1; x++) {
			if(args[x].equalsIgnoreCase(key)) {
				return args[x+1];
			}
		}
		return null;
	}
	
	private long parseSeed() {
		final String seed_s = argumentForKey("-seed", simArgs, 0);
		if(seed_s != null) {
			try { 
				final long seed = Long.parseLong(seed_s); 
				// A zero seed is rejected through the same catch as a non-numeric one, so "-seed
				// 0" and "-seed abc" both give the "Invalid 'seed'" error.
				if(seed == 0) throw new Exception(); 
				return seed;
			}
			catch(final Exception e) 
			{ 
				throw new RuntimeException("Invalid 'seed' value: " + seed_s + ", must be a non-zero integer, or nonexistent to seed by clock time"); 
			}
		} else {
			return System.currentTimeMillis();
		}
	}
	
	private SimState initSimState() {
		try {
			final long seed = parseSeed();
			@SuppressWarnings("rawtypes")
			final Constructor c = simClass.getConstructor(Long.TYPE);
			return (SimState)c.newInstance(seed);
		} catch (final Exception e) {
			throw new RuntimeException("Exception occurred while trying to construct the simulation " + simClass + 
					" with arguments " + Arrays.toString(simArgs), e);
		}
	}

	private void setParamsForInitializedSimulation() {
		for (final Map.Entry<String,Object> entry : params.entrySet()) {
			// Each key becomes a setter name with its first letter capitalized, e.g. "speed" calls
			// setSpeed with the value as its only argument.
			final String setterName = "set" + StringUtils.capitalize(entry.getKey());
			GameAdaptorUtils.trickyCall(simState, new Object[] {entry.getValue()}, setterName);
		}
	}
	
	private void callAgentCreationFunction() {
		GameAdaptorUtils.trickyCall(simState, new Object[] {}, agentCreationFunction);
	}
	
	private void assignAgentIds() {
		final GameConfig config = GameAdaptor.getInstance().getConfig();
		// Ids run across all agent types in config order without restarting, e.g. two agents of
		// the first type get 0 and 1, and the next type starts at 2.
		int id = 0;
		for (final String agentType : config.getAgentTypes()) {
			for (final Object agent : config.getConcreteAgentListForAgentType(agentType)) {
				GameAdaptorApiUtils.setConcreteAgentId(agent, id);
				++id;
			}
		}
	}

	//=================================================================================================
	// SimulationState-related methods
	
	private SimulationExecutionState lastState = SimulationExecutionState.createFirst();
	
	public SimulationExecutionState getLastState() {
		return lastState;
	}

	public void setNewState(final String actionId) {
		// The new state reads the current schedule step and the action's timeout from the adaptor,
		// so the adaptor's simulation thread must already be set.
		final SimulationExecutionState newState = new SimulationExecutionState(actionId);
		logger.info("New simulation turn identified: " + newState + " (previous was: " + getLastState() + ")");
		lastState = newState;
	}

}
