package com.shuyu.gsyvideoplayer.cache;

/** Stand-in for GSYVideoPlayer's proxy cache (caches nothing). */
public class ProxyCacheManager implements ICacheManager {
}
