/*
 * Runs branobex:deploy with real Maven on a copy of the example project, packaged once before all
 * tests, against a MiniDFSCluster shared by the class. Each test picks a target through system
 * properties (the local file system, HDFS by namenode list, or WebHDFS), then checks the exit code
 * and the deployed workflow.xml and lib jars. The Maven log serves as the failure message.
 */
package org.branobex.maven.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.jar.JarFile;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The deploy goal run with Maven on the example, to the local file system and to a real HDFS. */
public class DeployIT {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static MiniDFSCluster hdfs;
    private static Maven maven;

    @BeforeClass
    public static void start() throws Exception {
        Configuration conf = new HdfsConfiguration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, tmp.newFolder("hdfs").getAbsolutePath());
        // With permissions off, a deploy run as any user, such as bob, may create folders under
        // /apps.
        conf.setBoolean("dfs.permissions.enabled", false);
        hdfs = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        // The package run happens only once and its target folder is reused by every deploy below,
        // so all tests depend on it succeeding.
        maven = new Maven("deploy").run(Collections.emptyMap(), "-q", "package");
        assertEquals(maven.output, 0, maven.exitCode);
    }

    @AfterClass
    public static void stop() {
        hdfs.shutdown();
    }

    private static void assertDeployed(String output, FileSystem fs, String dir) throws Exception {
        assertTrue(output, fs.isFile(new Path(dir + "/workflow.xml")));
        assertTrue(output, fs.isFile(new Path(dir + "/lib/gson-2.10.1.jar")));
        assertTrue(output, fs.isFile(new Path(dir + "/lib/branobex-example-1.0.jar")));
    }

    @Test
    public void deployToTheLocalFileSystem() throws Exception {
        File dir = new File(tmp.getRoot(), "local");

        maven.run(Collections.emptyMap(), "branobex:deploy", "-Dbranobex.maven.oozie.deployDirectory=" + dir);

        assertEquals(maven.output, 0, maven.exitCode);
        assertDeployed(maven.output, FileSystem.getLocal(new Configuration()), dir.getAbsolutePath());
        // The project jar must hold the compiled example class, not merely be present.
        try (JarFile jar = new JarFile(new File(dir, "lib/branobex-example-1.0.jar"))) {
            assertNotNull(jar.getEntry("org/branobex/example/WordLengths.class"));
        }
    }

    @Test
    public void deployToHdfsThroughTheNamenodeListAsTheHadoopUser() throws Exception {
        // The environment variable makes the deploy act as bob, so the uploaded file must be owned
        // by bob.
        maven.run(Collections.singletonMap("BRANOBEX_MAVEN_HADOOP_USER", "bob"), "branobex:deploy",
                "-Dbranobex.maven.oozie.deployDirectory=/apps/fs",
                "-Dbranobex.maven.hdfs.namenodes=localhost:" + hdfs.getNameNodePort());

        assertEquals(maven.output, 0, maven.exitCode);
        assertDeployed(maven.output, hdfs.getFileSystem(), "/apps/fs");
        assertEquals("bob", hdfs.getFileSystem().getFileStatus(new Path("/apps/fs/workflow.xml")).getOwner());
    }

    private static String webhdfs() {
        // The WebHDFS URL uses the namenode's HTTP port, not the RPC port that the namenode list
        // uses.
        return "-Dbranobex.maven.hdfs.webhdfs=http://localhost:" + hdfs.getNameNode().getHttpAddress().getPort();
    }

    @Test
    public void deployToHdfsThroughWebHdfs() throws Exception {
        String webhdfs = webhdfs();
        Path projectJar = new Path("/apps/web/lib/branobex-example-1.0.jar");

        maven.run(Collections.emptyMap(), "branobex:deploy", "-Dbranobex.maven.oozie.deployDirectory=/apps/web", webhdfs);

        assertEquals(maven.output, 0, maven.exitCode);
        assertTrue(maven.output.contains("Library gson-2.10.1.jar copied"));
        assertDeployed(maven.output, hdfs.getFileSystem(), "/apps/web");
        // Overwrites the project jar with five bytes so the second deploy can show that it gets
        // replaced.
        try (FSDataOutputStream out = hdfs.getFileSystem().create(projectJar, true)) {
            out.writeBytes("stale");
        }

        maven.run(Collections.emptyMap(), "branobex:deploy", "-Dbranobex.maven.oozie.deployDirectory=/apps/web", webhdfs);

        assertEquals(maven.output, 0, maven.exitCode);
        // On the second deploy, gson is already in lib and is left alone, while the project jar no
        // longer has the stale five bytes.
        assertFalse("a library already there is not uploaded again", maven.output.contains("Library gson-2.10.1.jar copied"));
        assertNotEquals("the project jar is replaced", 5, hdfs.getFileSystem().getFileStatus(projectJar).getLen());
    }

    @Test
    public void anUploadThatHdfsRefusesFailsTheWebHdfsDeploy() throws Exception {
        // A plain file at /apps/refused/lib keeps the deploy from using lib as a folder, so the
        // upload must be refused.
        hdfs.getFileSystem().create(new Path("/apps/refused/lib")).close();

        maven.run(Collections.emptyMap(), "branobex:deploy", "-Dbranobex.maven.oozie.deployDirectory=/apps/refused", webhdfs());

        assertNotEquals(maven.output, 0, maven.exitCode);
        // The run must fail with a nonzero exit and an "unable to upload" line in its output.
        assertTrue(maven.output, maven.output.contains("unable to upload"));
    }
}
