/*
 * Exercises the shared helpers that callers rely on: enum lookups, tenant id mapping, the signed
 * HTTP post and plain HTTP calls, the cache-backed counters and locks, and the per-account local
 * cache. The HTTP tests use a JDK HttpServer, the shared chat provider and a raw socket that plays
 * a one-shot HTTP server, so that both the headers sent and the closing of the connection can be
 * observed. The concurrency test uses the atOnce helper, which releases several workers through a
 * barrier, to drive the counters and Instance.requestResource from many threads at the same
 * moment. Each test gets a fresh host context first.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import kd.ai.aicc.core.domain.Config;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.ModelTagEnum;
import kd.ai.aicc.core.domain.enuz.BaseLLMNameEnum;
import kd.ai.aicc.core.domain.enuz.ModelAbilityEnum;
import kd.ai.aicc.core.domain.enuz.ServiceTempSupEnum;
import kd.ai.aicc.core.domain.enuz.ServiceToNumberEnum;
import kd.ai.aicc.core.domain.enuz.TemplateModelTypeEnum;
import kd.ai.aicc.core.util.EngineCacheUtil;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import provider.ChatProviderServer;

/** The lookups and helpers that callers use. */
class HelpersTest {

    @BeforeEach
    void context() {
        // Every test needs a request context, since the caches and the tenant lookup read the
        // current account from it.
        TestHost.context();
    }

    @Test
    void enumLookups() {
        assertEquals("DEEPSEEK-R1", BaseLLMNameEnum.getLLMNoByModelName("deepseek-r1"));
        assertEquals("", BaseLLMNameEnum.getLLMNoByModelName(null));
        // Keys map to their values in input order, and an unknown key is dropped without an error.
        assertEquals("C,A", ModelAbilityEnum.getModelValueByAbilityKey("search,think,unknown"));
        // Repeated keys are not merged; each occurrence yields its name again.
        assertEquals("深度思考,深度思考", ModelAbilityEnum.getModelAbilityNameByKey("think,think"));
        assertEquals("火山引擎", ServiceTempSupEnum.getSpName("VOLCENGINE"));
        // An unknown provider gives an empty string here, while the number lookup below gives null
        // for a miss.
        assertEquals("", ServiceTempSupEnum.getSpName("DOUYIN"));
        assertEquals("BAIDU_EMBEDDING_BGE_LARGE_ZH", ServiceToNumberEnum.getServiceNumberByName("bge-Large-zh"));
        // The name lookup is case sensitive: changing only the case of one letter finds nothing.
        assertNull(ServiceToNumberEnum.getServiceNumberByName("bge-large-zh"));
        assertEquals("文本大模型", TemplateModelTypeEnum.getTypeName("llm"));
        assertEquals("", TemplateModelTypeEnum.getTypeName(null));
        assertEquals(ModelTagEnum.FUNCTION_CALL, ModelTagEnum.getTagNameByValue("B"));
        assertNull(ModelTagEnum.getTagNameByValue(null));
        // AuthorizationType accepts a lower-case name and maps null to NONE.
        assertEquals(AuthorizationType.DOUBAO, AuthorizationType.parse("doubao"));
        assertEquals(AuthorizationType.NONE, AuthorizationType.parse(null));
        assertEquals(TaskStatusEnum.OUTLIMIT, TaskStatusEnum.parse("outlimit"));
        // TaskStatusEnum matches only the lower-case status text.
        assertNull(TaskStatusEnum.parse("OUTLIMIT"));
    }

    @Test
    void tenantIdIsMappedByTenantCode() {
        try {
            // With no mapping property set, the context's own tenant id is returned.
            assertEquals("tenant1", Utils.getTenantID());
            System.setProperty("mc.tenant.ids", "[{\"tenantnumber\":\"other\",\"tenantid\":\"x\"},{\"tenantnumber\":\"demo\",\"tenantid\":\"mapped\"}]");
            // Entries whose tenant number differs from the current tenant code are skipped.
            assertEquals("mapped", Utils.getTenantID());
            System.setProperty("mc.tenant.ids", "[{\"tenantnumber\":\"demo\",\"tenantid\":\"\"},{\"tenantnumber\":\"demo\",\"tenantid\":\"later\"}]");
            // The first entry for the tenant code decides; its empty id falls back to the context
            // tenant instead of the later entry being used.
            assertEquals("tenant1", Utils.getTenantID());
        } finally {
            // Cleared in finally so that the system property cannot leak into other tests in the
            // same JVM.
            System.clearProperty("mc.tenant.ids");
        }
    }

