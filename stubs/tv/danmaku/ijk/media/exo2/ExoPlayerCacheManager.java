package tv.danmaku.ijk.media.exo2;

import com.shuyu.gsyvideoplayer.cache.ICacheManager;

/** Stand-in for GSYVideoPlayer's ExoPlayer cache (caches nothing). */
public class ExoPlayerCacheManager implements ICacheManager {
}
