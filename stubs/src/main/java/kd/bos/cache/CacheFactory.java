// Stand-in for the platform's kd.bos.cache.CacheFactory: hands out the one in-memory DistributeSessionlessCache of this process (see README).
package kd.bos.cache;

public final class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final DistributeSessionlessCache cache = new DistributeSessionlessCache();
    private final TempFileCache tempFileCache = new TempFileCache();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return cache;
    }
}
