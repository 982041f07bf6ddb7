package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/** Stand-in of the host platform (kd.bos):  cache key parts. */
public class CacheKeyUtil {

    private CacheKeyUtil() {
    }

    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
