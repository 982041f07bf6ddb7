/*
 * Static helpers for outbound HTTP calls to model services and a platform API. They build a
 * short-lived Apache HttpClient with fixed timeouts and retries, attach one of several
 * authentication schemes as request headers, and send GET or POST requests, turning failures into
 * KDBizException or into an error map. The signing methods change the request passed in, and
 * several read its URI or take the exact body, so call them after the URI and body are final and
 * before execution. The Tencent helpers also rewrite the body and return it. Tenant lookup reads
 * the request context, optionally remapped through a JVM system property.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.aicc.core.domain.Config;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Holds only static members; the private constructor below blocks instantiation.
 */
public class Utils {

    private Utils() {
    }

    private static final Log log = LogFactory.getLog(Utils.class);

    private static final int CONNECTION_REQUEST_TIMEOUT = 300000;// 从连接池获取Connection的超时时间，单位毫秒。
    private static final int CONNECTION_TIMEOUT = 30000;// 设置连接超时时间，单位毫秒。
    private static final int SOCKET_TIMEOUT = 300000;// 请求获取数据的超时时间，单位毫秒。 如果访问一个接口，多少时间内无法返回数据，就直接放弃此次调用。
    /**
     * Passed to DefaultHttpRequestRetryHandler together with requestSentRetryEnabled=true, so a
     * request that was already fully sent can still be retried up to three times after an I/O
     * failure.
     */
    private static final int RETRY_COUNT = 3;
    private static final int MAX_CONN_TOTAL = 1000;
    private static final int MAX_CONN_PER_ROUTE = 1000;

    /**
     * Shared by every client from getClient: 30 s to open a connection and up to 300 s of socket
     * inactivity while reading a response.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(CONNECTION_TIMEOUT)
            .setSocketTimeout(SOCKET_TIMEOUT).build();


    /**
     * Builds a new client on every call with the shared timeouts and the retry handler; the caller
     * closes it.
     */
    public static CloseableHttpClient getClient() {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        httpClientBuilder.setDefaultRequestConfig(REQUEST_CONFIG);
        httpClientBuilder.setRetryHandler(new DefaultHttpRequestRetryHandler(RETRY_COUNT, true));
        return httpClientBuilder.build();
    }

    /**
     * 获取商业版实例编码
     *
     * @return 实例编码
     */
    public static String getProdInstCode() {
        // Returns null when the license product info has no prodInstCode entry.
        Map<String, String> info = LicenseServiceHelper.getProductInfo();
        return info.get("prodInstCode");

    }

