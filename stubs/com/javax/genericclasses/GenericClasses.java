/*
 * Stand-in for the generic-type lookup library the app was built with: it hands on to typetools
 * (net.jodah:typetools), which does the work.
 */
package com.javax.genericclasses;

import net.jodah.typetools.TypeResolver;

public class GenericClasses {
	/** The classes bound to the type arguments of {@code type} by the class of {@code instance}. */
	public static Class<?>[] resolveRawArguments(Class<?> type, Object instance) {
		return TypeResolver.resolveRawArguments(type, instance.getClass());
	}
}
