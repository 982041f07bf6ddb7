package provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.java_websocket.WebSocket;
import com.alipay.api.java_websocket.handshake.ClientHandshake;
import com.alipay.api.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in of the Spark chat WebSocket endpoint, on loopback. It checks the signed URL (api key,
 * and the HMAC-SHA256 signature of "host date request-line" with the api secret) and answers a
 * request with frames made from the last user text: header.status 0, 1, ... and 2 on the last
 * frame, which also carries payload.usage. A bad signature is answered with an error frame.
 */
public class SparkProviderServer extends WebSocketServer {

    private static final Pattern AUTH_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final String apiKey;
    private final String apiSecret;
    private final CountDownLatch started = new CountDownLatch(1);

    public SparkProviderServer(String apiKey, String apiSecret) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        start();
        started.await();
    }

    public String url(String path) {
        return "ws://127.0.0.1:" + getPort() + path;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("spark provider open " + handshake.getResourceDescriptor());
        // A bad signature is only noted here, so the socket still opens and the refusal comes
        // later as an error frame; the real Spark service refuses the handshake itself.
        conn.setAttachment(checkSignature(handshake.getResourceDescriptor()));
    }

    /** Returns why the signed URL is refused, or null when it is good. */
    private String checkSignature(String resource) {
        URI uri = URI.create(resource);
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (query.get("authorization") == null || query.get("date") == null) {
            return "authorization and date are required";
        }
        Map<String, String> auth = new HashMap<>();
        Matcher matcher = AUTH_FIELD.matcher(new String(Base64.getDecoder().decode(query.get("authorization")), StandardCharsets.UTF_8));
        while (matcher.find()) {
            auth.put(matcher.group(1), matcher.group(2));
        }
        if (!apiKey.equals(auth.get("api_key"))) {
            return "invalid api_key";
        }
        // The host is taken from the query string and the date's age is never checked, while the
        // real service signs against its own host and refuses a stale date.
        String text = "host: " + query.get("host") + "\ndate: " + query.get("date") + "\nGET " + uri.getPath() + " HTTP/1.1";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(auth.get("signature")) ? null : "HMAC signature does not match";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        String error = conn.getAttachment();
        if (error != null) {
            JSONObject header = new JSONObject();
            header.put("code", 11200);
            header.put("message", error);
            header.put("status", 2);
            conn.send(new JSONObject(Map.of("header", header)).toJSONString());
            return;
        }
        JSONArray texts = JSON.parseObject(message).getJSONObject("payload").getJSONObject("message").getJSONArray("text");
        String last = "";
        for (int i = 0; i < texts.size(); i++) {
            if ("user".equals(texts.getJSONObject(i).getString("role"))) {
                last = texts.getJSONObject(i).getString("content");
            }
        }
        String[] words = ("echo: " + last).split(" ");
        for (int i = 0; i < words.length; i++) {
            int status = i == words.length - 1 ? 2 : Math.min(i, 1);
            JSONObject header = new JSONObject();
            header.put("code", 0);
            header.put("message", "Success");
            header.put("status", status);
            JSONObject text = new JSONObject();
            text.put("role", "assistant");
            text.put("content", i == 0 ? words[i] : " " + words[i]);
            JSONObject choices = new JSONObject();
            choices.put("status", status);
            choices.put("seq", i);
            choices.put("text", new JSONArray(List.of(text)));
            JSONObject payload = new JSONObject();
            payload.put("choices", choices);
            if (status == 2) {
                payload.put("usage", JSON.parseObject("{\"text\":{\"completion_tokens\":" + words.length + "}}"));
            }
            JSONObject frame = new JSONObject();
            frame.put("header", header);
            frame.put("payload", payload);
            conn.send(frame.toJSONString());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("spark provider error " + ex);
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
