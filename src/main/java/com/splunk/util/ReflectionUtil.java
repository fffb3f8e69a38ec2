package com.splunk.util;

import java.lang.reflect.Constructor;

/**
 * Creates objects from class names, looking them up in the thread's context class loader (where
 * the job's extra jars are added).
 */
public class ReflectionUtil {

    public static Object newInstance(String className) {
        try {
            Class<?> klass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            // Requires a no-argument constructor, which may be private; any failure is rethrown as
            // RuntimeException with the cause kept.
            Constructor<?> ctor = klass.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Could not create an instance of class=" + className, e);
        }
    }
}
