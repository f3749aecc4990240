package ai.bradalix.crisis.game_engine;

/**
 * Wrapper class containing a message's method name and arguments.
 *          
 */
public class MessageSignature {

  /**
   * The key under which MessageTriggerListener stores this signature. A later signature with the
   * same name replaces it.
   */
  String methodName;

  Object[] arguments;

  public MessageSignature(final String methodName, final Object[] arguments) {
    this.methodName = methodName;
    this.arguments = arguments;
  }
}
