/*
 * Verifies that starting the application re-runs asynchronous tasks a stopped node left
 * unfinished, but only those created within the last day. Task rows are inserted straight into the
 * database in the "create", "waiting" and "running" states, plus one old "create" row, and a
 * callback target is registered for task 1. After AiccAppStarter.start, the test waits for the
 * three recent tasks to succeed and for task 1's callback, then checks that the old task was left
 * alone and that the provider saw exactly three requests.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import provider.ChatProviderServer;

/** At start, the tasks of the last day that a stopped node left unfinished run again. */
class RestartTest {

    @Test
    void startRunsTheTasksLeftUnfinished() throws Exception {
        try (ChatProviderServer provider = new ChatProviderServer()) {
            TestHost.context();
            long serviceId = TestHost.service("RESTARTED", true, 0, provider.url("/v1/chat"), 5, "NONE", null, null, null);
            // waiting longer than an LLM service's wait time would time the tasks out
            DB.update(TestHost.AIDB, "UPDATE t_aicc_service SET fwaittime = 3600 WHERE fid = ?", new Object[] {serviceId});
            // One minute old puts the first three tasks well inside the one-day window.
            long minuteAgo = System.currentTimeMillis() - 60_000;
            task(1, serviceId, "create", minuteAgo);
            task(2, serviceId, "waiting", minuteAgo);
            task(3, serviceId, "running", minuteAgo);
            // Two days back puts task 4 outside the window, so it must not be picked up.
            task(4, serviceId, "create", minuteAgo - 2 * 24 * 3600_000L);
            // task 1 was not streamed, so its callback carries the whole body
            AsyncTaskNotifier.setAsyncNotifyService(1, Map.of("notify_ms_cloudid", "cloud", "notify_ms_appid", "app",
                    "notify_ms_service_name", "CallbackService", "notify_ms_method_name", "onResult1"));

            // Start is what scans the table, so every row has to be inserted before it runs.
            new AiccAppStarter().start();

            TestHost.await(() -> "success".equals(TestHost.status(1)) && "success".equals(TestHost.status(2))
                    && "success".equals(TestHost.status(3)) && !TestHost.callbacks(1).isEmpty());
            assertEquals("create", TestHost.status(4));
            // Three requests means tasks 1 to 3 each ran once and task 4 never reached the
            // provider.
            assertEquals(3, provider.requests.size());
            assertTrue(TestHost.callbacks(1).matches("success:\\{.*echo: task 1.*\n"), TestHost.callbacks(1));
        }
    }

    /**
     * Inserts a task row directly, bypassing the client, as an asynchronous priority-1 task with a
     * non-streamed chat body that names the task, so each answer can be traced back to its row.
     */
    private static void task(long id, long serviceId, String status, long createTime) {
        DB.update(TestHost.AIDB, "INSERT INTO t_aicc_task (fid, fserviceid, fstatus, fisasync, fpriority, frequestbody_tag, fcreatetime)"
                + " VALUES (?, ?, ?, TRUE, 1, ?, ?)", new Object[] {id, serviceId, status, TestHost.chat("task " + id, false), new Timestamp(createTime)});
    }
}
