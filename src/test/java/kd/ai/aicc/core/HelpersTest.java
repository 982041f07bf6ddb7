package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.ai.aicc.core.domain.Config;
import kd.ai.aicc.core.domain.ModelTagEnum;
import kd.ai.aicc.core.domain.enuz.BaseLLMNameEnum;
import kd.ai.aicc.core.domain.enuz.ModelAbilityEnum;
import kd.ai.aicc.core.domain.enuz.ServiceTempSupEnum;
import kd.ai.aicc.core.domain.enuz.ServiceToNumberEnum;
import kd.ai.aicc.core.domain.enuz.TemplateModelTypeEnum;
import kd.ai.aicc.core.util.EngineCacheUtil;
import kd.bos.exception.KDBizException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import provider.ChatProviderServer;

/** Job 11: the lookups and helpers that callers use. */
class HelpersTest {

    @BeforeEach
    void context() {
        TestHost.context();
    }

    @Test
    void enumLookups() {
        assertEquals("DEEPSEEK-R1", BaseLLMNameEnum.getLLMNoByModelName("deepseek-r1"));
        assertEquals("", BaseLLMNameEnum.getLLMNoByModelName(null));
        assertEquals("C,A", ModelAbilityEnum.getModelValueByAbilityKey("search,think,unknown"));
        assertEquals("深度思考,深度思考", ModelAbilityEnum.getModelAbilityNameByKey("think,think"));
        assertEquals("火山引擎", ServiceTempSupEnum.getSpName("VOLCENGINE"));
        assertEquals("", ServiceTempSupEnum.getSpName("DOUYIN"));
        assertEquals("BAIDU_EMBEDDING_BGE_LARGE_ZH", ServiceToNumberEnum.getServiceNumberByName("bge-Large-zh"));
        assertNull(ServiceToNumberEnum.getServiceNumberByName("bge-large-zh"));
        assertEquals("文本大模型", TemplateModelTypeEnum.getTypeName("llm"));
        assertEquals("", TemplateModelTypeEnum.getTypeName(null));
        assertEquals(ModelTagEnum.FUNCTION_CALL, ModelTagEnum.getTagNameByValue("B"));
        assertNull(ModelTagEnum.getTagNameByValue(null));
        assertEquals(AuthorizationType.DOUBAO, AuthorizationType.parse("doubao"));
        assertEquals(AuthorizationType.NONE, AuthorizationType.parse(null));
        assertEquals(TaskStatusEnum.OUTLIMIT, TaskStatusEnum.parse("outlimit"));
        assertNull(TaskStatusEnum.parse("OUTLIMIT"));
    }

    @Test
    void tenantIdIsMappedByTenantCode() {
        try {
            assertEquals("tenant1", Utils.getTenantID());
            System.setProperty("mc.tenant.ids", "[{\"tenantnumber\":\"other\",\"tenantid\":\"x\"},{\"tenantnumber\":\"demo\",\"tenantid\":\"mapped\"}]");
            assertEquals("mapped", Utils.getTenantID());
            System.setProperty("mc.tenant.ids", "[{\"tenantnumber\":\"demo\",\"tenantid\":\"\"},{\"tenantnumber\":\"demo\",\"tenantid\":\"later\"}]");
            assertEquals("tenant1", Utils.getTenantID());
        } finally {
            System.clearProperty("mc.tenant.ids");
        }
    }

    @Test
    void api2PostRequestAndHttpHelpers() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", exchange -> {
            String signed = exchange.getRequestHeaders().getFirst("openApiSign");
            byte[] body = ("{\"errorCode\":\"0\",\"data\":{\"signedBy\":\"" + signed + "\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try (ChatProviderServer provider = new ChatProviderServer()) {
            Config config = new Config();
            config.setPublicCloudServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
            config.setSecretKey("secret");
            config.setProxyUserSecretKey("proxy");

            Map<String, Object> ok = Utils.api2PostRequest(config, "/api/task", "{}");
            assertEquals("0", ok.get("errorCode"));
            assertEquals("proxy", ((JSONObject) ok.get("data")).getString("signedBy"));

            config.setPublicCloudServerUrl(provider.url(""));
            Map<String, Object> failed = Utils.api2PostRequest(config, "/status/503", "{}");
            assertEquals("aicc.100007", failed.get("errorCode"));
            assertTrue(failed.get("message").toString().contains("httpcode:503"));

            assertTrue(Utils.postByUrlEncodedForm(provider.url("/token"), null, Map.of("client_id", "a", "client_secret", "b"))
                    .contains("\"access_token\":\"token-a-"));
            assertTrue(Utils.doGet(provider.url("/token?clientId=a&clientSecret=b"), null).contains("\"access_Token\""));
            assertThrows(KDBizException.class, () -> Utils.doGet(provider.url("/status/404"), null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void countersLocksAndLocalCaches() {
        DistributeCounter.reset("counter");
        assertEquals(1, DistributeCounter.addOne("counter"));
        assertEquals(2, DistributeCounter.addOne("counter"));
        assertEquals(1, DistributeCounter.subOne("counter"));
        assertEquals(1, DistributeCounter.getValue("counter"));
        assertEquals(0, DistributeCounter.addOneByJSON("no_such_json", "k"));
        JSONObject counts = new JSONObject();
        counts.put("k", 4);
        CacheHelper.putJSONObject("counts", counts);
        assertEquals(5, DistributeCounter.addOneByJSON("counts", "k"));
        assertEquals(5, CacheHelper.getJSONObject("counts").getIntValue("k"));

        assertTrue(DistributeLocker.lock("lock"));
        assertFalse(DistributeLocker.lock("lock"));
        DistributeLocker.releaseLock("lock");
        assertTrue(DistributeLocker.lock("lock"));

        assertSame(EngineCacheUtil.getLocalCache("aicc"), EngineCacheUtil.getLocalCache("aiccore"));
        KDBizException error = assertThrows(KDBizException.class, () -> EngineCacheUtil.getLocalCache(null));
        assertEquals(EngineCacheUtil.APPCACHE_KEY_ISNULL.getMessage(), error.getMessage());
    }
}
