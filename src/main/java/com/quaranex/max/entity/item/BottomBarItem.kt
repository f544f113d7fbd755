package com.quaranex.max.entity.item

import androidx.annotation.DrawableRes
import com.quaranex.max.R

/** A page of the bottom bar; id 0 home, 1 live, 2 hot, 3 favourites, 4 mine. */
data class BottomBarItem(
    val id: Int,
    val title: String,
    @DrawableRes val selectedIcon: Int,
    @DrawableRes val unselectedIcon: Int
) {
    companion object {
        val pageItems = listOf(
            BottomBarItem(0, "首页", R.drawable.ic_home, R.drawable.ic_home_normal),
            BottomBarItem(1, "直播", R.drawable.ic_video, R.drawable.ic_video_normal),
            BottomBarItem(2, "热播", R.drawable.ic_hot, R.drawable.ic_hot_normal),
            BottomBarItem(3, "收藏", R.drawable.ic_favorite, R.drawable.ic_favorite_normal),
            BottomBarItem(4, "我的", R.drawable.ic_mine, R.drawable.ic_mine_normal)
        )
    }
}
