/*
 * Holds the game's configuration as read from the family and simulation XML files and answers
 * lookups on it for the rest of the adaptor. Actions, global messages and agent messages are
 * indexed by id into read-only maps when the object is built. Player-to-agent bindings live in a
 * PlayerAssociation, which is the part that changes: assign, rename and unregister update it and
 * then fire the matching event on the GameAdaptor singleton. Agent lists are resolved at call time
 * by reflectively invoking a method on the running simulation's SimState, so those lookups need a
 * live simulation thread.
 */
package ai.bradalix.crisis.game.adaptor;

import ai.bradalix.crisis.game.adaptor.common.BoundAgents;
import ai.bradalix.crisis.game.adaptor.common.GameAdaptorApiUtils;
import ai.bradalix.crisis.game.adaptor.concurrent.PlayerAssociation;
import ai.bradalix.crisis.game.adaptor.config.XmlConfigBuilder;
import ai.bradalix.crisis.game.adaptor.data.family.ModelFamily;
import ai.bradalix.crisis.game.adaptor.definitions.ActionDefinition;
import ai.bradalix.crisis.game.adaptor.definitions.MessageDefinition;

import com.google.common.collect.BiMap;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

import sim.engine.SimState;

public class GameConfig {

  private static final Logger logger = Logger.getLogger(GameConfig.class.getName());

  private final String simClassName;
  private final String agentCreationFunction;

  private final List<String> simArgs;

  private final PlayerAssociation playerAssociation;

  /**
   * Maps each agent type to the name of a no-argument SimState method that returns that type's
   * agents; its key set also defines which agent types are valid.
   */
  private final Map<String, String> agentType2agentListNames;

  private final Map<String, ActionDefinition> actionId2actionDefinition;
  private final Map<String, MessageDefinition> globalMessageId2messageDefinition;
  private final Map<String, MessageDefinition> agentMessageId2messageDefinition;

  private final Map<String, Object> params;
  /**
   * Taken from the key set of agentType2agentListNames, so a type that has a class name but no
   * list name does not pass the agentTypes checks in assignPlayerToAgent and unregisterPlayer.
   */
  private final Set<String> agentTypes;
  /**
   * Kept as a mutable copy, unlike the other maps, so registerAdditionalAgentClassNamesForTests
   * can add entries after construction.
   */
  private final Map<String, String> agentType2agentClassNames;

  private final ModelFamily modelFamily;

  private final ModelFamily.AgentScoreMethod defaultAgentScoreMethod;

  /**
   * Both URLs must be non-null; parsing and assembly are left to XmlConfigBuilder, and JAXB errors
   * reach the caller unchanged.
   */
  public static GameConfig loadFromXML(final URL familyXml, final URL simulationXml) throws JAXBException {
    GameAdaptorApiUtils.require(familyXml != null);
    GameAdaptorApiUtils.require(simulationXml != null);
    final XmlConfigBuilder builder = new XmlConfigBuilder(familyXml, simulationXml);
    return builder.createConfigFromXML();
  }

  /**
   * The list and maps passed in are wrapped read-only rather than copied, except
   * agentType2classNames; the three definition sets are re-indexed by their ids.
   */
  public GameConfig(final String simulationClassName, final String agentCreationFunction, final List<String> simulationArgs,
          final Map<String, Object> params, final BiMap<String, Integer> player2agent,
          final Map<String, String> player2agentType, final Map<String, String> agentType2agentListNames,
          final Map<String, String> agentType2classNames, final Set<ActionDefinition> actions,
          final Set<MessageDefinition> globalMessages, final Set<MessageDefinition> messages,
          final ModelFamily modelFamily, final ModelFamily.AgentScoreMethod defaultAgentScoreMethod) {
    simClassName = simulationClassName;
    this.agentCreationFunction = agentCreationFunction;
    simArgs = Collections.unmodifiableList(simulationArgs);
    this.params = Collections.unmodifiableMap(params);

    this.actionId2actionDefinition = Collections.unmodifiableMap(this.initActionId2actionDefinition(actions));
    this.globalMessageId2messageDefinition = Collections.unmodifiableMap(this.initGlobalMessageId2messageDefinition(globalMessages));
    this.agentMessageId2messageDefinition = Collections.unmodifiableMap(this.initAgentMessageId2messageDefinition(messages));
    this.agentType2agentListNames = Collections.unmodifiableMap(agentType2agentListNames);
    this.agentTypes = Collections.unmodifiableSet(agentType2agentListNames.keySet());
    this.agentType2agentClassNames = new HashMap<String, String>(agentType2classNames);

    this.modelFamily = modelFamily;
    this.defaultAgentScoreMethod = defaultAgentScoreMethod;

    // Every later change to which player controls which agent goes through this association.
    this.playerAssociation = new PlayerAssociation(player2agent, player2agentType);
  }

