package ai.bradalix.crisis.game.adaptor;

import ai.bradalix.crisis.game.adaptor.common.AdaptorListener;
import ai.bradalix.crisis.game.adaptor.common.BoundAgents;

import java.io.File;
import java.util.Map;

/**
 * What the engine sees of a game adaptor. The engine loads the implementation in a class loader of
 * its own, so it only talks to it through this interface.
 */
public interface IGameAdaptor {

	String nil();

	String hello();

	void init();

	void start();

	void stop();

	void kill();

	void pause();

	void checkpoint();

	void rewind(File checkPoint);

	Object handleMessage(String msgId, String playerId, Object... params) throws NoControllingPlayerException, NoMappingDefinedException;

	void registerPlayerForAgent(String playerId, String agentType, int agentId);

	/**
	 * @return 0 on success, 100 if the new id controls no agent, 200 if the old id is unknown, 300 if
	 *         the new id is taken
	 */
	int renamePlayer(String oldPlayerId, String newPlayerId);

	void unregisterPlayer(String playerId, String agentType);

	BoundAgents getAgentBindings();

	boolean addAdaptorListener(AdaptorListener listener);

	boolean removeAdaptorListener(AdaptorListener listener);

	/**
	 * @return the score of each player's agent by player id, or null when the family names no score
	 *         method
	 */
	Map<String, Map<String, ? extends Number>> getScore();
}
