/*
 * Creates and drives an Oozie workflow client through reflection. The constructor loads the
 * Kerberos client class when authOption is kerberos, ignoring case, and the plain client
 * otherwise. run submits a job described by Properties, and getStatus reads a job's status.
 * Methods are found with getMethod, which also searches inherited public methods of the chosen
 * class. When the client has no getStatus(String), getStatus instead fetches the job info and
 * reads its status through WorkflowJob.
 */
package org.branobex.maven.hadoop.reflection.oozie;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import org.branobex.maven.hadoop.reflection.Reflectable;
import org.branobex.maven.hadoop.reflection.ReflectionException;

public class OozieClient implements Reflectable {
    
    private final Class<?> rawClass;
    private final Object raw;
    
    public OozieClient(String oozieUrl, String authOption) {
        try {
            // Calling equalsIgnoreCase on the literal tolerates null, so a null authOption selects
            // the plain client. Only this branch passes authOption on.
            if ("kerberos".equalsIgnoreCase(authOption)) {
                rawClass = Class.forName("org.apache.oozie.client.AuthOozieClient", true,
                        Thread.currentThread().getContextClassLoader());
                Constructor<?> cons = rawClass.getConstructor(
                        String.class, String.class);
                raw = cons.newInstance(oozieUrl, authOption);
            } else {
                rawClass = Class.forName("org.apache.oozie.client.OozieClient", true,
                        Thread.currentThread().getContextClassLoader());
                Constructor<?> cons = rawClass.getConstructor(String.class);
                raw = cons.newInstance(oozieUrl);
            }
        } catch (ClassNotFoundException | NoSuchMethodException
                | SecurityException | InstantiationException
                | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new ReflectionException(
                    "error to create oozie client object", e);
        }
    }
    
    /**
     * Returns the string Oozie's run gives back, the job id.
     */
    public String run(Properties conf) {
        try {
            Method m = rawClass.getMethod("run", Properties.class);
            return (String)m.invoke(raw, conf);
        } catch (NoSuchMethodException | SecurityException
                | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new ReflectionException(
                    "error to invoke method from oozie client object", e);
        }
    }
    
    /**
     * Only a missing getStatus(String) leads to the fallback. An error thrown during that call
     * goes to the last catch instead.
     */
    public String getStatus(String jobId) {
        try {
            Method m = rawClass.getMethod("getStatus", String.class);
            return (String)m.invoke(raw, jobId);
        } catch(NoSuchMethodException e) {
            try {
                // fallback to use WorkflowJob
                Method m = rawClass.getMethod("getJobInfo", String.class);
                WorkflowJob wjob = new WorkflowJob(m.invoke(raw, jobId));
                return wjob.getStatus();
            } catch (NoSuchMethodException | SecurityException
                    | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException e2) {
                throw new ReflectionException(
                        "error to invoke method from oozie client object", e2);
            }
        } catch (SecurityException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
            throw new ReflectionException(
                    "error to invoke method from oozie client object", e);
        }
    }

    @Override
    public Object unwrap() {
        return raw;
    }

    @Override
    public Class<?> unwrapClass() {
        return rawClass;
    }
}
