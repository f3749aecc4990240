/*
 * Checks that Converter turns primitive names into wrapper values and class names into values
 * built through valueOf or a String constructor, and that bad input becomes
 * IllegalArgumentException.
 */
package ai.bradalix.crisis.game.adaptor.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class ConverterTest {

	@Test
	void convertsBuiltInNamesAndClassNames() {
		assertEquals(int.class, Converter.builtInMap.get("int"));
		assertEquals(Integer.valueOf(5), Converter.convert("int", "5"));
		assertEquals(Character.valueOf('x'), Converter.convert("char", "x"));
		assertEquals(Long.valueOf(7), Converter.convert("java.lang.Long", "7"));
		assertEquals("hi", Converter.convert("java.lang.String", "hi"));
		// BigDecimal has no valueOf(String), so this conversion goes through the String
		// constructor.
		assertEquals(new BigDecimal("1.5"), Converter.convert("java.math.BigDecimal", "1.5"));
	}

	@Test
	void refusesBadValuesAndUnknownTypes() {
		// Integer.valueOf throws NumberFormatException inside invoke, and Converter rethrows it as
		// the cause of an IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> Converter.convert("int", "five"));
		assertThrows(IllegalArgumentException.class, () -> Converter.convert("char", "xy"));
		// ClassNotFoundException is a ReflectiveOperationException, so Converter turns it into
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> Converter.convert("no.such.Type", "1"));
	}
}
