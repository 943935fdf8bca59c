/*
 * Builds and runs a Spark-on-YARN submission as the Maven goal "submit". First it sets JVM system
 * properties from Kerberos environment variables, from configured properties and property files,
 * and from the one file named by a property or environment variable. It then lets system
 * properties or environment variables override the mojo parameters. Next it builds a Hadoop class
 * loader and Configuration, packs the project classes into a jar, and fills a SparkConf from the
 * Spark configuration directory. Finally it turns everything into a client argument list and
 * passes it to ClientArguments and Client before calling run. Every System.setProperty call
 * changes state for the whole Maven JVM, not only for this goal.
 */
package org.branobex.maven.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.apache.maven.repository.RepositorySystem;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.branobex.maven.DependencyInfo;
import org.branobex.maven.DynamicUrlClassLoader;
import org.branobex.maven.JarFactory;
import org.branobex.maven.Property;
import org.branobex.maven.hadoop.reflection.Configuration;
import org.branobex.maven.hadoop.reflection.spark.Client;
import org.branobex.maven.hadoop.reflection.spark.ClientArguments;
import org.branobex.maven.hadoop.reflection.spark.SparkConf;

/**
 * Compile-scope dependency resolution is what fills project.getArtifacts(), which the jar list
 * below walks.
 */
@Mojo(name = "submit", requiresDependencyResolution = ResolutionScope.COMPILE)
public class Submit extends AbstractMojo {

    @Component
    private RepositorySystem repositorySystem;

    @Parameter(property = "localRepository", readonly = true)
    private ArtifactRepository localRepository;

    /**
     * Passed together with localRepository and dependencies to initializeHadoopClassLoader, which
     * builds the class loader used for the Hadoop configuration.
     */
    @Parameter(property = "project.remoteArtifactRepositories", readonly = true)
    private List<ArtifactRepository> remoteRepositories;

    @Parameter(property = "project", readonly = true)
    private MavenProject project;

    @Parameter
    private DependencyInfo[] dependencies;

    @Parameter
    private String name;

    @Parameter
    private String mainClass;

    /**
     * Joined with commas into the --files value; the system property replaces the whole array
     * rather than adding to it.
     */
    @Parameter
    private String[] files;

    @Parameter
    private String keytab;

    @Parameter
    private String principal;

    /**
     * Placed at the very front of the client argument list, before --name; values from the system
     * property are appended after these.
     */
    @Parameter
    private String[] sparkArguments;

    /**
     * Each element becomes its own --arg pair, ahead of those split out of lineArguments.
     */
    @Parameter
    private String[] arguments;

    /**
     * A single string that the regex near the end splits into separate --arg values; the arguments
     * system property is appended to it with one space.
     */
    @Parameter
    private String lineArguments;

    @Parameter
    private boolean includeHiveSiteXml; // default: false

    @Parameter
    private boolean includeHbaseSiteXml; // default: false

    @Parameter
    private boolean includeSentrySiteXml; // default: false

    @Parameter
    private Property[] jvmProperties;

    @Parameter
    private String[] jvmPropertiesFiles;

    /**
     * The JVM property wins, and the environment variable is used only when that property is
     * unset; the result is null when neither is set.
     */
    private String getSystemProperty(String jvmProperty, String envProperty) {
        return System.getProperty(jvmProperty, System.getenv(envProperty));
    }

