package com.quaranex.max

import androidx.lifecycle.ViewModel
import com.quaranex.max.data.remote.NetState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map

/**
 * A view model with one request state; loading is true while a visible Loading is set.
 */
open class BaseViewModel : ViewModel() {

    protected val _netState = MutableStateFlow<NetState>(NetState.Loading(false))
    val netState: StateFlow<NetState> = _netState.asStateFlow()

    val loading: Flow<Boolean> = _netState.map { it is NetState.Loading && it.isShow }
}
