/*
 * Uploads a workflow deployment to Hadoop storage and builds the job properties for it. deploy
 * packs the project's compiled classes into a jar and merges job properties. It then picks one of
 * two transports: plain HTTP calls to a WebHDFS endpoint, each run inside the current user's doAs,
 * or the FileSystem obtained from the Configuration. Both transports can delete the deploy
 * directory first, then create it with a lib subdirectory, upload compile-scope libraries and the
 * project jar into lib, and put the listed files at the directory root.
 */
package org.branobex.maven.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.branobex.maven.JarFactory;
import org.branobex.maven.Property;
import org.branobex.maven.hadoop.reflection.Configuration;
import org.branobex.maven.hadoop.reflection.UserGroupInformation;
import org.branobex.maven.hadoop.reflection.hdfs.FileSystem;
import org.branobex.maven.hadoop.reflection.hdfs.Path;

public class Deployer {

	// Completes a WebHDFS base URL up to ".../webhdfs/v1"; returns "" when the URL is not usable.
	private static String checkUrl(String url) {
		String newURL = null;

		if (url.startsWith("http://") || url.startsWith("https://")) {
			StringTokenizer tokens = new StringTokenizer(url, "/");
			StringBuffer sb = new StringBuffer(url);

			int i = tokens.countTokens();
			switch (i) {
			case 4:
				newURL = sb.toString();
				break;
			case 3:
				sb.append("/v1");
				newURL = sb.toString();
				break;
			case 2:
				sb.append("/webhdfs/v1");
				newURL = sb.toString();
				break;
			default:
				newURL = "";
			}
		} else
			newURL = "";

		return newURL;
	}

	/**
	 * Only a 200 answer to LISTSTATUS counts as existing, so any error status such as 404 or 403
	 * reads as absent. The path is appended right after the base URL, so it must begin with "/".
	 */
	private static boolean exists(final String subURL, final String path) throws IOException, InterruptedException {
		UserGroupInformation ugi = UserGroupInformation.getCurrentUser();

		return ugi.doAs(new PrivilegedExceptionAction<Boolean>() {

			public Boolean run() throws Exception {
				StringBuffer sb = new StringBuffer();
				sb.append(subURL);
				sb.append(path);
				sb.append("?op=LISTSTATUS");
				URL url = new URL(sb.toString());

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setDoInput(true);

				int status = conn.getResponseCode();
				conn.disconnect();
				return status == HttpURLConnection.HTTP_OK;
			}

		});
	}

	private static void deleteDir(final String subURL, final String path,
			final boolean recursive) throws IOException, InterruptedException {
		UserGroupInformation ugi = UserGroupInformation.getCurrentUser();

		ugi.doAs(new PrivilegedExceptionAction<Void>() {

			public Void run() throws Exception {
				StringBuffer sb = new StringBuffer();
				sb.append(subURL);
				sb.append(path);
				sb.append("?op=DELETE&recursive=");
				sb.append(recursive);
				URL url = new URL(sb.toString());

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("DELETE");
				conn.setDoInput(true);

				// The response code is read only so that the request is sent; it is not inspected,
				// so a failed delete does not stop the deploy.
				conn.getResponseCode();
				conn.disconnect();
				return null;
			}

		});
	}

	private static void createDir(final String subURL, final String path)
			throws IOException, InterruptedException {
		UserGroupInformation ugi = UserGroupInformation.getCurrentUser();

		ugi.doAs(new PrivilegedExceptionAction<Void>() {

			public Void run() throws Exception {
				StringBuffer sb = new StringBuffer();
				sb.append(subURL);
				sb.append(path);
				sb.append("?op=MKDIRS");
				URL url = new URL(sb.toString());

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("PUT");
				conn.setDoInput(true);

				// As in deleteDir the status is not inspected; MKDIRS also creates missing parent
				// directories.
				conn.getResponseCode();
				conn.disconnect();
				return null;
			}

		});
	}

