package com.quaranex.max.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.quaranex.max.data.remote.ApiService
import com.quaranex.max.data.remote.source.PagingDataSource
import com.quaranex.max.entity.request.VideoRequest
import com.quaranex.max.entity.response.VideoBean
import com.quaranex.max.ext.withContextIO
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

/**
 * The home page's category pages: the videos of a category under its filters, page by page.
 */
@HiltViewModel
class VideoViewModel @Inject constructor(
    private val apiService: ApiService
) : ViewModel() {

    // One paging flow per filter set, so a page coming back keeps its loaded pages.
    private val pages = mutableMapOf<VideoRequest, Flow<PagingData<VideoBean>>>()

    fun videos(request: VideoRequest): Flow<PagingData<VideoBean>> = pages.getOrPut(request) {
        Pager(PagingConfig(pageSize = request.pageSize)) {
            PagingDataSource { page ->
                withContextIO { apiService.getVideos(request.copy(pageNum = page)) }.requireData()
            }
        }.flow.cachedIn(viewModelScope)
    }
}
