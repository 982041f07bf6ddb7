package kd.ai.aicc.core.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Latches that synchronous callers wait on until the dispatcher reports their task completed.
 */
public class SyncTaskLockManager {

    private static final Map<Long, CountDownLatch> TASK_LATCHES = new ConcurrentHashMap<>();

    private SyncTaskLockManager() {
    }

    public static CountDownLatch genTaskLatch(long taskId) {
        CountDownLatch latch = new CountDownLatch(1);
        TASK_LATCHES.put(taskId, latch);
        return latch;
    }

    /**
     * A task with no waiting caller, such as an async task, has no latch and is ignored.
     */
    public static void release(long taskId) {
        CountDownLatch latch = TASK_LATCHES.remove(taskId);
        if (latch != null) {
            latch.countDown();
        }
    }
}