	/**
	 * WebHDFS CREATE works in two steps: the first PUT carries no data and gets the upload
	 * location, and the second PUT sends the file there. An existing file is overwritten, and an
	 * upload that does not end with 201 Created throws an IOException.
	 */
	private static void uploadFile(final String subURL,
			final String pathDest, final String pathOrig)
			throws IOException, InterruptedException {
		UserGroupInformation ugi = UserGroupInformation.getCurrentUser();

		ugi.doAs(new PrivilegedExceptionAction<Void>() {

			public Void run() throws Exception {
				String redirectUrl = null;

				StringBuffer sb = new StringBuffer();
				sb.append(subURL);
				sb.append(pathDest);
				sb.append("?op=CREATE&overwrite=true");
				URL url = new URL(sb.toString());

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("PUT");
				conn.setDoOutput(true);
				conn.setDoInput(true);
				// Automatic redirects are turned off so that the Location header can be read and
				// the file body sent only to that second URL.
				conn.setInstanceFollowRedirects(false);

				// WebHDFS answers CREATE with a redirect to the datanode that takes the data
				int status = conn.getResponseCode();
				if (status == 307) {
					redirectUrl = conn.getHeaderField("Location");
				}

				conn.disconnect();

				if (redirectUrl != null) {
					url = new URL(redirectUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("PUT");
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					conn.setRequestProperty("Content-Type",
							"application/octet-stream");

					try (InputStream is = new FileInputStream(pathOrig);
							OutputStream os = conn.getOutputStream()) {
						int ch;
						// The copy goes one byte at a time, and both streams close before
						// getResponseCode completes the request.
						while ((ch = is.read()) != -1) {
							os.write(ch);
						}
					}

					status = conn.getResponseCode();
					conn.disconnect();
				}
				// Without a 307 nothing was sent; any answer but 201 Created is a failed upload.
				if (status != HttpURLConnection.HTTP_CREATED)
					throw new IOException("unable to upload " + pathOrig + " to " + pathDest + ": HTTP " + status);
				return null;
			}

		});
	}

	public final static Properties deploy(Log logger, 
                Configuration conf, MavenProject project,
                Property[] jobProperties, String[] jobPropertiesFiles, String deployDirectory,
						 String workflowApplicationPath, String[] files, 
						 boolean overwriteFiles) throws MojoExecutionException,
			IOException, InterruptedException {
		// The project jar is built from the build directory's classes folder only when JarFactory
		// finds classes; jarName and jarPath stay empty otherwise and are used only under the same
		// flag.
		boolean projectHasClasses = JarFactory.hasClasses(project);
		File projectJar = null;
		String jarName = "";
		String jarPath = "";
		if (projectHasClasses) {
			try {
				logger.info("Packing project " + project.toString());
				JarFactory jf = new JarFactory(project, new File(project
						.getBuild().getDirectory() + "/classes"));
				projectJar = jf.create();
				jarName = projectJar.getName();
				jarPath = projectJar.getAbsolutePath();
			} catch (IOException e) {
				throw new MojoExecutionException("unable to create project jar file", e);
			}

		}

		// Properties files load first and inline jobProperties afterwards, so an inline value
		// replaces a file value for the same key; an unreadable file fails the deploy.
		Properties prop = new Properties();
		if (jobPropertiesFiles != null) {
			for (String fprop : jobPropertiesFiles) {
				try (FileInputStream input = new FileInputStream(fprop)) {
					logger.debug("loading job properties file: " + fprop);
					prop.load(input);
				} catch (IOException e) {
					throw new MojoExecutionException(
							"unable to read file " + fprop, e);
				}
			}
		}
		if (jobProperties != null ) {
			for( Property p : jobProperties) {
				prop.put(p.getName(), p.getValue());
			}
		}

		// An explicit workflowApplicationPath wins over a value from the properties, and
		// deployDirectory is the fallback when neither one sets oozie.wf.application.path.
		if (workflowApplicationPath != null && !"".equals(workflowApplicationPath))
			prop.put("oozie.wf.application.path", workflowApplicationPath);
		if (!prop.containsKey("oozie.wf.application.path"))
			prop.put("oozie.wf.application.path", deployDirectory);
		// user.name is filled only when not given, from the current Hadoop user, or from the JVM's
		// user.name when that lookup throws IOException.
		if (!prop.containsKey("user.name")) {
			try {
				prop.put("user.name", UserGroupInformation.getCurrentUser()
						.getUserName());
			} catch (IOException e) {
				prop.put("user.name", System.getProperty("user.name"));
			}
		}

		for (String p : prop.stringPropertyNames()) {
			logger.info("Job property: " + p + " = " + prop.getProperty(p));
		}

		// WebHDFS is used only when the configuration holds a URL that checkUrl accepts.
		// Otherwise the FileSystem branch below runs.
		String webhdfs = (conf.get("branobex.maven.oozie.webhdfs") != null) ? conf.get("branobex.maven.oozie.webhdfs") : "";
		String subURL = checkUrl(webhdfs);
		if (subURL.length() > 0) {
			try {
				logger.info("Deploy with WebHDFS : " + subURL);

				// Deleting the whole directory first is the only way existing remote libraries and
				// files get replaced in this branch, because the uploads below skip targets that
				// already exist.
				if (overwriteFiles
						|| "true".equalsIgnoreCase(System
								.getProperty("caronte.oozie.workflow.overwrite"))) {
					deleteDir(subURL, deployDirectory, true);
					logger.info("Deploy directory: " + deployDirectory + " deleted");
				}
				createDir(subURL, deployDirectory);
				createDir(subURL, deployDirectory + "/lib");

				// Only compile-scope artifacts that go on the classpath are shipped, and an
				// artifact that is a directory is first packed into a jar so that lib receives a
				// single file.
				for (Artifact artifact : project.getArtifacts()) {
					if ("compile".equals(artifact.getScope())
							&& artifact.getArtifactHandler()
									.isAddedToClasspath()) {
						File file = artifact.getFile();
						if (file.isDirectory()) {
							logger.info("Packing artifact " + artifact.toString());
							JarFactory jf = new JarFactory(artifact, file);
							file = jf.create();
						}
						final String starget = deployDirectory + "/lib/" + file.getName();
						logger.info("CopyToRemote: " + file.getAbsolutePath()
								+ " to " + starget);
						if (!exists(subURL, starget)) {
							uploadFile(subURL, starget, file.getAbsolutePath());
							logger.info("Library " + file.getName()
									+ " copied to " + starget);
						}
					}
				}

				// The project jar has no exists check, so it always replaces the copy already in
				// lib.
				if (projectHasClasses) {
					final String starget = deployDirectory + "/lib/" + jarName;
						uploadFile(subURL, starget, jarPath);
						logger.info("Library " + jarName
								+ " copied to " + starget);
				}

				for (String f : files) {
					// Entries take the form local#remoteName and are split at the first "#" only.
					// "conf/wf.xml" is stored as wf.xml, "conf/wf-test.xml#workflow.xml" as
					// workflow.xml, and "a#b#c" reads a and stores it as b#c.
					String[] params = f.split("#", 2);
	  				for (int i = 0; i < params.length; i++)
						logger.info(params[i]);
					String nameFile;
					String localFile = params[0];
					if (params.length == 1) {
						int l = localFile.lastIndexOf("/"); 
						nameFile = localFile.substring(l+1);
					}
					else 
						nameFile = params[1];

					final String starget = deployDirectory + "/" + nameFile;
					createDir(subURL, deployDirectory);
					if (!exists(subURL, starget)) {
						uploadFile(subURL, starget, localFile);
						logger.info("Library " + nameFile
								+ " copied to " + starget);
					}
				
				}

			} catch (IOException e) {
				throw new MojoExecutionException("deploy workflow resources with errors", e);
			}

		} else {

			// The FileSystem comes from the same Configuration, and try-with-resources closes it
			// when the branch ends or fails.
			try (FileSystem fs =  FileSystem.get(conf)) {
				if (overwriteFiles
						|| "true".equalsIgnoreCase(System
								.getProperty("caronte.oozie.workflow.overwrite"))) {
					fs.delete(new Path(deployDirectory), true);
					logger.info("Deploy directory: " + deployDirectory + " deleted");
				}
				// In this branch a failed mkdirs fails the build, whereas the WebHDFS branch
				// ignores the MKDIRS result.
				if (!fs.mkdirs(new Path(deployDirectory)))
					throw new MojoExecutionException("unable to create directory: " + deployDirectory);
				if (!fs.mkdirs(new Path(deployDirectory + "/lib")))
					throw new MojoExecutionException("unable to create directory: " + deployDirectory + "/lib");

				for (Artifact artifact : project.getArtifacts()) {
					if ("compile".equals(artifact.getScope())
							&& artifact.getArtifactHandler()
									.isAddedToClasspath()) {
						File file = artifact.getFile();
						if (file.isDirectory()) {
							logger.info("Packing artifact " + artifact.toString());
							JarFactory jf = new JarFactory(artifact, file);
							file = jf.create();
						}

						final String starget = deployDirectory + "/lib/" + file.getName();
						final Path target = new Path(starget);
						logger.debug("CopyToRemote: " + file.getAbsolutePath()
								+ " to " + target.toString());
						// Libraries already present are left alone, as in the WebHDFS branch.
						if (!fs.exists(target)) {
							try (InputStream input = new FileInputStream(file);
									OutputStream output = fs.create(target, true)) {
								IOUtils.copy(input, output);
							}
							logger.info("Library " + file.getName()
									+ " copied to " + starget);
						}
					}
				}
				
				if (projectHasClasses) {
					final String starget = deployDirectory + "/lib/" + projectJar.getName();
					final Path target = new Path(starget);
               				try (InputStream input = new FileInputStream(projectJar);
                               			OutputStream output = fs.create(target, true)) {
                                	IOUtils.copy(input, output);
                        		}
					logger.info("Library " + projectJar.getName()
							+ " copied to " + starget);
				}

				// Unlike the WebHDFS branch, listed files are always written with overwrite, and
				// the parent is created so that a remote name containing "/" lands in a
				// subdirectory.
				for (String f : files) {
					String[] params = f.split("#", 2);
					File file = new File(params[0]);
					final String starget = deployDirectory + "/" + 
												 ((params.length == 1) ? file.getName() : params[1]);
					final Path target = new Path(starget);
					fs.mkdirs(target.getParent());
    	               		try (InputStream input = new FileInputStream(file);
                                             OutputStream output = fs.create(target, true)) {
                                	IOUtils.copy(input, output);
                              	}
					logger.info("File " + params[0] + " copied to " + starget);
				}

			} catch (IOException e) {
				throw new MojoExecutionException("deploy workflow resources with errors", e);
			}
		}

		// Returns the merged job properties, including the filled-in oozie.wf.application.path and
		// user.name.
		return prop;
	}

}
