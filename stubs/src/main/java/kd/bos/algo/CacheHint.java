package kd.bos.algo;

/**
 * Stand-in for the hint of how long a cached data set is kept; in memory it is kept while used,
 * so the timeout has nothing to limit.
 */
public class CacheHint {

    public void setTimeout(Long timeout) {
    }
}
