/*
 * Checks JarFactory against folders under a JUnit temporary folder. One test packs a small classes
 * tree and reads the jar back, and the other follows hasClasses through a missing, an empty and a
 * filled classes folder.
 */
package org.branobex.maven;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a bare project demo:2.0 whose build directory is the given folder, so the jar is
     * named demo-2.0.jar and hasClasses looks in its classes subfolder.
     */
    public static MavenProject project(File buildDirectory) {
        MavenProject project = new MavenProject();
        project.setArtifactId("demo");
        project.setVersion("2.0");
        project.getBuild().setDirectory(buildDirectory.getAbsolutePath());
        return project;
    }

    @Test
    public void packsClassesAndResourcesUnderTheirRelativePathsInANewFolder() throws Exception {
        File classes = tmp.newFolder("target", "classes");
        new File(classes, "org/demo").mkdirs();
        // Writes two bytes at a package path and a text file at the root, so the jar has to keep
        // both nested and top-level names.
        Files.write(new File(classes, "org/demo/Main.class").toPath(), new byte[] { (byte) 0xca, (byte) 0xfe });
        Files.write(new File(classes, "app.properties").toPath(), "k=v".getBytes(StandardCharsets.UTF_8));

        File jar = new JarFactory(project(classes.getParentFile()), classes).create();

        assertEquals("demo-2.0.jar", jar.getName());
        // The jar lands in a new temporary folder, not next to the classes under target.
        assertNotEquals(classes.getParentFile(), jar.getParentFile());
        try (JarFile jarFile = new JarFile(jar)) {
            assertArrayEquals(new byte[] { (byte) 0xca, (byte) 0xfe },
                    IOUtils.toByteArray(jarFile.getInputStream(jarFile.getEntry("org/demo/Main.class"))));
            assertEquals("k=v", IOUtils.toString(jarFile.getInputStream(jarFile.getEntry("app.properties")),
                    StandardCharsets.UTF_8));
        }
    }

    @Test
    public void hasClassesOnlyWhenTheClassesFolderHoldsAFile() throws Exception {
        File target = tmp.newFolder("target");
        assertFalse(JarFactory.hasClasses(project(target)));

        File packages = new File(target, "classes/org/demo");
        packages.mkdirs();
        // Package folders alone still count as no classes, since only regular files match.
        assertFalse(JarFactory.hasClasses(project(target)));

        Files.write(new File(packages, "Main.class").toPath(), new byte[] { 1 });
        assertTrue(JarFactory.hasClasses(project(target)));
    }
}
