package com.bytedance.danmaku.render.engine.control

import android.os.SystemClock
import android.view.View
import com.bytedance.danmaku.render.engine.data.DanmakuData

/**
 * Stand-in for ByteDance DanmakuRenderEngine's DanmakuController. It keeps the items in time order,
 * the settings and the play clock (started at a position, run at `common.playSpeed` percent) and
 * draws nothing.
 */
class DanmakuController(private val view: View) {
    val config = DanmakuConfig()

    /** The items in time order. */
    val items: List<DanmakuData> get() = data

    var isPlaying = false
        private set

    private var data: List<DanmakuData> = emptyList()
    private var basePlayTime = 0L
    private var startedAt = 0L

    /** The position (ms) the danmaku have reached. */
    fun queryPlayTime(): Long =
        if (isPlaying) basePlayTime + (SystemClock.uptimeMillis() - startedAt) * config.common.playSpeed / 100 else basePlayTime

    fun start(playTime: Long = 0L) {
        if (isPlaying) return
        basePlayTime = playTime
        startedAt = SystemClock.uptimeMillis()
        isPlaying = true
        view.postInvalidate()
    }

    fun pause() {
        basePlayTime = queryPlayTime()
        isPlaying = false
    }

    fun stop() {
        pause()
        clear()
    }

    /** Clears the screen; the items and the clock stay. */
    fun clear() {
        view.postInvalidate()
    }

    fun setData(dataList: List<DanmakuData>, current: Long = 0) {
        data = dataList.sortedBy { it.showAtTime }
        if (current > 0) {
            pause()
            start(current)
        }
    }

    /** Shows [data] now: it takes the current play time and its place in the items. */
    fun addFakeData(data: DanmakuData) {
        data.showAtTime = queryPlayTime()
        this.data = (this.data + data).sortedBy { it.showAtTime }
        view.postInvalidate()
    }
}

/** Stand-in for the engine's DanmakuConfig: the settings the app changes. */
class DanmakuConfig {
    val common = Common()
    val scroll = Scroll()
    val text = Text()

    class Common {
        var alpha: Int = 255
        var playSpeed: Int = 100
    }

    class Scroll {
        var lineMargin: Float = 12f
        var lineCount: Int = 4
        var moveTime: Long = 8000L
    }

    class Text {
        var size: Float = 48f
    }
}
