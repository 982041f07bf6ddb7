/*
 * Hands out local memory caches keyed by the current account id plus a short key, creating each
 * one on first request and reusing it afterwards from a static map. All caches are created in one
 * region that is fixed when the class loads, and a null key is rejected with a business exception.
 */
package kd.ai.aicc.core.util;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class EngineCacheUtil {
    private static final Map<String, LocalMemoryCache> cacheMap = new ConcurrentHashMap<>();
    private static final String region = UUID.randomUUID().toString();
    /**
     * Keys longer than this are cut to their first four characters, so "aicc" is kept whole while
     * "aiccx" and "aiccy" would share one cache.
     */
    private static final int MAX_KEY_LENGTH = 4;
    public static final ErrorCode APPCACHE_KEY_ISNULL = new ErrorCode("aicc.core.000014", ResManager.loadKDString("APP cache 一级缓存key为空", "aicc.core.000014", Constant_BillOpen.PROJECT_NAME));

    public static LocalMemoryCache getLocalCache(String key) {
        if (Objects.nonNull(key)) {
            int length = key.length();
            if (length > MAX_KEY_LENGTH) {
                key = key.substring(0, MAX_KEY_LENGTH);
            }
            // Each account gets its own cache for the same key.
            String type = CacheKeyUtil.getAcctId() + '.' + key + "_localcache_";
            LocalMemoryCache localMemoryCache = cacheMap.get(type);
            if (localMemoryCache == null) {
                CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
                // New caches hold at most 30000 items with a timeout of 500.
                cacheConfigInfo.setMaxItemSize(30000);
                cacheConfigInfo.setTimeout(500);
                localMemoryCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(region, type, cacheConfigInfo);
                cacheMap.put(type, localMemoryCache);
            }
            return localMemoryCache;
        } else {
            throw new KDBizException(APPCACHE_KEY_ISNULL);
        }
    }
}
