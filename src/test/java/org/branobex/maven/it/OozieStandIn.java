/*
 * Launches the OozieStub program as a child JVM on a free port and waits until it reports it is
 * listening. A background thread then copies the rest of its output into a buffer, so tests can
 * read which job properties it received; close ends the process.
 */
package org.branobex.maven.it;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** Starts stubs/oozie/OozieStub.java as the README does, on a free port, and keeps what it prints. */
public class OozieStandIn implements AutoCloseable {

    public final String url;
    public final StringBuffer output = new StringBuffer();
    private final Process process;

    public OozieStandIn() throws IOException {
        int port;
        // Binding port 0 makes the OS choose a free port; the socket is closed at once so the stub
        // can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://localhost:" + port + "/oozie";
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The source file is run directly by the java launcher, with its path taken from the
        // working directory. Merging stderr puts a compile error into the first line read.
        process = new ProcessBuilder(java, "stubs/oozie/OozieStub.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = lines.readLine();
        // The stub prints its listening line only after its server has started, so this blocking
        // read waits for readiness; null means the process exited first.
        if (first == null || !first.contains("listening")) {
            throw new IOException("the Oozie stand-in did not start: " + first);
        }
        // Draining the pipe keeps the stub from blocking on a full buffer; StringBuffer is used
        // because this thread writes while tests read.
        Thread reader = new Thread(() -> lines.lines().forEach(line -> output.append(line).append('\n')));
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
