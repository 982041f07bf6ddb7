/*
 * Static facade over one application cache, obtained once in the static initializer from
 * Constant.APPCACHE_KEY and shared by all callers; it stores strings, JSON objects and ints under
 * keys the callers build.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class CacheHelper {
    private CacheHelper() {
    }

    private static final IAppCache appCache;

    static {
        appCache = AppCache.get(Constant.APPCACHE_KEY);
    }

    public static IAppCache getAppCache() {
        return appCache;
    }

    public static void removeKey(String key) {
        appCache.remove(key);
    }

    public static void putString(String key, String value) {
        appCache.put(key, value);
    }

    public static String getString(String key) {
        return appCache.get(key, String.class);
    }

    public static JSONObject getJSONObject(String key) {
        return appCache.get(key, JSONObject.class);
    }

    public static void putJSONObject(String key, JSONObject value) {
        appCache.put(key, value);
    }

    public static void putInt(String key, int value) {
        appCache.put(key, value);
    }

    /**
     * A null lookup is mapped to 0, so a missing key and a stored 0 read the same.
     */
    public static int getInt(String key) {
        Integer val = appCache.get(key, Integer.class);
        if (val == null) {
            return 0;
        } else {
            return val;
        }
    }
}
