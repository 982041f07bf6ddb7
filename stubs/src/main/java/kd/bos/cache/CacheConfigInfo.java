package kd.bos.cache;

/** Stand-in of the host platform (kd.bos):  settings of a local memory cache; the timeout is in seconds. */
public class CacheConfigInfo {

    private int maxItemSize;
    private int timeout;

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
