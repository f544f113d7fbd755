package com.bytedance.danmaku.render.engine.data

/** Stand-in for ByteDance DanmakuRenderEngine's DanmakuData: when (ms) and on which layer an item shows. */
abstract class DanmakuData {
    var showAtTime: Long = 0
    var layerType: Int = 0
}
