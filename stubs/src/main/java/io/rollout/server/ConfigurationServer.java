// Stand-in for the configuration server (the real one can't be had): a JDK HttpServer on 127.0.0.1
// that serves configuration documents by api key at /config/<key> and records what it is asked,
// pairing requests (/pair/...) with their bodies among them.
package io.rollout.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationServer {
    private final HttpServer server;
    private final Map<String, String> configurations = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private ConfigurationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on an ephemeral port. */
    public static ConfigurationServer start() throws IOException {
        return new ConfigurationServer();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setConfiguration(String apiKey, String json) {
        configurations.put(apiKey, json);
    }

    /** Each request as "METHOD uri", followed by " body" where it had one. */
    public List<String> getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        String answer = path.startsWith("/config/") ? configurations.get(path.substring("/config/".length()))
                : path.startsWith("/pair/") ? "{}" : null;
        byte[] bytes = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
