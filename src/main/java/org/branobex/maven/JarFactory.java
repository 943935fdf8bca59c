/*
 * Builds a jar from a directory tree for a project or an artifact, naming it from the artifactId
 * and version and placing it in a fresh temporary folder. create() walks the tree, writes one
 * entry per file or folder, and schedules the jar and its folder for deletion when the JVM exits.
 * hasClasses() checks whether a project's compiled classes folder has anything worth packing.
 */
package org.branobex.maven;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.project.MavenProject;

/**
 * Packs a directory of classes and resources into "artifactId-version.jar" in a new temporary
 * directory, leaving whatever the build packaged in target/ alone.
 */
public class JarFactory {

    private final String jarName;
    private final File dir;

    public JarFactory(MavenProject project, File dir) {
        // For artifactId demo and version 2.0 the name is demo-2.0.jar.
        this.jarName = project.getArtifactId() + "-" + project.getVersion() + ".jar";
        this.dir = dir;
    }

    public JarFactory(Artifact artifact, File dir) {
        this.jarName = artifact.getArtifactId() + "-" + artifact.getVersion() + ".jar";
        this.dir = dir;
    }

    public File create() throws IOException {
        File jar = new File(Files.createTempDirectory("branobex-jar").toFile(), jarName);
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            // Sorting puts each folder before the paths inside it and keeps the entry order the
            // same between runs.
            paths = walk.sorted().collect(Collectors.toList());
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (Path path : paths) {
                // The root itself relativizes to the empty name and is skipped, and entry names
                // use '/' whatever the platform separator is.
                String name = dir.toPath().relativize(path).toString().replace(File.separatorChar, '/');
                if (name.isEmpty()) {
                    continue;
                }
                if (Files.isDirectory(path)) {
                    out.putNextEntry(new JarEntry(name + "/"));
                } else {
                    out.putNextEntry(new JarEntry(name));
                    Files.copy(path, out);
                }
                out.closeEntry();
            }
        }
        // Deletion on exit runs in reverse order of registration, so the jar goes before its
        // folder, which must be empty to be removed.
        jar.deleteOnExit();
        jar.getParentFile().deleteOnExit();
        return jar;
    }

    /**
     * True when the build directory's "classes" folder holds at least one file.
     */
    public static boolean hasClasses(MavenProject project) {
        Path classes = new File(project.getBuild().getDirectory(), "classes").toPath();
        if (!Files.isDirectory(classes)) {
            return false;
        }
        try (Stream<Path> walk = Files.walk(classes)) {
            return walk.anyMatch(Files::isRegularFile);
        } catch (IOException e) {
            return false;
        }
    }
}
