/*
 * Maven goal "deploy" that copies workflow files, compile-scope libraries and the project's own
 * jar to a Hadoop directory. execute first copies Kerberos settings, inline properties and
 * properties files into JVM system properties. It then lets system properties or environment
 * variables override the POM values for the target directory, application path, overwrite flag and
 * file list. Finally it builds a class loader from the configured dependencies, creates a
 * Configuration through it and hands everything to Deployer.deploy, wrapping its IOException or
 * InterruptedException in a MojoExecutionException.
 */
package org.branobex.maven.plugin;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.apache.maven.repository.RepositorySystem;
import org.branobex.maven.DependencyInfo;
import org.branobex.maven.DynamicUrlClassLoader;
import org.branobex.maven.Property;
import org.branobex.maven.hadoop.reflection.Configuration;

@Mojo(name = "deploy", requiresDependencyResolution = ResolutionScope.COMPILE)
public class Deploy extends AbstractMojo {

	@Component
	private RepositorySystem repositorySystem;

	@Parameter(property = "localRepository", readonly = true)
	private ArtifactRepository localRepository;

	@Parameter(property = "project.remoteArtifactRepositories", readonly = true)
	private List<ArtifactRepository> remoteRepositories;

	@Parameter(property = "project", readonly = true)
	private MavenProject project;


	/**
	 * Artifacts resolved into the class loader that the Hadoop Configuration is later created
	 * through.
	 */
	@Parameter
	private DependencyInfo[] dependencies;

	/**
	 * Local paths, each optionally followed by "#name" to choose the remote file name; more
	 * entries can be appended from branobex.maven.oozie.files.
	 */
	@Parameter
	private String[] files;

	@Parameter
	private String deployDirectory;

	@Parameter
	private String workflowAppPath;

	/**
	 * When true the remote deploy directory is deleted before uploading;
	 * branobex.maven.oozie.overwriteFiles can replace this value.
	 */
	@Parameter
	private boolean overwriteFiles;

	@Parameter
	private Property[] jvmProperties;
	@Parameter
	private String[] jvmPropertiesFiles;

	/**
	 * A JVM system property wins and the environment variable is only its default; with -Dx=a and
	 * X=b the result is "a", and it is null when neither is set.
	 */
	private String getSystemProperty(String jvmProperty, String envProperty){
		return System.getProperty(jvmProperty, System.getenv(envProperty));
	}

	public void execute() throws MojoExecutionException, MojoFailureException {
                // The realm and KDC are set only when their environment variables exist, so
                // otherwise any values given with -D are left as they are.
                if (System.getenv("BRANOBEX_MAVEN_KERBEROS_REALM") != null)
                   System.setProperty("java.security.krb5.realm", System.getenv("BRANOBEX_MAVEN_KERBEROS_REALM"));
                if (System.getenv("BRANOBEX_MAVEN_KERBEROS_KDC") != null)
                        System.setProperty("java.security.krb5.kdc", System.getenv("BRANOBEX_MAVEN_KERBEROS_KDC"));

		if (jvmProperties != null && jvmProperties.length > 0){
			for (Property prop : jvmProperties){
				System.setProperty(prop.getName(), prop.getValue());
			}
		}

		// Files are applied in order, so a key in a later file replaces the same key from an
		// earlier one; an unreadable file is only logged and skipped.
		if (jvmPropertiesFiles != null && jvmPropertiesFiles.length > 0){
			for (String propFile : jvmPropertiesFiles){
				Properties prop = new Properties();
				try (FileInputStream fis = new FileInputStream(propFile)){
					prop.load(fis);
					for (String key : prop.stringPropertyNames()){
						System.setProperty(key, prop.getProperty(key));
					}
				} catch (IOException e){
					getLog().warn("can't read file property " + propFile);
				}
			}
		}

		// This runs after the POM properties are applied, so those properties can name this extra
		// file and its keys can override them.
		String jvmPropertiesFile; 
		if ((jvmPropertiesFile = 
				getSystemProperty("branobex.maven.jvm.propertiesFile", "BRANOBEX_MAVEN_JVM_PROP_FILE")) != null){
			Properties prop = new Properties();
			try (FileInputStream fis = new FileInputStream(jvmPropertiesFile)){
				prop.load(fis);
				for (String key : prop.stringPropertyNames()){
					System.setProperty(key, prop.getProperty(key));
				}
			} catch (IOException e){
				getLog().warn("can't read file property " + jvmPropertiesFile);
			}
		}
		// These reads follow all the property loading above, so a value from any properties file
		// also overrides the POM parameter.
		if (getSystemProperty("branobex.maven.oozie.deployDirectory", "BRANOBEX_MAVEN_OOZIE_DEPLOY_DIRECTORY") != null)
			deployDirectory = getSystemProperty(
					"branobex.maven.oozie.deployDirectory",
					"BRANOBEX_MAVEN_OOZIE_DEPLOY_DIRECTORY");

		if (getSystemProperty("branobex.maven.oozie.workflowAppPath", "BRANOBEX_MAVEN_OOZIE_WORKFLOW_APP_PATH") != null)
			workflowAppPath = getSystemProperty(
					"branobex.maven.oozie.workflowAppPath",
					"BRANOBEX_MAVEN_OOZIE_WORKFLOW_APP_PATH");

		if (getSystemProperty("branobex.maven.oozie.overwriteFiles", "BRANOBEX_MAVEN_OOZIE_OVERWRITE_FILES") != null){
			overwriteFiles = Boolean.parseBoolean(getSystemProperty(
					"branobex.maven.oozie.overwriteFiles",
					"BRANOBEX_MAVEN_OOZIE_OVERWRITE_FILES"));
		}
		String customFiles;
		// Comma-separated entries are appended after the POM list rather than replacing it; files
		// [wf.xml] plus "a.xml,b.xml" gives [wf.xml, a.xml, b.xml].
		if ((customFiles = getSystemProperty("branobex.maven.oozie.files", "BRANOBEX_MAVEN_OOZIE_FILES")) != null){
			if (files == null){
				files = customFiles.split(",");
			} else {
				String[] jvmarray = customFiles.split(",");
				String[] newarray = new String[files.length+jvmarray.length];
				System.arraycopy(files, 0, newarray, 0, files.length);
				System.arraycopy(jvmarray, 0, newarray, files.length, jvmarray.length);
				files = newarray;
			}
		}

		// With no files nothing is deployed and the goal still succeeds, while a null or empty
		// deployDirectory fails the build.
		if (files == null || files.length == 0) {
			getLog().warn(
					"workflows files to deploy not defined, this action was ignored");
		} else if (deployDirectory == null || "".equals(deployDirectory)) {
			throw new MojoExecutionException(
					"The deployDirectory parameter can't be null, configure the directory in hdfs to deploy workflow files");
		} else if (files == null || files.length == 0) {
			throw new MojoExecutionException(
					"The files parameter can't be empty, configure at least the workflow.xml file");
		} else {
			DynamicUrlClassLoader hadoopClassLoader = DynamicUrlClassLoader.initializeHadoopClassLoader(getLog(),
					repositorySystem, localRepository, remoteRepositories,
					dependencies);
                        Configuration conf = Configuration.initializeConfiguration(getLog(), hadoopClassLoader);
			try {
                                // No job properties or job properties files are passed here, and
                                // the Properties returned by deploy are not used.
                                Deployer.deploy(getLog(), conf, project, null, null, deployDirectory, workflowAppPath, files, overwriteFiles);
			} catch (IOException|InterruptedException  e) {
				throw new MojoExecutionException("deploy workflow resources with errors", e);
			}

		}

	}

}