    @Test
    void api2PostRequestAndHttpHelpers() throws Exception {
        // Port 0 lets the OS choose a free port, which is then read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", exchange -> {
            // The handler echoes the openApiSign header back in the body so the test can see which
            // key signed the call.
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
            // The header carries the proxy user key, not the plain secret key.
            assertEquals("proxy", ((JSONObject) ok.get("data")).getString("signedBy"));

            config.setPublicCloudServerUrl(provider.url(""));
            // A non-2xx answer is returned as an error map instead of thrown, with the HTTP code
            // placed in the message.
            Map<String, Object> failed = Utils.api2PostRequest(config, "/status/503", "{}");
            assertEquals("aicc.100007", failed.get("errorCode"));
            assertTrue(failed.get("message").toString().contains("httpcode:503"));

            assertTrue(Utils.postByUrlEncodedForm(provider.url("/token"), null, Map.of("client_id", "a", "client_secret", "b"))
                    .contains("\"access_token\":\"token-a-"));
            assertTrue(Utils.doGet(provider.url("/token?clientId=a&clientSecret=b"), null).contains("\"access_Token\""));
            // doGet, unlike api2PostRequest, throws KDBizException on an error status.
            assertThrows(KDBizException.class, () -> Utils.doGet(provider.url("/status/404"), null));
        } finally {
            server.stop(0);
        }

