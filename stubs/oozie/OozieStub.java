/*
 * STAND-IN for an Oozie server, not Oozie: a real Oozie server commands other machines, so it is
 * not rebuilt here. This small HTTP server speaks the part of Oozie's web services API that the
 * real oozie-client uses to start a workflow and follow it, so that the plugin's `run` goal can
 * be tried and tested on one machine.
 *
 * It runs nothing. For each submitted job it prints the job properties it received, and looks for
 * workflow.xml under oozie.wf.application.path on this machine's file system (scheme and
 * authority ignored): the job is RUNNING at its first status request, then SUCCEEDED if that file
 * is there and FAILED if not.
 *
 * Start: java stubs/oozie/OozieStub.java <port>    (the Oozie URL is then http://localhost:<port>/oozie)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OozieStub {

    /** A submitted job: where its workflow should be, and how many status requests it had. */
    static class Job {
        final File workflow;
        int statusRequests;

        Job(File workflow) {
            this.workflow = workflow;
        }

        synchronized String nextStatus() {
            return statusRequests++ == 0 ? "RUNNING" : workflow.isFile() ? "SUCCEEDED" : "FAILED";
        }
    }

    static final Map<String, Job> JOBS = new ConcurrentHashMap<>();
    static final AtomicInteger COUNTER = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/oozie", OozieStub::handle);
        server.start();
        System.out.println("Oozie stand-in listening on http://localhost:" + port + "/oozie");
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
            String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
            if ("OPTIONS".equals(method)) {
                send(exchange, 200, "");
            } else if ("GET".equals(method) && path.equals("/oozie/versions")) {
                send(exchange, 200, "[0,1,2]");
            } else if ("POST".equals(method) && path.matches("/oozie/v[12]/jobs") && query.contains("action=start")) {
                submit(exchange);
            } else if ("GET".equals(method) && path.matches("/oozie/v[12]/job/[^/]+")) {
                String id = path.substring(path.lastIndexOf('/') + 1);
                Job job = JOBS.get(id);
                if (job == null) {
                    error(exchange, 400, "E0604", "Job does not exist [" + id + "]");
                } else {
                    String status = job.nextStatus();
                    System.out.println("job " + id + ": " + status);
                    send(exchange, 200, "{\"id\":\"" + id + "\",\"status\":\"" + status + "\"}");
                }
            } else {
                error(exchange, 400, "E0301", "Unsupported request " + method + " " + path);
            }
        } catch (Exception e) {
            error(exchange, 500, "E0000", String.valueOf(e));
        }
    }

    static void submit(HttpExchange exchange) throws Exception {
        NodeList properties = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(exchange.getRequestBody()).getElementsByTagName("property");
        String id = String.format("%07d-%d-oozie-stub-W", COUNTER.incrementAndGet(), System.currentTimeMillis());
        String appPath = null;
        System.out.println("job " + id + " submitted with properties:");
        for (int i = 0; i < properties.getLength(); i++) {
            Element property = (Element) properties.item(i);
            String name = property.getElementsByTagName("name").item(0).getTextContent();
            NodeList values = property.getElementsByTagName("value");
            String value = values.getLength() == 0 ? "" : values.item(0).getTextContent();
            System.out.println("  " + name + " = " + value);
            if ("oozie.wf.application.path".equals(name)) {
                appPath = value;
            }
        }
        if (appPath == null) {
            error(exchange, 400, "E0405", "Submission request doesn't have any application or lib path");
            return;
        }
        String local = URI.create(appPath.replace(" ", "%20")).getPath();
        JOBS.put(id, new Job(new File(local == null ? appPath : local, "workflow.xml")));
        send(exchange, 201, "{\"id\":\"" + id + "\"}");
    }

    static void error(HttpExchange exchange, int code, String errorCode, String message) throws IOException {
        exchange.getResponseHeaders().set("oozie-error-code", errorCode);
        exchange.getResponseHeaders().set("oozie-error-message", message);
        System.out.println("error " + errorCode + ": " + message);
        send(exchange, code, "");
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!body.isEmpty()) {
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
