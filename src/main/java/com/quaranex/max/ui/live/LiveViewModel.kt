/*
 * Loads the live video list once at construction and exposes the outcome as a read-only state flow
 * that starts in a loading state. The API call runs on the IO dispatcher. A 200 code with data
 * becomes a success state holding the list, while a null body or any other code is thrown as
 * IllegalStateException carrying the server message and code.
 */
package com.quaranex.max.ui.live

import androidx.lifecycle.ViewModel
import com.quaranex.max.data.remote.ApiService
import com.quaranex.max.data.remote.NetState
import com.quaranex.max.ext.withScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

@HiltViewModel
class LiveViewModel @Inject constructor(
    private val apiService: ApiService
) : ViewModel() {
    private val _netState = MutableStateFlow<NetState>(NetState.Loading(false))
    val netState = _netState.asStateFlow()

    init {
        // Starting the fetch here moves the flow out of Loading without the screen calling
        // anything; the public method can still be called again later.
        getLiveVideos()
    }

    fun getLiveVideos() = withScope(this,  onError = {
                _netState.value = NetState.Error(it)
            }) {
                val response = withContext(Dispatchers.IO){
                    apiService.getLiveVideos()
                }
                if (response.code == 200) {
                    val data = response.data ?: throw IllegalStateException("Response data is null")
                    _netState.emit(NetState.Success(data.list))
                } else {
                    throw IllegalStateException("Request failed: ${response.msg} (code: ${response.code})")
                }
            }
}
