package ai.bradalix.crisis.game.adaptor.common;

/**
 * Names shared by the code that Manipulator generates and the code that calls it.
 */
public final class GameAdaptorConstants {

	public static final String EoL = System.lineSeparator();

	public static final String GENERATED_PREFIX = "_bradalixGenerated_";

	public static final String GENERATED_SHUTDOWN_FLAG_NAME_FOR_SIM_STATE = GENERATED_PREFIX + "firstShutdown";

	public static final String GENERATED_ID_METHOD_NAME_FOR_AGENTS = GENERATED_PREFIX + "getUniqueAgentInstanceId";

	public static final String GENERATED_ID_SETTER_METHOD_NAME_FOR_AGENTS = GENERATED_PREFIX + "setUniqueAgentInstanceId";

	private GameAdaptorConstants() {
		throw new AssertionError();
	}
}
