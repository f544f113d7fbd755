package com.quaranex.max.ui.hot

import android.content.Context
import androidx.lifecycle.ViewModel
import com.quaranex.max.data.remote.ApiService
import com.quaranex.max.entity.response.HotVideoBean
import com.quaranex.max.entity.response.TabBean
import com.quaranex.max.ext.toast
import com.quaranex.max.ext.withContextIO
import com.quaranex.max.viewmodel.requireData
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.coroutines.cancellation.CancellationException

/**
 * The ranking of each category, kept per tab for the pages of the hot screen.
 */
@HiltViewModel
class HotVideoViewModel @Inject constructor(
    private val apiService: ApiService
) : ViewModel() {

    private val videos = mutableMapOf<Int, List<HotVideoBean>>()

    /**
     * Reports the tab's list through [onRefreshStateChanged]: the kept one unless [refresh] asks
     * for a reload, else refreshing, then the loaded one. A failure keeps the list shown and is
     * told through [context] when given.
     */
    suspend fun loadVideos(
        refresh: Boolean,
        tab: TabBean,
        context: Context? = null,
        onRefreshStateChanged: (isRefreshing: Boolean, videos: List<HotVideoBean>) -> Unit
    ) {
        val kept = videos[tab.id]
        if (!refresh && kept != null) return onRefreshStateChanged(false, kept)
        onRefreshStateChanged(true, kept.orEmpty())
        try {
            val loaded = withContextIO { apiService.getHotVideos(tab.id) }.requireData()
            videos[tab.id] = loaded
            onRefreshStateChanged(false, loaded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            context?.toast(e.message)
            onRefreshStateChanged(false, kept.orEmpty())
        }
    }
}
