/*
 * Lists six display ratios, each a label paired with a GSYVideoType screen type. The caller passes
 * the index to mark, and ItemAdapter does the marking and clicks.
 */
package com.quaranex.max.ui.adapter

import android.view.View
import com.quaranex.max.R
import com.shuyu.gsyvideoplayer.utils.GSYVideoType

/** The display ratios; index 0 is the video's own. */
class ScaleAdapter(selectedIndex: Int) : ItemAdapter<ScaleAdapter.Scale>(R.layout.item_speed, selectedIndex) {

    /** A display ratio: its name and its GSYVideoType show type. */
    data class Scale(val name: String, val scale: Int)

    /**
     * List order fixes which ratio each index stands for, the index the caller passes in as
     * selectedIndex.
     */
    init {
        submitList(
            listOf(
                Scale("默认比例", GSYVideoType.SCREEN_TYPE_DEFAULT),
                Scale("16:9", GSYVideoType.SCREEN_TYPE_16_9),
                Scale("4:3", GSYVideoType.SCREEN_TYPE_4_3),
                Scale("18:9", GSYVideoType.SCREEN_TYPE_18_9),
                Scale("全屏裁剪", GSYVideoType.SCREEN_TYPE_FULL),
                Scale("拉伸全屏", GSYVideoType.SCREEN_MATCH_FULL)
            )
        )
    }

    override fun bind(view: View, item: Scale, chosen: Boolean) = bindText(view, R.id.tv_speed, item.name, chosen)
}
