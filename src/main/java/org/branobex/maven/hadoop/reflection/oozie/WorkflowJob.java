/*
 * Reads the status of an Oozie workflow job object obtained by reflection, as
 * OozieClient.getStatus does in its fallback. The constructor loads the Oozie WorkflowJob type and
 * keeps the given object. getStatus calls that type's getStatus on the object and returns the
 * result's text.
 */
package org.branobex.maven.hadoop.reflection.oozie;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.branobex.maven.hadoop.reflection.ReflectionException;

public class WorkflowJob {

    private final Class<?> rawClass;
    private final Object raw;
    
    /**
     * raw is not checked here. If it is not a WorkflowJob, the later invoke throws
     * IllegalArgumentException, which is rethrown as ReflectionException.
     */
    public WorkflowJob(Object raw) {
        try {
            rawClass = Class.forName("org.apache.oozie.client.WorkflowJob", true,
                    Thread.currentThread().getContextClassLoader());
            this.raw = raw;
        } catch (ClassNotFoundException e) {
            throw new ReflectionException(
                    "error to create oozie client object", e);
        }
    }
    
    public String getStatus() {
        try {
            Method m = rawClass.getMethod("getStatus");
            // A null status would throw a NullPointerException here, and that is not caught.
            return m.invoke(raw).toString();
        } catch (NoSuchMethodException | SecurityException
                | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new ReflectionException(
                    "error to invoke method from oozie client object", e);
        }
    }
}
