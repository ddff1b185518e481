/*
 * Applies a map of text properties to an object through its public setters: findSetter builds the
 * setter name, convert turns the text into the parameter type, and setProperties invokes the
 * setter.
 */
package melletec.message.util;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Sets bean properties from text values.
 */
public class IntrospectionSupport
{
	/**
	 * Calls the one-argument setter of each named property, such as setTimeout for "timeout",
	 * with the value converted to the setter's type through its valueOf(String). Names without
	 * a setter are skipped; a value that does not convert throws.
	 */
	public static void setProperties(Object target, Map<String, String> properties) throws Exception
	{
		for (Map.Entry<String, String> entry : properties.entrySet())
		{
			Method setter = findSetter(target.getClass(), entry.getKey());
			if (setter != null)
			{
				setter.invoke(target, convert(setter.getParameterTypes()[0], entry.getValue()));
			}
		}
	}

	private static Method findSetter(Class<?> type, String name)
	{
		// An empty name would make charAt(0) throw, so it simply finds no setter.
		if (name.isEmpty())
		{
			return null;
		}
		String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method method : type.getMethods())
		{
			// The first public one-argument method with that name wins; for overloads, which one
			// comes first follows the order of getMethods.
			if (method.getName().equals(setterName) && method.getParameterCount() == 1)
			{
				return method;
			}
		}
		return null;
	}

	private static Object convert(Class<?> type, String value) throws Exception
	{
		if (type == String.class)
		{
			return value;
		}
		if (type.isPrimitive())
		{
			// Primitives are swapped for their wrappers, for example int to Integer, since only
			// the wrapper has a static valueOf(String).
			type = MethodType.methodType(type).wrap().returnType();
		}
		// Only non-string values are trimmed. For an int setter, " 42 " becomes
		// Integer.valueOf("42"), which is 42; a String setter gets " 42 " unchanged.
		return type.getMethod("valueOf", String.class).invoke(null, value.trim());
	}
}
