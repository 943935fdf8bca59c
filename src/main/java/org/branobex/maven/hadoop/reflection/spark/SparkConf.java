/*
 * Creates a Spark configuration by reflection and lets callers set string entries on it. The
 * result is passed to ClientArguments and Client.
 */
package org.branobex.maven.hadoop.reflection.spark;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.branobex.maven.hadoop.reflection.Reflectable;
import org.branobex.maven.hadoop.reflection.ReflectionException;

public class SparkConf implements Reflectable {
    
    private final Class<?> rawClass;
    private final Object raw;
    
    public SparkConf() {
        try {
            rawClass = Class.forName("org.apache.spark.SparkConf", true,
                    Thread.currentThread().getContextClassLoader());
            // Class.newInstance needs an accessible no-argument constructor. Any exception thrown
            // by that constructor propagates unwrapped.
            raw = rawClass.newInstance();
        } catch (ClassNotFoundException | IllegalAccessException
                | InstantiationException e) {
            throw new ReflectionException(
                    "error to create configuration object", e);
        }
    }
    
    /**
     * Spark's return value is ignored and this wrapper is returned, so calls chain as conf.set(a,
     * b).set(c, d).
     */
    public SparkConf set(String name, String value) {
        try {
            Method m = rawClass.getMethod("set", String.class, String.class);
            m.invoke(raw, name, value);
            return this;
        } catch (NoSuchMethodException | SecurityException
                | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new ReflectionException(
                    "error to invoke method from oozie client object", e);
        }
    }

    @Override
    public Class<?> unwrapClass() {
        return rawClass;
    }

    @Override
    public Object unwrap() {
        return raw;
    }
}
