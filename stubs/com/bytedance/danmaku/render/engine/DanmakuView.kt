package com.bytedance.danmaku.render.engine

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.bytedance.danmaku.render.engine.control.DanmakuController

/**
 * Stand-in for ByteDance DanmakuRenderEngine's DanmakuView: holds the [DanmakuController] with the
 * danmaku items and draws nothing.
 */
class DanmakuView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val controller: DanmakuController = DanmakuController(this)
}
