package com.quaranex.max.entity.item

import androidx.annotation.DrawableRes
import com.quaranex.max.R

/** A cell of the mine page's function grid. */
data class FunctionItem(
    val id: Int,
    val title: String,
    @DrawableRes val icon: Int
) {
    companion object {
        val functionItems = listOf(
            FunctionItem(1, "分享好友", R.mipmap.ic_func_share),
            FunctionItem(2, "官方网站", R.mipmap.ic_func_about),
            FunctionItem(3, "我的下载", R.mipmap.ic_func_down),
            FunctionItem(4, "清除缓存", R.mipmap.ic_func_clear),
            FunctionItem(5, "消息中心", R.mipmap.ic_func_msg),
            FunctionItem(6, "切换主题", R.mipmap.ic_func_theme)
        )
    }
}
