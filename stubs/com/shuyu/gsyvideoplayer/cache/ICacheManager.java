package com.shuyu.gsyvideoplayer.cache;

/** Stand-in for GSYVideoPlayer's cache manager interface; the stand-in caches nothing. */
public interface ICacheManager {
}
