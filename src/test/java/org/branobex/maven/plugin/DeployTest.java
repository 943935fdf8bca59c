/*
 * Checks the order in which the deploy goal sets JVM system properties: values from the pom, then
 * from each listed properties file, then from the file named by branobex.maven.jvm.propertiesFile.
 * No workflow files are configured, so execute logs that it ignored the action and stops before
 * any Hadoop work.
 */
package org.branobex.maven.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.branobex.maven.Property;
import org.branobex.maven.RecordingLog;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The deploy goal's JVM properties, with no files to deploy so that it stops before Hadoop. */
public class DeployTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clear() {
        // The goal sets JVM-wide system properties, so each test removes them to leave later tests
        // unaffected.
        for (String name : new String[] { "order.a", "order.b", "order.c", "branobex.maven.jvm.propertiesFile" }) {
            System.clearProperty(name);
        }
    }

    private File properties(String name, String... pairs) throws Exception {
        File file = tmp.newFile(name);
        DeployerTest.store(file, pairs);
        return file;
    }

    /**
     * Sets a private mojo field by reflection, as Maven would inject a parameter.
     */
    private static void set(Object mojo, String field, Object value) throws Exception {
        Field f = mojo.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(mojo, value);
    }

    @Test
    public void pomPropertiesThenTheirFilesThenTheNamedFileEachOverridingTheLast() throws Exception {
        File named = properties("named.properties", "order.c", "named file");
        File listed = properties("listed.properties", "order.b", "listed file", "order.c", "listed file",
                "branobex.maven.jvm.propertiesFile", named.getPath());
        Deploy deploy = new Deploy();
        RecordingLog log = new RecordingLog();
        deploy.setLog(log);
        set(deploy, "jvmProperties", new Property[] { new Property("order.a", "pom"), new Property("order.b", "pom"),
                new Property("order.c", "pom") });
        set(deploy, "jvmPropertiesFiles", new String[] { listed.getPath(), "missing.properties" });

        // Traced: order.a is set only by the pom; order.b by the pom, then listed.properties;
        // order.c by the pom, listed.properties and last named.properties, which listed.properties
        // itself names.
        deploy.execute();

        assertEquals("pom", System.getProperty("order.a"));
        assertEquals("listed file", System.getProperty("order.b"));
        assertEquals("named file", System.getProperty("order.c"));
        // A listed file that does not exist is logged and skipped, without failing the goal.
        assertTrue(log.lines.contains("can't read file property missing.properties"));
        assertTrue(log.lines.contains("workflows files to deploy not defined, this action was ignored"));
    }
}
