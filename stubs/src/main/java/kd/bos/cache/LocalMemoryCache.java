/*
 * Stamps each entry with its expiry time; once full, new keys are dropped while existing keys
 * still update.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in of the host platform (kd.bos):  an in-process cache whose entries expire after the configured seconds. */
public class LocalMemoryCache {

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();
    private final CacheConfigInfo config;

    LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
    }

    public void put(String key, Object value) {
        if (entries.size() < config.getMaxItemSize() || entries.containsKey(key)) {
            entries.put(key, new Object[] {value, System.currentTimeMillis() + config.getTimeout() * 1000L});
        }
    }

    public Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null || (long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }
}