    public void execute() throws MojoExecutionException, MojoFailureException {

        // These are set before any property file is read, so a file that sets
        // java.security.krb5.realm or kdc overrides the environment value.
        if (System.getenv("BRANOBEX_MAVEN_KERBEROS_REALM") != null) {
            System.setProperty("java.security.krb5.realm", System.getenv("BRANOBEX_MAVEN_KERBEROS_REALM"));
        }
        if (System.getenv("BRANOBEX_MAVEN_KERBEROS_KDC") != null) {
            System.setProperty("java.security.krb5.kdc", System.getenv("BRANOBEX_MAVEN_KERBEROS_KDC"));
        }

        // JVM properties are applied in order: mojo parameters, property files,
        // then the property file named by a system property or environment variable

        if (jvmProperties != null && jvmProperties.length > 0) {
            // Applied in array order, so a later entry with the same name overwrites an earlier
            // one.
            for (Property prop : jvmProperties) {
                System.setProperty(prop.getName(), prop.getValue());
            }
        }

        if (jvmPropertiesFiles != null && jvmPropertiesFiles.length > 0) {
            for (String propFile : jvmPropertiesFiles) {
                // Each file is loaded on its own, and later files overwrite keys set earlier. A
                // file that can't be read only logs a warning and the loop goes on.
                Properties prop = new Properties();
                try (FileInputStream fis = new FileInputStream(propFile)) {
                    prop.load(fis);
                    for (String key : prop.stringPropertyNames()) {
                        System.setProperty(key, prop.getProperty(key));
                    }
                } catch (IOException e) {
                    getLog().warn("can't read file property " + propFile);
                }
            }
        }

        // This lookup runs after the property files above are applied, so one of those files can
        // itself set branobex.maven.jvm.propertiesFile.
        String jvmPropertiesFile = getSystemProperty("branobex.maven.jvm.propertiesFile", "BRANOBEX_MAVEN_JVM_PROP_FILE");
        // Applied last of the three property sources, so its keys override both the configured
        // properties and the configured files.
        if (jvmPropertiesFile != null) {
            Properties prop = new Properties();
            try (FileInputStream fis = new FileInputStream(jvmPropertiesFile)) {
                prop.load(fis);
                for (String key : prop.stringPropertyNames()) {
                    System.setProperty(key, prop.getProperty(key));
                }
            } catch (IOException e) {
                getLog().warn("can't read file property " + jvmPropertiesFile);
            }
        }

        // Each override below replaces the mojo parameter only when the property or variable is
        // set. The lookup runs twice, and both calls give the same value.
        if (getSystemProperty("branobex.maven.spark.mainClass", "BRANOBEX_MAVEN_SPARK_MAINCLASS") != null)
            mainClass = getSystemProperty("branobex.maven.spark.mainClass", "BRANOBEX_MAVEN_SPARK_MAINCLASS");

        if (getSystemProperty("branobex.maven.spark.files", "BRANOBEX_MAVEN_SPARK_FILES") != null)
            files = getSystemProperty("branobex.maven.spark.files", "BRANOBEX_MAVEN_SPARK_FILES").split(",");

        if (getSystemProperty("branobex.maven.spark.keytab", "BRANOBEX_MAVEN_SPARK_KEYTAB") != null)
            keytab = getSystemProperty("branobex.maven.spark.keytab", "BRANOBEX_MAVEN_SPARK_KEYTAB");

        if (getSystemProperty("branobex.maven.spark.principal", "BRANOBEX_MAVEN_SPARK_PRINCIPAL") != null)
            principal = getSystemProperty("branobex.maven.spark.principal", "BRANOBEX_MAVEN_SPARK_PRINCIPAL");

        // Boolean.parseBoolean returns true only for "true" in any case, so a set but misspelled
        // value such as "yes" turns the flag off.
        if (getSystemProperty("branobex.maven.spark.includeHiveSiteXml", "BRANOBEX_MAVEN_SPARK_INCLUDE_HIVE_XML") != null)
            includeHiveSiteXml = Boolean.parseBoolean(getSystemProperty("branobex.maven.spark.includeHiveSiteXml", "BRANOBEX_MAVEN_SPARK_INCLUDE_HIVE_XML"));

        if (getSystemProperty("branobex.maven.spark.includeHbaseSiteXml", "BRANOBEX_MAVEN_SPARK_INCLUDE_HBASE_XML") != null)
            includeHbaseSiteXml = Boolean.parseBoolean(getSystemProperty("branobex.maven.spark.includeHbaseSiteXml", "BRANOBEX_MAVEN_SPARK_INCLUDE_HBASE_XML"));

        if (getSystemProperty("branobex.maven.spark.includeSentrySiteXml", "BRANOBEX_MAVEN_SPARK_INCLUDE_SENTRY_XML") != null)
            includeSentrySiteXml = Boolean.parseBoolean(getSystemProperty("branobex.maven.spark.includeSentrySiteXml", "BRANOBEX_MAVEN_SPARK_INCLUDE_SENTRY_XML"));

        String customSparkArguments = getSystemProperty("branobex.maven.spark.sparkArguments", "BRANOBEX_MAVEN_SPARK_SPARK_ARGUMENTS");
        if (customSparkArguments != null) {
            if (sparkArguments == null) {
                // A leading blank produces an empty first token, for example "  --x" splits into
                // "" and "--x", and that empty string goes into the argument list.
                sparkArguments = customSparkArguments.split("[ \t]+");
            } else {
                // The configured sparkArguments come first and the property's tokens follow, so
                // the property adds to the configuration rather than replacing it.
                String[] jvmarray = customSparkArguments.split("[ \t]+");
                String[] newarray = new String[sparkArguments.length + jvmarray.length];
                System.arraycopy(sparkArguments, 0, newarray, 0, sparkArguments.length);
                System.arraycopy(jvmarray, 0, newarray, sparkArguments.length, jvmarray.length);
                sparkArguments = newarray;
            }
        }

        String customArguments = getSystemProperty("branobex.maven.spark.arguments", "BRANOBEX_MAVEN_SPARK_ARGUMENTS");
        if (customArguments != null) {
            if (lineArguments == null) {
                lineArguments = customArguments;
            } else {
                lineArguments += " " + customArguments;
            }
        }

        // Override mainClass when maven-jar-plugin define the mainClass
        Plugin jarPlugin = project.getPlugin("org.apache.maven.plugins:maven-jar-plugin");
        // This check runs after the property overrides, so a non-empty archive/manifest/mainClass
        // in the maven-jar-plugin configuration beats both the parameter and the system property.
        if (jarPlugin != null && jarPlugin.getConfiguration() instanceof Xpp3Dom) {
            Xpp3Dom dom = (Xpp3Dom) jarPlugin.getConfiguration();
            Xpp3Dom archive = dom.getChild("archive");
            Xpp3Dom manifest = archive != null ? archive.getChild("manifest") : null;
            Xpp3Dom mainClassNode = manifest != null ? manifest.getChild("mainClass") : null;
            String jarPluginMainClass = mainClassNode != null ? mainClassNode.getValue() : null;
            if (jarPluginMainClass != null && !"".equals(jarPluginMainClass)) {
                mainClass = jarPluginMainClass;
            }
        }

        // With no main class the goal logs a warning and returns without building anything, so the
        // build does not fail.
        if (mainClass == null || "".equals(mainClass)) {
            getLog().warn("mainClass is not defined, this action was ignored");
            return;
        }

        // Without a name, the application is named after the main class.
        if (name == null || "".equals(name)) {
            name = mainClass;
        }

        // The Spark configuration directory is added to this loader further down, so the loader
        // must exist before the Spark settings are read.
        DynamicUrlClassLoader hadoopClassLoader = DynamicUrlClassLoader.initializeHadoopClassLoader(getLog(), repositorySystem, localRepository, remoteRepositories, dependencies);
        Configuration conf = Configuration.initializeConfiguration(getLog(), hadoopClassLoader);

        // Default path built from build directory, final name and packaging, for example
        // target/app-1.0.jar. It is replaced by the JarFactory result when the project has
        // classes.
        File projectJar = new File(project.getBuild().getDirectory() + "/" + project.getBuild().getFinalName() + "." + project.getPackaging());
        boolean projectHasClasses = JarFactory.hasClasses(project);
        if (projectHasClasses) {
            try {
                getLog().info("Packing project " + project.toString());
                JarFactory jf = new JarFactory(project, new File(project.getBuild().getDirectory() + "/classes"));
                projectJar = jf.create();
            } catch (IOException e) {
                throw new MojoExecutionException("unable to create project jar file", e);
            }
        }

        // Set as a system property before the SparkConf is constructed.
        System.setProperty("SPARK_YARN_MODE", "true");
        SparkConf sparkConf = new SparkConf();

        sparkConf.set("spark.app.name", name);
        // These two are set before spark-defaults.conf is read, so entries in that file with the
        // same keys overwrite them.
        sparkConf.set("spark.yarn.report.interval", "10000");

        File sparkConfPath;
        // Only the JVM property is consulted here, with no environment variable, but one of the
        // property files loaded above can set it.
        if (System.getProperty("spark.conf.path") != null) {
            sparkConfPath = new File(System.getProperty("spark.conf.path"));
        } else {
            sparkConfPath = new File("/etc/spark/conf");
        }

        try {
            // Adds the configuration directory itself to the Hadoop class loader's URLs.
            hadoopClassLoader.addURL(sparkConfPath.toURI().toURL());
        } catch (MalformedURLException e) {
            throw new MojoExecutionException("can't get url from spark configuration path", e);
        }

        File sparkConfFile = new File(sparkConfPath, "spark-defaults.conf");
        if (sparkConfFile.exists()) {
            getLog().debug("Reading spark defaults: " + sparkConfFile.getAbsolutePath());
            try (FileInputStream fis = new FileInputStream(sparkConfFile)) {
                Properties prop = new Properties();
                prop.load(fis);
                // The casts hold because Properties.load only stores String keys and values.
                for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                    sparkConf.set((String) entry.getKey(), (String) entry.getValue());
                }
            } catch (IOException e) {
                throw new MojoExecutionException("read spark defaults with errors", e);
            }
        }

