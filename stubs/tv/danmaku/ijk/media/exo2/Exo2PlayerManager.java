package tv.danmaku.ijk.media.exo2;

import com.shuyu.gsyvideoplayer.player.BasePlayerManager;

/** Stand-in for GSYVideoPlayer's ExoPlayer kernel (a clock, see {@link BasePlayerManager}). */
public class Exo2PlayerManager extends BasePlayerManager {
}
