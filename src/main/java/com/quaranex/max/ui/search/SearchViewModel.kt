/*
 * Searches videos page by page, keeps one cached paged flow for each keyword and type pair, and
 * records search history. When the remote config asks for verification, each page load first
 * fetches a captcha and publishes it through showCaptcha. It then suspends until inputCode stores
 * the answer and cancels the waiting job. That answer goes out with the next request and is then
 * cleared.
 */
package com.quaranex.max.ui.search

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
import com.quaranex.max.exception.CaptchaException
import com.quaranex.max.ext.withContextIO
import com.quaranex.max.ext.withScope
import com.quaranex.max.util.MkvUtils

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class SearchViewModel @Inject constructor(
    private val apiService: ApiService
) : ViewModel() {

    /**
     * Holds the answer set by inputCode; it is cleared once a request has read it, so each answer
     * goes out with at most one request.
     */
    private var code: String? = null
    /**
     * Job that awaitCaptcha joins; cancelling it from inputCode resumes the suspended page load.
     */
    private var codeJoin: Job? = null

    /**
     * The key is the keyword joined with typeId as text, e.g. "cats" with null gives "catsnull"
     * and "cats" with 3 gives "cats3".
     */
    private val searchMap = mutableMapOf<String, Flow<PagingData<VideoBean>>>()
    private val _historyKeyword = MutableSharedFlow<String>()
    val historyKeyword: SharedFlow<String> = _historyKeyword.asSharedFlow()

    /**
     * An empty string means no captcha is pending.
     */
    private val _showCaptcha = MutableStateFlow("")
    val showCaptcha: StateFlow<String> = _showCaptcha.asStateFlow()

    fun inputCode(captcha: String) {
        _showCaptcha.value = ""
        code = captcha
        // If no load is waiting, codeJoin is null or already finished and this call has no effect.
        codeJoin?.cancel()
    }

    fun getCaptcha() = withScope {
        val response = withContext(Dispatchers.IO) {
            apiService.getCaptcha()
        }

        check(response.code == 200) {
            "Request failed: ${response.msg} (code: ${response.code})"
        }

        val data = checkNotNull(response.data) { "Response data is null" }

        _showCaptcha.value = data
    }

    /**
     * History is updated on every call, even when the flow comes from the cache, e.g. history [a,
     * b] searched with b becomes [b, a].
     */
    fun searchVideos(keyword: String, typeId: Int? = null): Flow<PagingData<VideoBean>> = run {
        // The current keyword goes first, followed by at most 20 earlier entries
        MkvUtils.searchHistory = linkedSetOf(keyword) + MkvUtils.searchHistory.filterNot {
            it == keyword
        }.take(20)

        searchMap[keyword + typeId]
    } ?: Pager(
        PagingConfig(pageSize = 40, prefetchDistance = 1, initialLoadSize = 1)
    ) {
        // The lambda gets the page number as it, which becomes pageNum in the request.
        PagingDataSource {
            if (MkvUtils.commonConfig?.commonConfig?.searchVerify == 1) {
                awaitCaptcha()
            }

            val response = withContextIO {
                // code is read into the request and then reset, so a later page needs a new
                // answer.
                val request = VideoRequest(keyword = keyword, captcha = code, typeId = typeId, pageNum = it)
                code = null
                apiService.getVideos(request)
            }

            when (response.code) {
                // A 10200 code reaches the paging load as a CaptchaException carrying the server
                // message.
                10200 -> throw CaptchaException(response.msg)
                200 -> response.data ?: throw NullPointerException("Response data is null")
                else -> throw IllegalStateException(response.msg)
            }
        }
    }.flow.cachedIn(viewModelScope).also {
        searchMap += keyword + typeId to it
    }

    private suspend fun awaitCaptcha() {
        val response = withContext(Dispatchers.IO) {
            apiService.getCaptcha()
        }

        check(response.code == 200) {
            "Request failed: ${response.msg} (code: ${response.code})"
        }

        val data = checkNotNull(response.data) { "Response data is null" }

        _showCaptcha.value = data

        // Suspends until inputCode cancels the waiting job
        withContext(Dispatchers.Default) {
            // A LAZY job does not run until join starts it, and awaitCancellation keeps it
            // suspended until cancel is called.
            codeJoin = launch(start = CoroutineStart.LAZY) {
                awaitCancellation()
            }
            codeJoin?.join()
        }

        // Throws IllegalStateException when the job ends without a non-empty answer stored.
        check(!code.isNullOrEmpty()) { "请输入验证码" }
    }

    fun setHistoryKeyword(keyword: String) = withScope {
        // With no replay or buffer, this emit waits for active collectors, and the value is
        // dropped if there are none.
        _historyKeyword.emit(keyword)
    }
}
