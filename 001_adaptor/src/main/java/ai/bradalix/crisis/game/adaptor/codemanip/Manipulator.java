/*
 * Rewrites compiled classes at runtime with Javassist so that a running simulation reports to the
 * game adaptor. init adds the class loader's URLs to the default ClassPool. manipulateBaseClasses
 * then patches the engine's SimState so that its kill reports the end of the simulation, and
 * manipulateAgentClasses patches each configured agent class. The patch gives each agent class an
 * id field with a getter and setter, and puts a guard at the start of each configured action
 * method. The guard can suspend the agent until a player acts, or run the method the player chose
 * in place of the original body. Static sets and flags record what is already patched, so each
 * class is changed only once.
 */
package ai.bradalix.crisis.game.adaptor.codemanip;

import ai.bradalix.crisis.game.adaptor.GameAdaptor;
import ai.bradalix.crisis.game.adaptor.common.GameAdaptorApiUtils;
import ai.bradalix.crisis.game.adaptor.common.GameAdaptorConstants;
import ai.bradalix.crisis.game.adaptor.definitions.ActionDefinition;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;

public final class Manipulator {
	
	//=================================================================================================
	// members

	private final static Logger logger = Logger.getLogger(Manipulator.class.getName());
	/**
	 * Ends each line of generated source, so a logged patch can be read line by line.
	 */
	private static final String EoL = GameAdaptorConstants.EoL;
	
	/**
	 * Set once the SimState patch has been attempted; later calls then skip it, because adding the
	 * same field twice would fail.
	 */
	private static boolean baseClassesManipulated = false;
	
	//=================================================================================================
	// methods
	
	//------------------------------------------------------------------------------------------------
	public static void init() {
		// Only a URLClassLoader exposes its search path; with any other loader, nothing is added
		// and the pool searches only its default path.
		final ClassLoader loader = GameAdaptor.class.getClassLoader();
		if (loader instanceof URLClassLoader) {
			final URLClassLoader urlLoader = (URLClassLoader) loader;
			final ClassPool pool = ClassPool.getDefault();
			for (final URL url : urlLoader.getURLs()) {
				try {
					// Each URL becomes a filesystem path. An entry that cannot be turned into a
					// path is logged and skipped, so one bad entry does not stop the others.
					pool.appendClassPath(new File(url.toURI()).getAbsolutePath());
				} catch (NotFoundException | URISyntaxException e) {
					logger.log(Level.WARNING, "Invalid path element", e);
				}
			}
		}
	}

	//------------------------------------------------------------------------------------------------
	public static void manipulateBaseClasses() {
		if (baseClassesManipulated)
			return;
		
		patchSimState();
		
		baseClassesManipulated = true;
	}
	
	//------------------------------------------------------------------------------------------------
	// this method adds shutdown notification method to SimState's kill method, so when a simulation is finished
	// game adaptor is notified 
	private static void patchSimState() {
		try {
			final ClassPool pool = ClassPool.getDefault();
			// Looked up by name in the pool; it is found only if the engine is on a path the pool
			// searches, which is why init must run first.
			final CtClass simStateClass = pool.get("sim.engine.SimState");
			
			// The flag starts true in every SimState instance, so its first kill call sends a
			// notification.
			final CtField firstShutdownField = CtField.make("protected boolean " + GameAdaptorConstants.GENERATED_SHUTDOWN_FLAG_NAME_FOR_SIM_STATE +" = true;", simStateClass);
			simStateClass.addField(firstShutdownField);
			
			final CtMethod killMethod = simStateClass.getDeclaredMethod("kill");
			final StringBuilder sb = new StringBuilder();
			// The flag is cleared right after the first notification, so repeated kill calls on
			// the same instance notify the adaptor only once.
			sb.append("if (" + GameAdaptorConstants.GENERATED_SHUTDOWN_FLAG_NAME_FOR_SIM_STATE +") { ai.bradalix.crisis.game.adaptor.GameAdaptor.getInstance().notifySimulationEnded(); }").append(EoL);
			sb.append(GameAdaptorConstants.GENERATED_SHUTDOWN_FLAG_NAME_FOR_SIM_STATE + " = false;").append(EoL);
			// The code goes at the start of kill, so the adaptor is told before the original
			// shutdown steps run.
			killMethod.insertBefore(sb.toString());
			// Defines the patched bytecode in the class loader and protection domain of
			// GameAdaptor.
			simStateClass.toClass(GameAdaptor.class.getClassLoader(), GameAdaptor.class.getProtectionDomain());
		} catch (NotFoundException | CannotCompileException e) {
			e.printStackTrace(); // TODO sth more elegant
		}
	}

	//=================================================================================================
	// methods - agent manipulation
	
	//------------------------------------------------------------------------------------------------
	private static final Set<String> alreadyManipulatedAgentTypes = new HashSet<>();
	
