/*
 * Builds the one live game adaptor from a GameConfig and connects external players to a simulation
 * that runs on its own thread. The constructor rewrites the configured agent classes through
 * Manipulator, then creates the simulation thread, which callers drive with init, start and then
 * stop or kill. Player messages pass to Buffers. Player-to-agent bindings live in the config and
 * are copied into agents that implement IPlayerIdAwareAgent. Notifications fan out to registered
 * listeners in registration order. A new adaptor can be built only after unregisterInstance clears
 * the current one.
 */
package ai.bradalix.crisis.game.adaptor;

import ai.bradalix.crisis.game.adaptor.agents.IPlayerActionAwareAgent;
import ai.bradalix.crisis.game.adaptor.agents.IPlayerIdAwareAgent;
import ai.bradalix.crisis.game.adaptor.buffer.Buffers;
import ai.bradalix.crisis.game.adaptor.codemanip.Manipulator;
import ai.bradalix.crisis.game.adaptor.common.AdaptorListener;
import ai.bradalix.crisis.game.adaptor.common.BoundAgents;
import ai.bradalix.crisis.game.adaptor.common.EmptyAdaptorListener;
import ai.bradalix.crisis.game.adaptor.common.GameAdaptorApiUtils;
import ai.bradalix.crisis.game.adaptor.common.events.ActionEvaluationEvent;
import ai.bradalix.crisis.game.adaptor.common.events.CompletedUserActionEvent;
import ai.bradalix.crisis.game.adaptor.common.events.ExceptionInModelEvent;
import ai.bradalix.crisis.game.adaptor.common.events.MessageExecutedEvent;
import ai.bradalix.crisis.game.adaptor.common.events.PlayerDisconnectedEvent;
import ai.bradalix.crisis.game.adaptor.common.events.PlayerJoinedEvent;
import ai.bradalix.crisis.game.adaptor.common.events.PlayerRenamedEvent;
import ai.bradalix.crisis.game.adaptor.common.events.WaitInitedForEvent;
import ai.bradalix.crisis.game.adaptor.data.family.ModelFamily;
import ai.bradalix.crisis.game.adaptor.definitions.ActionDefinition;
import ai.bradalix.crisis.game.adaptor.simulation.MasonSimulationRunnerThread;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.NotFoundException;

import javax.xml.bind.JAXBException;

public class GameAdaptor implements IGameAdaptor {

	private static final Logger logger = Logger.getLogger(GameAdaptor.class.getName());

	/**
	 * Set by the constructor before agent classes are rewritten. It is cleared again if that
	 * rewrite fails, or by unregisterInstance.
	 */
	private static GameAdaptor instance = null;

	public static boolean hasInstance() {
		return instance != null;
	}

	public static GameAdaptor getInstance() {
		GameAdaptorApiUtils.require(instance != null,
				"Simulation is not initialized, call initialize(GameConfig) before accessing the instance");
		return instance;
	}

	/**
	 * Only drops the static reference. It does not stop or kill the simulation thread, so call
	 * stop or kill first if the simulation is running.
	 */
	public static void unregisterInstance() {
		instance = null;
	}

	/**
	 * Stays null until the last constructor step, which is why kill checks for null while init,
	 * start and stop assume it exists.
	 */
	private MasonSimulationRunnerThread simulationThread = null;

	// region Manipulator initializer
	static {
		Manipulator.init();
		Manipulator.manipulateBaseClasses();
	}
	// endregion

	// region Constructor and base State
	public GameAdaptor(final GameConfig config) throws ClassNotFoundException {
		// Listeners are added before the config is checked, so even a failing construction has
		// already added this printer. It makes model exceptions visible even when no other
		// listener is registered.
		addAdaptorListener(new EmptyAdaptorListener() {
			@Override
			public void exceptionInModel(ExceptionInModelEvent event) {
				event.getCause().printStackTrace();
			}
		});
		GameAdaptorApiUtils.require(config != null);
		// Only one adaptor may exist at a time; unregisterInstance must clear the previous one
		// before another can be built.
		if (instance != null) {
			throw new IllegalStateException("Instance is already initialized: " + instance);
		}
		this.config = config;
		this.buffers = new Buffers(this);
		verifyConfiguration();
		// Published before the agent rewrite so later steps can reach the adaptor statically. If
		// the rewrite throws javassist's NotFoundException, the reference is cleared so another
		// construction can be attempted.
		instance = this;
		try {
			Manipulator.manipulateAgentClasses(config.getAgentTypes());
		} catch (final NotFoundException e) {
			unregisterInstance();
			throw new ClassNotFoundException("Cannot find referred class for bytecode manipulation", e);
		}
		// The thread is only created here, not started; init and start must follow.
		simulationThread = new MasonSimulationRunnerThread(config.getSimulationClassName(),
				config.getAgentCreationFunction(), config.getSimulationArgs(), config.getParams());
	}

