package org.branobex.maven;

/**
 * One item of a goal's dependencies parameter: an artifact whose jars, with its runtime
 * dependencies, are put on the class loader that reaches Hadoop, Oozie and Spark.
 */
public class DependencyInfo {

    private String groupId;
    private String artifactId;
    private String version;

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return groupId + ":" + artifactId + ":" + version;
    }
}
