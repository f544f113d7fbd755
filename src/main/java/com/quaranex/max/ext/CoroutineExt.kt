package com.quaranex.max.ext

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "withScope"

/**
 * Runs block in viewModelScope. A throwable from block goes to onError; cancellation is not an
 * error and is passed on.
 */
fun ViewModel.withScope(
    onError: (Throwable) -> Unit = { Log.e(TAG, "withScope: ", it) },
    block: suspend CoroutineScope.() -> Unit
): Job = viewModelScope.launch {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        onError(e)
    }
}

/**
 * The same as [ViewModel.withScope], with the view model passed first.
 */
@JvmName("withScopeOf")
fun withScope(
    viewModel: ViewModel,
    onError: (Throwable) -> Unit = { Log.e(TAG, "withScope: ", it) },
    block: suspend CoroutineScope.() -> Unit
): Job = viewModel.withScope(onError, block)

suspend fun <T> withContextIO(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.IO, block)
