/*
 * Every key read, written or removed here goes to the platform's shared sessionless distributed
 * cache with one region prefix added, so these entries stay apart from other users of that cache.
 */
package kd.fi.fatvs.common.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 数字员工的分布式缓存（无会话）。
 */
public final class FatvsDistributeCache {

    /**
     * Joined in front of each caller key, so key "abc" is stored as "fatvs_abc"; callers always
     * pass the bare key.
     */
    private static final String REGION = "fatvs_";

    private FatvsDistributeCache() {
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    public static String get(String key) {
        return cache().get(REGION + key);
    }

    public static void put(String key, String value) {
        cache().put(REGION + key, value);
    }

    public static void remove(String key) {
        cache().remove(REGION + key);
    }
}
