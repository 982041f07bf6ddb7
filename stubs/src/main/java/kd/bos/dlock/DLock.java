package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the host platform (kd.bos):  named locks, in process, held by the thread that took them. unlock releases
 * the calling thread's hold from any handle; close releases only what this handle took.
 */
public class DLock implements AutoCloseable {

    private static final Map<String, Thread> HOLDERS = new ConcurrentHashMap<>();

    private final String name;
    private boolean held;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        held = HOLDERS.putIfAbsent(name, Thread.currentThread()) == null;
        return held;
    }

    public boolean tryLock(long waitMillis) {
        long deadline = System.currentTimeMillis() + waitMillis;
        while (!tryLock()) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public void unlock() {
        HOLDERS.remove(name, Thread.currentThread());
        held = false;
    }

    @Override
    public void close() {
        if (held) {
            unlock();
        }
    }
}