    /**
     * Resolves the tenant id sent to remote services. It uses the context tenant id unless the
     * system property mc.tenant.ids holds a JSON array with an entry whose tenantnumber equals the
     * current tenant code. For example, with [{"tenantnumber":"t1","tenantid":"99"}] and tenant
     * code t1, it returns "99". An empty property, a null array or a null tenant code all fall
     * back to the context id.
     */
    public static String getTenantID() {
        String tenantId = RequestContext.get().getTenantId();
        String jsonStr = System.getProperty("mc.tenant.ids");
        if (StringUtils.isEmpty(jsonStr)) {
            return tenantId;
        }
        JSONArray jsonArray = JSON.parseArray(jsonStr);
        if (jsonArray == null) {
            return tenantId;
        }
        String tenantNum = RequestContext.get().getTenantCode();
        if (tenantNum == null) {
            return tenantId;
        }
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (!tenantNum.equals(jsonObject.getString("tenantnumber"))) {
                continue;
            }
            // The first entry whose tenantnumber matches decides the lookup: a non-empty tenantid
            // is returned, and an empty one ends the search via the break below, so any later
            // duplicate entries for the same tenant number are never checked.
            String val = jsonArray.getJSONObject(i).getString("tenantid");
            if (StringUtils.isNotEmpty(val)) {
                return val;
            }
            break;
        }
        return tenantId;
    }


    /**
     * Computes HMAC-SHA1 over originalText, with both key and text encoded in the Constant.UTF8
     * charset, and returns the MAC as Base64. Every exception, including one caused by a null
     * argument inside the try, is logged and rethrown as KDBizException with the cause's message
     * appended.
     */
    public static String base64HmacSha1(String originalText, String secretKey) {
        String encode = Constant.UTF8;
        String signType = "HmacSHA1";
        try {
            Mac hmac = Mac.getInstance(signType);
            hmac.init(new SecretKeySpec(secretKey.getBytes(encode), signType));
            byte[] hash = hmac.doFinal(originalText.getBytes(encode));

            return Base64.encodeBase64String(hash);
        } catch (Exception e) {
            log.error("签名错误", e);
            throw new KDBizException("签名错误" + e.getMessage());
        }
    }

    /**
     * hmacSHA256转hex字符串
     *
     * @param plainText  明文
     * @param secret     密钥
     * @param encodeType 字符集
     * @return hmacSHA256结果
     * @throws NoSuchAlgorithmException 不支持HmacSHA256算法
     * @throws InvalidKeyException      secret key 是否合法
     */
    public static String hmacSHA256(String plainText, String secret, Charset encodeType)
            throws NoSuchAlgorithmException, InvalidKeyException {
        // The charset decides the key bytes, so the same secret signs differently when it has
        // non-ASCII characters: openApiSign passes ISO-8859-1 and getKingdeeHeader passes UTF-8.
        // The result is a 64-character lowercase hex string.
        byte[] keyBytes = secret.getBytes(encodeType);
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signingKey);
        return bytesToHex(mac.doFinal(plainText.getBytes(encodeType)));
    }

    /**
     * Byte-key variant that returns the raw 32-byte MAC instead of hex. The data is always encoded
     * as UTF-8, and every failure is passed to the caller as a checked Exception.
     */
    public static byte[] hmacSHA256(String data, byte[] key)
            throws Exception {
        Mac sha256Hmac = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256");
        sha256Hmac.init(secretKey);
        return sha256Hmac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * byte[] 转 字符串
     *
     * @param bytes byte数组
     * @return 十六进制字符串
     */
    public static String bytesToHex(byte[] bytes) {
        // Each byte becomes two lowercase hex digits, and the formatter maps negative bytes into
        // 0–255. For example, {0x0A, -1} gives "0aff". An empty array gives "".
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    /**
     * Adds the OpenApiAuth mode header and the proxy user secret, then a random UUID nonce and a
     * second-precision timestamp in the JVM default time zone. The signature is the hex
     * HMAC-SHA256 of requestParamStr+timestamp+nonce. The same nonce and timestamp strings are
     * both sent and signed, so the receiver can recompute the signature. api2PostRequest passes an
     * empty string here, so for it only the timestamp and nonce are signed.
     */
    public static void openApiSign(HttpUriRequest httpPost, String requestParamStr, String secretKey, String proxyUserSecretKey) {
        httpPost.addHeader("OpenApiAuth", "2");
        httpPost.addHeader("openApiSign", proxyUserSecretKey);
        String nonce = UUID.randomUUID().toString();
        httpPost.addHeader("signatureNonce", nonce);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = simpleDateFormat.format(new Date());
        httpPost.addHeader("timestamp", timestamp);
        try {
            // String.format turns a null requestParamStr into the text "null" inside the signed
            // string.
            String signature = Utils.hmacSHA256(String.format("%s%s%s", requestParamStr, timestamp, nonce), secretKey, StandardCharsets.ISO_8859_1);
            httpPost.addHeader("signature", signature);
        } catch (Exception e) {
            // The underlying exception is dropped, so only the constant message reaches the
            // caller.
            throw new KDBizException(Constant.HMACSHA256_ERROR);
        }
    }

    /**
     * Sends the secret as a standard Bearer token, with no signing.
     */
    public static void oAuth2Token(HttpUriRequest httpPost, String secretKey) {
        httpPost.addHeader("Authorization", String.format("Bearer %s", secretKey));
    }

    /**
     * Sends the secret unchanged in an api-key header.
     */
    public static void azureApiKeyToken(HttpUriRequest httpPost, String secretKey) {
        httpPost.addHeader("api-key", secretKey);
    }

    /**
     * Reads the URL from the request at call time, so the URI must already be final. The payload
     * passed in must be the exact body that will be sent, because AWSV4Utils signs over it. Every
     * returned header is added to the request.
     */
    public static void awsSignV4(HttpUriRequest httpPost, String ak, String sk, String payload) {
        String url = httpPost.getURI().toString();
        Map<String, String> headers = AWSV4Utils.authHeader(url, ak, sk, payload);
        for (Map.Entry<String, String> item : headers.entrySet()) {
            httpPost.addHeader(item.getKey(), item.getValue());
        }
    }

    /**
     * Sends the secret both as a Bearer token and in a secretKey header, plus tenant id,
     * URL-encoded tenant code, timestamp and nonce. The signature is the hex HMAC-SHA256 of
     * requestBody+timestamp+nonce with a UTF-8 key, so requestBody must match the entity that is
     * actually sent.
     */
    public static void getKingdeeHeader(HttpUriRequest httpPost, String secretKey, String requestBody) {
        httpPost.addHeader("Authorization", String.format("Bearer %s", secretKey));
        String nonce = UUID.randomUUID().toString();
        httpPost.addHeader("signatureNonce", nonce);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = simpleDateFormat.format(new Date());
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String tenantName = null;
        try {
            // URL-encoded because a tenant code may hold characters, such as Chinese, that cannot
            // go raw into a header value.
            tenantName = URLEncoder.encode(rc.getTenantCode(), StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            log.error("header头信息中文转码异常");
            e.printStackTrace();
        }
        httpPost.addHeader("tenantId", tenantId);
        httpPost.addHeader("tenantName", tenantName);
        httpPost.addHeader("timestamp", timestamp);
        httpPost.addHeader("secretKey", secretKey);
        try {
            String signature = Utils.hmacSHA256(String.format("%s%s%s", requestBody, timestamp, nonce), secretKey, StandardCharsets.UTF_8);
            httpPost.addHeader("signature", signature);
        } catch (Exception e) {
            throw new KDBizException(Constant.HMACSHA256_ERROR);
        }
    }

    public static void awsSignV4(HttpPost request, Instance instance, Task task, String requestBody) {
        if (instance.getService().getNumber().equals("AWS_ANTHROPIC_CLAUDE_MESSAGES")) {
            String modelId = instance.getContextUrl();
            String contextUrl = "";
            if (task.isStream() && instance.getService().isSupportStream()) {
                contextUrl = String.format("/model/%s/invoke-with-response-stream", modelId);
            } else {
                contextUrl = String.format("/model/%s/invoke", modelId);
            }
            String url = String.format("%s://%s:%s%s", instance.getProtocol().toLowerCase(Locale.ENGLISH), instance.getHost(), instance.getPort(), contextUrl);
            request.setURI(URI.create(url));
        }
        awsSignV4(request, instance.getClientId(), instance.getSecretKey(), requestBody);
    }

    /**
     * Adds app_id, secret_id, timestamp and expired to the JSON payload, then signs the augmented
     * body, so the caller must send the returned string and not the original payload. A missing
     * appIdString becomes 0, which is replaced by the built-in default. A non-numeric value throws
     * NumberFormatException before the credentials are checked.
     */
    public static String tencentAuthV1(HttpUriRequest httpPost, String appIdString, String secretId, String secretKey, String payload) {
        Long appId = StringUtils.isEmpty(appIdString) ? 0 : Long.parseLong(appIdString);
        if (appId == 0L) {
            appId = 1318573568L;
        }
        if (StringUtils.isEmpty(secretId) || StringUtils.isEmpty(secretKey)) {
            log.error("auth信息不能为空(appId、secretId、secretKey)");
            throw new KDBizException("auth信息不能为空");
        }
        JSONObject requestBody = JSON.parseObject(payload);

        requestBody.put("app_id", appId);
        requestBody.put("secret_id", secretId);
        // Timestamp is the current epoch second plus 10000, and expiry is one day after that. For
        // example, now=1,000,000 gives timestamp 1,010,000 and expired 1,096,400.
        long timestamp = System.currentTimeMillis() / 1000 + 10000L;
        requestBody.put("timestamp", timestamp);
        requestBody.put("expired", timestamp + 24 * 60 * 60L);

        String url = httpPost.getURI().toString();
        Map<String, String> headers = TencentAuthUtils.authHeaderV1(url, secretKey, requestBody);
        for (Map.Entry<String, String> item : headers.entrySet()) {
            httpPost.addHeader(item.getKey(), item.getValue());
        }
        log.info("tencent:requestBody{}", requestBody);
        return requestBody.toString();
    }

    /**
     * Signs with a fixed API version and action and returns the body re-serialized from the parsed
     * object. Unlike V1 it does not throw when signing fails: it logs and returns null and adds no
     * headers, so callers must check for null.
     */
    public static String tencentAuthV3(HttpUriRequest httpPost, String secretId, String secretKey, String payload) {
        if (StringUtils.isEmpty(secretId) || StringUtils.isEmpty(secretKey)) {
            log.error("auth信息不能为空(secretId、secretKey)");
            throw new KDBizException("auth信息不能为空");
        }
        JSONObject requestBody = JSON.parseObject(payload);
        String url = httpPost.getURI().toString();
        String version = "2023-09-01";
        String action = "ChatCompletions";

        Map<String, String> headers = null;
        try {
            headers = TencentAuthUtils.authHeaderV3(url, secretId, secretKey, requestBody, version, action);
        } catch (Exception e) {
            log.error("tencentV3构建认证失败", e);
            return null;
        }
        for (Map.Entry<String, String> item : headers.entrySet()) {
            httpPost.addHeader(item.getKey(), item.getValue());
        }
        log.info("tencentV3:requestBody{}", requestBody);
        return requestBody.toString();
    }

    /**
     * Posts a JSON body to the configured public cloud server URL plus contextUrl, signed by
     * openApiSign. The result map always holds an error code, plus the message on failure or the
     * data on success. I/O errors are mapped into the map rather than thrown.
     */
    public static Map<String, Object> api2PostRequest(Config config, String contextUrl, String requestBodyStr) {
        HttpPost httpPost = new HttpPost();
        String host = config.getPublicCloudServerUrl();
        String url = String.format("%s%s", host, contextUrl);
        httpPost.setURI(URI.create(url));
        httpPost.setEntity(new StringEntity(requestBodyStr, ContentType.APPLICATION_JSON));
        openApiSign(httpPost, "", config.getSecretKey(), config.getProxyUserSecretKey());
        Map<String, Object> result = new HashMap<>();
        // Try-with-resources closes the response and then the client, so a new client is built and
        // discarded for each call.
        try (CloseableHttpClient client = Utils.getClient(); CloseableHttpResponse httpResponse = client.execute(httpPost)) {
            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
            HttpEntity entity = httpResponse.getEntity();
            String resp = EntityUtils.toString(entity, Constant.UTF8);
            // A 200 status alone is not enough: a body starting with Constant.HTML_TAG is handled
            // as an HTTP error, like any non-200 status.
            if (HttpStatus.SC_OK == httpStatusCode && !resp.startsWith(Constant.HTML_TAG)) {
                JSONObject resultObj = JSON.parseObject(resp);
                String errCode = resultObj.getString(Constant.RESULT_ERROR_CODE);
                result.put(Constant.RESULT_ERROR_CODE, errCode);
                // 0代表正常结果
                if (!Constant.OK.equalsIgnoreCase(errCode)) {
                    result.put(Constant.RESULT_MESSAGE, resultObj.getString(Constant.RESULT_MESSAGE));
                } else {
                    result.put(Constant.RESULT_DATA, resultObj.get(Constant.RESULT_DATA));
                }
            } else {
                String errMsg = String.format("httpcode:%s,message:%s", httpStatusCode, resp);
                ErrorCode errorCode = Constant.httpError(url, errMsg);
                result.put(Constant.RESULT_ERROR_CODE, errorCode.getCode());
                result.put(Constant.RESULT_MESSAGE, errorCode.getMessage());
            }
            return result;
        } catch (IOException e) {
            log.error(e);
            ErrorCode errorCode = Constant.httpError(url, e.getMessage());
            result.put(Constant.RESULT_ERROR_CODE, errorCode.getCode());
            result.put(Constant.RESULT_MESSAGE, errorCode.getMessage());
            return result;
        }
    }

    /**
     * Sends bodyMap as a UTF-8 form body, or no body when it is null. It returns the response text
     * whatever the HTTP status is, and only I/O failures become KDBizException. The User-Agent is
     * written into the caller's own header map and overrides any value already there.
     */
    public static String postByUrlEncodedForm(String url, Map<String, String> headerMap, Map<String, String> bodyMap) {
        HttpPost httppost = new HttpPost(url);
        if (headerMap == null) {
            headerMap = new HashMap<>();
        }
        headerMap.put("User-Agent", "java/ai");
        for (Map.Entry<String, String> item : headerMap.entrySet()) {
            httppost.setHeader(item.getKey(), item.getValue());
        }

        if (bodyMap != null) {
            List<NameValuePair> pairList = new ArrayList<>();
            for (Map.Entry<String, String> entry : bodyMap.entrySet()) {
                NameValuePair pair = new BasicNameValuePair(entry.getKey(), entry.getValue());
                pairList.add(pair);
            }
            HttpEntity entity = new UrlEncodedFormEntity(pairList, StandardCharsets.UTF_8);
            httppost.setEntity(entity);
        }
        try (CloseableHttpClient client = Utils.getClient(); CloseableHttpResponse response = client.execute(httppost)) {
            HttpEntity entity = response.getEntity();
            return EntityUtils.toString(entity, Constant.UTF8);
        } catch (IOException e) {
            throw new KDBizException(Constant.httpError(url, e.getMessage()));
        }

    }

    /**
     * GET that returns the body only on HTTP 200. Other statuses log the body and throw, and a
     * missing entity also throws. URIBuilder rejects a malformed URL up front with KDBizException.
     * The caller's header map is changed the same way as in postByUrlEncodedForm.
     */
    public static String doGet(String url, Map<String, String> headerMap) {
        HttpGet httpGet = null;
        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            httpGet = new HttpGet(uriBuilder.build());
        } catch (URISyntaxException e) {
            log.error("url组装错误", e);
            throw new KDBizException("url组装错误");
        }
        // Declared outside the try-with-resources, so the response is closed in the finally block,
        // after the client has already been closed.
        CloseableHttpResponse response = null;
        String result = "";
        if (headerMap == null) {
            headerMap = new HashMap<>();
        }
        headerMap.put("User-Agent", "java/ai");
        for (Map.Entry<String, String> item : headerMap.entrySet()) {
            httpGet.setHeader(item.getKey(), item.getValue());
        }

        try (CloseableHttpClient client = Utils.getClient()) {
            response = client.execute(httpGet);
            int httpCode = response.getStatusLine().getStatusCode();
            if (httpCode != HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                result = EntityUtils.toString(entity, StandardCharsets.UTF_8);
                EntityUtils.consume(entity);
                log.error("http err code {} ,result {}", httpCode, result);
                // KDBizException is not an IOException, so it skips the catch below and leaves the
                // method after the finally block has closed the response.
                throw new KDBizException(Constant.httpError(url, "http get http code" + httpCode));
            }
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                log.error("返回结果为空" + response);
                throw new KDBizException(Constant.httpError(url, "http get return null"));
            }
            result = EntityUtils.toString(entity, StandardCharsets.UTF_8);
            EntityUtils.consume(entity);
        } catch (IOException e) {
            log.error(e);
            throw new KDBizException(Constant.httpError(url, "http get io exception " + e.getMessage()));
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                log.error("http get response close err", e);
            }
        }
        return result;
    }

    // 检验是私有云还是公有云，当前固定返回私有云
    public static DeployMethod checkLicenseType() {
        return DeployMethod.PRIVATE_CLOUND;
    }


}
