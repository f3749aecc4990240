/*
 * Exercises PlayerAssociation over a fresh bimap and map, covering the result codes of
 * renamePlayer and the refusal to bind a second player to an agent that is already held.
 */
package ai.bradalix.crisis.game.adaptor.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ai.bradalix.crisis.game.adaptor.NoControllingPlayerException;

import com.google.common.collect.HashBiMap;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class PlayerAssociationTest {

	/**
	 * JUnit builds a new test instance for each method, so each test starts with no bindings.
	 */
	private final PlayerAssociation association = new PlayerAssociation(HashBiMap.create(), new HashMap<>());

	@Test
	void renameAnswersTakenUnknownAndSuccess() throws NoControllingPlayerException {
		association.assignPlayerToAgent("anna", "worker", 0);
		association.assignPlayerToAgent("bob", "worker", 1);

		// The codes follow IGameAdaptor.renamePlayer: 300 because bob is taken, 200 because nobody
		// is unknown, and 0 when anna becomes carl, who keeps worker 0.
		assertEquals(300, association.renamePlayer("anna", "bob"));
		assertEquals(200, association.renamePlayer("nobody", "carl"));
		assertEquals(0, association.renamePlayer("anna", "carl"));

		assertEquals(0, association.getAgentIdForPlayer("carl"));
		assertEquals("worker", association.getAgentTypeForPlayer("carl"));
		assertThrows(NoControllingPlayerException.class, () -> association.getAgentIdForPlayer("anna"));
	}

	@Test
	void anAgentHeldByAnotherPlayerIsRefused() {
		association.assignPlayerToAgent("anna", "worker", 0);

		assertThrows(IllegalArgumentException.class, () -> association.assignPlayerToAgent("bob", "worker", 0));
		// The refused bind leaves bob with no agent at all, not with a partial binding.
		assertThrows(NoControllingPlayerException.class, () -> association.getAgentTypeForPlayer("bob"));
	}
}
