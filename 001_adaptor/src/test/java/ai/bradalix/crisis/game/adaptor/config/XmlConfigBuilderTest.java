/*
 * Loads the test family XML with different simulation files and checks the resulting GameConfig:
 * per-message timeouts, refusal of a spec for an undefined action, typed parameter values and the
 * mapping of message ids to methods.
 */
package ai.bradalix.crisis.game.adaptor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.bradalix.crisis.game.adaptor.GameConfig;
import ai.bradalix.crisis.game.adaptor.NoMappingDefinedException;

import java.util.Map;

import javax.xml.bind.JAXBException;

import org.junit.jupiter.api.Test;

class XmlConfigBuilderTest {

	/**
	 * Builds a fresh config from the shared family file and the named simulation file, so each
	 * test sees its own GameConfig.
	 */
	static GameConfig load(final String simulation) throws JAXBException {
		return new XmlConfigBuilder(XmlConfigBuilderTest.class.getResource("/testmodel/family.xml"),
				XmlConfigBuilderTest.class.getResource("/testmodel/" + simulation)).createConfigFromXML();
	}

	@Test
	void simulationSpecOverridesTheFamilyDefaultTimeout() throws JAXBException {
		// simulation.xml gives 'work' a timeout of 200, overriding the family default of 30000,
		// which plain.xml keeps.
		assertEquals(200, load("simulation.xml").getTimeoutForMessage("work"));
		assertEquals(30000, load("plain.xml").getTimeoutForMessage("work"));
	}

	@Test
	void specOfAnUndefinedActionIsRefused() {
		final IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> load("undefined-action.xml"));
		// The error must name the offending action in quotes; the second argument prints the
		// message if the check fails.
		assertTrue(e.getMessage().contains("'sleep'"), e.getMessage());
	}

	@Test
	void parameterValuesAreConvertedByTheirType() throws JAXBException {
		final Map<String, Object> params = load("simulation.xml").getParams();
		// 'size' was converted to an Integer by its declared type, while 'label' stays a String.
		assertEquals(Integer.valueOf(2), params.get("size"));
		assertEquals("two workers", params.get("label"));
	}

	@Test
	void modelMessagesAreMappedBeforeAgentMessagesAndUnknownIdsThrow() throws Exception {
		final GameConfig config = load("plain.xml");
		// Model messages are searched first, so 'shared' maps to modelShared, while 'hours' is
		// found only among the agent messages.
		assertEquals("modelShared", config.getMappedToMethodNameForMessage("shared"));
		assertEquals("getHours", config.getMappedToMethodNameForMessage("hours"));
		assertThrows(NoMappingDefinedException.class, () -> config.getMappedToMethodNameForMessage("nope"));
	}
}
