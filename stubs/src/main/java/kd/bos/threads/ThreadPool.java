package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;

/** Stand-in of the host platform (kd.bos):  a named pool whose tasks run with a request context. */
public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    /** Runs with the caller's context. */
    public void execute(Runnable runnable) {
        execute(runnable, RequestContext.get());
    }

    public void execute(Runnable runnable, RequestContext context) {
        executor.execute(() -> {
            RequestContext.set(context);
            try {
                runnable.run();
            } finally {
                RequestContext.set(null);
            }
        });
    }
}
