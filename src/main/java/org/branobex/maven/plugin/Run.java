/*
 * Implements a Maven goal that deploys workflow files to HDFS and submits them as an Oozie job.
 * execute first copies Kerberos settings and JVM property sources into system properties. It then
 * lets system properties or environment variables override or extend the POM parameters, and
 * validates the result. Next it builds a Hadoop class loader and Configuration, and has
 * Deployer.deploy produce the job properties. OozieClient submits the job inside
 * UserGroupInformation.doAs and, when waiting is enabled, polls until the job reaches SUCCEEDED,
 * KILLED or FAILED.
 */
package org.branobex.maven.plugin;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.Date;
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
import org.branobex.maven.hadoop.reflection.UserGroupInformation;
import org.branobex.maven.hadoop.reflection.oozie.OozieClient;

@Mojo(name = "run", requiresDependencyResolution = ResolutionScope.COMPILE)
public class Run extends AbstractMojo {
	@Component
	private RepositorySystem repositorySystem;

	@Parameter(property ="localRepository", readonly = true)
	private ArtifactRepository localRepository;

	@Parameter(property ="project.remoteArtifactRepositories", readonly = true)
	private List<ArtifactRepository> remoteRepositories;

	@Parameter( property = "project", readonly = true )
	private MavenProject project;	
	
	/**
	 * Artifacts used to build the Hadoop class loader at the end of execute.
	 */
	@Parameter
	private DependencyInfo[] dependencies;
	
	@Parameter
	private String url;	
	
	/**
	 * Workflow files to deploy; entries from branobex.maven.oozie.files are appended after the POM
	 * entries.
	 */
	@Parameter
	private String[] files;
	
	@Parameter
	private Property[] jobProperties;
	
	/**
	 * Job property files; the two file-list overrides in execute append to this array, so POM
	 * entries come first.
	 */
	@Parameter
	private String[] jobPropertiesFiles; 	
	
	@Parameter
	private String deployDirectory;
	
	@Parameter
	private String workflowAppPath;	
	@Parameter
	private boolean overwriteFiles;

    @Parameter
    private Property[] jvmProperties;  
    
    @Parameter
    private String[] jvmPropertiesFiles; 
    
    /**
     * Defaults to true, so the goal blocks until the job ends unless this is turned off.
     */
    @Parameter(defaultValue="true")
    private boolean waittingForCompleted;
    
    /**
     * The JVM property wins and the environment variable is only the fallback; null means neither
     * is set. Since JVM property sources are applied earlier in execute, they can also supply
     * these keys.
     */
    private String getSystemProperty(String jvmProperty,String envProperty) {
		return System.getProperty(jvmProperty, System.getenv(envProperty));
	}
	