        sparkConfFile = new File(sparkConfPath, "classpath.txt");
        if (sparkConfFile.exists()) {
            getLog().debug("Reading spark classpath: " + sparkConfFile.getAbsolutePath());
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(sparkConfFile)))) {
                StringBuilder sbcp = new StringBuilder();
                String line;
                // Each line becomes one classpath entry joined by colons, so the lines "/a/x.jar"
                // and "/b/y.jar" give "/a/x.jar:/b/y.jar". The same value goes to both the driver
                // and executor extra class path.
                for (int i = 0; (line = reader.readLine()) != null; i++) {
                    if (i > 0)
                        sbcp.append(":");
                    sbcp.append(line);
                }
                sparkConf.set("spark.driver.extraClassPath", sbcp.toString());
                sparkConf.set("spark.executor.extraClassPath", sbcp.toString());
            } catch (IOException e) {
                throw new MojoExecutionException("can't load classpath to spark", e);
            }
        }

        // Final order: sparkArguments, --name, --jar, --class, then optional --addJars, --files,
        // --principal and --keytab, and last the --arg pairs.
        List<String> argslst = new ArrayList<>();
        if (sparkArguments != null && sparkArguments.length > 0)
            argslst.addAll(Arrays.asList(sparkArguments));

        argslst.add("--name");
        argslst.add(name);

        argslst.add("--jar");
        argslst.add(projectJar.getAbsolutePath());

        argslst.add("--class");
        argslst.add(mainClass);

        StringBuilder jars = new StringBuilder();
        int i = 0;
        // Only compile-scope artifacts that the artifact handler marks as added to the classpath
        // are included. The counter i grows only for included artifacts, so the comma never comes
        // first.
        for (Artifact artifact : project.getArtifacts()) {
            if ("compile".equals(artifact.getScope()) && artifact.getArtifactHandler().isAddedToClasspath()) {
                if (i > 0)
                    jars.append(",");
                // An artifact resolved to a directory is packed with JarFactory, and the value
                // create returns is appended in place of the directory.
                if (artifact.getFile().isDirectory()) {
                    try {
                        JarFactory jf = new JarFactory(artifact, artifact.getFile());
                        jars.append(jf.create());
                    } catch (IOException e) {
                        throw new MojoExecutionException("Can't create temporal jar", e);
                    }
                } else {
                    jars.append(artifact.getFile().getAbsolutePath());
                }
                i++;
            }
        }

        // --addJars is left out entirely when no artifact qualified.
        if (!"".equals(jars.toString())) {
            argslst.add("--addJars");
            argslst.add(jars.toString());
        }

        StringBuilder fileslst = new StringBuilder();
        if (files != null && files.length > 0) {
            // Reuses the counter i from the jar loop, which is reset here.
            for (i = 0; i < files.length; i++) {
                if (i > 0)
                    fileslst.append(",");
                fileslst.append(files[i]);
                getLog().debug("adding file: " + files[i]);
            }
        }

        // Each site XML is added only when its flag is on and the file Configuration reports
        // exists. The comma is added only when the list is already non-empty.
        if (includeHiveSiteXml && Configuration.getHiveXmlConfFile() != null && Configuration.getHiveXmlConfFile().exists()) {
            if (fileslst.length() > 0)
                fileslst.append(",");
            fileslst.append(Configuration.getHiveXmlConfFile().getAbsolutePath());
            getLog().debug("adding file: " + Configuration.getHiveXmlConfFile().getAbsolutePath());
        }

        if (includeHbaseSiteXml && Configuration.getHbaseXmlConfFile() != null && Configuration.getHbaseXmlConfFile().exists()) {
            if (fileslst.length() > 0)
                fileslst.append(",");
            fileslst.append(Configuration.getHbaseXmlConfFile().getAbsolutePath());
            getLog().debug("adding file: " + Configuration.getHbaseXmlConfFile().getAbsolutePath());
        }

        if (includeSentrySiteXml && Configuration.getSentryXmlConfFile() != null && Configuration.getSentryXmlConfFile().exists()) {
            if (fileslst.length() > 0)
                fileslst.append(",");
            fileslst.append(Configuration.getSentryXmlConfFile().getAbsolutePath());
            getLog().debug("adding file: " + Configuration.getSentryXmlConfFile().getAbsolutePath());
        }

        // --files is left out when neither files nor any site XML contributed an entry.
        if (!"".equals(fileslst.toString())) {
            argslst.add("--files");
            argslst.add(fileslst.toString());
        }

        // Principal and keytab are checked independently, so either can be passed without the
        // other.
        if (principal != null && !"".equals(principal)) {
            argslst.add("--principal");
            argslst.add(principal);
        }

        if (keytab != null && !"".equals(keytab)) {
            argslst.add("--keytab");
            argslst.add(keytab);
        }

        // Each configured argument is passed unchanged as one --arg, blanks included.
        if (arguments != null && arguments.length > 0) {
            for (String argument : arguments) {
                argslst.add("--arg");
                argslst.add(argument);
            }
        }

        if (lineArguments != null && !"".equals(lineArguments)) {
            // Tokens are single-quoted runs, double-quoted runs (a doubled quote stays inside) or
            // runs of non-blank characters. For example, a 'b c' "d ""e""" gives a, then b c, then
            // d "e" after unquoting.
            Pattern pattern = Pattern.compile("'(?:[^']|'')+'|\"(?:[^\"]|\"\")+\"|[^ \t\n\r]+", Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(lineArguments);
            while (matcher.find()) {
                String argument = matcher.group();
                // Both unquoting steps run, so '"x"' becomes x. An unterminated quote such as 'a b,
                // or a quote standing alone, is split on blanks and keeps its quote.
                if (argument.length() > 1 && argument.startsWith("'") && argument.endsWith("'")) {
                    argument = argument.substring(1, argument.length() - 1).replace("''", "'");
                }
                if (argument.length() > 1 && argument.startsWith("\"") && argument.endsWith("\"")) {
                    argument = argument.substring(1, argument.length() - 1).replace("\"\"", "\"");
                }
                argslst.add("--arg");
                argslst.add(argument);
            }
        }

        // The list is joined with " , " only for readability in debug output.
        if (getLog().isDebugEnabled()) {
            StringBuilder argsinline = new StringBuilder();
            for (i = 0; i < argslst.size(); i++) {
                if (i > 0)
                    argsinline.append(" , ");
                argsinline.append(argslst.get(i));
            }
            getLog().debug("spark arguments: " + argsinline.toString());
        }

        String[] args = new String[argslst.size()];
        argslst.toArray(args);

        // ClientArguments receives both the argument array and the SparkConf, and Client
        // additionally takes the Configuration built with the Hadoop class loader. run is the last
        // step of the goal.
        ClientArguments cArgs = new ClientArguments(args, sparkConf);
        Client client = new Client(cArgs, conf, sparkConf);

        client.run();
    }
}
