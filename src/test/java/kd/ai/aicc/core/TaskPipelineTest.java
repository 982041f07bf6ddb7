/*
 * Drives tasks end to end through LocalClient against one chat provider shared by every test in
 * the class. It covers a successful synchronous call, failures from an error status, an HTML page
 * and an unsupported protocol, refusal when a service's queue is full, asynchronous calls with
 * whole and streamed callbacks, and stopping a task through the cache stop flag both before it
 * runs and while it streams. Results are read back through TaskDao and TestHost so that the stored
 * status and body are checked as well as the returned ones.
 */
package kd.ai.aicc.core;

import static kd.ai.aicc.core.TestHost.chat;
import static kd.ai.aicc.core.TestHost.request;
import static kd.ai.aicc.core.TestHost.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.ai.aicc.core.client.LocalClient;
import kd.ai.aicc.core.dao.TaskDao;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import provider.ChatProviderServer;

/** Synchronous and asynchronous calls through LocalClient, and stopping a task. */
class TaskPipelineTest {

    /**
     * Started once for the class, so its request list accumulates across tests and must be
     * compared against a count taken earlier.
     */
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

    @Test
    void syncCallReturnsTheProvidersBody() {
        // The token authorization type with key-1 checks that an authorized call still reaches the
        // provider.
        service("SYNC_OK", false, 0, provider.url("/v1/chat"), 5, "OAUTHTOKEN", null, "key-1", null);

        TaskResult result = new LocalClient().syncService(request("SYNC_OK", chat("Hello hub", false)));

        assertEquals("success", result.getStatus());
        assertEquals("0", result.getErrCode());
        assertTrue(result.getResult().contains("echo: Hello hub"), result.getResult());
        // the service's configured model was merged into the body that reached the provider
        assertTrue(result.getResult().contains("\"model\":\"configured-model\""), result.getResult());
        // The body returned to the caller is the same one stored for the task.
        assertEquals(result.getResult(), TaskDao.queryTaskResult(new long[] {result.getId()}).get(0).getResult());
    }

    @Test
    void syncCallFailures() {
        service("SYNC_500", false, 0, provider.url("/v1/status/500"), 5, "NONE", null, null, null);
        service("SYNC_HTML", false, 0, provider.url("/v1/html"), 5, "NONE", null, null, null);
        service("SYNC_FTP", false, 0, "ftp://127.0.0.1/model", 5, "NONE", null, null, null);
        LocalClient client = new LocalClient();

        TaskResult notOk = client.syncService(request("SYNC_500", chat("x", false)));
        assertEquals("failed", notOk.getStatus());
        // A non-2xx status becomes the error code as its number.
        assertEquals("500", notOk.getErrCode());

        TaskResult html = client.syncService(request("SYNC_HTML", chat("x", false)));
        assertEquals("failed", html.getStatus());
        // A 200 status whose body is an HTML page is still treated as a failure, and the page
        // itself becomes the message.
        assertEquals("200", html.getErrCode());
        assertTrue(html.getErrMsg().startsWith("<!doctype html>"));

        TaskResult ftp = client.syncService(request("SYNC_FTP", chat("x", false)));
        assertEquals("failed", ftp.getStatus());
        // A URL scheme other than HTTP fails before any request is sent, with the not-supported
        // message for that scheme.
        assertEquals(Constant.notSupportProtocol("ftp").getMessage(), ftp.getErrMsg());
    }

    @Test
    void fullQueueOfAnLlmServiceRefusesTheRequest() {
        // no idle capacity, so accepted tasks stay queued
        service("QUEUE_FULL", false, 1, provider.url("/v1/chat"), 0, "NONE", null, null, null);
        LocalClient client = new LocalClient();
        // Two tasks are accepted and stay queued, so the next request finds the queue full.
        client.asyncService(request("QUEUE_FULL", chat("1", false)));
        client.asyncService(request("QUEUE_FULL", chat("2", false)));

        TaskResult refused = client.syncService(request("QUEUE_FULL", chat("3", false)));

        assertEquals(Constant.QueueLimitError(1).getCode(), refused.getErrCode());
        assertEquals(Constant.QueueLimitError(1).getMessage(), refused.getErrMsg());
        // The refused request carries id 0 instead of a task id.
        assertEquals(0, refused.getId());
    }

    @Test
    void asyncCallStoresTheResultAndCallsBack() throws Exception {
        service("ASYNC_OK", true, 0, provider.url("/v1/chat"), 5, "NONE", null, null, null);

        long taskId = TestHost.asyncWithCallback(request("ASYNC_OK", chat("plain answer", false)));

        TestHost.await(() -> TestHost.callbacks(taskId).startsWith("success:"));
        List<TaskResult> stored = TaskDao.queryTaskResult(new long[] {taskId});
        assertEquals("success", stored.get(0).getStatus());
        // Without streaming, one callback carries the whole stored result followed by a newline.
        assertEquals("success:" + stored.get(0).getResult() + "\n", TestHost.callbacks(taskId));
        assertTrue(stored.get(0).getResult().contains("echo: plain answer"));
    }

