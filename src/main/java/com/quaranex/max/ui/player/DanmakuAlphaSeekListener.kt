/*
 * While dragging, shows the seek bar's 0–255 value as a percentage; on release, applies it as the
 * danmaku alpha and saves it.
 */
package com.quaranex.max.ui.player

import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView
import com.quaranex.max.util.MkvUtils

class DanmakuAlphaSeekListener(
    private val argbProgress: TextView,
    private val player: CSPlayer,
) : OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // E.g. progress 128: 128/255*100 = 50.2, truncated to 50%.
        argbProgress.text = "${((progress / 255f) * 100).toInt()}%"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        seekBar?.let {
            player.danmaku.controller.config.common.alpha = it.progress
            // Also written to MkvUtils.danmakuConfig as textArgb.
            MkvUtils.danmakuConfig = MkvUtils.danmakuConfig.apply { textArgb = it.progress }
        }
    }


}
