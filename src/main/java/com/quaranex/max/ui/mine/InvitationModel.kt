/*
 * Fetches the invitation result when created and mirrors it into a state flow for the screen. On a
 * 200 response with data, it first updates the stored user info from the result and then publishes
 * success. A null body or any other code is thrown as IllegalStateException carrying the message
 * and code.
 */
package com.quaranex.max.ui.mine

import androidx.lifecycle.ViewModel
import com.quaranex.max.data.remote.ApiService
import com.quaranex.max.data.remote.NetState
import com.quaranex.max.ext.withScope
import com.quaranex.max.util.MkvUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

@HiltViewModel
class InvitationModel @Inject constructor(val apiService: ApiService) : ViewModel() {

    private val _netState = MutableStateFlow<NetState>(NetState.Loading(true))
    val netState = _netState.asStateFlow()

    init {
        countByInvitation()
    }

    fun countByInvitation() = withScope(this, { _netState.value = NetState.Error(it) }) {
        val response = withContext(Dispatchers.IO) {
            apiService.countByInvitation()
        }
        if (response.code == 200) {
            val data = response.data ?: throw IllegalStateException("Response data is null")
            MkvUtils.userInfo?.let {
                // 覆盖本地vip等级和免费时长
                it.user.vipLevel = data.vipLevel
                it.user.freeDuration = data.duration
                // Assigning the object back through the userInfo setter stores the changed fields.
                // This whole block is skipped when no user info is stored, but success is still
                // published.
                MkvUtils.userInfo = it
            }
            _netState.value = NetState.Success(data)
        } else {
            throw IllegalStateException("Request failed: ${response.msg} (code: ${response.code})")
        }
    }
}
