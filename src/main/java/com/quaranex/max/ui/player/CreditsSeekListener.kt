/*
 * Lets two seek bars set the opening and closing credit times in seconds. Dragging only updates
 * the matching label. Releasing writes the value into the player's credits, reports it through
 * onCreditsChange and stores it if the player had none.
 */
package com.quaranex.max.ui.player

import android.app.Dialog
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView
import com.quaranex.max.R
import com.quaranex.max.data.local.eneity.Credits

class CreditsSeekListener(
    private val openingCreditsTime: TextView,
    private val dialog: Dialog,
    private val closingCreditsTime: TextView,
    private val player: CSPlayer,

    ) : OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        val time = seekBar?.progress?.toString() ?: "0"
        when (seekBar?.id) {
            R.id.sb_opening_credits -> {
                openingCreditsTime.text = dialog.context.getString(R.string.second,time)
            }

            R.id.sb_closing_credits -> {
                closingCreditsTime.text = dialog.context.getString(R.string.second,time)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Without existing credits a fresh Credits is built; otherwise the player's own object is
        // changed in place.
        val credits = player.credits ?: Credits()
        val progress = seekBar?.progress?.toLong() ?: 0L
        when (seekBar?.id) {
            R.id.sb_opening_credits -> {
                credits.openingTime = progress
            }

            R.id.sb_closing_credits -> {
                credits.closingTime = progress
            }
        }
        player.onCreditsChange?.invoke(credits)

        // This runs after the callback, so for a new object the callback sees player.credits still
        // null.
        if (player.credits == null)
        {
            player.credits = credits
        }

    }
}
