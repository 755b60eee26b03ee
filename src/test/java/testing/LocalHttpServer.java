/*
 * Gives tests a real HTTP endpoint. answer sets a status, body and delay for each path; a single
 * context on "/" serves every request, first recording its body, headers and query, then replying;
 * url builds addresses from the bound port. The answer map is concurrent, so answers can change
 * while the server runs; close stops it without waiting.
 */
package testing;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A local HTTP server on 127.0.0.1 and a free port; it answers each path with a set status and body. */
public class LocalHttpServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Each value is {status, body, delayMs}, in that order, and the handler casts it back in that
     * order.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /**
     * Keyed by path. A new request to the same path overwrites the entry.
     */
    public final Map<String, String> lastBody = new ConcurrentHashMap<>();
    /**
     * Header names are lowercased and only the first value of each is kept, across all paths.
     */
    public final Map<String, String> lastHeaders = new ConcurrentHashMap<>();
    /**
     * Unlike lastBody, this field is not per path: it holds the query of the most recent request,
     * and null when that request had none.
     */
    public volatile String lastQuery;

    public LocalHttpServer() throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            lastQuery = exchange.getRequestURI().getQuery();
            try (InputStream in = exchange.getRequestBody()) {
                lastBody.put(path, read(in));
            }
            exchange.getRequestHeaders().forEach((k, v) -> lastHeaders.put(k.toLowerCase(), v.get(0)));
            // A path with no answer gets 404 and "not found" without delay.
            Object[] answer = answers.getOrDefault(path, new Object[] {404, "not found", 0L});
            try {
                // The delay comes before any header is sent, so a client sees a slow server. An
                // interrupt cuts the delay short, but the answer is still sent.
                Thread.sleep((Long) answer[2]);
            } catch (InterruptedException ignored) {
            }
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // For HttpServer, -1 means no body at all; any other value is a fixed content length.
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Answers path with status and body after delayMs. */
    public LocalHttpServer answer(String path, int status, String body, long delayMs) {
        answers.put(path, new Object[] {status, body, delayMs});
        return this;
    }

    public String url(String path) {
        // The port is read from the live server, so the URL matches the port picked when the
        // server bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
