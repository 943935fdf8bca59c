/*
 * Calls Deployer.deploy directly on Hadoop's local file system, so the deploy directory is a temp
 * folder whose contents the tests inspect. Each test gets a fresh project with compiled classes, a
 * compile-scope and a test-scope dependency, and a workflow.xml. The tests cover where files land,
 * overwrite clearing old content, the precedence and defaults of job properties, and how a WebHDFS
 * setting in the Hadoop configuration is read.
 */
package org.branobex.maven.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.project.MavenProject;
import org.branobex.maven.JarFactoryTest;
import org.branobex.maven.Property;
import org.branobex.maven.RecordingLog;
import org.branobex.maven.hadoop.reflection.Configuration;
import org.branobex.maven.hadoop.reflection.UserGroupInformation;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Deployer on Hadoop's local file system, Hadoop being on the test class path. */
public class DeployerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new instance per test, so lines start empty each time; the WebHDFS loop clears
     * them between URLs itself.
     */
    private final RecordingLog log = new RecordingLog();
    private MavenProject project;
    private File workflow;
    private File deployDirectory;

    @Before
    public void project() throws Exception {
        File target = tmp.newFolder("target");
        new File(target, "classes").mkdirs();
        Files.write(new File(target, "classes/Main.class").toPath(), new byte[] { 1 });
        workflow = write(tmp.newFile("workflow.xml"), "<workflow-app/>");

        // The project's own jar is expected later in lib as demo-2.0.jar.
        project = JarFactoryTest.project(target);
        project.setArtifacts(new LinkedHashSet<>(Arrays.asList(
                artifact("lib", Artifact.SCOPE_COMPILE), artifact("junit", Artifact.SCOPE_TEST))));
        deployDirectory = new File(tmp.getRoot(), "deploy");
    }

    private Artifact artifact(String name, String scope) throws Exception {
        DefaultArtifactHandler jar = new DefaultArtifactHandler("jar");
        // Each artifact file written below holds only its name as text, not a real jar.
        jar.setAddedToClasspath(true);
        Artifact artifact = new DefaultArtifact("g", name, "1.0", scope, "jar", null, jar);
        artifact.setFile(write(tmp.newFile(name + "-1.0.jar"), name));
        return artifact;
    }

    private static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private Properties deploy(Configuration conf, Property[] jobProperties, String[] jobPropertiesFiles,
            String workflowAppPath, boolean overwrite, String... files) throws Exception {
        // Returns the job properties that Deployer.deploy builds; each file is a local path,
        // optionally followed by #remote/path.
        return Deployer.deploy(log, conf, project, jobProperties, jobPropertiesFiles,
                deployDirectory.getAbsolutePath(), workflowAppPath, files, overwrite);
    }

    @Test
    public void entriesLandUnderTheirNameOrTheirRemotePathBesideTheLibraries() throws Exception {
        // Without a fragment a file keeps its own name in the deploy directory; the part after #
        // gives its path relative to it, here sub/name.xml.
        deploy(new Configuration(), null, null, null, false,
                workflow.getAbsolutePath(), workflow.getAbsolutePath() + "#sub/name.xml");

        assertEquals("<workflow-app/>", new String(Files.readAllBytes(new File(deployDirectory, "workflow.xml").toPath()),
                StandardCharsets.UTF_8));
        assertTrue(new File(deployDirectory, "sub/name.xml").isFile());
        // The compile-scope lib is copied to lib/, the test-scope junit is not.
        assertTrue(new File(deployDirectory, "lib/lib-1.0.jar").isFile());
        assertTrue(new File(deployDirectory, "lib/demo-2.0.jar").isFile());
        assertFalse("test scope is not deployed", new File(deployDirectory, "lib/junit-1.0.jar").exists());
    }

    @Test
    public void overwriteEmptiesTheDeployDirectoryFirst() throws Exception {
        File stale = new File(deployDirectory, "stale.xml");
        deployDirectory.mkdirs();
        write(stale, "old");

        // With overwrite false the stale file survives; with true the directory is emptied before
        // copying.
        deploy(new Configuration(), null, null, null, false, workflow.getAbsolutePath());
        assertTrue(stale.exists());

        deploy(new Configuration(), null, null, null, true, workflow.getAbsolutePath());
        assertFalse(stale.exists());
        assertTrue(new File(deployDirectory, "workflow.xml").isFile());
    }

    @Test
    public void jobPropertiesComeFromFilesInOrderThenThePom() throws Exception {
        File first = tmp.newFile("first.properties");
        File second = tmp.newFile("second.properties");
        store(first, "a", "1", "b", "1", "oozie.wf.application.path", "/from/file");
        store(second, "b", "2", "user.name", "carol");

        // Trace: a=1 comes only from first; b goes 1, then 2 from second, then 3 from the pom; c
        // comes only from the pom; user.name from second is kept; the application path comes from
        // first because workflowAppPath is null.
        Properties job = deploy(new Configuration(), Property.createArray("b=3,c=3"),
                new String[] { first.getPath(), second.getPath() }, null, false, workflow.getAbsolutePath());

        assertEquals("1", job.getProperty("a"));
        assertEquals("3", job.getProperty("b"));
        assertEquals("3", job.getProperty("c"));
        assertEquals("carol", job.getProperty("user.name"));
        assertEquals("/from/file", job.getProperty("oozie.wf.application.path"));

        // A non-null workflowAppPath overrides the value from the file.
        job = deploy(new Configuration(), null, new String[] { first.getPath() }, "/app", false,
                workflow.getAbsolutePath());
        assertEquals("/app", job.getProperty("oozie.wf.application.path"));
    }

    @Test
    public void applicationPathAndUserDefaultToTheDeployDirectoryAndTheHadoopUser() throws Exception {
        // An empty workflowAppPath counts as absent: the path defaults to the deploy directory and
        // user.name to the current Hadoop user.
        Properties job = deploy(new Configuration(), null, null, "", false, workflow.getAbsolutePath());

        assertEquals(deployDirectory.getAbsolutePath(), job.getProperty("oozie.wf.application.path"));
        assertEquals(UserGroupInformation.getCurrentUser().getUserName(), job.getProperty("user.name"));
    }

    /**
     * Writes alternating key and value arguments as a properties file; an odd count throws
     * ArrayIndexOutOfBoundsException. DeployTest uses it too.
     */
    static void store(File file, String... pairs) throws Exception {
        Properties properties = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            properties.setProperty(pairs[i], pairs[i + 1]);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }

    @Test
    public void webHdfsUrlsAreCompletedToTheRestRoot() throws Exception {
        // A bare host, a /webhdfs path and the full /webhdfs/v1 path must all be completed to the
        // same REST root.
        for (String url : new String[] { "http://localhost:1", "http://localhost:1/webhdfs", "http://localhost:1/webhdfs/v1" }) {
            Configuration conf = new Configuration();
            conf.set("branobex.maven.oozie.webhdfs", url);
            // Nothing listens on port 1, so deploy may fail; only the log line naming the chosen
            // branch is checked.
            try {
                deploy(conf, null, null, null, false, workflow.getAbsolutePath());
            } catch (Exception nothingListens) {
                // the log tells which branch ran
            }
            assertTrue(url, log.lines.contains("Deploy with WebHDFS : http://localhost:1/webhdfs/v1"));
            log.lines.clear();
        }
    }

    @Test
    public void aWebHdfsSettingThatIsNoHttpUrlFallsBackToTheFileSystem() throws Exception {
        Configuration conf = new Configuration();
        // A value with no http scheme is not used: files go through the local file system and no
        // WebHDFS line is logged.
        conf.set("branobex.maven.oozie.webhdfs", "localhost:50070");

        deploy(conf, null, null, null, false, workflow.getAbsolutePath());

        assertTrue(new File(deployDirectory, "workflow.xml").isFile());
        assertFalse(log.lines.stream().anyMatch(line -> line.contains("WebHDFS")));
    }
}
