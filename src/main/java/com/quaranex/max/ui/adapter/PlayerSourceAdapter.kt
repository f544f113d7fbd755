package com.quaranex.max.ui.adapter

import android.view.View
import com.quaranex.max.R
import com.quaranex.max.entity.response.VideoDetailsBean

/** The sources of a video; the one with [currentSourceCode] is marked. */
class PlayerSourceAdapter(private var currentSourceCode: String) :
    ItemAdapter<VideoDetailsBean.PlayerSource>(R.layout.item_player_source) {

    /** Marks the source whose code is [sourceCode]. */
    fun notifyItem(sourceCode: String) {
        currentSourceCode = sourceCode
        notifyItemRangeChanged(0, itemCount)
    }

    override fun select(position: Int) {
        getItem(position)?.let { notifyItem(it.sourceCode) }
    }

    override fun bind(view: View, item: VideoDetailsBean.PlayerSource, chosen: Boolean) =
        bindText(view, R.id.tv_source, item.sourceName, item.sourceCode == currentSourceCode)
}
