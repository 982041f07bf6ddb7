/*
 * No API key or Authorization header is checked anywhere here, while the real chat-completion
 * services refuse a call without a valid key.
 */
package provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in of the model providers' HTTP endpoints, on loopback. A JSON POST is a chat call,
 * answered in the common chat-completion shape with a reply made from the last message, or as SSE
 * "data:" lines when "stream" is true. A form POST with client_id/client_secret answers a token,
 * a GET with clientId/clientSecret answers an access_Token. A path ending in /status/NNN answers
 * that HTTP status, one ending in /html an HTML page. Each request is logged and kept.
 */
public class ChatProviderServer implements AutoCloseable {

    /** A request as the provider received it. */
    public static final class Request {
        public final String method;
        public final String uri;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(String method, String uri, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            List<String> values = headers.get(name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase());
            return values == null ? null : values.get(0);
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ChatProviderServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "chat-provider");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        String uri = exchange.getRequestURI().toString();
        System.out.println("provider " + method + " " + uri + " headers " + exchange.getRequestHeaders().keySet());
        requests.add(new Request(method, uri, exchange.getRequestHeaders(), body));
        String path = exchange.getRequestURI().getPath();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (path.matches(".*/status/\\d{3}")) {
            int status = Integer.parseInt(path.substring(path.length() - 3));
            send(exchange, status, "application/json", "{\"error\":{\"message\":\"status " + status + "\"}}");
        } else if (path.endsWith("/html")) {
            send(exchange, 200, "text/html", "<!doctype html><html><body>sign in</body></html>");
        } else if ("GET".equals(method)) {
            send(exchange, 200, "application/json", token(form(exchange.getRequestURI().getRawQuery()), "clientId", "clientSecret", "access_Token"));
        } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
            send(exchange, 200, "application/json", token(form(body), "client_id", "client_secret", "access_token"));
        } else {
            chat(exchange, JSON.parseObject(body));
        }
    }

    private static String token(Map<String, String> params, String idKey, String secretKey, String tokenKey) {
        JSONObject result = new JSONObject();
        String clientId = params.get(idKey);
        // Any non-empty id and secret get a token; the secret is never compared, unlike real token
        // endpoints, which refuse an unknown client or a wrong secret.
        if (clientId == null || clientId.isEmpty() || params.get(secretKey) == null || params.get(secretKey).isEmpty()) {
            result.put("error_description", idKey + " and " + secretKey + " are required");
        } else {
            result.put(tokenKey, "token-" + clientId + "-" + System.nanoTime());
            result.put("expires_in", 2592000);
        }
        return result.toJSONString();
    }

    private void chat(HttpExchange exchange, JSONObject request) throws IOException {
        JSONArray messages = request.getJSONArray("messages");
        // A body with no messages still gets an "echo: " reply here, where the real
        // chat-completion services reject it as a bad request.
        String last = messages == null || messages.isEmpty() ? "" : messages.getJSONObject(messages.size() - 1).getString("content");
        String reply = "echo: " + last;
        if (request.getBooleanValue("stream")) {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (String word : reply.split(" ")) {
                    JSONObject delta = new JSONObject();
                    delta.put("content", word + " ");
                    JSONObject choice = new JSONObject();
                    choice.put("index", 0);
                    choice.put("delta", delta);
                    JSONObject chunk = new JSONObject();
                    chunk.put("object", "chat.completion.chunk");
                    chunk.put("choices", new JSONArray(List.of(choice)));
                    streamLine(out, "data: " + chunk.toJSONString() + "\n\n");
                }
                streamLine(out, "data: [DONE]\n\n");
            }
            return;
        }
        JSONObject message = new JSONObject();
        message.put("role", "assistant");
        message.put("content", reply);
        JSONObject choice = new JSONObject();
        choice.put("index", 0);
        choice.put("message", message);
        choice.put("finish_reason", "stop");
        JSONObject response = new JSONObject();
        response.put("object", "chat.completion");
        response.put("model", request.getString("model"));
        response.put("choices", new JSONArray(List.of(choice)));
        send(exchange, 200, "application/json", response.toJSONString());
    }

    /** Each line is sent at once, a little apart, as a model streams its tokens. */
    private static void streamLine(OutputStream out, String line) throws IOException {
        out.write(line.getBytes(StandardCharsets.UTF_8));
        out.flush();
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : null);
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
