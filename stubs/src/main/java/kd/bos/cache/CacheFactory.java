package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's cache factory: one local cache per region and name.
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> caches = new HashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public synchronized LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String name,
                                                                      CacheConfigInfo config) {
        return caches.computeIfAbsent(region + "/" + name, key -> new LocalMemoryCache(config));
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String name) {
        return $getOrCreateLocalMemoryCache(region, name, new CacheConfigInfo());
    }
}
