/*
 * Builds Spark YARN client arguments by reflection from a command-line style String array and a
 * SparkConf. The result is used by Client's constructor.
 */
package org.branobex.maven.hadoop.reflection.spark;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.branobex.maven.hadoop.reflection.Reflectable;
import org.branobex.maven.hadoop.reflection.ReflectionException;

public class ClientArguments implements Reflectable {
    
    private final Class<?> rawClass;
    private final Object raw;

    public ClientArguments(String[] args, SparkConf sparkConf) {
        try {
            rawClass = Class.forName("org.apache.spark.deploy.yarn.ClientArguments", true,
                    Thread.currentThread().getContextClassLoader());
            Constructor<?> cons = rawClass.getConstructor(
                    String[].class, sparkConf.unwrapClass());
            // Two arguments are passed, so the varargs array is {args, sparkConf}. args stays one
            // array argument instead of being spread into separate strings.
            raw = cons.newInstance(args, sparkConf.unwrap());
        } catch (ClassNotFoundException | IllegalAccessException
                | InstantiationException | NoSuchMethodException
                | SecurityException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new ReflectionException(
                    "error to create configuration object", e);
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
