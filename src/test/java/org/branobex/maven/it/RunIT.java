/*
 * Starts the Oozie stub once and packages the example once, then runs the plugin's run goal
 * against the stub. In one test a workflow.xml is deployed, so the job ends SUCCEEDED. In the
 * other the application path points at a directory without one, so the job ends FAILED and the
 * build fails.
 */
package org.branobex.maven.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The run goal run with Maven on the example, against the Oozie stand-in. */
public class RunIT {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static OozieStandIn oozie;
    private static Maven maven;

    @BeforeClass
    public static void start() throws Exception {
        oozie = new OozieStandIn();
        // The tests call run again on this same object and read its output and exitCode
        // afterwards.
        maven = new Maven("run").run(Collections.emptyMap(), "-q", "package");
        // The output is passed as the assertion message, so a failing build shows Maven's log.
        assertEquals(maven.output, 0, maven.exitCode);
    }

    @AfterClass
    public static void stop() {
        oozie.close();
    }

    @Test
    public void workflowEndingSucceededPassesTheBuild() throws Exception {
        File dir = new File(tmp.getRoot(), "app");

        // The job property a=1 meets the user property a=2; the check below expects "a = 2", so
        // the user value must win.
        maven.run(Collections.emptyMap(), "branobex:run", "-Dbranobex.maven.oozie.url=" + oozie.url,
                "-Dbranobex.maven.oozie.deployDirectory=" + dir, "-Dbranobex.maven.oozie.jobProperties=a=1,queueName=etl",
                "-Dbranobex.maven.oozie.jobUserProperties=a=2");

        assertEquals(maven.output, 0, maven.exitCode);
        assertTrue(maven.output, maven.output.contains("Finish job with status: SUCCEEDED"));
        assertTrue(new File(dir, "workflow.xml").isFile());
        String received = oozie.output.toString();
        assertTrue(received, received.contains("a = 2") && received.contains("queueName = etl")
                && received.contains("nameNode = file:///") && received.contains("oozie.wf.application.path = " + dir));
    }

    @Test
    public void workflowEndingFailedFailsTheBuild() throws Exception {
        // The "nowhere" directory has no workflow.xml, so the stub answers FAILED at the job's
        // second status request.
        maven.run(Collections.emptyMap(), "branobex:run", "-Dbranobex.maven.oozie.url=" + oozie.url,
                "-Dbranobex.maven.oozie.deployDirectory=" + new File(tmp.getRoot(), "deployed"),
                "-Dbranobex.maven.oozie.workflowAppPath=" + new File(tmp.getRoot(), "nowhere"));

        assertNotEquals(maven.output, 0, maven.exitCode);
        // (?s) lets .* cross line breaks; the stub's job ids end in "-oozie-stub-W".
        assertTrue(maven.output, maven.output.matches("(?s).*Workflow ID: \\S+-oozie-stub-W end with status FAILED.*"));
    }
}
