/*
 * Builds a Hadoop configuration object through reflection, without referring to Hadoop types at
 * compile time, and logs the process into Hadoop. initializeConfiguration adds each conf directory
 * to the given class loader and loads the site XML files that exist. It then overlays Kerberos and
 * HDFS settings taken from JVM properties or environment variables. Finally it hands the result to
 * UserGroupInformation and performs a login. Instance methods resolve the matching Hadoop method
 * on every call and invoke it on the wrapped object.
 */
package org.branobex.maven.hadoop.reflection;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.branobex.maven.DynamicUrlClassLoader;
import org.branobex.maven.KerberosAuthenticator;
import org.branobex.maven.KerberosConfiguration;
import org.branobex.maven.SecretString;
import org.branobex.maven.hadoop.reflection.hdfs.Path;

public class Configuration
  implements Reflectable
{
  /**
   * These three fields hold the expected hive, hbase and sentry site file locations and are shared
   * by all instances. initializeConfiguration assigns them whether or not the file exists, and
   * they stay null before that call.
   */
  private static File hiveXmlConfFile;
  private static File hbaseXmlConfFile;
  private static File sentryXmlConfFile;
  /**
   * Hadoop Configuration class, resolved through the thread context class loader and used to look
   * up each reflected method.
   */
  private final Class<?> rawClass;
  /**
   * Wrapped Hadoop Configuration instance that every reflected call acts on.
   */
  private final Object raw;

  public static File getHbaseXmlConfFile() {
    return hbaseXmlConfFile;
  }

  public static File getHiveXmlConfFile() {
    return hiveXmlConfFile;
  }

  public static File getSentryXmlConfFile() {
    return sentryXmlConfFile;
  }

  /**
   * The JVM system property wins and the environment variable is the fallback; the result is null
   * if neither is set. The environment is read even when the property exists.
   */
  private static String getSystemProperty(String jvmProperty, String envProperty) {
    return System.getProperty(jvmProperty, System.getenv(envProperty));
  }

  /**
   * Same lookup as the two-argument form, but returns def when both sources are absent. For
   * example, with no replication property or variable the caller below gets "3".
   */
  private static String getSystemProperty(String jvmProperty, String envProperty, String def) {
    String val = System.getProperty(jvmProperty, System.getenv(envProperty));
    if (val == null) {
      return def;
    }

    return val;
  }

  /**
   * Each conf directory is appended to hadoopClassLoader so site files can also be found as
   * classpath resources. Throws MojoExecutionException when a directory cannot become a URL or the
   * login fails.
   */
  public static Configuration initializeConfiguration(Log logger, DynamicUrlClassLoader hadoopClassLoader)
    throws MojoExecutionException
  {
    Configuration conf = new Configuration();

    File xmlConfFile = null;
    File confPath;
    // A hadoop.conf.path JVM property overrides the default directory; environment variables are
    // not consulted for directory paths.
    if (System.getProperty("hadoop.conf.path") != null)
      confPath = new File(System.getProperty("hadoop.conf.path"));
    else {
      confPath = new File("/etc/hadoop/conf");
    }

    try
    {
      // The directory URL is added even when the directory is missing; only the site files below
      // are checked for existence.
      hadoopClassLoader.addURL(confPath.toURI().toURL());
    } catch (MalformedURLException e) {
      throw new MojoExecutionException("can't get url from hadoop configuration path", e);
    }

    // Files are added in a fixed order: core, hdfs, yarn, hive, mapred, hbase, sentry. In Hadoop,
    // a later resource overrides an earlier non-final value of the same key.
    if ((xmlConfFile = new File(confPath, "core-site.xml")).exists()) {
      conf.addResource(new Path(xmlConfFile.getAbsolutePath()));
      logger.debug("Loading XML File: " + xmlConfFile.getAbsolutePath());
    }
    if ((xmlConfFile = new File(confPath, "hdfs-site.xml")).exists()) {
      conf.addResource(new Path(xmlConfFile.getAbsolutePath()));
      logger.debug("Loading XML File: " + xmlConfFile.getAbsolutePath());
    }
    if ((xmlConfFile = new File(confPath, "yarn-site.xml")).exists()) {
      conf.addResource(new Path(xmlConfFile.getAbsolutePath()));
      logger.debug("Loading XML File: " + xmlConfFile.getAbsolutePath());
    }

    if (System.getProperty("hive.conf.path") != null)
      confPath = new File(System.getProperty("hive.conf.path"));
    else {
      confPath = new File("/etc/hive/conf");
    }
    try
    {
      hadoopClassLoader.addURL(confPath.toURI().toURL());
    } catch (MalformedURLException e) {
      throw new MojoExecutionException("can't get url from hive configuration path", e);
    }

    // The static field keeps the hive-site.xml location even if the file is absent, so
    // getHiveXmlConfFile can return a File that does not exist.
    if ((hiveXmlConfFile = new File(confPath, "hive-site.xml")).exists()) {
      conf.addResource(new Path(hiveXmlConfFile.getAbsolutePath()));
      logger.debug("Loading XML File: " + hiveXmlConfFile.getAbsolutePath());
    }

    // confPath has already been switched, so mapred-site.xml is looked for in the hive directory.
    if ((xmlConfFile = new File(confPath, "mapred-site.xml")).exists()) {
      conf.addResource(new Path(xmlConfFile.getAbsolutePath()));
      logger.debug("Loading XML File: " + xmlConfFile.getAbsolutePath());
    }

    if (System.getProperty("hbase.conf.path") != null)
      confPath = new File(System.getProperty("hbase.conf.path"));
    else {
      confPath = new File("/etc/hbase/conf");
    }
    try
    {
      hadoopClassLoader.addURL(confPath.toURI().toURL());
    } catch (MalformedURLException e) {
      throw new MojoExecutionException("can't get url from hbase configuration path", e);
    }

    if ((hbaseXmlConfFile = new File(confPath, "hbase-site.xml")).exists()) {
      conf.addResource(new Path(hbaseXmlConfFile.getAbsolutePath()));
      logger.debug("Loading XML File: " + hbaseXmlConfFile.getAbsolutePath());
    }

    if (System.getProperty("sentry.conf.path") != null)
      confPath = new File(System.getProperty("sentry.conf.path"));
    else {
      confPath = new File("/etc/sentry/conf");
    }
    try
    {
      hadoopClassLoader.addURL(confPath.toURI().toURL());
    } catch (MalformedURLException e) {
      throw new MojoExecutionException("can't get url from hbase configuration path", e);
    }

    if ((sentryXmlConfFile = new File(confPath, "sentry-site.xml")).exists()) {
      conf.addResource(new Path(sentryXmlConfFile.getAbsolutePath()));
      logger.debug("Loading XML File: " + sentryXmlConfFile.getAbsolutePath());
    }

    // A principal setting forces Kerberos authentication and authorization on, replacing whatever
    // the XML files said.
    if (getSystemProperty("branobex.maven.kerberos.principal", "BRANOBEX_MAVEN_KERBEROS_PRINCIPAL") != null) {
      conf.set("hadoop.security.authentication", "kerberos");
      conf.set("hadoop.security.authorization", "true");
      String principal = getSystemProperty("branobex.maven.kerberos.principal", "BRANOBEX_MAVEN_KERBEROS_PRINCIPAL");

      if (principal.contains("@")) {
        conf.set("dfs.namenode.kerberos.principal", "hdfs/_HOST@" + principal.split("@", 2)[1]);
      }

    }

    // A WebHDFS endpoint takes precedence: when it is set, the namenode list is ignored and
    // fs.defaultFS keeps its XML value.
    if (getSystemProperty("branobex.maven.hdfs.webhdfs", "BRANOBEX_MAVEN_HDFS_WEBHDFS") != null) {
      String webhdfs = getSystemProperty("branobex.maven.hdfs.webhdfs", "BRANOBEX_MAVEN_HDFS_WEBHDFS");
      conf.set("branobex.maven.oozie.webhdfs", webhdfs);
    }
    else if (getSystemProperty("branobex.maven.hdfs.namenodes", "BRANOBEX_MAVEN_HDFS_NAMENODES") != null)
    {
      // build an HA nameservice from the comma separated namenode list
      StringBuilder namenodeList = new StringBuilder();
      // Example: "nn1,nn2:9000" gives namenode0 = nn1:8020 and namenode1 = nn2:9000, and
      // dfs.ha.namenodes.nameservice1 becomes "namenode0,namenode1". Entries are not trimmed, so
      // spaces after commas stay in the host names.
      String[] namenodes = getSystemProperty("branobex.maven.hdfs.namenodes", "BRANOBEX_MAVEN_HDFS_NAMENODES").split(",");

      for (int i = 0; i < namenodes.length; i++) {
        if (i > 0) {
          namenodeList.append(",");
        }

        namenodeList.append("namenode").append(i);

        String nn = namenodes[i];
        // An entry without a port gets 8020 appended; an entry containing a colon is used as is.
        if (!nn.contains(":")) {
          nn = nn + ":8020";
        }
        conf.set("dfs.namenode.rpc-address.nameservice1.namenode" + i, nn);
      }

      conf.set("dfs.nameservices", "nameservice1");
      conf.set("dfs.client.failover.proxy.provider.nameservice1", "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider");
      conf.set("dfs.ha.automatic-failover.enabled.nameservice1", "true");
      conf.set("dfs.ha.namenodes.nameservice1", namenodeList.toString());
      conf.set("dfs.replication", getSystemProperty("branobex.maven.hdfs.replication", "BRANOBEX_MAVEN_HDFS_REPLICATION", "3"));

      // Points the default filesystem at the logical nameservice built above, replacing any value
      // from core-site.xml.
      conf.set("fs.defaultFS", "hdfs://nameservice1");
    }

    logger.debug("fs.defaultFS=" + conf.get("fs.defaultFS"));

    // Each of these keys is logged only when some source has given it a value.
    if (conf.get("hadoop.security.authentication") != null) {
      conf.set("hadoop.security.authentication", conf.get("hadoop.security.authentication"));
      logger.debug("hadoop.security.authentication=" + conf.get("hadoop.security.authentication"));
    }

    if (conf.get("hadoop.security.authorization") != null) {
      conf.set("hadoop.security.authorization", conf.get("hadoop.security.authorization"));
      logger.debug("hadoop.security.authorization=" + conf.get("hadoop.security.authorization"));
    }

    if (conf.get("yarn.resourcemanager.address") != null) {
      conf.set("yarn.resourcemanager.address", conf.get("yarn.resourcemanager.address"));
      logger.debug("yarn.resourcemanager.address=" + conf.get("yarn.resourcemanager.address"));
    }

    if (conf.get("yarn.resourcemanager.principal") != null) {
      conf.set("yarn.resourcemanager.principal", conf.get("yarn.resourcemanager.principal"));
      logger.debug("yarn.resourcemanager.principal=" + conf.get("yarn.resourcemanager.principal"));
    }

    // Runs before isSecurityEnabled and the logins so that they see the settings chosen above.
    UserGroupInformation.setConfiguration(conf);
    if (UserGroupInformation.isSecurityEnabled())
      try {
        // Login methods are tried in order: keytab, plain password, encrypted password with key,
        // then an existing ticket cache. The first branch whose settings are all present is used.
        if ((getSystemProperty("branobex.maven.kerberos.principal", "BRANOBEX_MAVEN_KERBEROS_PRINCIPAL") != null) && (getSystemProperty("branobex.maven.kerberos.keytab", "BRANOBEX_MAVEN_KERBEROS_KEYTAB") != null))
        {
          logger.info("login with kerberos keytab to " + getSystemProperty("branobex.maven.kerberos.principal", "BRANOBEX_MAVEN_KERBEROS_PRINCIPAL"));

          UserGroupInformation.loginUserFromKeytab(getSystemProperty("branobex.maven.kerberos.principal", "BRANOBEX_MAVEN_KERBEROS_PRINCIPAL"), getSystemProperty("branobex.maven.kerberos.keytab", "BRANOBEX_MAVEN_KERBEROS_KEYTAB"));
        }
        else if ((getSystemProperty("branobex.maven.kerberos.principal", "BRANOBEX_MAVEN_KERBEROS_PRINCIPAL") != null) && (getSystemProperty("branobex.maven.kerberos.password", "BRANOBEX_MAVEN_KERBEROS_PASSWORD") != null))
        {
          logger.info("login with kerberos password to " + getSystemProperty("branobex.maven.kerberos.principal", "BRANOBEX_MAVEN_KERBEROS_PRINCIPAL"));

          Subject subject = new Subject();

          // JAAS login under the entry name "branobex-kerberos" from KerberosConfiguration.
          // lc.login() must fill the subject before UGI adopts it.
          LoginContext lc = new LoginContext("branobex-kerberos", subject, new KerberosAuthenticator(getSystemProperty("branobex.maven.kerberos.principal", "BRANOBEX_MAVEN_KERBEROS_PRINCIPAL"), getSystemProperty("branobex.maven.kerberos.password", "BRANOBEX_MAVEN_KERBEROS_PASSWORD")), new KerberosConfiguration());

          lc.login();

          UserGroupInformation.loginUserFromSubject(subject);
        }
        else if ((getSystemProperty("branobex.maven.kerberos.principal", "BRANOBEX_MAVEN_KERBEROS_PRINCIPAL") != null) && (getSystemProperty("branobex.maven.kerberos.passwordEncrypted", "BRANOBEX_MAVEN_KERBEROS_PASSWORD_ENCRYPTED") != null) && (getSystemProperty("branobex.maven.kerberos.encryptionKey", "BRANOBEX_MAVEN_KERBEROS_ENCRYPTION_KEY") != null))
        {
          logger.info("login with kerberos password to " + getSystemProperty("branobex.maven.kerberos.principal", "BRANOBEX_MAVEN_KERBEROS_PRINCIPAL"));

          // The password is decrypted only here, after all three settings are known to be present.
          String password = SecretString.decrypt(getSystemProperty("branobex.maven.kerberos.passwordEncrypted", "BRANOBEX_MAVEN_KERBEROS_PASSWORD_ENCRYPTED"), getSystemProperty("branobex.maven.kerberos.encryptionKey", "BRANOBEX_MAVEN_KERBEROS_ENCRYPTION_KEY"));

          Subject subject = new Subject();

          LoginContext lc = new LoginContext("branobex-kerberos", subject, new KerberosAuthenticator(getSystemProperty("branobex.maven.kerberos.principal", "BRANOBEX_MAVEN_KERBEROS_PRINCIPAL"), password), new KerberosConfiguration());

          lc.login();

          UserGroupInformation.loginUserFromSubject(subject);
        }
        else {
          logger.info("login with kerberos cache");
          UserGroupInformation loginUser = UserGroupInformation.getLoginUser();
          // Without principal-based settings, an existing Kerberos ticket is required. This
          // exception is neither an IOException nor a LoginException, so it leaves the method
          // unwrapped.
          if (!loginUser.hasKerberosCredentials()) {
            throw new MojoExecutionException("unable to create the login user, kerberos ticket needed");
          }
        }

        // Reached after any successful branch; logs the user the login produced.
        String username = UserGroupInformation.getLoginUser().getUserName();
        logger.info("kerberos user: " + username);
      } catch (IOException | LoginException e) {
        throw new MojoExecutionException("unable to retrive the login user", e);
      }
    else
      try {
        // Without security, an optional user name replaces the login user before the current user
        // is read.
        if (getSystemProperty("branobex.maven.hadoop.user", "BRANOBEX_MAVEN_HADOOP_USER") != null) {
          UserGroupInformation.setLoginUser(UserGroupInformation.createRemoteUser(getSystemProperty("branobex.maven.hadoop.user", "BRANOBEX_MAVEN_HADOOP_USER")));
        }

        String username = UserGroupInformation.getCurrentUser().getUserName();
        logger.debug("hadoop user: " + username);
      } catch (IOException e) {
        throw new MojoExecutionException("unable to retrive the login user", e);
      }

    return conf;
  }

  /**
   * Static so it can run before any instance exists. It resolves Hadoop's static
   * addDefaultResource through the context class loader and invokes it with a null receiver.
   */
  public static void addDefaultResource(String name) {
    try {
      Class<?> rawClass = Class.forName("org.apache.hadoop.conf.Configuration", true, Thread.currentThread().getContextClassLoader());
      Method m = rawClass.getDeclaredMethod("addDefaultResource", String.class);
      m.invoke(null, name);
    } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ReflectionException("errot to create UserGroupInformation object", e);
    }
  }

  public Configuration() {
    try {
      // The thread context class loader must already see Hadoop classes; otherwise construction
      // fails with a ReflectionException wrapping ClassNotFoundException.
      this.rawClass = Class.forName("org.apache.hadoop.conf.Configuration", true, Thread.currentThread().getContextClassLoader());
      // Requires an accessible no-argument constructor on the Hadoop class.
      this.raw = this.rawClass.newInstance();
    } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
      throw new ReflectionException("error to create configuration object", e);
    }
  }

  public String get(String name) {
    try {
      // Each call looks the method up again by exact signature. getDeclaredMethod finds only
      // methods declared on that class itself, not inherited ones.
      Method m = this.rawClass.getDeclaredMethod("get", String.class);
      // Returns null when the key is unset, which the null checks in initializeConfiguration rely
      // on.
      return (String) m.invoke(this.raw, name);
    } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ReflectionException("error to invoke method get", e);
    }
  }

  public String get(String name, String def) {
    try {
      // Returns def when the key is unset.
      Method m = this.rawClass.getDeclaredMethod("get", String.class, String.class);
      return (String) m.invoke(this.raw, name, def);
    } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ReflectionException("error to invoke method get", e);
    }
  }

  public void set(String name, String value) {
    try {
      // Failures, including exceptions thrown by the Hadoop method itself, surface as
      // ReflectionException.
      Method m = this.rawClass.getDeclaredMethod("set", String.class, String.class);
      m.invoke(this.raw, name, value);
    } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ReflectionException("error to invoke method get", e);
    }
  }

  public void addResource(Path file) {
    try {
      // The parameter type comes from the wrapped Path, which selects the Hadoop overload taking
      // that class.
      Method m = this.rawClass.getDeclaredMethod("addResource", file.unwrapClass());
      m.invoke(this.raw, file.unwrap());
    } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ReflectionException("errot to create UserGroupInformation object", e); }
  }

  @Override
  public Class<?> unwrapClass() {
    // Lets callers select reflected overloads that take a Hadoop Configuration, the way
    // addResource does with Path.
    return this.rawClass;
  }

  @Override
  public Object unwrap() {
    return this.raw;
  }
}