	/**
	 * Convenience path that loads the GameConfig from the two XML documents with JAXB, then
	 * applies all the checks of the main constructor.
	 */
	public GameAdaptor(final URL familyXml, final URL simulationXml)
			throws JAXBException, ClassNotFoundException {
		this(GameConfig.loadFromXML(familyXml, simulationXml));
	}

	/**
	 * Refusing clones keeps copies from bypassing the one-instance check done in the constructor.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	// endregion

	// region Plain accessors and validation
	private final GameConfig config;
	private final Buffers buffers;

	public GameConfig getConfig() {
		return config;
	}

	public Buffers getBuffers() {
		return buffers;
	}
	// endregion

	// region For testing
	@Override
	public String nil() {
		return "";
	}

	@Override
	public String hello() {
		return "world";
	}
	// endregion

	// region Private methods for internal purposes
	private void verifyConfiguration() {
	}
	// endregion

	// region Lifecycle events
	@Override
	public void init() {
		simulationThread.init();
	}

	@Override
	public void start() {
		simulationThread.start();
	}

	/**
	 * Asks the simulation state to finish, then waits for the thread to end. Any exception, an
	 * interrupt during join included, is passed to listeners instead of being thrown to the
	 * caller.
	 */
	@Override
	public void stop() {
		try {
			simulationThread.getSimState().finish();
			simulationThread.join();
		} catch (final Exception e) {
			notifyExceptionInModelEvent(e);
		}
	}

	/**
	 * Unlike stop, this does not wait. It finishes the state and interrupts the thread, and does
	 * nothing if the thread was never created.
	 */
	@Override
	public void kill() {
		if (simulationThread != null) {
			simulationThread.getSimState().finish();
			simulationThread.interrupt();
		}
	}

	@Override
	public void pause() {
		throw new UnsupportedOperationException("Unimplemented yet.");
	}

	@Override
	public void checkpoint() {
		throw new UnsupportedOperationException("Unimplemented yet.");
	}

	@Override
	public void rewind(final File checkPoint) {
		GameAdaptorApiUtils.require(checkPoint != null);
		// The argument check runs first, so a null file fails the requirement rather than reaching
		// the unsupported-operation error.
		throw new UnsupportedOperationException("Unimplemented yet.");
	}
	// endregion

	// region Real activities
	@Override
	public Object handleMessage(final String msgId, final String playerId, final Object... params) throws NoControllingPlayerException, NoMappingDefinedException {
		GameAdaptorApiUtils.requireValidMessageId(msgId);
		GameAdaptorApiUtils.requireValidPlayerId(playerId);

		// Returns whatever Buffers produces for this message. Ids are validated here so Buffers
		// only ever sees valid ones.
		return buffers.message(msgId, playerId, params);
	}

	@Override
	public void registerPlayerForAgent(final String playerId, final String agentType, final int agentId) {
		GameAdaptorApiUtils.requireValidPlayerId(playerId);
		GameAdaptorApiUtils.requireValidAgentType(agentType);
		// The binding must be stored first: getAgentOfUser below resolves the agent through this
		// new binding.
		config.assignPlayerToAgent(playerId, agentType, agentId);

		// check for fix the IDs
		try {
			final Object agent = getAgentOfUser(playerId);
			if (agent instanceof IPlayerIdAwareAgent) {
				final IPlayerIdAwareAgent awareAgent = (IPlayerIdAwareAgent) agent;
				awareAgent.setControllingPlayerId(playerId);
			}
		} catch (final NoControllingPlayerException e) {
			// this exception is logged on INFO level, since it was resolved
			logger.log(Level.INFO, "Player " + playerId + " is disconnected since the assignment, cannot release "
					+ agentType + " " + agentId, e);
		}
	}

	@Override
	public int renamePlayer(final String oldPlayerId, final String newPlayerId) {
		GameAdaptorApiUtils.requireValidPlayerId(oldPlayerId);
		GameAdaptorApiUtils.requireValidPlayerId(newPlayerId);

		// Only a zero result from the config leads to updating the agent. If no agent is then
		// found, the result becomes 100, so callers can tell the config changed but no agent
		// received the new id.
		int result = config.renamePlayer(oldPlayerId, newPlayerId);

		// check for fix the IDs
		if (result == 0) {
			try {
				final Object agent = getAgentOfUser(newPlayerId);
				if (agent instanceof IPlayerIdAwareAgent) {
					final IPlayerIdAwareAgent awareAgent = (IPlayerIdAwareAgent) agent;
					awareAgent.setControllingPlayerId(newPlayerId);
				}
			} catch (final NoControllingPlayerException e) {
				// this exception is logged on INFO level, since it was
				// resolved
				logger.log(Level.INFO, "Player " + newPlayerId + " is disconnected since the renaming, cannot release", e);
				result = 100;
			}
		}

		return result;
	}

