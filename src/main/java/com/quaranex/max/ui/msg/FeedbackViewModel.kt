package com.quaranex.max.ui.msg

import androidx.lifecycle.ViewModel
import com.quaranex.max.data.remote.ApiService
import com.quaranex.max.data.remote.NetState
import com.quaranex.max.ext.withScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class FeedbackViewModel @Inject constructor(private val apiService: ApiService) : ViewModel() {

    // 内部可变的网络状态
    private val _netState = MutableStateFlow<NetState>(NetState.Loading(false))
    // 用于外部观察的状态（不可变暴露）
    val netState: StateFlow<NetState> = _netState.asStateFlow()

    // 内部可变的未读状态
    private val _unread = MutableStateFlow(false)
    // 用于外部观察的状态（不可变暴露）
    val unread: StateFlow<Boolean> = _unread.asStateFlow()


    fun getListGBook(): Job = withScope(onError = {
        _netState.value = NetState.Error(it)
    }) {
        // 设置加载状态
        _netState.value = NetState.Loading(true)
        // 切换到IO线程，避免阻塞主线程
        val response = withContext(Dispatchers.IO) {
            apiService.getListGBook()
        }

        // 检查后端返回码
        if (response.code == 200) {
            val gBookBeanList = response.data ?: throw IllegalStateException("Response data is null")
            _netState.value = NetState.Success(gBookBeanList)
        } else {
            // 后端返回非200：提取msg（留言失败原因）
            throw IllegalStateException("Request failed: ${response.msg} (code: ${response.code})")
        }
    }

    fun addGBook(content: String): Job = withScope(onError = {
        _netState.value = NetState.Error(it)
    }) {
        _netState.value = NetState.Loading(true)
        val map = mapOf("content" to content)
        val response = withContext(Dispatchers.IO) {
            apiService.addGBook(map)
        }
        if (response.code == 200) {
            val resp = response.data ?: throw IllegalStateException("Response data is null")
            _netState.value = NetState.Success(resp)
        } else {
            // 后端返回非200：提取msg（留言失败原因）
            throw IllegalStateException("Request failed: ${response.msg} (code: ${response.code})")
        }
    }

    fun getDetails(id: Int): Job = withScope(onError = {
        _netState.value = NetState.Error(it)
    }) {
        _netState.value = NetState.Loading(true)
        val response = withContext(Dispatchers.IO) {
            apiService.getGbookDetailById(id)
        }
        if (response.code == 200) {
            val resp = response.data ?: throw IllegalStateException("Response data is null")
            // 已回复但未读时标记为已读
            if (resp.replyTime > 0L && resp.readStatus == 0) {
                readGBook(id)
            }
            _netState.value = NetState.Success(resp)
        } else {
            // 后端返回非200：提取msg（留言失败原因）
            throw IllegalStateException("Request failed: ${response.msg} (code: ${response.code})")
        }
    }

    fun readGBook(id: Int): Job = withScope {
        val response = withContext(Dispatchers.IO) {
            apiService.readGBook(id)
        }
        if (response.code == 200) {
            response.data
        }
    }

    fun unread(): Job = withScope {
        val response = withContext(Dispatchers.IO) {
            apiService.unread()
        }
        if (response.code == 200) {
            response.data?.let{
                _unread.value = it
            }
        }
    }
}
