package ai.bradalix.crisis.game_engine;

import ai.bradalix.crisis.game.adaptor.IGameAdaptor;
import ai.bradalix.crisis.game.adaptor.data.family.ModelFamily;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A group of simulation properties stored by the engine. It is used to access to a simulation related entities, 
 * instances and information. 
 * 
 *          
 */
public class SimulationInfo {

  /**
   * Simulation states:
   * <ul>
   * <li>{@link SimulationState#INITIALIZED}: State of a freshly prepared simulation.</li>
   * <li>{@link SimulationState#RUNNING}: Denotes that the simulation is running.</li>
   * <li>{@link SimulationState#PAUSED}: Denotes that the simulation is paused.</li>
   * <li>{@link SimulationState#STOPPED}: Denotes that the simulation is stopped.</li>
   * <li>{@link SimulationState#CLOSED}: State of a closed simulation.</li>
   * <li>{@link SimulationState#FILES_ONLY}: State of a simulation which only has files.</li>
   * </ul>
   */
  public enum SimulationState {
    /**
     * Order matters only for name(), which PortalProtocol sends to the portal as part of the URL.
     */
    INITIALIZED, RUNNING, PAUSED, STOPPED, CLOSED, FILES_ONLY;

    /**
     * Returns wether the Simulation's current state allows a client to join to it.
     * 
     * @return {@code true} if the state allows to join, otherwise {@code false}.
     */
    public boolean canJoin() {
      // INITIALIZED, RUNNING and PAUSED accept joins. STOPPED, CLOSED and FILES_ONLY do not.
      if (this != INITIALIZED && this != RUNNING && this != PAUSED) return false;
      else return true;
    }
    
    /**
     * Returns whether the simulation has already been started.
     * 
     * @return {@code true} if the simulation has already been started, otherwise {@code false}.
     */
    public boolean isStarted() {
      // INITIALIZED can be joined but is not started; only RUNNING and PAUSED count as started.
      if (this != RUNNING && this != PAUSED) return false;
      else return true;
    }
  }

  /**
   * Guarded by nextUserId's lock. The first id handed out is 0, the next 1, and so on.
   */
  private int userIdSerial = 0;

  /** Family ID string of the simulated family model. */
  String familyId;

  /** Model ID of the simulated model. */
  int modelId;

  /** ID of the simulation. */
  int simId;

  /** The game adaptor of the simulation. */
  IGameAdaptor adaptor;

  /** The model family of the simulation. */
  ModelFamily modelFamily;

  /** The admin user's userId in the simulation if any registered yet, otherwise null. */
  volatile String adminUserId;

  /** Hash string to identify simulation users. */
  String userHash;

  /** Hash string to identify the admin user. */
  String adminHash;

  /** The current state of the simulation. */
  SimulationState state = SimulationState.INITIALIZED;

  /** A {@link PlayerJoinedListener} listening to the player connected events. */
  PlayerJoinedListener playerJoinedListener;

  /** Registered {@link MessageTriggerListener}s of the users. */
  Map<String, MessageTriggerListener> userTriggers;

  /** The long poll waiting threads for clients. */
  ConcurrentHashMap<String, Thread> longPollThreads;

  /**
   * Constructs a group of simulation properties.
   * 
   * @param familyId
   *          ID string of the simulated family model.
   * @param modelId
   *          ID of the simulated model.
   * @param simId
   *          ID of the simulation.
   * @param adaptor
   *          The game adaptor of the simulation.
   * @param modelFamily
   *          The model family of the simulation.
   * @param userHash
   *          Hash string to identify simulation users.
   * @param adminHash
   *          Hash string to identify the admin user.
   */
  public SimulationInfo(final String familyId, final int modelId, final int simId,
      final IGameAdaptor adaptor,
      final ModelFamily modelFamily,
      final String userHash, final String adminHash) {
    // Hashtable synchronizes each call, and ConcurrentHashMap is thread-safe per call. Both maps
    // can therefore be touched from request threads without an outer lock.
    this.userTriggers = new Hashtable<String, MessageTriggerListener>();
    this.longPollThreads = new ConcurrentHashMap<String, Thread>();

    this.familyId = familyId;
    this.modelId = modelId;
    this.simId = simId;
    this.adaptor = adaptor;
    this.modelFamily = modelFamily;
    this.userHash = userHash;
    this.adminHash = adminHash;
  }

  /**
   * Synchronized, so two concurrent callers never get the same id. Past Integer.MAX_VALUE, the
   * counter wraps to negative numbers.
   */
  public synchronized int nextUserId() {
    return this.userIdSerial++;
  }
}
