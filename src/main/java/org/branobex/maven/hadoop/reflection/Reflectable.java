/*
 * Lets wrappers expose their reflected Hadoop class and underlying instance.
 */
package org.branobex.maven.hadoop.reflection;

public interface Reflectable
{
  Class<?> unwrapClass();

  Object unwrap();
}
