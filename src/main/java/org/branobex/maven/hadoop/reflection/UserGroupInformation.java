/*
 * Gives code compiled without Hadoop access to Hadoop's user and login API through reflection,
 * looking up each target method on every call. Static methods resolve the Hadoop class through the
 * context class loader, find the method by name and exact parameter types, and invoke it with a
 * null receiver. The factories wrap Hadoop's result together with the class it came from. Instance
 * methods reuse that stored class, so they keep calling into the same loaded class.
 * initializeConfiguration shows the order the login calls need: setConfiguration first, then
 * isSecurityEnabled, then a login or a user lookup.
 */
package org.branobex.maven.hadoop.reflection;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

/**
 * Reflective wrapper for Hadoop's UserGroupInformation. Every static call reloads the class
 * through the context class loader. Exceptions thrown inside Hadoop arrive as
 * InvocationTargetException and leave as ReflectionException, so the declared IOException never
 * comes from a Hadoop failure.
 */
public class UserGroupInformation
  implements Reflectable
{
  /**
   * The class the raw object was loaded from. Instance methods and setLoginUser find their targets
   * on it instead of resolving the class again.
   */
  private final Class<?> rawClass;
  private final Object raw;

  /**
   * The configuration must wrap a Hadoop Configuration from the same class loader, or the method
   * lookup by its class fails.
   */
  public static void setConfiguration(Configuration config)
  {
    try {
      Class<?> rawClass = Class.forName("org.apache.hadoop.security.UserGroupInformation", true, Thread.currentThread().getContextClassLoader());
      // getDeclaredMethod matches parameter types exactly, so the type is taken from the wrapper's
      // unwrapClass and must be the class Hadoop declares, not a subclass or a copy from another
      // loader.
      Method m = rawClass.getDeclaredMethod("setConfiguration", config.unwrapClass());
      // A null receiver is how Method.invoke calls a static method.
      m.invoke(null, config.unwrap());
    } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ReflectionException("errot to create UserGroupInformation object", e);
    }
  }

  public static UserGroupInformation getUGIFromSubject(Subject subject) {
    try {
      Class<?> rawClass = Class.forName("org.apache.hadoop.security.UserGroupInformation", true, Thread.currentThread().getContextClassLoader());
      Method m = rawClass.getDeclaredMethod("getUGIFromSubject", Subject.class);
      // Hadoop's result is paired with the class resolved a few lines up, which later instance
      // calls on this wrapper use.
      Object raw = m.invoke(null, subject);
      return new UserGroupInformation(rawClass, raw);
    } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ReflectionException("errot to create UserGroupInformation object", e);
    }
  }

  public static void loginUserFromSubject(Subject subject)
    throws IOException
  {
    try {
      Class<?> rawClass = Class.forName("org.apache.hadoop.security.UserGroupInformation", true, Thread.currentThread().getContextClassLoader());
      // Subject is a JDK type shared by all class loaders, so it is passed as it is. In
      // initializeConfiguration the subject arrives here only after LoginContext.login has filled
      // it.
      Method m = rawClass.getDeclaredMethod("loginUserFromSubject", Subject.class);
      m.invoke(null, subject);
    } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ReflectionException("errot to create UserGroupInformation object", e);
    }
  }

  /**
   * Replaces the process-wide Hadoop login user with the keytab principal.
   */
  public static void loginUserFromKeytab(String principal, String keytab)
    throws IOException
  {
    try {
      Class<?> rawClass = Class.forName("org.apache.hadoop.security.UserGroupInformation", true, Thread.currentThread().getContextClassLoader());
      // Both strings pass through as given. In initializeConfiguration they are the principal and
      // the keytab path taken from a property or an environment variable.
      Method m = rawClass.getDeclaredMethod("loginUserFromKeytab", String.class, String.class);
      m.invoke(null, principal, keytab);
    } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ReflectionException("errot to create UserGroupInformation object", e);
    }
  }

  /**
   * The parameter type comes from the wrapper's own raw class, so the user must come from
   * createRemoteUser or another factory here.
   */
  public static void setLoginUser(UserGroupInformation ugi) {
    try {
      Class<?> rawClass = Class.forName("org.apache.hadoop.security.UserGroupInformation", true, Thread.currentThread().getContextClassLoader());
      // The parameter type is ugi's stored class, not the class just resolved. If the context
      // loader changed after ugi was created, the two differ and the call ends in
      // ReflectionException.
      Method m = rawClass.getDeclaredMethod("setLoginUser", ugi.rawClass);
      m.invoke(null, ugi.raw);
    } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ReflectionException("errot to create UserGroupInformation object", e);
    }
  }

  public static UserGroupInformation createRemoteUser(String user) {
    try {
      Class<?> rawClass = Class.forName("org.apache.hadoop.security.UserGroupInformation", true, Thread.currentThread().getContextClassLoader());
      Method m = rawClass.getDeclaredMethod("createRemoteUser", String.class);
      // In initializeConfiguration this runs only when security is off, with the user name from
      // branobex.maven.hadoop.user.
      return new UserGroupInformation(rawClass, m.invoke(null, user));
    } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ReflectionException("errot to create UserGroupInformation object", e);
    }
  }

  /**
   * The answer reflects the configuration last passed to setConfiguration.
   */
  public static boolean isSecurityEnabled() {
    try {
      Class<?> rawClass = Class.forName("org.apache.hadoop.security.UserGroupInformation", true, Thread.currentThread().getContextClassLoader());
      Method m = rawClass.getDeclaredMethod("isSecurityEnabled");
      // A primitive boolean result comes back from invoke boxed, so the cast and the unboxing do
      // not meet null.
      return (Boolean) m.invoke(null);
    } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ReflectionException("errot to create UserGroupInformation object", e);
    }
  }

  public static UserGroupInformation getCurrentUser()
    throws IOException
  {
    try
    {
      Class<?> rawClass = Class.forName("org.apache.hadoop.security.UserGroupInformation", true, Thread.currentThread().getContextClassLoader());
      Method m = rawClass.getDeclaredMethod("getCurrentUser");
      // Each call builds a new wrapper around whatever Hadoop returns at that moment, and the
      // wrapper keeps no state of its own.
      Object raw = m.invoke(null);
      return new UserGroupInformation(rawClass, raw);
    } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ReflectionException("errot to create UserGroupInformation object", e);
    }
  }

  /**
   * The first call performs Hadoop's login if none was done earlier. Later calls return the same
   * process-wide user.
   */
  public static UserGroupInformation getLoginUser()
    throws IOException
  {
    try
    {
      Class<?> rawClass = Class.forName("org.apache.hadoop.security.UserGroupInformation", true, Thread.currentThread().getContextClassLoader());
      Method m = rawClass.getDeclaredMethod("getLoginUser");
      // In the cache branch of initializeConfiguration, the user returned here is checked with
      // hasKerberosCredentials before the build goes on.
      Object raw = m.invoke(null);
      return new UserGroupInformation(rawClass, raw);
    } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ReflectionException("errot to create UserGroupInformation object", e);
    }
  }

  /**
   * Private, so instances exist only through the static factories that pair a raw object with its
   * class.
   */
  private UserGroupInformation(Class<?> rawClass, Object raw)
  {
    // Nothing is checked here, so every factory must pass a raw object together with the class it
    // was loaded from.
    this.rawClass = rawClass;
    this.raw = raw;
  }

  /**
   * Runs the action as this user. A checked exception thrown by the action reaches the caller
   * wrapped in ReflectionException, not as itself.
   */
  @SuppressWarnings("unchecked")
  public <T> T doAs(PrivilegedExceptionAction<T> action)
    throws IOException, InterruptedException
  {
    try
    {
      // Only the PrivilegedExceptionAction overload is looked up. The unchecked cast to T is not
      // verified here, so a wrong T fails with ClassCastException where the caller uses the
      // result.
      Method m = this.rawClass.getDeclaredMethod("doAs", PrivilegedExceptionAction.class);
      return (T) m.invoke(this.raw, action);
    } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ReflectionException("errot to create UserGroupInformation object", e);
    }
  }

  public String getUserName()
  {
    try {
      // The returned name is what initializeConfiguration logs as the Kerberos or Hadoop user.
      Method m = this.rawClass.getDeclaredMethod("getUserName");
      return (String) m.invoke(this.raw);
    } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ReflectionException("errot to create UserGroupInformation object", e);
    }
  }

  public boolean hasKerberosCredentials()
  {
    try {
      Method m = this.rawClass.getDeclaredMethod("hasKerberosCredentials");
      // In initializeConfiguration, a false result from this check on the login user stops the
      // build with MojoExecutionException.
      return (Boolean) m.invoke(this.raw);
    } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ReflectionException("errot to create UserGroupInformation object", e);
    }
  }

  /**
   * Lets another reflective call find an overload that takes this user by its exact Hadoop class,
   * as setLoginUser does with its own field.
   */
  @Override
  public Class<?> unwrapClass() {
    return this.rawClass;
  }

  @Override
  public Object unwrap() {
    return this.raw;
  }
}
