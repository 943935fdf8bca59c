package org.branobex.maven.hadoop.reflection;

/**
 * Unchecked failure of a reflective call into Hadoop, Oozie or Spark. The cause is the reflection
 * exception, or the InvocationTargetException that carries what the wrapped method threw.
 */
public class ReflectionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ReflectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
