package com.quaranex.max.ui.adapter

import android.view.View
import com.quaranex.max.R
import com.quaranex.max.util.MkvUtils

/** The danmaku line counts (4, 8 or 12 lines); the stored one is marked. */
class DanmakuArgbAdapter : ItemAdapter<Int>(R.layout.item_dm_argb) {

    private val lineCounts = listOf(4, 8, 12)

    init {
        submitList(lineCounts)
        selected = lineCounts.indexOf(MkvUtils.danmakuConfig.textLineCount)
    }

    override fun bind(view: View, item: Int, chosen: Boolean) = bindText(view, R.id.tv_num, "${item}行", chosen)
}