        // the call closes its client, so the kept-alive connection does not stay open after it
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Acts as a one-request HTTP server: it reads the headers up to the blank line,
            // consumes the body, answers, then waits for any further byte from the client.
            Future<Integer> afterAnswer = Executors.newSingleThreadExecutor().submit(() -> {
                try (Socket socket = listener.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    int length = 0;
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        // "content-length:" is 15 characters, so substring(15) is the header's
                        // value; the last matching line wins and length stays 0 without one.
                        length = line.toLowerCase().startsWith("content-length:") ? Integer.parseInt(line.substring(15).trim()) : length;
                    }
                    // Reading the request body first keeps the reply from being sent while the
                    // client is still writing.
                    in.read(new char[length]);
                    // The 15 in the header is the exact length of the JSON body that follows it.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 15\r\n\r\n{\"errorCode\":0}".getBytes(StandardCharsets.ISO_8859_1));
                    socket.setSoTimeout(5000);
                    // read returns -1 once the client has closed the socket; a still-open
                    // keep-alive connection would block until the 5 s timeout and throw instead.
                    return in.read();
                }
            });
            Config config = new Config();
            config.setPublicCloudServerUrl("http://127.0.0.1:" + listener.getLocalPort());
            config.setSecretKey("secret");
            config.setProxyUserSecretKey("proxy");
            // The numeric errorCode 0 in the raw reply comes back as the string "0".
            assertEquals("0", Utils.api2PostRequest(config, "/api/task", "{}").get("errorCode"));
            assertEquals(-1, afterAnswer.get());
        }
    }

    @Test
    void countersLocksAndLocalCaches() throws Exception {
        // Reset first because the counter lives in a shared cache that earlier runs may have left
        // non-zero.
        DistributeCounter.reset("counter");
        assertEquals(1, DistributeCounter.addOne("counter"));
        assertEquals(2, DistributeCounter.addOne("counter"));
        assertEquals(1, DistributeCounter.subOne("counter"));
        assertEquals(1, DistributeCounter.getValue("counter"));
        // A missing JSON object gives 0 and is not created.
        assertEquals(0, DistributeCounter.addOneByJSON("no_such_json", "k"));
        JSONObject counts = new JSONObject();
        counts.put("k", 4);
        CacheHelper.putJSONObject("counts", counts);
        // The stored value 4 is raised to 5, and the new value is written back to the cache, as
        // the next line checks.
        assertEquals(5, DistributeCounter.addOneByJSON("counts", "k"));
        assertEquals(5, CacheHelper.getJSONObject("counts").getIntValue("k"));
        // A key absent from an existing object starts counting at 1.
        assertEquals(1, DistributeCounter.addOneByJSON("counts", "absent"));

        assertTrue(DistributeLocker.lock("lock"));
        // The lock is not reentrant: the thread that holds it is refused a second time.
        assertFalse(DistributeLocker.lock("lock"));
        DistributeLocker.releaseLock("lock");
        assertTrue(DistributeLocker.lock("lock"));
        // held until released, also against another thread
        ExecutorService other = Executors.newSingleThreadExecutor();
        // The no-cache variant is checked from a second thread, so the refusal shows the lock is
        // held and is not just a per-thread state.
        assertTrue(DistributeLocker.lockNoCache("queue"));
        assertFalse(other.submit(() -> DistributeLocker.lockNoCache("queue")).get());
        DistributeLocker.releaseLockNoCache("queue");
        assertTrue(other.submit(() -> DistributeLocker.lockNoCache("queue")).get());

        // Both application keys resolve to the same cache object.
        assertSame(EngineCacheUtil.getLocalCache("aicc"), EngineCacheUtil.getLocalCache("aiccore"));
        EngineCacheUtil.getLocalCache("aicc").put("seen", "acct");
        RequestContext.get().setAccountId("other");
        // Entries are kept per account, so switching the context's account hides what was stored
        // under the first one.
        assertNull(EngineCacheUtil.getLocalCache("aicc").get("seen"));
        KDBizException error = assertThrows(KDBizException.class, () -> EngineCacheUtil.getLocalCache(null));
        assertEquals(EngineCacheUtil.APPCACHE_KEY_ISNULL.getMessage(), error.getMessage());
    }

    @Test
    void concurrentCountsLoseNoUpdate() throws Exception {
        // Four workers, matching the largest atOnce call, since the barrier would wait forever
        // with fewer.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // two keys of one JSON object, counted at once from two threads
        JSONObject pair = new JSONObject();
        pair.put("a", 0);
        pair.put("b", 0);
        CacheHelper.putJSONObject("pair", pair);
        atOnce(pool, 2, i -> {
            for (int n = 0; n < 2000; n++) {
                // Each thread increments a different key of the same stored object, so a
                // read-modify-write of the whole object without locking would overwrite the other
                // thread's count.
                DistributeCounter.addOneByJSON("pair", i == 0 ? "a" : "b");
            }
            return 0;
        });
        assertEquals(2000, CacheHelper.getJSONObject("pair").getIntValue("a"));
        assertEquals(2000, CacheHelper.getJSONObject("pair").getIntValue("b"));

        // four requests for a new instance's first window each get their own slot
        for (long id = 1; id <= 5000; id++) {
            Instance instance = new Instance();
            instance.setId(id);
            instance.setParallelType("RPM");
            // The results come back in thread order, not slot order, so they are sorted before
            // being compared with 1 to 4.
            assertEquals(List.of(1, 2, 3, 4), atOnce(pool, 4, i -> instance.requestResource()).stream().sorted().collect(Collectors.toList()));
        }
    }

    /**
     * Runs work on the given number of pool threads, all released together by a barrier, and
     * returns the results in thread index order. The pool needs at least that many threads or the
     * barrier never trips; any exception from the work is rethrown by future.get.
     */
    private static <T> List<T> atOnce(ExecutorService pool, int threads, IntFunction<T> work) throws Exception {
        CyclicBarrier start = new CyclicBarrier(threads);
        List<Future<T>> futures = new ArrayList<>();
        for (int i = 0; i < threads; i++) {
            int index = i;
            futures.add(pool.submit(() -> {
                start.await();
                return work.apply(index);
            }));
        }
        List<T> results = new ArrayList<>();
        for (Future<T> future : futures) {
            results.add(future.get());
        }
        return results;
    }
}
