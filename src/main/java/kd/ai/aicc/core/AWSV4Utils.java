/*
 * Signs one POST with AWS Signature Version 4 and returns the X-Amz-Date and Authorization
 * headers. authHeader builds a canonical request from the path, query, host, UTC time and a
 * SHA-256 of the payload. It hashes that into the string to sign and signs it with a key derived
 * by four chained HMACs. Host, time and payload are all signed, so the caller must send exactly
 * this payload and host together with the returned date.
 */
package kd.ai.aicc.core;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TimeZone;

import kd.bos.exception.KDBizException;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * AWS Signature Version 4 for a JSON POST: the region and service come from the endpoint host
 * ("bedrock-runtime.us-east-1.amazonaws.com" gives us-east-1 and bedrock; any other host signs
 * for us-east-1 and bedrock), and host and x-amz-date are the signed headers.
 */
public class AWSV4Utils {

    private static final String ALGORITHM = "AWS4-HMAC-SHA256";
    private static final String SIGNED_HEADERS = "host;x-amz-date";

    private AWSV4Utils() {
    }

    public static Map<String, String> authHeader(String url, String ak, String sk, String payload) {
        URI uri = URI.create(url);
        String[] hostParts = uri.getHost().split("\\.");
        boolean awsHost = hostParts.length >= 4 && uri.getHost().endsWith(".amazonaws.com");
        String service = awsHost ? hostParts[0].replace("-runtime", "") : "bedrock";
        String region = awsHost ? hostParts[1] : "us-east-1";
        String host = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String amzDate = format.format(new Date());
        String dateStamp = amzDate.substring(0, 8);

        // A null payload is hashed as the empty string. The blank line closes the header block,
        // and the query is used just as it appears in the URL.
        String canonicalRequest = "POST\n" + canonicalUri(uri.getRawPath()) + "\n"
                + (uri.getRawQuery() == null ? "" : uri.getRawQuery()) + "\n"
                + "host:" + host + "\n" + "x-amz-date:" + amzDate + "\n\n"
                + SIGNED_HEADERS + "\n" + DigestUtils.sha256Hex(payload == null ? "" : payload);
        String scope = dateStamp + "/" + region + "/" + service + "/aws4_request";
        String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n" + DigestUtils.sha256Hex(canonicalRequest);
        String signature;
        try {
            byte[] key = Utils.hmacSHA256(dateStamp, ("AWS4" + sk).getBytes(StandardCharsets.UTF_8));
            key = Utils.hmacSHA256(region, key);
            key = Utils.hmacSHA256(service, key);
            key = Utils.hmacSHA256("aws4_request", key);
            signature = Utils.bytesToHex(Utils.hmacSHA256(stringToSign, key));
        } catch (Exception e) {
            throw new KDBizException(Constant.HMACSHA256_ERROR);
        }
        Map<String, String> headers = new HashMap<>(4);
        headers.put("X-Amz-Date", amzDate);
        headers.put("Authorization", String.format("%s Credential=%s/%s, SignedHeaders=%s, Signature=%s",
                ALGORITHM, ak, scope, SIGNED_HEADERS, signature));
        return headers;
    }

    /**
     * Each segment of the path as sent is URI-encoded once more, as the rules ask of every service
     * but S3.
     */
    private static String canonicalUri(String rawPath) {
        if (rawPath == null || rawPath.isEmpty()) {
            return "/";
        }
        StringJoiner joiner = new StringJoiner("/");
        // The -1 limit keeps empty segments, so "/a/" splits and rejoins as "/a/".
        for (String segment : rawPath.split("/", -1)) {
            // The raw path is already percent-encoded, so its '%' is escaped again: segment
            // "a%20b" becomes "a%2520b".
            joiner.add(uriEncode(segment));
        }
        return joiner.toString();
    }

    private static String uriEncode(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            // Masking gives a value from 0 to 255, so each UTF-8 byte is escaped on its own: "é"
            // becomes "%C3%A9".
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", (int) c));
            }
        }
        return sb.toString();
    }
}
