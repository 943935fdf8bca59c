/*
 * Runs mvn -B in a copy of example/ under target/it/NAME. Each run writes its own numbered log,
 * and exitCode and output hold the results of the latest run.
 */
package org.branobex.maven.it;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/** Runs Maven as a user does, on a fresh copy of example/ under target/it; each run's output goes to NAME-N.log. */
public class Maven {

    public final File project;
    public int exitCode;
    public String output;
    private int runs;

    public Maven(String name) throws Exception {
        project = new File("target/it/" + name).getAbsoluteFile();
        FileUtils.deleteDirectory(project);
        // Every file or folder named target, at any depth, is left out of the copy so no earlier
        // build leaks in.
        FileUtils.copyDirectory(new File("example"), project, file -> !file.getName().equals("target"));
    }

    public Maven run(Map<String, String> env, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("mvn", "-B"));
        command.addAll(Arrays.asList(args));
        // runs is incremented before use, so the first log is NAME-1.log, beside the project
        // folder.
        File log = new File(project.getPath() + "-" + ++runs + ".log");
        ProcessBuilder builder = new ProcessBuilder(command).directory(project).redirectErrorStream(true)
                .redirectOutput(log);
        // The given variables are added to the inherited environment and override any with the
        // same names.
        builder.environment().putAll(env);
        exitCode = builder.start().waitFor();
        output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        return this;
    }
}
