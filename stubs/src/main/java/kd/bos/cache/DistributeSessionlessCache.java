package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in of the host platform (kd.bos):  the distributed cache, in memory: values by type and key, each with its timeout in seconds. */
public class DistributeSessionlessCache {

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public void put(String type, String key, Object value, int timeoutSeconds) {
        entries.put(type + "/" + key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public Object get(String type, String key) {
        Object[] entry = entries.get(type + "/" + key);
        if (entry == null || (long) entry[1] < System.currentTimeMillis()) {
            entries.remove(type + "/" + key);
            return null;
        }
        return entry[0];
    }

    public void remove(String type, String key) {
        entries.remove(type + "/" + key);
    }
}
