/*
 * Builds Tencent Cloud signing headers for a JSON POST. authHeaderV1 returns only an Authorization
 * header. authHeaderV3 hashes the body into a canonical request, signs it with a key derived by
 * three chained HMACs, and returns five headers. Both methods sign the body the caller passes, so
 * the request must send the same fields and, for V3, the exact text of body.toString().
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Tencent Cloud signing. V1 signs the sorted body fields with HMAC-SHA1; V3 is TC3-HMAC-SHA256
 * with the service taken from the first label of the host.
 */
public class TencentAuthUtils {

    /**
     * This value is both signed and sent as Content-Type, so the two cannot differ.
     */
    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private TencentAuthUtils() {
    }

    /**
     * Signs "host/path?k1=v1&k2=v2" with the fields sorted by name; an object or array field is
     * written as its JSON text.
     */
    public static Map<String, String> authHeaderV1(String url, String secretKey, JSONObject body) {
        URI uri = URI.create(url);
        StringJoiner params = new StringJoiner("&");
        // TreeMap sorts the names case-sensitively, and values are not URL-encoded: the body
        // {"b":2,"a":"x y"} signs as "a=x y&b=2".
        for (Map.Entry<String, Object> entry : new TreeMap<>(body).entrySet()) {
            params.add(entry.getKey() + "=" + entry.getValue());
        }
        // The raw authority keeps any port, as in "host:8080".
        String text = uri.getRawAuthority() + uri.getRawPath() + "?" + params;
        Map<String, String> headers = new HashMap<>(2);
        headers.put("Authorization", Utils.base64HmacSha1(text, secretKey));
        return headers;
    }

    public static Map<String, String> authHeaderV3(String url, String secretId, String secretKey, JSONObject body,
            String version, String action) throws Exception {
        URI uri = URI.create(url);
        String host = uri.getRawAuthority();
        String service = uri.getHost().split("\\.")[0];
        // The date is taken from the same second as the timestamp, so the two agree even across
        // UTC midnight.
        long timestamp = System.currentTimeMillis() / 1000;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = format.format(new Date(timestamp * 1000));

        String signedHeaders = "content-type;host";
        // The path is always "/" and the query is always empty, whatever the URL holds.
        String canonicalRequest = "POST\n/\n\n" + "content-type:" + CONTENT_TYPE + "\nhost:" + host + "\n\n"
                + signedHeaders + "\n" + DigestUtils.sha256Hex(body.toString());
        String scope = date + "/" + service + "/tc3_request";
        String stringToSign = "TC3-HMAC-SHA256\n" + timestamp + "\n" + scope + "\n" + DigestUtils.sha256Hex(canonicalRequest);
        // Unlike in AWSV4Utils, a failing HMAC is not wrapped here; the exception leaves through
        // throws Exception.
        byte[] secretDate = Utils.hmacSHA256(date, ("TC3" + secretKey).getBytes(StandardCharsets.UTF_8));
        byte[] secretService = Utils.hmacSHA256(service, secretDate);
        byte[] secretSigning = Utils.hmacSHA256("tc3_request", secretService);
        String signature = Utils.bytesToHex(Utils.hmacSHA256(stringToSign, secretSigning));

        Map<String, String> headers = new HashMap<>(8);
        headers.put("Authorization", String.format("TC3-HMAC-SHA256 Credential=%s/%s, SignedHeaders=%s, Signature=%s",
                secretId, scope, signedHeaders, signature));
        headers.put("Content-Type", CONTENT_TYPE);
        headers.put("X-TC-Action", action);
        headers.put("X-TC-Timestamp", String.valueOf(timestamp));
        headers.put("X-TC-Version", version);
        return headers;
    }
}
