package com.bytedance.danmaku.render.engine.render.draw.text

import com.bytedance.danmaku.render.engine.data.DanmakuData

/** Stand-in for ByteDance DanmakuRenderEngine's TextData: a text danmaku item. */
class TextData : DanmakuData() {
    var text: String? = null
    var textColor: Int? = null
    var textSize: Float? = null
    var textStrokeWidth: Float? = null
}
