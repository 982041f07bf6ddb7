/*
 * Every thread here is a daemon named name-1, name-2 and so on, so it never keeps the JVM running.
 * The single-use executor is shut down after the task is submitted, and that task still runs.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in of the host platform (kd.bos):  thread pools over java.util.concurrent, with daemon threads. */
public class ThreadPools {

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size, String appId) {
        return new ThreadPool(Executors.newFixedThreadPool(size, factory(name)));
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize, String appId) {
        ExecutorService executor = new ThreadPoolExecutor(coreSize, maxSize, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<>(), factory(name));
        return new ThreadPool(executor);
    }

    /** Runs the task once on a new thread, with the caller's request context. */
    public static void executeOnceIncludeRequestContext(String name, Runnable runnable) {
        ExecutorService executor = Executors.newSingleThreadExecutor(factory(name));
        new ThreadPool(executor).execute(runnable);
        executor.shutdown();
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