	public void execute() throws MojoExecutionException, MojoFailureException {
		// These are set before the Hadoop class loader and Configuration are created at the end of
		// execute.
		if (System.getenv("BRANOBEX_MAVEN_KERBEROS_REALM")!=null) {
			System.setProperty("java.security.krb5.realm", System.getenv("BRANOBEX_MAVEN_KERBEROS_REALM"));
		}
		if (System.getenv("BRANOBEX_MAVEN_KERBEROS_KDC")!=null) {
            System.setProperty("java.security.krb5.kdc", System.getenv("BRANOBEX_MAVEN_KERBEROS_KDC"));	
		}

        // Order of application: POM jvmProperties, then each jvmPropertiesFiles entry in order,
        // then the file named by branobex.maven.jvm.propertiesFile. A later source overwrites a
        // key an earlier one set.
        if (jvmProperties!=null && jvmProperties.length>0) {
        		for (Property prop :jvmProperties) {
        			System.setProperty(prop.getName(), prop.getValue());
        		}    	        	
        }
       
        // A file that cannot be opened or parsed is only logged. Because keys are applied after
        // load returns, a failing file contributes no keys at all.
        if (jvmPropertiesFiles!=null && jvmPropertiesFiles.length>0) {
        		for (String propFile:jvmPropertiesFiles) {
        			Properties prop=new Properties();
        			try(FileInputStream fis=new FileInputStream(propFile)) {
        				prop.load(fis);
        				for (String key:prop.stringPropertyNames()) {
        					System.setProperty(key, prop.getProperty(key));
        				}
        			} catch (IOException e) {
        				getLog().warn("can't read file property "+propFile);
        			}        			
        		}
        }        
        
        String jvmPropertiesFile=null;
        // The file name is resolved after the POM and listed files are applied, so one of those
        // can itself name this file.
        if ((jvmPropertiesFile=getSystemProperty("branobex.maven.jvm.propertiesFile","BRANOBEX_MAVEN_JVM_PROP_FILE")) != null) {
			Properties prop=new Properties();
			try(FileInputStream fis=new FileInputStream(jvmPropertiesFile)) {
				prop.load(fis);
				for (String key:prop.stringPropertyNames()) {
					System.setProperty(key, prop.getProperty(key));
				}
			} catch (IOException e) {
				getLog().warn("can't read file property "+jvmPropertiesFile);
			}        			
        }        
        
		// Each override replaces the POM value only when the property or variable is present. A
		// set but empty url still replaces the POM value and is then rejected by the check below.
		if (getSystemProperty("branobex.maven.oozie.url","BRANOBEX_MAVEN_OOZIE_URL")!=null) {
			url=getSystemProperty("branobex.maven.oozie.url","BRANOBEX_MAVEN_OOZIE_URL");
		}

		if (getSystemProperty("branobex.maven.oozie.deployDirectory","BRANOBEX_MAVEN_OOZIE_DEPLOY_DIRECTORY")!=null) {
			deployDirectory=getSystemProperty("branobex.maven.oozie.deployDirectory","BRANOBEX_MAVEN_OOZIE_DEPLOY_DIRECTORY");
		}		
		
		if (getSystemProperty("branobex.maven.oozie.workflowAppPath","BRANOBEX_MAVEN_OOZIE_WORKFLOW_APP_PATH")!=null) {
			workflowAppPath=getSystemProperty("branobex.maven.oozie.workflowAppPath","BRANOBEX_MAVEN_OOZIE_WORKFLOW_APP_PATH");
		}

		if (getSystemProperty("branobex.maven.oozie.overwriteFiles","BRANOBEX_MAVEN_OOZIE_OVERWRITE_FILES")!=null) {
			// parseBoolean yields true only for "true" in any case, so a value such as "yes" turns
			// the flag off rather than leaving the POM value.
			overwriteFiles=Boolean.parseBoolean(getSystemProperty("branobex.maven.oozie.overwriteFiles","BRANOBEX_MAVEN_OOZIE_OVERWRITE_FILES"));
		}
		
		if (getSystemProperty("branobex.maven.oozie.waittingForCompleted","BRANOBEX_MAVEN_OOZIE_WATTING_FOR_COMPLETED")!=null) {
			waittingForCompleted=Boolean.parseBoolean(getSystemProperty("branobex.maven.oozie.waittingForCompleted","BRANOBEX_MAVEN_OOZIE_WATTING_FOR_COMPLETED"));
		}		
		
    	String customJobPropFiles=null;
    	// Comma-separated and not trimmed: "a.properties, b.properties" yields " b.properties"
    	// with a leading space.
    	if ((customJobPropFiles=getSystemProperty("branobex.maven.oozie.jobPropertiesFiles","BRANOBEX_MAVEN_OOZIE_JOB_PROP_FILES"))!=null) {
			if (jobPropertiesFiles==null) {
				jobPropertiesFiles=customJobPropFiles.split(",");
			} else {
        		String[] newitems=customJobPropFiles.split(",");
    			String[] finalarray = new String[jobPropertiesFiles.length + newitems.length];
    			System.arraycopy(jobPropertiesFiles, 0, finalarray, 0, jobPropertiesFiles.length);
    			System.arraycopy(newitems, 0, finalarray, jobPropertiesFiles.length, newitems.length);
    			jobPropertiesFiles=finalarray;    			
			}    			
    	}
    	// Appended after the entries from the previous step, so the final order is POM files, then
    	// jobPropertiesFiles, then jobUserPropertiesFiles.
    	String customJobUserPropFiles=null;
    	if ((customJobUserPropFiles=getSystemProperty("branobex.maven.oozie.jobUserPropertiesFiles","BRANOBEX_MAVEN_OOZIE_JOB_USER_PROP_FILES"))!=null) {
			if (jobPropertiesFiles==null) {
				jobPropertiesFiles=customJobUserPropFiles.split(",");
			} else {
        		String[] newitems=customJobUserPropFiles.split(",");
    			String[] finalarray = new String[jobPropertiesFiles.length + newitems.length];
    			System.arraycopy(jobPropertiesFiles, 0, finalarray, 0, jobPropertiesFiles.length);
    			System.arraycopy(newitems, 0, finalarray, jobPropertiesFiles.length, newitems.length);
    			jobPropertiesFiles=finalarray;    			
			}    			
    	}
    	
    	String customJobProp=null;
    	// Parsed entries are appended after the POM properties. The job-user properties that
    	// follow are added after these, giving a fixed POM, job, user order.
    	if ((customJobProp=getSystemProperty("branobex.maven.oozie.jobProperties","BRANOBEX_MAVEN_OOZIE_JOB_PROPS"))!=null) {
			if (jobProperties==null) {
				jobProperties=Property.createArray(customJobProp);
			} else {
        		Property[] newitems=Property.createArray(customJobProp);
        		Property[] finalarray = new Property[jobProperties.length + newitems.length];
    			System.arraycopy(jobProperties, 0, finalarray, 0, jobProperties.length);
    			System.arraycopy(newitems, 0, finalarray, jobProperties.length, newitems.length);
    			jobProperties=finalarray;
			}    			
    	}
    	String customJobUserProp=null;
    	if ((customJobUserProp=getSystemProperty("branobex.maven.oozie.jobUserProperties","BRANOBEX_MAVEN_OOZIE_JOB_USER_PROPS"))!=null) {
			if (jobProperties==null) {
				jobProperties=Property.createArray(customJobUserProp);
			} else {
        		Property[] newitems=Property.createArray(customJobUserProp);
        		Property[] finalarray = new Property[jobProperties.length + newitems.length];
    			System.arraycopy(jobProperties, 0, finalarray, 0, jobProperties.length);
    			System.arraycopy(newitems, 0, finalarray, jobProperties.length, newitems.length);
    			jobProperties=finalarray;
			}    			
    	}    	
    	
    	String customFiles=null;
    	// Split the same way as the property file lists, with no trimming of entries.
    	if ((customFiles=getSystemProperty("branobex.maven.oozie.files","BRANOBEX_MAVEN_OOZIE_FILES"))!=null) {
			if (files==null) {
				files=customFiles.split(",");
			} else {
				String[] jvmarray=customFiles.split(",");
				String[] newarray = new String[files.length + jvmarray.length];
				System.arraycopy(files, 0, newarray, 0, files.length);
				System.arraycopy(jvmarray, 0, newarray, files.length, jvmarray.length);	    			
				files= newarray;
			}
    	}    	
		
		// Having no files ends the goal with only a warning. This check runs before url and
		// deployDirectory are validated, so a build without files succeeds even when neither is
		// configured.
		if (files==null || files.length==0) {
			getLog().warn("workflows files to deploy not defined, this action was ignored");
			return;
		}        
		
		// Both null and the empty string are rejected.
		if (url==null || "".equals(url)) {
			throw new MojoExecutionException("The url parameter can't be null,configure the Oozie URL");
		}
		
		if (deployDirectory==null || "".equals(deployDirectory)) {
			throw new MojoExecutionException("The deployDirectory parameter can't be null, configure the directory in hdfs to deploy workflow files");
		}	
		
		if (files==null || files.length==0) {
			throw new MojoExecutionException("The files parameter can't be empty, configure at least the workflow.xml file");
		}	
 
		// Hadoop classes are loaded through this loader built from the dependencies parameter. The
		// Configuration from it is what Deployer uses.
		DynamicUrlClassLoader	hadoopClassLoader=DynamicUrlClassLoader.initializeHadoopClassLoader(getLog(), repositorySystem, localRepository, remoteRepositories, dependencies);
		Configuration conf=Configuration.initializeConfiguration(getLog(), hadoopClassLoader);
		try {
			// Deployment must finish before submission because the returned Properties are what
			// the Oozie job is started with.
			Properties prop=Deployer.deploy(getLog(), conf, project, jobProperties , jobPropertiesFiles , deployDirectory, workflowAppPath, files, overwriteFiles);
			// Submission and polling run as the current Hadoop user. The client authenticates with
			// "kerberos" when Hadoop security is enabled, otherwise with "simple".
			UserGroupInformation.getCurrentUser().doAs(new PrivilegedExceptionAction<Void>() {
				@Override
				public Void run() throws Exception {		
		        	OozieClient oozieClient=new OozieClient(url, UserGroupInformation.isSecurityEnabled() ? "kerberos" : "simple");
		            String oozieJobId =  oozieClient.run(prop);
		            getLog().info("Launched Ooize Workflow with jobId: "+oozieJobId);
                    // Polls every 5 seconds, and only SUCCEEDED, KILLED or FAILED ends the loop.
                    // The status is logged on every fourth pass, about every 20 seconds, and also
                    // when it changed. For example, if the poll at i=1 returns RUNNING, the pass
                    // at i=2 sees lastStatus PREP and logs RUNNING.
                    if (waittingForCompleted) {
                        // PREP is only the starting label for the first log line; it is never
                        // compared against a fetched value before the first getStatus call.
                        String status="PREP";
                        String lastStatus=status;
                        SimpleDateFormat dateFormatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        int i=0;
                        do {
                        	if (i%4==0 || !lastStatus.equals(status)) {
                                getLog().info("["+dateFormatter.format(new Date())+"] Waiting job with status: "+status);	
                        	}
                        	try {
								Thread.sleep(5*1000l);
							} catch (InterruptedException e) {
								throw new MojoExecutionException("unable to wait oozie workflow",e);
							}
                        	// lastStatus is saved before the fetch, so a change is detected and
                        	// logged on the following pass, after the sleep.
                        	lastStatus=status;
                            status=oozieClient.getStatus(oozieJobId);
                            i++;
                        } while(!status.equals("SUCCEEDED") && !status.equals("KILLED") && !status.equals("FAILED"));
                        getLog().info("["+dateFormatter.format(new Date())+"] Finish job with status: "+status);
                        // KILLED and FAILED both fail the build, with the job id in the message.
                        if (!status.equals("SUCCEEDED")) {
                        	throw new MojoExecutionException("Workflow ID: "+oozieJobId+" end with status "+status);
                        }
                    } 
                    return null;
				}
			});									
		} catch (IOException | InterruptedException e) {
			throw new MojoExecutionException("unable to run oozie workflow",e);
		}
		
	}
}