  /**
   * If two definitions share an id, each put replaces the previous one, so only the last in the
   * set's iteration order survives; the same holds for both message indexes below.
   */
  private HashMap<String, ActionDefinition> initActionId2actionDefinition(
          final Set<ActionDefinition> actions) {
    final HashMap<String, ActionDefinition> ret = new HashMap<String, ActionDefinition>();
    for (final ActionDefinition act : actions) {
      ret.put(act.getActionId(), act);
    }
    return ret;
  }

  private Map<String, MessageDefinition> initAgentMessageId2messageDefinition(final Set<MessageDefinition> messages) {
    final HashMap<String, MessageDefinition> ret = new HashMap<String, MessageDefinition>();
    for (final MessageDefinition act : messages) {
      ret.put(act.getMessageId(), act);
    }
    return ret;
  }

  private Map<String, MessageDefinition> initGlobalMessageId2messageDefinition(final Set<MessageDefinition> globalMessages) {
    final HashMap<String, MessageDefinition> ret = new HashMap<String, MessageDefinition>();
    for (final MessageDefinition act : globalMessages) {
      ret.put(act.getMessageId(), act);
    }
    return ret;
  }

  public String getSimulationClassName() {
    return simClassName;
  }

  public String getAgentCreationFunction() {
    return agentCreationFunction;
  }

  public List<String> getSimulationArgs() {
    return simArgs;
  }

  public Map<String, Object> getParams() {
    return params;
  }

  /**
   * Both checks run before anything changes, so an unknown agent type leaves the bindings
   * untouched. The event fires after the binding is stored, so listeners that call
   * getAgentIdForUser see the new agent.
   */
  public void assignPlayerToAgent(final String playerId, final String agentTypeId, final int agentId) {
    GameAdaptorApiUtils.requireValidPlayerId(playerId);
    GameAdaptorApiUtils.require(agentTypes.contains(agentTypeId));

    playerAssociation.assignPlayerToAgent(playerId, agentTypeId, agentId);

    GameAdaptor.getInstance().notifyPlayerJoinedEvent(playerId, agentTypeId, agentId);
  }

  public int renamePlayer(final String oldPlayerId, final String newPlayerId) {
    GameAdaptorApiUtils.requireValidPlayerId(oldPlayerId);
    GameAdaptorApiUtils.requireValidPlayerId(newPlayerId);

    // Only a result of 0 leads to the rename event; any other code from the association is
    // returned as is, with no notification.
    int result = playerAssociation.renamePlayer(oldPlayerId, newPlayerId);

    if (result == 0) {
      try {
        final int agentId = playerAssociation.getAgentIdForPlayer(newPlayerId);
        final String agentTypeId = playerAssociation.getAgentTypeForPlayer(newPlayerId);

        GameAdaptor.getInstance().notifyPlayerRenamedEvent(oldPlayerId, newPlayerId, agentTypeId, agentId);
      } catch (final NoControllingPlayerException e) {
        logger.log(Level.INFO, "Player " + newPlayerId + " is disconnected since the renaming, cannot release", e);
        result = 100;
      }
    }
    return result;
  }

  /**
   * A player with no agent is only logged and the method returns without an event; otherwise the
   * released agent id goes into the log line and the disconnected event.
   */
  public void unregisterPlayer(final String playerId, final String agentTypeId) {
    GameAdaptorApiUtils.requireValidPlayerId(playerId);
    GameAdaptorApiUtils.require(agentTypes.contains(agentTypeId));

    final int releasedAgentId;
    try {
      releasedAgentId = playerAssociation.unregisterPlayer(playerId, agentTypeId);
    } catch (final NoControllingPlayerException e) {
      logger.log(Level.INFO, "Player " + playerId + " controls no agent, nothing to release", e);
      return;
    }

    logger.info(String.format("Player %s (controlling %s agent %d) left the game", playerId, agentTypeId, releasedAgentId));

    GameAdaptor.getInstance().notifyPlayerDisconnectedEvent(playerId, agentTypeId, releasedAgentId);
  }

  public Set<ActionDefinition> getActionDefinitions() {
    // Builds a new set on every call, so the result is detached from the internal map.
    return Collections.unmodifiableSet(new HashSet<ActionDefinition>(actionId2actionDefinition.values()));
  }

  /**
   * Looks the id up among action definitions, not message definitions, so an id that is not an
   * action id fails the require check.
   */
  public long getTimeoutForMessage(final String messageId) {
    GameAdaptorApiUtils.require(actionId2actionDefinition.containsKey(messageId));
    return actionId2actionDefinition.get(messageId).getTimeout();
  }

