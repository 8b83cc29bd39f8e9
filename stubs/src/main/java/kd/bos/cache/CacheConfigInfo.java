package kd.bos.cache;

/**
 * Stand-in for a local cache's settings: item count and timeout in seconds.
 */
public class CacheConfigInfo {

    private int maxItemSize = 1000;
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
