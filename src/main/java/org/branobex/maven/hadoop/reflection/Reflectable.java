package org.branobex.maven.hadoop.reflection;

/**
 * Exposes the wrapped Hadoop object and its runtime class. The class selects reflective overloads
 * that take another wrapped object.
 */
public abstract interface Reflectable
{
  public abstract Class<?> unwrapClass();

  public abstract Object unwrap();
}
