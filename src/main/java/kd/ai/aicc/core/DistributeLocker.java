package kd.ai.aicc.core;

import kd.bos.dlock.DLock;

public class DistributeLocker {

    private DistributeLocker() {}
    /**
     * Lock state lives in the cache flag. A key that already holds a value fails at once, and the
     * DLock guards the second check of the flag and setting it to "1".
     */
    public static boolean lock(String key) {
        String lockFlag = CacheHelper.getString(key);
        boolean lockResult = false;
        if(lockFlag == null) {
            try (DLock dLock = DLock.create(key)) {
                if (dLock.tryLock() && CacheHelper.getString(key) == null) {
                    lockResult = true;
                    CacheHelper.putString(key, "1");
                }
            }
        }
        return lockResult;
    }

    /**
     * The DLock stays held until releaseLockNoCache.
     */
    public static boolean lockNoCache(String key) {
        boolean isLocked;
        DLock dLock = DLock.create(key);
        if (dLock.tryLock()) {
            isLocked = true;
        }else{
            isLocked = false;
        }
        return isLocked;
    }
    public static void releaseLockNoCache(String key) {
        try (DLock dLock = DLock.create(key)) {
            dLock.unlock();
        }
    }

    /**
     * Only clears the cache flag written by lock, which lets the key be locked again.
     */
    public static void releaseLock(String key) {
        CacheHelper.removeKey(key);
    }
}
