/*
 * Stand-in for the tracker server, which can't be had here. It serves only what the SDK calls:
 * GET /android-get-status and POST /track/<app>/<event>, both answered 200. Each event is printed
 * as one line (the app, the event and the form body's pairs, URL-decoded) and kept in `received`
 * for the tests. Run: java stubs/TrackerServer.java 8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackerServer {
    public record Event(String app, String name, Map<String, String> fields) {
    }

    public final List<Event> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Listens on 127.0.0.1 at the port, or at a free one when the port is 0. */
    public TrackerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/android-get-status", TrackerServer::answer);
        server.createContext("/track/", this::track);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void track(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/"); // "", "track", app, event
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        StringBuilder line = new StringBuilder(path[2] + " " + path[3]);

        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] keyValue = pair.split("=", 2);
            String key = URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8);
            String value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "";
            fields.put(key, value);
            line.append(' ').append(key).append('=').append(value);
        }

        received.add(new Event(path[2], path[3], fields));
        System.out.println(line);
        answer(exchange);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        TrackerServer tracker = new TrackerServer(Integer.parseInt(args[0]));
        System.out.println("Tracker stand-in listening on 127.0.0.1:" + tracker.port());
    }
}