	//------------------------------------------------------------------------------------------------
	public static void manipulateAgentClasses(final Collection<String> agentTypes) throws NotFoundException, ClassNotFoundException {
		for (final String agentType : agentTypes) {
			// Patching a class twice would add a duplicate field and fail, so types already done
			// are skipped.
			if (alreadyManipulatedAgentTypes.contains(agentType))
				continue;
			
			loadAndPatchAgentClassOfType(agentType);
			
			// Recorded only after patching succeeds; if a NotFoundException escapes, the type
			// stays unrecorded and is tried again on the next call.
			alreadyManipulatedAgentTypes.add(agentType);
		}		
	}
	
	//------------------------------------------------------------------------------------------------
	private static void loadAndPatchAgentClassOfType(final String agentType) throws NotFoundException, ClassNotFoundException {
		try {
			final ClassPool pool = ClassPool.getDefault();
			// The configuration maps the agent type to a class name; a missing class raises
			// NotFoundException, which is passed on to the caller.
			final CtClass agentClass = pool.get(GameAdaptor.getInstance().getConfig().getAgentClassNameForAgentType(agentType));
			modifyLoadedAgentClass(agentType, agentClass); // the class should be loaded already
			// Done after both changes, since the class must be complete when it is defined.
			agentClass.toClass(GameAdaptor.class.getClassLoader(), GameAdaptor.class.getProtectionDomain());
		} catch (final CannotCompileException e) { // don't catch NotFoundException here!
			// should not happen if the configuration is loaded (actually, should not happen at all) 
			throw new IllegalStateException(e);
		} 
	}
	
	//------------------------------------------------------------------------------------------------
	// modifies the loaded agent class
	private static void modifyLoadedAgentClass(final String agentType, final CtClass agentClass) 
			throws CannotCompileException, NotFoundException, ClassNotFoundException {
		addIdAndAccessorMethodsToAgentType(agentClass);
		patchAgentActionMethods(agentType, agentClass);	
	}
	
	//------------------------------------------------------------------------------------------------
	// adds id field and accessor method to an agent type
	private static void addIdAndAccessorMethodsToAgentType(final CtClass agentClass) throws CannotCompileException {
		// Starts at -1 until the setter assigns the real id.
		final CtField idField = CtField.make("protected int _bradalixGenerated_UniqueAgentInstanceId = -1;", agentClass);
		agentClass.addField(idField);
		
		// The getter and setter are public, so the adaptor can read and assign ids on any patched
		// agent.
		final CtMethod getIdMethod = CtNewMethod.make("public int " + GameAdaptorConstants.GENERATED_ID_METHOD_NAME_FOR_AGENTS + "() { return _bradalixGenerated_UniqueAgentInstanceId; }", agentClass);
		agentClass.addMethod(getIdMethod);
		
		final CtMethod setIdMethod = CtNewMethod.make("public void " + GameAdaptorConstants.GENERATED_ID_SETTER_METHOD_NAME_FOR_AGENTS + "(int id) { _bradalixGenerated_UniqueAgentInstanceId = id; }", agentClass);
		agentClass.addMethod(setIdMethod);
	}
	
	//------------------------------------------------------------------------------------------------
	private static String id() { return GameAdaptorConstants.GENERATED_ID_METHOD_NAME_FOR_AGENTS + "()"; }
	
