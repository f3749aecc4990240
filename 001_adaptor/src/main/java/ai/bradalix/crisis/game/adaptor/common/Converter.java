package ai.bradalix.crisis.game.adaptor.common;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns the type names and string values of the XML configuration into Java values.
 */
public final class Converter {

	/**
	 * The type names that Class.forName cannot load, such as "int".
	 */
	public static final Map<String, Class<?>> builtInMap;

	static {
		final Map<String, Class<?>> map = new HashMap<>();
		for (final Class<?> primitive : new Class<?>[] { boolean.class, byte.class, char.class, short.class, int.class,
				long.class, float.class, double.class }) {
			map.put(primitive.getName(), primitive);
		}
		builtInMap = Collections.unmodifiableMap(map);
	}

	/**
	 * Converts the value to the named type: a primitive name gives its wrapper, a class name is
	 * loaded and built from the string through its static valueOf(String), or else its String
	 * constructor.
	 */
	public static Object convert(final String type, final String value) {
		GameAdaptorApiUtils.require(GameAdaptorApiUtils.nonEmpty(type), "Missing type for value '%s'", value);
		try {
			Class<?> target = builtInMap.get(type);
			if (target == null) {
				target = Class.forName(type);
			}
			target = MethodType.methodType(target).wrap().returnType();
			if (target == String.class) {
				return value;
			}
			if (target == Character.class) {
				GameAdaptorApiUtils.require(value.length() == 1, "'%s' is not a single character", value);
				return value.charAt(0);
			}
			try {
				return target.getMethod("valueOf", String.class).invoke(null, value);
			} catch (final NoSuchMethodException e) {
				return target.getConstructor(String.class).newInstance(value);
			}
		} catch (final InvocationTargetException e) {
			throw new IllegalArgumentException(String.format("Cannot convert '%s' to %s", value, type), e.getCause());
		} catch (final ReflectiveOperationException e) {
			throw new IllegalArgumentException(String.format("Cannot convert '%s' to %s", value, type), e);
		}
	}

	private Converter() {
		throw new AssertionError();
	}
}
