/*
 * Stand-in for the servers the project talks to: the overlay API, the report collector, the
 * resource CDN and the feature-flag service. It is not any of them; it answers from a data folder
 * on this machine, on 127.0.0.1 and a free port:
 *   GET  /x/api/umav1/game/get_function_status?access_key=K  -> <root>/umav/status/K.json
 *   GET  /x/api/umav1/story/detail?story_id=S                -> <root>/umav/story/S.json
 *   POST .../collector/api/report  -> 400 unless L-Sign is Base64(SHA-256(body)), 503 while not
 *                                     accepting; each accepted batch is kept and printed
 *   GET/HEAD any other path        -> the file <root>/<path>; "Range: bytes=N-" or "bytes=N-M"
 *                                     gives 206, a start past the end 416, a missing file 404
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    static {
        // A client that speaks TLS to this plain-HTTP server (the downloader's https rescue) sends no
        // request line; drop such a connection after a second instead of letting both sides wait.
        if (System.getProperty("sun.net.httpserver.maxReqTime") == null) {
            System.setProperty("sun.net.httpserver.maxReqTime", "1");
        }
    }

    private final File root;
    private final HttpServer server;
    private final List<String> reportBatches = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile boolean collectorAccepting = true;

    public StandInServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** "http://127.0.0.1:port", no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bodies of the report batches the collector accepted, oldest first. */
    public List<String> reportBatches() {
        return reportBatches;
    }

    /** Each request as "METHOD /path?query [Range]", oldest first. */
    public List<String> requests() {
        return requests;
    }

    /** While false the collector answers 503 and keeps nothing. */
    public void setCollectorAccepting(boolean accepting) {
        collectorAccepting = accepting;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(method + " " + exchange.getRequestURI() + (range == null ? "" : " " + range));
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(method) && path.endsWith("/collector/api/report")) {
                collect(exchange);
            } else if (path.equals("/x/api/umav1/game/get_function_status")) {
                sendFile(exchange, new File(root, "umav/status/" + query.get("access_key") + ".json"), null);
            } else if (path.equals("/x/api/umav1/story/detail")) {
                sendFile(exchange, new File(root, "umav/story/" + query.get("story_id") + ".json"), null);
            } else {
                sendFile(exchange, new File(root, path), range);
            }
        } finally {
            exchange.close();
        }
    }

    private void collect(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String sign = exchange.getRequestHeaders().getFirst("L-Sign");
        int status;
        if (!collectorAccepting) {
            status = 503;
        } else if (!sha256Base64(body).equals(sign)) {
            status = 400;
        } else {
            String text = new String(body, StandardCharsets.UTF_8);
            reportBatches.add(text);
            System.out.println("[collector] " + text);
            status = 200;
        }
        send(exchange, status, "{}".getBytes(StandardCharsets.UTF_8));
    }

    private void sendFile(HttpExchange exchange, File file, String range) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            if (start >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type",
                file.getName().endsWith(".json") ? "application/json" : "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                count -= read;
            }
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String sha256Base64(byte[] body) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
