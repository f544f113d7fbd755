/*
 * Lists seven playback speeds from fastest to slowest and maps a position back to its speed.
 */
package com.quaranex.max.ui.adapter

import android.view.View
import com.quaranex.max.R

/** The playback speeds; index 4 is normal speed. */
class SpeedAdapter(selectedIndex: Int) : ItemAdapter<Float>(R.layout.item_speed, selectedIndex) {

    private val speeds = listOf(3f, 2f, 1.5f, 1.25f, 1f, 0.75f, 0.5f)

    init {
        submitList(speeds)
    }

    /**
     * An out-of-range position, such as -1, gives 1f.
     */
    fun getSpeed(position: Int): Float = speeds.getOrElse(position) { 1f }

    override fun bind(view: View, item: Float, chosen: Boolean) = bindText(view, R.id.tv_speed, "${item}X", chosen)
}
