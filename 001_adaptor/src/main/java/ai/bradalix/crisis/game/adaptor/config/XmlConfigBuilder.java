/*
 * Builds a GameConfig by unmarshalling two XML documents with JAXB: a model family that defines
 * agent types, their actions and messages, and a simulation that supplies parameter values, action
 * timeout overrides and launch arguments. The family is read first, then the simulation, and the
 * private parse helpers each turn one part of these into maps or unmodifiable sets. Action parsing
 * needs both documents, because a simulation spec may override the timeout of a family action.
 * Every spec must name an action the family defines. Player bindings start empty, as an empty
 * bimap and an empty map.
 */
package ai.bradalix.crisis.game.adaptor.config;

import ai.bradalix.crisis.game.adaptor.GameConfig;
import ai.bradalix.crisis.game.adaptor.common.Converter;
import ai.bradalix.crisis.game.adaptor.common.GameAdaptorApiUtils;
import ai.bradalix.crisis.game.adaptor.data.family.Actions;
import ai.bradalix.crisis.game.adaptor.data.family.Agent;
import ai.bradalix.crisis.game.adaptor.data.family.Messages;
import ai.bradalix.crisis.game.adaptor.data.family.ModelFamily;
import ai.bradalix.crisis.game.adaptor.data.family.ModelMessages;
import ai.bradalix.crisis.game.adaptor.data.simulation.ActionDetails;
import ai.bradalix.crisis.game.adaptor.data.simulation.ParameterValues;
import ai.bradalix.crisis.game.adaptor.data.simulation.Simulation;
import ai.bradalix.crisis.game.adaptor.definitions.ActionDefinition;
import ai.bradalix.crisis.game.adaptor.definitions.MessageDefinition;

