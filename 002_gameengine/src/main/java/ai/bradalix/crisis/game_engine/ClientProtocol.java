/*
 * Holds the field-name strings and integer status codes of the engine's client protocol.
 * STATUS_CODE_OK is 0, and every other code is a distinct nonzero value except for one pair that
 * shares a value. KEY_PLAYERS and KEY_AGENT_TYPE are final; the other fields can be reassigned at
 * runtime.
 */
package ai.bradalix.crisis.game_engine;

/**
 * Client status codes handled by the engine. 
 *            
 */
public class ClientProtocol {

  public static String KEY_STATUS_CODE = "statusCode";

  public static String KEY_PLAYER_ID = "playerId";

  public static String KEY_SIMULATION_RESPONSE = "simulationResponse";

  public static String KEY_METHOD_NAME = "triggeredMethodName";
  
  public static final String KEY_PLAYERS = "players";
  public static final String KEY_AGENT_TYPE = "type";

  public static int STATUS_CODE_OK = 0;

  public static int STATUS_CODE_AUTH_FAILED = 100;

  /**
   * This has the same value, 100, as STATUS_CODE_AUTH_FAILED. A receiver that compares the code
   * alone cannot tell a rename failure from an authentication failure.
   */
  public static int STATUS_CODE_RENAME_FAILED = 100;

  public static int STATUS_CODE_BAD_USERNAME = 125;

  public static int STATUS_CODE_USERNAME_ALREADY_IN_USE = 150;

  public static int STATUS_CODE_REGISTER_FAILED = 200;
  
  public static int STATUS_CODE_INVALID_AGENT_TYPE = 300;
  
  public static int STATUS_CODE_MISSING_AGENT_TYPE = 400;
  
  public static int STATUS_CODE_NOT_ALREADY_REGISTERED = 500;
  
  public static int STATUS_CODE_ADMIN_ALREADY_REGISTERED = 550;

  public static int STATUS_CODE_EXCEPTION = 600; 

  public static int STATUS_CODE_LONGPOLL_TIMEOUT = 700;

  public static int STATUS_CODE_SIMULATION_ENDED = 800;

  public static int STATUS_CODE_MULTIPLE_LONGPOLL = 900;
  
  public static int STATUS_CODE_PLAYER_NOT_FOUND = 1000;
  
  public static int STATUS_CODE_PORTAL_NOT_FOUND = 1100;
}
