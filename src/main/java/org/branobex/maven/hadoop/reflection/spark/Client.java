/*
 * Builds and runs a Spark YARN client through reflection. The constructor needs ClientArguments,
 * the Hadoop Configuration and a SparkConf to be built first. It finds the Spark constructor by
 * their unwrapped classes and passes their unwrapped objects to it. run then calls the client's
 * no-argument run. Failures become ReflectionException.
 */
package org.branobex.maven.hadoop.reflection.spark;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.branobex.maven.hadoop.reflection.Configuration;
import org.branobex.maven.hadoop.reflection.Reflectable;
import org.branobex.maven.hadoop.reflection.ReflectionException;

public class Client implements Reflectable {
    
    private final Class<?> rawClass;
    private final Object raw;

    public Client(ClientArguments cargs, Configuration config, SparkConf sparkConf) {
        try {
            rawClass = Class.forName("org.apache.spark.deploy.yarn.Client", true,
                    Thread.currentThread().getContextClassLoader());
            // getConstructor finds only public constructors and matches parameter types exactly,
            // so each wrapper's unwrapClass must be the exact type Spark declares.
            Constructor<?> cons = rawClass.getConstructor(
                    cargs.unwrapClass(),
                    config.unwrapClass(),
                    sparkConf.unwrapClass());
            raw = cons.newInstance(cargs.unwrap(), config.unwrap(), sparkConf.unwrap());
        } catch (ClassNotFoundException | IllegalAccessException
                | InstantiationException | NoSuchMethodException
                | SecurityException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new ReflectionException(
                    "error to create configuration object", e);
        }
    }

    /**
     * Exceptions thrown by the Spark run arrive as InvocationTargetException and leave as
     * ReflectionException.
     */
    public void run() {
        try {
            Method m = rawClass.getMethod("run");
            m.invoke(raw);
        } catch (NoSuchMethodException | SecurityException
                | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new ReflectionException(
                    "error to invoke method from yarn client object", e);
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
