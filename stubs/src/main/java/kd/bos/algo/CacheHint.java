package kd.bos.algo;

/**
 * Stand-in for the hint of how long a cached data set is kept; in memory it is kept while used.
 */
public class CacheHint {

    private Long timeout;

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }
}