	@Override
	public void unregisterPlayer(final String playerId, final String agentType) {
		GameAdaptorApiUtils.requireValidPlayerId(playerId);
		GameAdaptorApiUtils.requireValidAgentType(agentType);

		// check for user invoking the unregister method
		try {
			final Object agent = getAgentOfUser(playerId);
			if (agent instanceof IPlayerIdAwareAgent) {
				final IPlayerIdAwareAgent awareAgent = (IPlayerIdAwareAgent) agent;
				awareAgent.unregisterControllingPlayer();
			}
		} catch (final NoControllingPlayerException e) {
			// this exception is logged on INFO level, since it was resolved
			logger.log(Level.INFO, "Player " + playerId + " already unregistered for its controlled agent " + agentType, e);
		}

		config.unregisterPlayer(playerId, agentType);
	}
	// endregion

	// region Information
	public long getTimeoutForMessage(final String messageId) {
		GameAdaptorApiUtils.requireValidMessageId(messageId);
		return config.getTimeoutForMessage(messageId);
	}

	public boolean isHumanControlledAgent(final int agentId) {
		return config.isHumanControlledAgent(agentId);
	}

	public int getAgentIdForUser(final String playerId) throws NoControllingPlayerException {
		return config.getAgentIdForUser(playerId);
	}

	public boolean isAgentMessageId(final String id) {
		GameAdaptorApiUtils.require(GameAdaptorApiUtils.nonEmpty(id));
		// Agent message ids are checked against the config's property ids.
		return config.isPropertyId(id);
	}

	public boolean isGlobalMessageId(final String id) {
		GameAdaptorApiUtils.require(GameAdaptorApiUtils.nonEmpty(id));
		return config.isGlobalMessageId(id);
	}

	public boolean isMessageId(final String id) {
		GameAdaptorApiUtils.require(GameAdaptorApiUtils.nonEmpty(id));
		// True when the id is either a global message id or an agent property id; global ids are
		// checked first.
		return isGlobalMessageId(id) || isAgentMessageId(id);
	}

	public Set<String> getActionIds() {
		return config.getActionIds();
	}

	public Set<String> getPropertyIds() {
		return config.getPropertyIds();
	}

	/**
	 * Takes the agent id and type from the player's binding, then scans that type's concrete
	 * agents in list order and returns the first whose id matches. It throws if the player has no
	 * binding or no listed agent carries that id.
	 */
	public Object getAgentOfUser(final String playerId) throws NoControllingPlayerException {
		final int searchedAgentId = config.getAgentIdForUser(playerId);
		final String agentTypeForUser = config.getAgentTypeForUser(playerId);

		final List<?> agents = config.getConcreteAgentListForAgentType(agentTypeForUser);
		for (final Object o : agents) {
			final int actId = GameAdaptorApiUtils.getConcreteAgentId(o);
			if (actId == searchedAgentId) {
				return o;
			}
		}

		throw new NoControllingPlayerException(String.format("User %s does not seem to control any agents", playerId));
	}

	public String getFunctionMappedTo(final String id) throws NoMappingDefinedException {
		return config.getMappedToMethodNameForMessage(id);
	}

	public String getPlayerIdForAgent(final int agentId) throws NoControllingPlayerException {
		return config.getPlayerIdForAgent(agentId);
	}

	@Override
	public BoundAgents getAgentBindings() {
		return config.getAgentBindings();
	}

	public MasonSimulationRunnerThread getSimulationThread() {
		return simulationThread;
	}
	// endregion

	// region Listeners and the event notifications
	private final List<AdaptorListener> listeners = new ArrayList<>();

	@Override
	public boolean addAdaptorListener(final AdaptorListener listener) {
		return listeners.add(listener);
	}

	@Override
	public boolean removeAdaptorListener(final AdaptorListener listener) {
		return listeners.remove(listener);
	}

	/**
	 * Every notify method follows this pattern: build one event, log it, then hand the same event
	 * object to each listener in registration order.
	 */
	public void notifyWaitCompletedFor(final String actionId, final boolean allPlayersActed) {
		final CompletedUserActionEvent event = new CompletedUserActionEvent(actionId, allPlayersActed);
		logger.info("Wait completed: " + event);
		for (final AdaptorListener act : listeners) {
			act.completedUserAction(event);
		}
	}

