package com.shuyu.gsyvideoplayer.cache;

/** Stand-in for GSYVideoPlayer's CacheFactory: which cache class the next video uses. */
public class CacheFactory {
    private static Class<? extends ICacheManager> sCacheManager = ProxyCacheManager.class;

    public static void setCacheManager(Class<? extends ICacheManager> cacheManager) {
        sCacheManager = cacheManager;
    }

    public static Class<? extends ICacheManager> getCacheManager() {
        return sCacheManager;
    }
}
