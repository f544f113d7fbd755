package com.quaranex.max.ui.adapter

import android.view.View
import com.quaranex.max.R
import com.quaranex.max.entity.response.VideoDetailsBean

/** The episodes of a source; the playing one is marked. */
class EpisodeAdapter : ItemAdapter<VideoDetailsBean.PlayerSource.Episode>(R.layout.item_episode) {

    /** Marks the episode at [index]. */
    fun notifyItem(index: Int) = select(index)

    override fun bind(view: View, item: VideoDetailsBean.PlayerSource.Episode, chosen: Boolean) =
        bindText(view, R.id.tv_episode, item.episodeName, chosen)
}