	public void notifyActionEvaluation(final String actionId, final String playerId, final Object[] paramValues) {
		final ActionEvaluationEvent event = new ActionEvaluationEvent(actionId, playerId, paramValues);
		logger.info("Action evaluation: " + event);
		for (final AdaptorListener act : listeners) {
			act.actionEvaluation(event);
		}
	}

	public void notifyWaitInitedFor(final String actionId, final long timeout) {
		final WaitInitedForEvent event = new WaitInitedForEvent(actionId, timeout);
		logger.info("Wait inited: " + event);
		for (final AdaptorListener act : listeners) {
			act.waitInitedFor(event);
		}
	}

	public void notifyPlayerJoinedEvent(final String playerId, final String agentType, final int agentId) {
		final PlayerJoinedEvent event = new PlayerJoinedEvent(playerId, agentType, agentId);
		logger.info("Player joined: " + event);
		for (final AdaptorListener act : listeners) {
			act.playerJoined(event);
		}
	}

	public void notifyPlayerDisconnectedEvent(final String playerId, final String agentType, final int agentId) {
		final PlayerDisconnectedEvent event = new PlayerDisconnectedEvent(playerId, agentType, agentId);
		logger.info("Player disconnected: " + event);
		for (final AdaptorListener act : listeners) {
			act.playerDisconnected(event);
		}
	}

	public void notifyPlayerRenamedEvent(final String oldPlayerId, final String newPlayerId, final String agentTypeId, final int agentId) {
		final PlayerRenamedEvent event = new PlayerRenamedEvent(oldPlayerId, newPlayerId, agentTypeId, agentId);
		logger.info("Player renamed: " + event);
		for (final AdaptorListener act : listeners) {
			act.playerRenamed(event);
		}
	}

	/**
	 * Logged at SEVERE before the listeners run. The printing listener added in the constructor is
	 * among them unless it was removed.
	 */
	public void notifyExceptionInModelEvent(final Throwable t) {
		final ExceptionInModelEvent event = new ExceptionInModelEvent(t);
		logger.log(Level.SEVERE, "Logged expception", t);
		for (final AdaptorListener act : listeners) {
			act.exceptionInModel(event);
		}
	}

	public void notifyMessageExecuted(final String msgId, final String playerId, final Object[] params) {
		final MessageExecutedEvent event = new MessageExecutedEvent(msgId, playerId, params);
		logger.info("Player message submitted: " + event);
		for (final AdaptorListener act : listeners) {
			act.messageExecuted(event);
		}
	}

	/**
	 * Unlike the other notifications, no event object is built; each listener gets only the
	 * callback.
	 */
	public void notifySimulationEnded() {
		logger.info("Simulation ended");
		for (final AdaptorListener act : listeners) {
			act.simulationEnded();
		}
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, Map<String, ? extends Number>> getScore() {
		// Returns null, not an empty map, when no default score method or method name is
		// configured. Otherwise the map is keyed by player id.
		Map<String, Map<String, ? extends Number>> scores = new HashMap<>();
		final ModelFamily.AgentScoreMethod defaultAgentScoreMethod = config.getDefaultAgentScoreMethod();
		if (defaultAgentScoreMethod == null) {
			return null;
		}

		final String scoreMethodName = defaultAgentScoreMethod.getMethodName();
		if (scoreMethodName == null) {
			return null;
		}

		Map<String, Integer> player2agent = getAgentBindings().getPlayer2agent();

		// For each bound player, the public no-argument method with the configured name is invoked
		// on that player's agent. For example, with bindings p1 to agent 3 and p2 to agent 5 where
		// agent 5 is missing from its list, only p1 appears in the result.
		for (final String playerId : player2agent.keySet()) {
			try {
				Object agent = getAgentOfUser(playerId);
				Map<String, ? extends Number> score = (Map<String, ? extends Number>) agent.getClass().getMethod(scoreMethodName).invoke(agent);
				scores.put(playerId, score);
			} catch (NoControllingPlayerException e) {
				// OK no problem skip this one
			} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
				logger.log(Level.SEVERE, "Cannot retrieve the score for player '" + playerId + "'", e);
			}
		}

		return scores;
	}

	/**
	 * Clears the acted flag for every action defined for an agent's type, on every concrete agent
	 * of every configured type that implements IPlayerActionAwareAgent. Other agents are left
	 * untouched.
	 */
	public void resetAgentActedStates() {
		for (final String type : config.getAgentTypes()) {
			for (final Object agent : config.getConcreteAgentListForAgentType(type)) {
				if (agent instanceof IPlayerActionAwareAgent) {
					IPlayerActionAwareAgent awareAgent = (IPlayerActionAwareAgent) agent;
					for (ActionDefinition action : config.getActionsForAgentType(type)) {
						awareAgent.setActedInCurrentTurn(action.getActionId(),false);
					}
				}
			}
		}
	}
	// endregion

}
