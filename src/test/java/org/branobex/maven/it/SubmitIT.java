/*
 * Runs the submit goal through Maven on the example project, against a YARN cluster started once
 * for the class. The cluster's configuration is written out as yarn-site.xml for the plugin's
 * Hadoop conf path. Each test copies the example, appends the scheduler address to its Spark
 * defaults, and runs package, a provided-scope classpath export and submit in one Maven call.
 * Assertions read the exit code, the YARN final status and the logged spark arguments line.
 */
package org.branobex.maven.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The submit goal run with Maven on the example, against a real YARN (Hadoop's MiniYARNCluster). */
public class SubmitIT {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static MiniYARNCluster yarn;
    private static File hadoopConf;

    @BeforeClass
    public static void start() throws Exception {
        YarnConfiguration conf = new YarnConfiguration();
        // The NodeManager then kills no container for exceeding its virtual memory limit.
        conf.setBoolean("yarn.nodemanager.vmem-check-enabled", false);
        yarn = new MiniYARNCluster("submit", 1, 1, 1);
        yarn.init(conf);
        yarn.start();
        hadoopConf = tmp.newFolder("hadoop-conf");
        try (OutputStream out = new FileOutputStream(new File(hadoopConf, "yarn-site.xml"))) {
            // Read after start, the cluster's configuration becomes the yarn-site.xml that
            // hadoop.conf.path points the plugin to.
            yarn.getConfig().writeXml(out);
        }
    }

    @AfterClass
    public static void stop() {
        yarn.stop();
    }

    /** The example with its Spark conf dir made as the README says, for this YARN. */
    private static Maven example(String name) throws Exception {
        Maven maven = new Maven(name);
        // Spark copies spark.hadoop.* keys into its Hadoop configuration; the leading newline
        // keeps the entry off the file's last existing line, and APPEND keeps the example's own
        // defaults.
        Files.write(new File(maven.project, "spark-conf/spark-defaults.conf").toPath(),
                ("\nspark.hadoop.yarn.resourcemanager.scheduler.address "
                        + yarn.getConfig().get(YarnConfiguration.RM_SCHEDULER_ADDRESS) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        return maven;
    }

    private static Maven submit(Maven maven, String... args) throws Exception {
        // Maven runs these in the order given: package builds the jar, build-classpath writes the
        // provided-scope class path to spark-conf/classpath.txt, and only then does
        // branobex:submit run.
        String[] common = { "-X", "package", "dependency:build-classpath", "-Dmdep.includeScope=provided",
                "-Dmdep.outputFile=" + maven.project + "/spark-conf/classpath.txt", "branobex:submit",
                "-Dhadoop.conf.path=" + hadoopConf, "-Dspark.conf.path=" + maven.project + "/spark-conf" };
        // The eight common arguments come first, then the caller's; with two extra arguments
        // all.length is 10.
        String[] all = new String[common.length + args.length];
        System.arraycopy(common, 0, all, 0, common.length);
        System.arraycopy(args, 0, all, common.length, args.length);
        return maven.run(Collections.emptyMap(), all);
    }

    private static String sparkArguments(String output) {
        // Only the first such line is used, and . stops at the line end, so group 1 is the rest of
        // that line.
        Matcher matcher = Pattern.compile("spark arguments: (.*)").matcher(output);
        assertTrue(output, matcher.find());
        return matcher.group(1);
    }

    @Test
    public void mainClassRunsOnYarnWithItsArguments() throws Exception {
        File extra = tmp.newFile("extra.txt");
        // Two spaces and a tab separate words, quotes group b c, and "d""e" becomes the single
        // word d"e, as the JSON and --arg list below bear out.
        Maven maven = submit(example("submit"), "-Dbranobex.maven.spark.arguments=a  'b c'\t\"d\"\"e\"",
                "-Dbranobex.maven.spark.sparkArguments=--driver-memory 512m", "-Dbranobex.maven.spark.files=" + extra);

        assertEquals(maven.output, 0, maven.exitCode);
        assertTrue(maven.output.contains("final status: SUCCEEDED"));
        // Each word maps to its length: a is 1, b c is 3, d"e is 3.
        assertEquals("{\"a\":1,\"b c\":3,\"d\\\"e\":3}",
                FileUtils.readFileToString(new File(maven.project, "target/word-lengths.json"), StandardCharsets.UTF_8));
        // Spark options come first, then name, jar, class, the gson dependency as --addJars and
        // the files; the output path precedes the three user words as --arg.
        assertTrue(sparkArguments(maven.output).matches("--driver-memory , 512m , --name , org.branobex.example.WordLengths"
                + " , --jar , \\S+branobex-example-1.0.jar , --class , org.branobex.example.WordLengths"
                + " , --addJars , \\S+/gson-2.10.1.jar , --files , " + Pattern.quote(extra.getPath())
                + " , --arg , " + Pattern.quote(new File(maven.project, "target/word-lengths.json").getPath())
                + " , --arg , a , --arg , b c , --arg , d\"e"));
    }

    @Test
    public void jarManifestMainClassWinsAndAFailedApplicationFailsTheBuild() throws Exception {
        Maven maven = example("submit-manifest");
        File pom = new File(maven.project, "pom.xml");
        // Adds a jar plugin whose manifest names a main class the example does not have.
        FileUtils.writeStringToFile(pom, FileUtils.readFileToString(pom, StandardCharsets.UTF_8).replace("<plugins>",
                "<plugins><plugin><artifactId>maven-jar-plugin</artifactId><configuration><archive><manifest>"
                        + "<mainClass>org.branobex.example.Missing</mainClass></manifest></archive></configuration></plugin>"),
                StandardCharsets.UTF_8);

        submit(maven, "-Dbranobex.maven.spark.mainClass=org.branobex.example.WordLengths");

        // The manifest class wins over the -D mainClass, so YARN runs a missing class and the
        // application fails.
        assertTrue(maven.output, sparkArguments(maven.output).contains("--class , org.branobex.example.Missing"));
        assertTrue(maven.output.contains("final status: FAILED"));
        assertNotEquals(0, maven.exitCode);
    }

    @Test
    public void noMainClassWarnsAndDoesNothing() throws Exception {
        // No package or classpath step runs; an empty mainClass is expected to end the goal with a
        // warning and a zero exit code.
        Maven maven = new Maven("submit-none").run(Collections.emptyMap(), "branobex:submit", "-Dbranobex.maven.spark.mainClass=");

        assertEquals(maven.output, 0, maven.exitCode);
        assertTrue(maven.output.contains("mainClass is not defined, this action was ignored"));
    }
}
