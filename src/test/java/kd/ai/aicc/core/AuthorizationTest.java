/*
 * Runs each auth type end to end against a local ChatProviderServer, which is started once for the
 * whole class. instance() seeds a service whose single instance uses the given type and points at
 * the provider. send() wraps a body in a new task, sends the HttpPost built by
 * Authorization.createPost and returns what the provider recorded. The provider's request list is
 * never cleared, so every check reads from its end.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kd.ai.aicc.core.dao.ServiceDao;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import provider.ChatProviderServer;

/** Each auth type's request, built by Authorization.createPost, reaches the provider signed. */
class AuthorizationTest {

    /**
     * The first message's content is "hi", which the merge test reads back.
     */
    private static final String BODY = TestHost.chat("hi", false);
    private static ChatProviderServer provider;

    @BeforeAll
    static void startProvider() throws Exception {
        provider = new ChatProviderServer();
    }

    @AfterAll
    static void stopProvider() {
        provider.close();
    }

    @BeforeEach
    void context() {
        TestHost.context();
    }

    /** Seeds a service whose instance uses the auth type, and loads it as the dispatcher does. */
    private static Instance instance(String number, String authType, String clientId, String secretKey, String userSecretKey) {
        long serviceId = TestHost.service(number, false, 0, provider.url("/v1/chat"), 5, authType, clientId, secretKey, userSecretKey);
        // Points the token URL, protocol, host and port at the provider, and sets the model id
        // used in the rebuilt AWS path. The greedy ".*:" pattern strips everything through the
        // last colon, so a base URL ending in ":8080" yields 8080.
        DB.update(TestHost.AIDB, "UPDATE t_aicc_service_entryentity SET fauthurl = ?, fprotocol = 'HTTP', fhost = '127.0.0.1', fport = ?,"
                + " fcontexturl = 'anthropic.claude-v2' WHERE fparentid = ?",
                new Object[] {provider.url("/oauth/token"), Integer.parseInt(provider.url("").replaceAll(".*:", "")), serviceId});
        // Loading through ServiceDao gives decoded secrets and the instance's back-reference to
        // its Service, which send() relies on.
        return ServiceDao.getService(number).getInstances().get(0);
    }

    private static ChatProviderServer.Request send(Instance instance, String body) throws Exception {
        Task task = new Task();
        task.setId(TaskDao.genTaskID());
        task.setService(instance.getService());
        task.setRequestBody(body);
        HttpPost post = Authorization.createPost(instance, task);
        try (CloseableHttpResponse response = Utils.getClient().execute(post)) {
            assertEquals(200, response.getStatusLine().getStatusCode(), EntityUtils.toString(response.getEntity()));
        }
        // Token calls are recorded too, but they come first, so the last entry is this chat call.
        return provider.requests.get(provider.requests.size() - 1);
    }

    @Test
    void keyAndSignatureHeaders() throws Exception {
        // OAUTHTOKEN and APIKEY send the secret key unchanged, either as a Bearer token or as
        // "api-key".
        assertEquals("Bearer oauth-secret", send(instance("AUTH_OAUTH", "OAUTHTOKEN", null, "oauth-secret", null), BODY).header("Authorization"));
        assertEquals("azure-key", send(instance("AUTH_APIKEY", "APIKEY", null, "azure-key", null), BODY).header("api-key"));

        // API2SIGN sends the user secret key as openApiSign and signs only the timestamp plus the
        // nonce with the secret key; the body is not signed.
        ChatProviderServer.Request api2 = send(instance("AUTH_API2", "API2SIGN", null, "api-secret", "proxy-secret"), BODY);
        assertEquals("2", api2.header("OpenApiAuth"));
        assertEquals("proxy-secret", api2.header("openApiSign"));
        assertEquals(Utils.hmacSHA256(api2.header("timestamp") + api2.header("signatureNonce"), "api-secret", StandardCharsets.ISO_8859_1),
                api2.header("signature"));

        // KINGDEE, by contrast, signs the body, timestamp and nonce, in that order, as UTF-8.
        ChatProviderServer.Request kingdee = send(instance("AUTH_KINGDEE", "KINGDEE", null, "kd-secret", null), BODY);
        assertEquals("Bearer kd-secret", kingdee.header("Authorization"));
        assertEquals("tenant1", kingdee.header("tenantId"));
        assertEquals("demo", kingdee.header("tenantName"));
        assertEquals(Utils.hmacSHA256(kingdee.body + kingdee.header("timestamp") + kingdee.header("signatureNonce"), "kd-secret", StandardCharsets.UTF_8),
                kingdee.header("signature"));
    }