import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableMap;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class XmlConfigBuilder {

	private final URL familyXml;
	private final URL simulationXml;
	
	public XmlConfigBuilder(final URL familyXml, final URL simulationXml) {
		this.familyXml = familyXml;
		this.simulationXml = simulationXml;
	}

	/**
	 * Throws JAXBException if either URL cannot be read or does not match the bound classes.
	 */
	public GameConfig createConfigFromXML() throws JAXBException {
		final ModelFamily family = (ModelFamily) JAXBContext.
				newInstance(ModelFamily.class).createUnmarshaller().unmarshal(familyXml);
		
		final Map<String, String> agentType2agentListNames = parseAgentType2agentListNames(family);
		
		final Simulation simulation = (Simulation) JAXBContext.
				newInstance(Simulation.class).createUnmarshaller().unmarshal(simulationXml);
		
		final Map<String, Object> params = parseParams(simulation);
		
		final Set<ActionDefinition> actions = parseActions(family, simulation);
		
		final Set<MessageDefinition> globalMessages = parseGlobalMessages(family);
		
		final Set<MessageDefinition> messages = parseMessages(family);
		
		final ModelFamily.AgentScoreMethod defaultScoreMethod = parseAgentScoreMethod(family);
		
		final Map<String,String> agentType2agentClassNames = parseAgentTypeClassNames(family);
		
		return new GameConfig(family.getSimClassName(), 
				family.getAgentCreationFunction(),
				Collections.unmodifiableList(Arrays.asList(simulation.getArgs().split("\\s+"))),
				params,
				HashBiMap.create(),
				new HashMap<String, String>(),
				agentType2agentListNames,
				agentType2agentClassNames,
				actions,
				globalMessages,
				messages,
				family,
				defaultScoreMethod);
	}
	
	/* Private */	
	
	private ModelFamily.AgentScoreMethod parseAgentScoreMethod(final ModelFamily family) {
		return family.getAgentScoreMethod();
	}

	/**
	 * ImmutableMap.Builder.build throws IllegalArgumentException if two agents declare the same
	 * agent type, so duplicate types fail here.
	 */
	private ImmutableMap<String, String> parseAgentType2agentListNames(final ModelFamily family) {
		final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
		if(family.getAgents() != null) {
			for (final Agent act : family.getAgents().getAgent()) {
				builder.put(act.getAgentType(), act.getAgentListName());
			}
		}
		return builder.build();
	}

	private Map<String,Object> parseParams(final Simulation simulation) {
		final HashMap<String,Object> ret = new HashMap<String, Object>();
		if(simulation.getParameterValues() != null) {
			for(ParameterValues.Param param : simulation.getParameterValues().getParam()) {
				// Each raw value is converted according to its declared type; a repeated parameter
				// name keeps the last value.
				ret.put(param.getName(), Converter.convert(param.getType(), param.getValue()));
			}
		}
		return ret;
	}

	private Set<ActionDefinition> parseActions(final ModelFamily family, final Simulation simulation) {
		// Runs first so that a spec naming an undefined action fails the whole build instead of
		// being silently ignored.
		checkIfAllActionSpecRefersToDefinedAction(family, simulation);
		
		final HashSet<ActionDefinition> ret = new HashSet<ActionDefinition>();
		if(family.getAgents() != null) {
			for (final Agent agent : family.getAgents().getAgent()) {
				if(agent.getActions() != null) {
					for (final Actions.Action action : agent.getActions().getAction()) {
						final String actionId = action.getActionId();
						// A matching spec overrides the action's default timeout, so a default of
						// 30 with a spec of 10 yields 10; with no spec the default is used.
						final int timeout = hasSpecificTimeout(simulation, action) ? 
								getActionSpecFor(simulation, action).getTimeout().intValue() : action.getDefaultTimeout();
						final String mappedToMethodName = action.getMappedToMethodName(); 
						// An action counts as having an alternative whenever it declares at least
						// one param.
						final boolean hasAlternative = action.getParam().size() > 0;
						final ActionDefinition actionDef = new ActionDefinition(agent.getAgentType(), actionId, mappedToMethodName, timeout, hasAlternative);
						// Identical definitions from different agents collapse according to
						// ActionDefinition's equality.
						ret.add(actionDef);
					}
				}
			}
		}
		return Collections.unmodifiableSet(ret);
	}
	
	/**
	 * Model-level messages are kept apart from per-agent messages, which parseMessages collects
	 * into their own set.
	 */
	private Set<MessageDefinition> parseGlobalMessages(final ModelFamily family) {
		final HashSet<MessageDefinition> ret = new HashSet<MessageDefinition>();
		if(family.getModelMessages() != null) {
			for (final ModelMessages.ModelMessage messageDef : family.getModelMessages().getModelMessage()) {
				ret.add(new MessageDefinition(messageDef.getMessageId(), messageDef.getMappedToMethodName()));
			}
		}
		return Collections.unmodifiableSet(ret);
	}

	private Set<MessageDefinition> parseMessages(final ModelFamily family) {
		final HashSet<MessageDefinition> ret = new HashSet<MessageDefinition>();
		if(family.getAgents() != null) {
			for (final Agent agent : family.getAgents().getAgent()) {
				if(agent.getMessages() != null) {
					for (final Messages.Message messageDef : agent.getMessages().getMessage()) {
						ret.add(new MessageDefinition(messageDef.getMessageId(), messageDef.getMappedToMethodName()));
					}
				}
			}
		}
		return Collections.unmodifiableSet(ret);
	}
	
	private Map<String,String> parseAgentTypeClassNames(final ModelFamily family) {
		final HashMap<String, String> ret = new HashMap<String, String>();
		if(family.getAgents() != null) {
			for (final Agent agent : family.getAgents().getAgent()) {
				// A repeated agent type keeps the class name of the last agent, unlike the
				// list-name map, which rejects duplicates.
				ret.put(agent.getAgentType(), agent.getClassName());
			}
		}
		return Collections.unmodifiableMap(ret);
	}
	
	private boolean hasSpecificTimeout(final Simulation simulation, final Actions.Action action) {
		if(simulation.getActionDetails() != null) {
			for (final ActionDetails.ActionSpec actionSpec : simulation.getActionDetails().getActionSpec()) {
				// The first spec whose action id matches counts; ids are compared across all
				// specs, not per agent type.
				if(action.getActionId().equals(actionSpec.getActionId())) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void checkIfAllActionSpecRefersToDefinedAction(final ModelFamily family, final Simulation simulation) {
		if(simulation.getActionDetails() != null) {
			for (final ActionDetails.ActionSpec actionSpec : simulation.getActionDetails().getActionSpec()) {
				// Ids are matched against actions of every agent type, so a spec only needs to
				// name an action some agent defines.
				GameAdaptorApiUtils.require(refersToDefinedAction(family, actionSpec), "No action '%s' defined in supported family XML.", actionSpec.getActionId());  
			}
		}
	}
	
	private boolean refersToDefinedAction(final ModelFamily family, final ActionDetails.ActionSpec actionSpec) {
		if(family.getAgents() != null) {
			for (final Agent agent : family.getAgents().getAgent()) {
				if(agent.getActions() != null) {
					for (final Actions.Action definedAction : agent.getActions().getAction()) {
						if(actionSpec.getActionId().equals(definedAction.getActionId())){
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Callers check hasSpecificTimeout first, and both methods scan in the same order, so they
	 * land on the same first matching spec and the exception is not reached from parseActions.
	 */
	private ActionDetails.ActionSpec getActionSpecFor(final Simulation simulation, final Actions.Action action) {
		if(simulation.getActionDetails() != null) {
			for (final ActionDetails.ActionSpec actionSpec : simulation.getActionDetails().getActionSpec()) {
				if(action.getActionId().equals(actionSpec.getActionId())) {
					return actionSpec;
				}
			}
		}
		throw new IllegalStateException("No specification was found for action " + action + ".\nConfiguration is: " + simulation);
	}
}
