/*
 * Wraps a Hadoop Path created through reflection, so FileSystem can pass its unwrapClass() and
 * unwrap() into its own lookups. The String constructor loads the Hadoop Path class from the
 * thread context class loader and calls its public String constructor. getParent and toString
 * forward to the Hadoop methods of the same name. Lookup or invocation failures become
 * ReflectionException.
 */
package org.branobex.maven.hadoop.reflection.hdfs;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.branobex.maven.hadoop.reflection.Reflectable;
import org.branobex.maven.hadoop.reflection.ReflectionException;

public class Path implements Reflectable {

    private final Class<?> rawClass;
    private final Object raw;
    
    public Path(String path) {
        try {
            rawClass = Class.forName("org.apache.hadoop.fs.Path", true,
                    Thread.currentThread().getContextClassLoader());
            Constructor<?> cons = rawClass.getConstructor(String.class);
            // If Hadoop rejects the string, its exception arrives as InvocationTargetException and
            // is rethrown as ReflectionException.
            raw = cons.newInstance(path);
        } catch (ClassNotFoundException | NoSuchMethodException
                | SecurityException | InstantiationException
                | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new ReflectionException("error to create Path object", e);
        }
    }
    
    /**
     * getParent uses this constructor. rawClass must declare getParent and toString itself,
     * because getDeclaredMethod ignores inherited methods.
     */
    public Path(Class<?> rawClass, Object raw) {
        this.rawClass = rawClass;
        this.raw = raw;
    }

    public Path getParent() {
        try {
            Method m = rawClass.getDeclaredMethod("getParent");
            Object r = m.invoke(raw);
            // The parent is wrapped with this object's rawClass, so parent and child resolve
            // methods against the same class. The root has no parent: null, as in Hadoop.
            return r == null ? null : new Path(rawClass, r);
        } catch (NoSuchMethodException | SecurityException
                | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new ReflectionException("error in method of Path object", e);
        }
    }
    
    /**
     * Returns Hadoop's own string form, so logging or concatenating this wrapper shows the real
     * path.
     */
    @Override
    public String toString() {
        try {
            Method m = rawClass.getDeclaredMethod("toString");
            return (String)m.invoke(raw);
        } catch (NoSuchMethodException | SecurityException
                | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new ReflectionException("error in method of Path object", e);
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
