/*
 * Settings screen view model; logout does nothing until its cold flow is collected, then clears
 * the stored user locally and emits a success state.
 */
package com.quaranex.max.ui.setting

import androidx.lifecycle.ViewModel
import com.quaranex.max.data.remote.NetState
import com.quaranex.max.util.MkvUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

@HiltViewModel
class SettingViewModel @Inject constructor() : ViewModel() {

    /**
     * 退出登录：服务端没有登出接口，清除本地保存的用户即可
     */
    fun logout(): Flow<NetState> = flow {
        MkvUtils.userInfo = null
        emit(NetState.Success(true))
    }
}
