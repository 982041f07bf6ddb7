/*
 * Checks that the dispatcher's run state really gates task execution, using a local chat provider
 * and a service registered through TestHost. One test stops the singleton dispatcher, queues an
 * asynchronous task and sees it stay in "create", then starts the dispatcher again and waits for
 * "success". The other interrupts the dispatcher's loop thread and measures its processor time to
 * show that the loop goes back to waiting instead of spinning. It then shows that a task submitted
 * afterwards still completes.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import org.junit.jupiter.api.Test;

import kd.ai.aicc.core.client.LocalClient;
import provider.ChatProviderServer;

/** A stopped dispatcher runs no task; started again, it runs the waiting ones. */
class DispatcherControlTest {

    @Test
    void stopThenStartRunsNewTasksAgain() throws Exception {
        try (ChatProviderServer provider = new ChatProviderServer()) {
            TestHost.context();
            TestHost.service("CONTROLLED", false, 0, provider.url("/v1/chat"), 5, "NONE", null, null, null);
            Dispatcher dispatcher = Dispatcher.getInstance();
            assertTrue(dispatcher.isStarted());

            dispatcher.stop();
            assertFalse(dispatcher.isStarted());
            // The task is accepted and stored even while the dispatcher is stopped; only its
            // execution waits.
            long taskId = new LocalClient().asyncService(TestHost.request("CONTROLLED", TestHost.chat("later", false))).getId();
            // One second gives a running dispatcher ample time to pick the task up, so a status
            // still at "create" shows nothing picked it.
            Thread.sleep(1000);
            assertEquals("create", TestHost.status(taskId));

            // Starting the same instance again is enough; the waiting task is found without being
            // submitted a second time.
            dispatcher.start();
            assertTrue(dispatcher.isStarted());
            TestHost.await(() -> "success".equals(TestHost.status(taskId)));
        }
    }

    @Test
    void anInterruptedWaitGoesOnWaiting() throws Exception {
        try (ChatProviderServer provider = new ChatProviderServer()) {
            TestHost.context();
            TestHost.service("INTERRUPTED", false, 0, provider.url("/v1/chat"), 5, "NONE", null, null, null);
            // Called only so that the singleton exists and its loop thread is running before the
            // thread list is searched.
            Dispatcher.getInstance();
            Thread loop = Thread.getAllStackTraces().keySet().stream()
                    .filter(thread -> thread.getName().startsWith(Dispatcher.DISPATCHER_THREAD_POOL_NAME)).findFirst().orElseThrow();

            // The interrupt lands on the loop while it waits, the case the loop must survive.
            loop.interrupt();
            // Gives the loop time to handle the interrupt before its CPU time is sampled.
            Thread.sleep(200);

            // a loop that waits again uses next to no processor time; one that spins uses it all
            ThreadMXBean threads = ManagementFactory.getThreadMXBean();
            long cpuBefore = threads.getThreadCpuTime(loop.getId());
            Thread.sleep(500);
            // CPU time is in nanoseconds, so the bound is 0.1 s of processor time over a 0.5 s
            // window; a spinning loop would use close to the full 0.5 s.
            assertTrue(threads.getThreadCpuTime(loop.getId()) - cpuBefore < 100_000_000L);
            // A task that still reaches "success" shows the loop kept dispatching after the
            // interrupt.
            long taskId = new LocalClient().asyncService(TestHost.request("INTERRUPTED", TestHost.chat("after", false))).getId();
            TestHost.await(() -> "success".equals(TestHost.status(taskId)));
        }
    }
}
