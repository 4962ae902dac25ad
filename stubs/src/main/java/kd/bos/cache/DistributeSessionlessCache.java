// Stand-in for the platform's kd.bos.cache.DistributeSessionlessCache: a thread-safe in-memory map of values by (type, key) or key (see README).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DistributeSessionlessCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    /** Stand-in part: a new session of the runner starts with the values of the data file's "cache". */
    public void reset(Map<String, Object> initial) {
        values.clear();
        initial.forEach(this::put);
    }

    private static String key(String type, String key) {
        return type + '\u0000' + key;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key(null, key));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String type, String key) {
        return (T) values.get(key(type, key));
    }

    public void put(String key, Object value) {
        put(null, key, value);
    }

    public void put(String type, String key, Object value) {
        if (value == null) {
            values.remove(key(type, key));
        } else {
            values.put(key(type, key), value);
        }
    }

    public void remove(String key) {
        values.remove(key(null, key));
    }
}
