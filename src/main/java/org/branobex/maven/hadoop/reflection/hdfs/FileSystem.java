/*
 * Wraps a Hadoop file system that is reached only through reflection. The static factories load
 * the Hadoop FileSystem class from the thread context class loader and call its static get or
 * getDefaultUri with the unwrapped Configuration. They keep the returned object together with that
 * base class. Instance methods look up Hadoop methods by name, using the unwrapped classes of Path
 * as parameter types, and invoke them on the stored object. Caught reflective errors, including
 * Hadoop exceptions carried in InvocationTargetException, are rethrown as ReflectionException,
 * which must be unchecked because getDefaultUri declares no throws clause.
 */
package org.branobex.maven.hadoop.reflection.hdfs;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;

import org.branobex.maven.hadoop.reflection.Configuration;
import org.branobex.maven.hadoop.reflection.Reflectable;
import org.branobex.maven.hadoop.reflection.ReflectionException;

public class FileSystem implements Reflectable, Closeable {

    /**
     * Lookups use getDeclaredMethod on this class, which only sees methods this exact class
     * declares, not inherited ones. The factories store the Hadoop base class here rather than
     * raw's runtime class, and invoking a base-class method on a subclass instance still runs the
     * override.
     */
    private final Class<?> rawClass;
    private final Object raw;
    
    /**
     * The method is static, so null is passed as the receiver.
     */
    public static URI getDefaultUri(
            Configuration conf) {
        try {
            Class<?> rawClass = Class.forName(
                    "org.apache.hadoop.fs.FileSystem", true,
                    Thread.currentThread().getContextClassLoader());
            // getDeclaredMethod matches parameter types exactly, so conf.unwrapClass() must be the
            // very Configuration class Hadoop declares.
            Method m = rawClass.getDeclaredMethod(
                    "getDefaultUri", conf.unwrapClass());
            return (URI)m.invoke(null, conf.unwrap());
        } catch (ClassNotFoundException | NoSuchMethodException
                | SecurityException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
            throw new ReflectionException(
                    "error to create configuration object", e);
        }
    }
    
    public static FileSystem get(Configuration conf) {
        try {
            Class<?> rawClass = Class.forName(
                    "org.apache.hadoop.fs.FileSystem", true,
                    Thread.currentThread().getContextClassLoader());
            Method m = rawClass.getDeclaredMethod(
                    "get", conf.unwrapClass());
            Object raw = m.invoke(null, conf.unwrap());
            return new FileSystem(rawClass, raw);
        } catch (ClassNotFoundException | NoSuchMethodException
                | SecurityException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
            throw new ReflectionException(
                    "error to create configuration object", e);
        }
    }
    
    /**
     * Resolves the file system from uri and passes name as Hadoop's user argument. Hadoop's
     * IOException or InterruptedException from this call arrives as InvocationTargetException.
     */
    public static FileSystem get(
            URI uri, Configuration conf, String name) {
        try {
            Class<?> rawClass = Class.forName(
                    "org.apache.hadoop.fs.FileSystem", true,
                    Thread.currentThread().getContextClassLoader());
            Method m = rawClass.getDeclaredMethod("get",
                    URI.class, conf.unwrapClass(), String.class);
            Object raw = m.invoke(null, uri, conf.unwrap(), name);
            return new FileSystem(rawClass, raw);
        } catch (ClassNotFoundException | NoSuchMethodException
                | SecurityException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
            throw new ReflectionException(
                    "error to create configuration object", e);
        }
    }
    
    /**
     * rawClass must itself declare every method called later, because lookups never search
     * superclasses.
     */
    public FileSystem(Class<?> rawClass, Object raw) {
        this.rawClass = rawClass;
        this.raw = raw;
    }

    /**
     * An IOException from Hadoop's close leaves as ReflectionException, not as the declared
     * IOException.
     */
    @Override
    public void close() throws IOException {
        try {
            Method m = rawClass.getDeclaredMethod("close");
            m.invoke(raw);
        } catch (NoSuchMethodException | SecurityException
                | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new ReflectionException(
                    "error in method of FileSystem object", e);
        }
    }
    
    /**
     * Returns Hadoop's stream cast to OutputStream. The caller owns it and must close it.
     */
    public OutputStream create(Path f, boolean overwrite) {
        try {
            // boolean.class is used because Hadoop's parameter is primitive and lookup compares
            // types exactly.
            Method m = rawClass.getDeclaredMethod("create",
                    f.unwrapClass(), boolean.class);
            return (OutputStream)m.invoke(raw, f.unwrap(), overwrite);
        } catch (NoSuchMethodException | SecurityException
                | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new ReflectionException(
                    "error in method of FileSystem object", e);
        }
    }
    
    /**
     * invoke returns the primitive result boxed, so it is cast to Boolean and auto-unboxed.
     */
    public boolean mkdirs(Path f) throws IOException {
        try {
            Method m = rawClass.getDeclaredMethod("mkdirs",
                    f.unwrapClass());
            return (Boolean)m.invoke(raw, f.unwrap());
        } catch (NoSuchMethodException | SecurityException
                | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new ReflectionException(
                    "error in method of FileSystem object", e);
        }
    }
    
    public boolean delete(Path f, boolean recursive)
            throws IOException {
        try {
            Method m = rawClass.getDeclaredMethod("delete",
                    f.unwrapClass(), boolean.class);
            return (Boolean)m.invoke(raw, f.unwrap(), recursive);
        } catch (NoSuchMethodException | SecurityException
                | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new ReflectionException(
                    "error in method of FileSystem object", e);
        }
    }
    
    public boolean exists(Path f) throws IOException {
        try {
            Method m = rawClass.getDeclaredMethod(
                    "exists", f.unwrapClass());
            return (Boolean)m.invoke(raw, f.unwrap());
        } catch (NoSuchMethodException | SecurityException
                | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new ReflectionException(
                    "error in method of FileSystem object", e);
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