    @Test
    void streamedAsyncCallSendsLinesThenDone() throws Exception {
        service("ASYNC_STREAM", true, 0, provider.url("/v1/chat"), 5, "NONE", null, null, null);
        RequestParameter parameter = request("ASYNC_STREAM", chat("one two three", true));
        parameter.getContext().setStream(true);

        long taskId = TestHost.asyncWithCallback(parameter);

        // The done notice goes out before the stored status turns success.
        TestHost.await(() -> TestHost.callbacks(taskId).endsWith("success:data: [DONE]\n")
                && "success".equals(TestHost.status(taskId)));
        String callbacks = TestHost.callbacks(taskId);
        // Streamed callbacks relay the provider's SSE lines, one "running" notice each.
        assertTrue(callbacks.startsWith("running:data: {"), callbacks);
        for (String word : new String[] {"echo: ", "one ", "two ", "three "}) {
            assertTrue(callbacks.contains("\"content\":\"" + word + "\""), callbacks);
        }
        assertTrue(TaskDao.isStreamTask(taskId));
    }

    @Test
    void streamedAsyncCallWithoutCallbackTargetSucceeds() throws Exception {
        service("STREAM_NO_TARGET", true, 0, provider.url("/v1/chat"), 5, "NONE", null, null, null);
        RequestParameter parameter = request("STREAM_NO_TARGET", chat("quiet", true));
        parameter.getContext().setStream(true);

        // Submitted without a callback target, so the stream has nowhere to send its lines.
        long taskId = new LocalClient().asyncService(parameter).getId();

        // Waiting until every in-progress status is gone means a failed state would also end the
        // wait and then fail the assertion below.
        TestHost.await(() -> !"create".equals(TestHost.status(taskId)) && !"running".equals(TestHost.status(taskId))
                && !"response".equals(TestHost.status(taskId)));
        assertEquals("success", TestHost.status(taskId));
    }

    @Test
    void stopFlagSetBeforeTheTaskRunsStopsIt() throws Exception {
        service("STOP_ME", false, 0, provider.url("/v1/chat"), 5, "NONE", null, null, null);
        int requestsBefore = provider.requests.size();
        RequestParameter parameter = request("STOP_ME", chat("never sent", false));
        // The id is made before the call so that the stop flag can be set before the task exists.
        long taskId = TaskDao.genTaskID();
        CacheHelper.putString(Constant.STOP_TASK_PREFIX + taskId, Constant.STOP_TASK_FLAG);

        TaskResult result = new LocalClient().syncService(withTaskId(parameter, taskId));

        assertEquals("stopped", result.getStatus());
        // An unchanged request count shows the provider was never called.
        assertEquals(requestsBefore, provider.requests.size());
        // The stop flag is removed once the task has stopped.
        assertNull(CacheHelper.getString(Constant.STOP_TASK_PREFIX + taskId));
    }

    @Test
    void stopFlagSetWhileStreamingKeepsThePartialOutput() throws Exception {
        service("STOP_STREAM", true, 0, provider.url("/v1/chat"), 5, "NONE", null, null, null);
        // Twenty words give a stream long enough that the stop flag lands before it ends.
        RequestParameter parameter = request("STOP_STREAM", chat("a b c d e f g h i j k l m n o p q r s t", true));
        parameter.getContext().setStream(true);
        long taskId = new LocalClient().asyncService(parameter).getId();
        // "response" shows that the stream has begun, so the stop hits a task in the middle of
        // streaming.
        TestHost.await(() -> "response".equals(TestHost.status(taskId)));

        CacheHelper.putString(Constant.STOP_TASK_PREFIX + taskId, Constant.STOP_TASK_FLAG);

        TestHost.await(() -> "stopped".equals(TestHost.status(taskId)));
        String partial = TaskDao.queryTaskResult(new long[] {taskId}).get(0).getResult();
        assertTrue(partial.startsWith("data: {"), partial);
        // No [DONE] shows the stream was cut off, and the lines already received are kept as the
        // result.
        assertFalse(partial.contains("[DONE]"), partial);
    }

    /**
     * Sets the task id on the request context so the run uses the id that the stop flag was stored
     * under.
     */
    private static RequestParameter withTaskId(RequestParameter parameter, long taskId) {
        parameter.getContext().setTaskId(taskId);
        return parameter;
    }
}
