/*
 * Finds a method by name and argument count among those that clazz declares itself, and calls it
 * on the target with the given arguments.
 */
package com.cynovio.android.util;

import java.lang.reflect.Method;

/**
 * Reflective calls.
 */
public final class Reflect {

    private Reflect() {
    }

    /**
     * Calls the method of the given name declared on clazz whose parameter count matches args.
     * Pass a null target for a static method.
     */
    public static Object invoke(Class<?> clazz, Object target, String methodName, Object... args)
            throws Exception {
        for (Method method : clazz.getDeclaredMethods()) {
            // Only the count is matched, not the types, so when two same-named methods have equal
            // arity the one getDeclaredMethods lists first is called; inherited methods are not
            // searched.
            if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
                // Lets private methods be called as well.
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "#" + methodName);
    }
}
