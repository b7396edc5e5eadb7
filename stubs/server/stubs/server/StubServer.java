// Stand-in for the access-control cloud server that the app calls (every URL that WebServiceUtils and
// WebServiceUtilsLck build): a JDK HTTP server on 127.0.0.1, its state in memory, seeded from stubs/server/data.json.
// Run alone: java stubs.server.StubServer [port] [data file]; tests and starts use shared().
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StubServer {
    public static final int DEFAULT_PORT = 8731;
    public static final String DEFAULT_DATA = "stubs/server/data.json";
    private static final String INSTANCE_KEY = "stubs.server.instance";

    /** One request kind: answers a request from the state. */
    interface Api {
        String answer(Request request) throws Exception;
    }

    private final Map<String, Api> apis = new HashMap<>();
    private final String dataFile;
    private HttpServer http;
    public State state;

    public StubServer(String dataFile) {
        this.dataFile = dataFile;
        reset();
        RegistrationApi.register(this);
        SiteAccessApi.register(this);
        PushApi.register(this);
        TicketApi.register(this);
        KeyApi.register(this);
        LockApi.register(this);
    }

    /** The server of this process on the default port, started once; tests reset() its state. */
    public static synchronized StubServer shared() {
        Object running = System.getProperties().get(INSTANCE_KEY);
        if (running instanceof StubServer) {
            return (StubServer) running;
        }
        if (running != null) {
            // started from another class loader (another Robolectric sandbox): stop it and take the port
            try {
                running.getClass().getMethod("stop").invoke(running);
            } catch (Exception ignored) {
            }
        }
        StubServer server = new StubServer(DEFAULT_DATA).start(Integer.getInteger("stub.port", DEFAULT_PORT));
        System.getProperties().put(INSTANCE_KEY, server);
        return server;
    }

    /** Puts the state back to what the data file holds. */
    public synchronized void reset() {
        state = State.load(dataFile);
    }

    /** Adds the answer for a path (as the app writes it, e.g. "Mobile.aspx") and a Method value (null: any). */
    void on(String path, String method, Api api) {
        apis.put(key(path, method), api);
    }

    private static String key(String path, String method) {
        return "/" + path.replaceAll("^/+", "").toLowerCase(Locale.ROOT) + (method == null ? "" : "?" + method);
    }

    public StubServer start(int port) {
        // another test run on this machine may hold the port: wait for it, up to ten minutes
        for (long end = System.currentTimeMillis() + 600000; http == null; ) {
            try {
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException stop) {
                    throw new IllegalStateException(stop);
                }
            }
        }
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    private void handle(HttpExchange exchange) {
        String answer;
        int status = 200;
        try {
            Request request = new Request(exchange.getRequestURI().getPath().replaceAll("/+", "/"),
                    parseQuery(exchange.getRequestURI().getRawQuery()), readBody(exchange.getRequestBody()));
            Api api = apis.get(key(request.path, request.param("Method")));
            if (api == null) {
                api = apis.get(key(request.path, null));
            }
            if (api == null) {
                status = 404;
                answer = "Not found";
            } else {
                synchronized (this) {
                    answer = api.answer(request);
                }
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e);
        }
        try {
            byte[] bytes = answer.getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=us-ascii");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    private static String readBody(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StubServer(args.length > 1 ? args[1] : DEFAULT_DATA).start(port);
        System.out.println("server stand-in listening on http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }
}
