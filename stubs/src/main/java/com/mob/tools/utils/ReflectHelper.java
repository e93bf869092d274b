/*
 * Stand-in for MobTools' ReflectHelper, written from this SDK's callers: classes are imported
 * under a short name, and made with the first public constructor that takes the arguments.
 */
package com.mob.tools.utils;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class ReflectHelper {
	private static final HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();

	/** Loads the class and keeps it under the name. */
	public static synchronized void importClass(String name, String className) throws Throwable {
		classes.put(name, Class.forName(className));
	}

	public static Object newInstance(String name, Object... args) throws Throwable {
		Class<?> c;
		synchronized (ReflectHelper.class) {
			c = classes.get(name);
		}
		if (c == null) {
			throw new ClassNotFoundException(name + " was not imported");
		}
		for (Constructor<?> ctor : c.getConstructors()) {
			Class<?>[] types = ctor.getParameterTypes();
			boolean match = types.length == args.length;
			for (int i = 0; match && i < types.length; i++) {
				match = args[i] == null ? !types[i].isPrimitive() : types[i].isInstance(args[i]);
			}
			if (match) {
				return ctor.newInstance(args);
			}
		}
		throw new NoSuchMethodException(c.getName() + " has no constructor for the arguments");
	}
}
