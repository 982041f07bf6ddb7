/*
 * Runs Spark chat calls over WebSocket against a local Spark provider that checks a signature made
 * from a key and secret. A service registered with the right secret succeeds synchronously, with
 * the provider's frames joined into one result, or streams each frame to the callback followed by
 * a done notice. A wrong secret makes the provider send an error frame, which fails the task with
 * that frame's code and message. The connection test runs XfWebSocketTestRunner directly and reads
 * its JSON outcome from the local cache.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.aicc.core.client.LocalClient;
import kd.ai.aicc.core.dao.ServiceDao;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Task;
import kd.ai.aicc.core.util.EngineCacheUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import provider.SparkProviderServer;

/** Spark WebSocket calls through the executor, and the connection test. */
class SparkWebSocketTest {

    /**
     * Request in the Spark message format with a single user text, which the provider echoes back
     * word by word.
     */
    private static final String BODY = "{\"model\":\"generalv3\",\"parameter\":{\"chat\":{}},"
            + "\"payload\":{\"message\":{\"text\":[{\"role\":\"user\",\"content\":\"hi there\"}]}}}";
    private static SparkProviderServer spark;

    @BeforeAll
    static void startProvider() throws Exception {
        // The provider expects this key and secret; a service configured with any other secret
        // fails its signature check.
        spark = new SparkProviderServer("spark-key", "spark-secret");
    }

    @AfterAll
    static void stopProvider() throws Exception {
        spark.stop();
    }

    @BeforeEach
    void context() {
        TestHost.context();
    }

    private static void sparkService(String number, String apiSecret) {
        TestHost.service(number, true, 0, spark.url("/v3.1/chat"), 5, "XUNFEI_SPARK", "spark-app", "spark-key", apiSecret);
    }

    @Test
    void syncCallJoinsTheFrames() {
        sparkService("SPARK_SYNC", "spark-secret");

        TaskResult result = new LocalClient().syncService(TestHost.request("SPARK_SYNC", BODY));

        assertEquals("success", result.getStatus());
        // The separate frames are concatenated into one plain answer rather than returned as raw
        // frames.
        assertEquals("echo: hi there", result.getResult());
    }

    @Test
    void streamCallNotifiesFramesThenDone() throws Exception {
        sparkService("SPARK_STREAM", "spark-secret");
        RequestParameter parameter = TestHost.request("SPARK_STREAM", BODY);
        parameter.getContext().setStream(true);

        long taskId = TestHost.asyncWithCallback(parameter);

        // The done notice goes out before the stored status turns success.
        TestHost.await(() -> TestHost.callbacks(taskId).endsWith("success:data: [DONE]\n")
                && "success".equals(TestHost.status(taskId)));
        // Each frame arrives as its own "running" callback, and the streamed form ends with a
        // "success" done notice instead of a joined body.
        assertEquals("running:echo:\nrunning: hi\nrunning: there\nsuccess:data: [DONE]\n", TestHost.callbacks(taskId));
    }

    @Test
    void errorFrameFailsTheTask() {
        sparkService("SPARK_BAD_SECRET", "wrong-secret");

        TaskResult result = new LocalClient().syncService(TestHost.request("SPARK_BAD_SECRET", BODY));

        assertEquals("failed", result.getStatus());
        // The code and message come from the provider's error frame, not from an HTTP status.
        assertEquals("11200", result.getErrCode());
        assertEquals("HMAC signature does not match", result.getErrMsg());
    }

    @Test
    void connectionTestLeavesItsOutcomeInTheLocalCache() {
        sparkService("SPARK_TEST_OK", "spark-secret");
        sparkService("SPARK_TEST_BAD", "wrong-secret");

        // JSONObject equality compares the parsed maps, so key order in the outcome does not
        // matter.
        assertEquals(JSON.parseObject("{\"result\":\"success\",\"errMsg\":\"\"}"), connectionTest("SPARK_TEST_OK"));
        assertEquals(JSON.parseObject("{\"result\":\"error\",\"errMsg\":\"HMAC signature does not match\"}"), connectionTest("SPARK_TEST_BAD"));
    }

    /**
     * Builds a task by hand with a fresh id and the first instance of the service, runs the test
     * runner synchronously and reads back the outcome it left under "wsTest_" plus the task id.
     * The outcome is stored as a JSON string, which is asserted before it is parsed.
     */
    private static JSONObject connectionTest(String serviceNumber) {
        Task task = new Task();
        task.setId(TaskDao.genTaskID());
        task.setRequestBody(BODY);
        new XfWebSocketTestRunner().run(new Executor.TaskRunner(task, ServiceDao.getService(serviceNumber).getInstances().get(0)));
        Object outcome = EngineCacheUtil.getLocalCache("aicc").get("wsTest_" + task.getId());
        assertTrue(outcome instanceof String);
        return JSON.parseObject((String) outcome);
    }
}
