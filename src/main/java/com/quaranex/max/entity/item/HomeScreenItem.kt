package com.quaranex.max.entity.item

import com.quaranex.max.entity.response.BannerBean
import com.quaranex.max.entity.response.RecommendedBean

/** What the home page shows: the banners and the recommended sections. */
data class HomeScreenItem(
    val banner: List<BannerBean>,
    val recommended: List<RecommendedBean>
)
