/*
 * Exposes two streams for the download page: the URL of a task whose state changed, taken directly
 * from CustomDownloadManager, and a read-only save state.
 */
package com.quaranex.max.ui.download

import androidx.lifecycle.ViewModel
import com.quaranex.max.data.remote.NetState
import com.quaranex.max.manager.CustomDownloadManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Injected with no dependencies; both properties are set at construction and never reassigned.
 */
@HiltViewModel
class DownViewModel @Inject constructor() : ViewModel() {

    // 下载状态变化的任务地址
    val changedUrlFlow: Flow<String?>? = CustomDownloadManager.changedUrl

    // 保存状态; the page offers no save yet, so it stays null
    val uiState: StateFlow<NetState?> = MutableStateFlow(null)
}
