/*
 * Runs the wrapper's OozieClient against OozieStandIn with a workflow under a temporary folder. It
 * submits one job, polls its status twice, then asks for an unknown id.
 */
package org.branobex.maven.hadoop.reflection.oozie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Properties;

import org.branobex.maven.hadoop.reflection.ReflectionException;
import org.branobex.maven.it.OozieStandIn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The wrapper over oozie-client 4.1.0, which has no getStatus(String), against the Oozie stand-in. */
public class OozieClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void statusFallsBackToTheJobInfoWithoutGetStatus() throws Exception {
        try {
            // The reflective lookup must fail, which proves the oozie-client on the test classpath
            // lacks getStatus(String) and that the wrapper's other path is the one exercised.
            org.apache.oozie.client.OozieClient.class.getMethod("getStatus", String.class);
            fail("this test needs an oozie-client without getStatus(String)");
        } catch (NoSuchMethodException expected) {
            // so the wrapper must fall back to getJobInfo
        }
        tmp.newFile("workflow.xml");
        Properties job = new Properties();
        job.setProperty("oozie.wf.application.path", "hdfs://namenode:8020" + tmp.getRoot().getAbsolutePath());
        job.setProperty("user.name", "alice");

        try (OozieStandIn oozie = new OozieStandIn()) {
            OozieClient client = new OozieClient(oozie.url, "simple");
            String id = client.run(job);

            // Two polls of the same id are expected to go from RUNNING to SUCCEEDED.
            assertEquals("RUNNING", client.getStatus(id));
            assertEquals("SUCCEEDED", client.getStatus(id));
            try {
                client.getStatus("0000000-unknown-W");
                fail("an unknown job is an error");
            } catch (ReflectionException expected) {
                // The ReflectionException's cause is the InvocationTargetException, whose own
                // cause is what the client threw, and that text must carry E0604.
                assertTrue(String.valueOf(expected.getCause().getCause()).contains("E0604"));
            }
        }
    }
}
