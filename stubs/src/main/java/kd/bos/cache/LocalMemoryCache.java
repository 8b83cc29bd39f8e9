package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a local memory cache: the oldest item goes past the item count, and an item
 * older than the timeout (when set) is gone.
 */
public class LocalMemoryCache {

    private final CacheConfigInfo config;
    private final Map<String, Object[]> items;

    LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
        this.items = new LinkedHashMap<String, Object[]>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return size() > config.getMaxItemSize();
            }
        };
    }

    public synchronized void put(String key, Object value) {
        items.put(key, new Object[]{value, System.currentTimeMillis()});
    }

    public synchronized Object get(String key) {
        Object[] item = items.get(key);
        if (null == item) {
            return null;
        }
        if (config.getTimeout() > 0 && System.currentTimeMillis() - (Long) item[1] > config.getTimeout() * 1000L) {
            items.remove(key);
            return null;
        }
        return item[0];
    }

    public synchronized void remove(String... keys) {
        for (String key : keys) {
            items.remove(key);
        }
    }
}