    @Test
    void tokensAreFetchedFromTheAuthUrlAndReused() throws Exception {
        Instance baidu = instance("AUTH_BAIDU", "BAIDU", "baidu-id", "baidu-secret", null);
        ChatProviderServer.Request first = send(baidu, BODY);
        // The token call comes just before the chat call, so it is second from the end.
        ChatProviderServer.Request tokenRequest = provider.requests.get(provider.requests.size() - 2);
        assertTrue(tokenRequest.body.contains("client_id=baidu-id"), tokenRequest.body);
        assertTrue(first.uri.startsWith("/v1/chat?access_token=token-baidu-id-"), first.uri);
        int requests = provider.requests.size();
        // A second send keeps the same URI and adds one request, not two, so the token was reused.
        assertEquals(first.uri, send(baidu, BODY).uri);
        assertEquals(requests + 1, provider.requests.size());

        ChatProviderServer.Request xmind = send(instance("AUTH_XMIND", "XMINDAI", "xmind-id", "xmind secret", null), BODY);
        ChatProviderServer.Request getToken = provider.requests.get(provider.requests.size() - 2);
        assertEquals("GET", getToken.method);
        // XMINDAI fetches its token by GET with query parameters; the space in the secret is
        // form-encoded as '+'.
        assertEquals("/oauth/token?clientId=xmind-id&clientSecret=xmind+secret", getToken.uri);
        assertTrue(xmind.header("Authorization").startsWith("Bearer token-xmind-id-"));

        Instance noSecret = instance("AUTH_BAIDU_BAD", "BAIDU", "baidu-id", null, null);
        KDBizException error = assertThrows(KDBizException.class, () -> send(noSecret, BODY));
        // Without a secret key, BAIDU auth fails with its own authentication error.
        assertEquals(Constant.baiduAuthenticationError("client_id and client_secret are required").getMessage(), error.getMessage());
    }

    @Test
    void cloudSignatures() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        // Scopes use the UTC day, so today's date is formatted in UTC here as well.
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        String today = day.format(new Date());

        ChatProviderServer.Request aws = send(instance("AUTH_AWS", "AWS_SIGN_V4", "aws-ak", "aws-sk", null), BODY);
        // The provider host is not under .amazonaws.com, so AWSV4Utils falls back to us-east-1 and
        // bedrock; 64 hex digits make up one SHA-256 HMAC.
        assertTrue(aws.header("Authorization").matches("AWS4-HMAC-SHA256 Credential=aws-ak/" + today
                + "/us-east-1/bedrock/aws4_request, SignedHeaders=host;x-amz-date, Signature=[0-9a-f]{64}"), aws.header("Authorization"));
        assertTrue(aws.header("X-Amz-Date").startsWith(today + "T"));
        // this service's URL is rebuilt from the instance's protocol, host, port and model id
        assertEquals("/model/anthropic.claude-v2/invoke", send(instance("AWS_ANTHROPIC_CLAUDE_MESSAGES", "AWS_SIGN_V4", "ak", "sk", null), BODY).uri);

        ChatProviderServer.Request v1 = send(instance("AUTH_TX_V1", "TENCENT_HUNYUAN_V1", "tx-id", "tx-key", null), BODY);
        JSONObject v1Body = JSON.parseObject(v1.body);
        // The V1 body must carry the fixed app_id, the client id as secret_id, and an expiry 86400
        // after its timestamp.
        assertEquals(1318573568L, v1Body.getLongValue("app_id"));
        assertEquals("tx-id", v1Body.getString("secret_id"));
        assertEquals(v1Body.getLongValue("timestamp") + 86400, v1Body.getLongValue("expired"));
        // A 20-byte SHA-1 HMAC comes to 28 Base64 characters, the last of which is a single '='
        // pad.
        assertTrue(v1.header("Authorization").matches("[A-Za-z0-9+/]{27}="), v1.header("Authorization"));

        ChatProviderServer.Request v3 = send(instance("AUTH_TX_V3", "TENCENT_HUNYUAN_PRO_V3", "tx-id", "tx-key", null), BODY);
        assertEquals("ChatCompletions", v3.header("X-TC-Action"));
        assertEquals("2023-09-01", v3.header("X-TC-Version"));
        assertTrue(v3.header("Authorization").matches("TC3-HMAC-SHA256 Credential=tx-id/\\d{4}-\\d\\d-\\d\\d/127/tc3_request,"
                + " SignedHeaders=content-type;host, Signature=[0-9a-f]{64}"), v3.header("Authorization"));

        ChatProviderServer.Request doubao = send(instance("AUTH_DOUBAO", "DOUBAO", "volc-ak", "volc-sk", null), BODY);
        // DOUBAO signs for region cn-north-1 and service "air".
        assertTrue(doubao.header("Authorization").startsWith("HMAC-SHA256 Credential=volc-ak/" + today + "/cn-north-1/air/request"),
                doubao.header("Authorization"));
        assertEquals("configured-model", JSON.parseObject(doubao.body).getString("model"));

        Instance missingKey = instance("AUTH_TX_BAD", "TENCENT_HUNYUAN_PRO_V3", "tx-id", null, null);
        assertThrows(KDBizException.class, () -> send(missingKey, BODY));
    }

    @Test
    void customParamsHeadersAndConfiguredModelAreMerged() throws Exception {
        Instance instance = instance("AUTH_CUSTOM", "NONE", null, null, null);
        // These are set only on the loaded object; createPost reads them from the instance it is
        // given.
        instance.setCustomParam("{\"temperature\":0.5,\"messages\":[]}");
        instance.setCustomHeader("{\"X-Custom\":\"yes\"}");

        ChatProviderServer.Request request = send(instance, BODY);

        JSONObject body = JSON.parseObject(request.body);
        assertEquals("configured-model", body.getString("model"));
        // temperature appears only in the custom params, so it is added to the body.
        assertEquals(0.5, body.getDoubleValue("temperature"));
        // Both sides have messages; the request body's messages win over the custom empty array.
        assertEquals("hi", body.getJSONArray("messages").getJSONObject(0).getString("content"));
        assertEquals("yes", request.header("X-Custom"));
        // A body that names its own model keeps it instead of the configured one.
        assertEquals("gpt-x", JSON.parseObject(send(instance, "{\"model\":\"gpt-x\"}").body).getString("model"));
        // NONE adds no Authorization header.
        assertNull(request.header("Authorization"));
    }
}