	//------------------------------------------------------------------------------------------------
	// patches action execute methods of an agent type
	private static void patchAgentActionMethods(final String agentType, final CtClass agentClass) throws NotFoundException, ClassNotFoundException {
		try {
			for (final ActionDefinition action : GameAdaptor.getInstance().getConfig().getActionsForAgentType(agentType)) {			
				// Only a method with no parameters matches; if none exists, NotFoundException is
				// passed on.
				final CtMethod actionMethod = agentClass.getDeclaredMethod(action.getMappedToMethodName(), new CtClass[0]);				
				// Whether the method is void decides how the generated code leaves it when the
				// alternative runs.
				final boolean isVoid = actionMethod.getReturnType().equals(CtClass.voidType);
					
				final StringBuilder sb = new StringBuilder();
				sb.append("{");
					final String isMortalVar = GameAdaptorApiUtils.generatedSourceCodeIdentifier("isMortal");
					final String isMortalAndAliveVar = GameAdaptorApiUtils.generatedSourceCodeIdentifier("isMortalAndAlive");
					// Agents that cannot die always pass the guard below; mortal ones pass only
					// while isAlive is true.
					sb.append("boolean " + isMortalVar + " = this instanceof ai.bradalix.crisis.game.adaptor.agents.IMortalAgent;").append(EoL);
					sb.append("boolean " + isMortalAndAliveVar + " = " + isMortalVar +  " && ((ai.bradalix.crisis.game.adaptor.agents.IMortalAgent) this).isAlive(); ").append(EoL);
					
					sb.append("").append(EoL);
					// Dead mortal agents skip the block and run the original body without being
					// suspended.
					sb.append("if ( ! " + isMortalVar + " || " + isMortalAndAliveVar + " ) {").append(EoL);
						final String actionIdVar = GameAdaptorApiUtils.generatedSourceCodeIdentifier("actionId");
						final String mappedToMethodNameVar = GameAdaptorApiUtils.generatedSourceCodeIdentifier("mappedToMethodName");
						sb.append("String " + actionIdVar + " = \"" + action.getActionId() + "\";").append(EoL);
					
						// The method-name variable is declared only here, because only the
						// alternative branch below reads it.
						if (action.hasAlternative()) {
							sb.append("String " + mappedToMethodNameVar + " = \"" + action.getMappedToMethodName() + "\";").append(EoL);
						}
							
						// Calls the id getter added above, so it must be added before this code is
						// compiled.
						sb.append("ai.bradalix.crisis.game.adaptor.common.GameAdaptorUtils.suspendIfNecessary( " + id() + ", " + actionIdVar + " );").append(EoL);
		
						if (action.hasAlternative()) {
							// If the player has buffered an action for this agent and action, the
							// original body is skipped and the alternative's result is returned.
							sb.append("if ( ai.bradalix.crisis.game.adaptor.common.GameAdaptorUtils.playerActionBuffered( " + id() + ", " + actionIdVar + " ) ) {").append(EoL);
								
								final String returnStatement =
											"ai.bradalix.crisis.game.adaptor.common.GameAdaptorUtils.callAlternative( this, " + actionIdVar + ", " + mappedToMethodNameVar + " )";
										
								// Javassist compiles the inserted source as if callAlternative
								// returns Object, so a non-void method needs an explicit cast of
								// the result.
								if (!isVoid) {
									sb.append(generateCastedReturnValue(actionMethod.getReturnType(), returnStatement));
								} else {
									sb.append(returnStatement + ";");
									// The statement is completed by the semicolon appended below.
									// For a non-void method, that same semicolon ends the
									// generated return statement.
									sb.append("return");
								}
							sb.append(EoL).append(";");
							
							sb.append("}").append(EoL);
						}
						
					sb.append("}").append(EoL);
				sb.append("}").append(EoL);
							
				logger.info("Agent type class " + agentType + " patched with the following definitions:" + EoL+ sb.toString());
				// insertBefore puts this block at the start of the action method, ahead of its
				// original body.
				actionMethod.insertBefore(sb.toString());
			}
		} catch (final CannotCompileException e) { // don't catch NotFoundException here!
			// should not happen if the the configuration is loaded (actually, should not happen at all) 
			throw new IllegalStateException(e);
		} 
	}
	
	//------------------------------------------------------------------------------------------------
	private static String generateCastedReturnValue(final CtClass returnType, final String ret) throws ClassNotFoundException {
		// Primitive results are cast to their wrapper and unboxed. For int the result is "return
		// ((Integer) <call>).intValue()", ending without a semicolon, which the caller adds.
		if (returnType.equals(CtClass.charType)) {
			return "return ((Character) " + ret + ").charValue()";
		} 
		else if (returnType.equals(CtClass.byteType)) {
			return "return ((Byte) " + ret + ").byteValue()";
		} 
		else if (returnType.equals(CtClass.shortType)) {
			return "return ((Short) " + ret + ").shortValue()";
		} 
		else if (returnType.equals(CtClass.intType)) {
			return "return ((Integer) " + ret + ").intValue()";
		} 
		else if (returnType.equals(CtClass.longType)) {
			return "return ((Long) " + ret + ").longValue()";
		} 
		else if (returnType.equals(CtClass.floatType)) {
			return "return ((Float) " + ret + ").floatValue()";
		} 
		else if (returnType.equals(CtClass.doubleType)) {
			return "return ((Double) " + ret + ").doubleValue()";
		} 
		else if (returnType.equals(CtClass.booleanType)) {
			return "return ((Boolean) " + ret + ").booleanValue()";
		} 
		else {
			// Reference types are loaded by name to get a canonical name that compiles as a cast,
			// so a nested class such as Outer$Inner becomes Outer.Inner.
			final String canonicalName = Class.forName(returnType.getName()).getCanonicalName();
			return "return (" + canonicalName + ") " + ret;
		}
	}
	
	//=================================================================================================
	// assistant methods
	
	//------------------------------------------------------------------------------------------------
	private Manipulator() { throw new AssertionError(); }
	
	//------------------------------------------------------------------------------------------------
	@Override
	protected Object clone() throws CloneNotSupportedException { throw new AssertionError(); }
}