  /**
   * Counts the agents of the action's type that exist in the running simulation right now. For
   * example, an action whose type's list holds 12 agents yields 12. This needs a known action id
   * and a live SimState.
   */
  public int getMaximalAgentCountForAction(final String actionId) {
    final String agentType = actionId2actionDefinition.get(actionId).getAgentType();
    return getConcreteAgentListForAgentType(agentType).size();
  }

  public boolean isHumanControlledAgent(final int agentId) {
    return playerAssociation.isHumanControlledAgent(agentId);
  }

  public int getAgentIdForUser(final String playerId) throws NoControllingPlayerException {
    return playerAssociation.getAgentIdForPlayer(playerId);
  }

  public String getAgentTypeForUser(final String playerId) throws NoControllingPlayerException {
    return playerAssociation.getAgentTypeForPlayer(playerId);
  }

  public boolean isActionId(final String id) {
    return actionId2actionDefinition.containsKey(id);
  }

  public boolean isPropertyId(final String id) {
    return agentMessageId2messageDefinition.containsKey(id);
  }

  public boolean isGlobalMessageId(final String id) {
    return globalMessageId2messageDefinition.containsKey(id);
  }

  public Set<String> getActionIds() {
    // This and the two getters below return the key sets of read-only maps, so callers cannot add
    // or remove ids through them.
    return actionId2actionDefinition.keySet();
  }

  public Set<String> getPropertyIds() {
    return agentMessageId2messageDefinition.keySet();
  }

  public Set<String> getGlobalMessageIds() {
    return globalMessageId2messageDefinition.keySet();
  }

  /**
   * Global messages are checked first, so an id defined both globally and per agent resolves to
   * the global method name.
   */
  public String getMappedToMethodNameForMessage(final String messageId) throws NoMappingDefinedException {
    if (globalMessageId2messageDefinition.containsKey(messageId)) {
      return globalMessageId2messageDefinition.get(messageId).getMappedToMethodName();
    }

    if (agentMessageId2messageDefinition.containsKey(messageId)) {
      return agentMessageId2messageDefinition.get(messageId).getMappedToMethodName();
    }

    throw new NoMappingDefinedException(messageId);
  }

  public String getPlayerIdForAgent(final int agentId) throws NoControllingPlayerException {
    return playerAssociation.getPlayerIdForAgent(agentId);
  }

  /**
   * After validation, a type missing from the map yields null rather than an error.
   */
  public String getAgentListOfType(final String agentType) {
    GameAdaptorApiUtils.requireValidAgentType(agentType);
    return agentType2agentListNames.get(agentType);
  }

  /**
   * Scans every action on each call; an agent type with no actions gives an empty set.
   */
  public Set<ActionDefinition> getActionsForAgentType(final String agentType) {
    final HashSet<ActionDefinition> ret = new HashSet<ActionDefinition>();
    for (final ActionDefinition act : actionId2actionDefinition.values()) {
      if (act.getAgentType().equals(agentType)) {
        ret.add(act);
      }
    }
    return Collections.unmodifiableSet(ret);
  }

  public Set<String> getAgentTypes() {
    return agentTypes;
  }

  /**
   * Package-private, and the only method that writes to the configuration maps after construction.
   */
  void registerAdditionalAgentClassNamesForTests(final String agentType, final String className) {
    agentType2agentClassNames.put(agentType, className);
  }

  public String getAgentClassNameForAgentType(final String agentType) {
    GameAdaptorApiUtils.require(agentType2agentClassNames.containsKey(agentType));
    return agentType2agentClassNames.get(agentType);
  }

  public ModelFamily getModelFamily() {
    return modelFamily;
  }

  public BoundAgents getAgentBindings() {
    return playerAssociation.getAgentBindings();
  }

  /**
   * Calls the SimState method named by the agent type's list name. For example, if a type maps to
   * the list name "getUnits", this returns the List that simState.getUnits() returns.
   */
  @SuppressWarnings("unchecked")
  public List<?> getConcreteAgentListForAgentType(final String agentType) {
    final String agentListForAgentType = getAgentListOfType(agentType);
    try {
      final SimState simState = GameAdaptor.getInstance().getSimulationThread().getSimState();
      // getMethod finds only public methods with no parameters, inherited ones included. The cast
      // is unchecked, so a method that returns something other than a List fails here with a
      // ClassCastException.
      return (List<?>) simState.getClass().getMethod(agentListForAgentType).invoke(simState);
    } catch (final IllegalArgumentException e) {
      // Every reflection failure, including an exception thrown inside the invoked method, is
      // rethrown unchecked with the original as its cause.
      throw new RuntimeException(e);
    } catch (final SecurityException e) {
      throw new RuntimeException(e);
    } catch (final IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (final InvocationTargetException e) {
      throw new RuntimeException(e);
    } catch (final NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
  }

  public ModelFamily.AgentScoreMethod getDefaultAgentScoreMethod() {
    return defaultAgentScoreMethod;
  }
}
