package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the log system and TA (tracking) server, which this build cannot reach: an HTTP
 * server on loopback. POST /log takes a JSON array of log records (gunzipped when
 * Content-Encoding is gzip), keeps and prints each record and answers {"state":N}; POST /ta takes
 * one JSON event, keeps and prints it and answers {"state":0}.
 */
public class LogServer {
    private final HttpServer server;
    private final List<JSONObject> records = new CopyOnWriteArrayList<>();
    private final List<String> encodings = new CopyOnWriteArrayList<>();
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private volatile int state;

    private LogServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Listens on 127.0.0.1 at that port (0: any free port).
     */
    public static LogServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final LogServer logServer = new LogServer(httpServer);
        httpServer.createContext("/log", exchange -> logServer.handle(exchange, true));
        httpServer.createContext("/ta", exchange -> logServer.handle(exchange, false));
        httpServer.start();
        System.out.println("[log-server] listening on 127.0.0.1:" + logServer.port());
        return logServer;
    }

    private void handle(HttpExchange exchange, boolean log) throws IOException {
        int code = HttpURLConnection.HTTP_OK;
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("POST only");
            }
            String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(encoding)) {
                in = new GZIPInputStream(in);
            }
            String body = new String(readAll(in), StandardCharsets.UTF_8);
            if (log) {
                JSONArray array = new JSONArray(body);
                encodings.add(String.valueOf(encoding));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject record = array.getJSONObject(i);
                    records.add(record);
                    System.out.println("[log-server] log " + record);
                }
                answer = "{\"state\":" + state + "}";
            } else {
                JSONObject event = new JSONObject(body);
                events.add(event);
                System.out.println("[log-server] ta " + event);
                answer = "{\"state\":0}";
            }
        } catch (Exception e) {
            code = HttpURLConnection.HTTP_BAD_REQUEST;
            answer = "{\"state\":-1,\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}";
            System.out.println("[log-server] bad request: " + e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The state that /log answers from now on.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Every log record received, oldest first.
     */
    public List<JSONObject> records() {
        return records;
    }

    /**
     * The Content-Encoding of each /log request ("null" when absent), oldest first.
     */
    public List<String> encodings() {
        return encodings;
    }

    /**
     * Every TA event received, oldest first.
     */
    public List<JSONObject> events() {
        return events;
    }

    public void close() {
        server.stop(0);
    }
}
