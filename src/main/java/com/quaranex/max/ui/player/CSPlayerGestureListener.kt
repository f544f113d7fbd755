/*
 * Maps gestures on the player to actions. A long press switches to fast playback, keeps the
 * danmaku in step and shows the speed view. A double tap is handed to the player's touchDoubleUp.
 * A confirmed single tap toggles the UI only when the player allows it. Nothing here clears
 * isLongPress or restores the speed.
 */
package com.quaranex.max.ui.player

import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager
import com.shuyu.gsyvideoplayer.player.PlayerFactory

class CSPlayerGestureListener(private val player: CSPlayer) :
    GestureDetector.SimpleOnGestureListener() {
    override fun onShowPress(e: MotionEvent) {
        super.onShowPress(e)
        Log.w("CSPlayer", "onShowPress: ", )
    }

    override fun onLongPress(e: MotionEvent) {
        super.onLongPress(e)
        player.isLongPress = true
        // The Ijk manager gets 2x; any other manager gets 3x.
        val speed = if (PlayerFactory.getPlayManager() is IjkPlayerManager) 2f else 3f
        player.speed = speed
        player.danmaku.controller.config.common.playSpeed = (100 * speed).toInt()
        // Danmaku follow the video speed: at 2x, playSpeed becomes 200 and moveTime becomes 8000/2
        // = 4000.
        player.danmaku.controller.config.scroll.moveTime = (8000 / speed).toLong()
        player.speedView?.visibility = View.VISIBLE
        Log.w("CSPlayer", "onLongPress: $e")
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        player.touchDoubleUp(e)
        return super.onDoubleTap(e)
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        Log.w("CSPlayer", "onSingleTapConfirmed: ")
        // Not while a swipe changes position, volume or brightness, nor in the error state
        if (player.canToggleUi()) {
            player.onClickUiToggle(e)
        }
        return super.onSingleTapConfirmed(e)
    }
}
