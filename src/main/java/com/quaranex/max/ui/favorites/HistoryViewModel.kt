/*
 * Manages the playback history list and a multi-select set of history ids marked for removal. The
 * selection functions change removeSet, then publish a copy to checkFlow and an all-selected flag
 * to checklist. deleteHistory clears the current page's flag bit on one record found by vodId, or
 * on every selected id when vodId is null. Records that still carry a bit are updated locally and
 * remotely, while the rest are deleted in both places. Loading and error states are reported
 * through _netState.
 */
package com.quaranex.max.ui.favorites

import com.quaranex.max.BaseViewModel
import com.quaranex.max.data.local.dao.PlayerHistoryDao
import com.quaranex.max.data.local.eneity.PlayerHistory
import com.quaranex.max.data.remote.ApiService
import com.quaranex.max.data.remote.NetState
import com.quaranex.max.ext.withContextIO
import com.quaranex.max.ext.withScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class HistoryViewModel @Inject constructor(
    private val apiService: ApiService,
    private val historyDao: PlayerHistoryDao,
) : BaseViewModel() {

    /**
     * True when the selection size equals the item count the caller passes in, or after addAllSet
     * selects every matching record.
     */
    private val _checklist = MutableStateFlow(false)
    val checklist: StateFlow<Boolean> = _checklist.asStateFlow()

    /**
     * A copy of removeSet is emitted because a StateFlow skips values equal to its current one, so
     * emitting the mutated set itself would not reach collectors.
     */
    private val _checkFlow = MutableStateFlow<Set<Int>>(emptySet())
    val checkFlow: StateFlow<Set<Int>> = _checkFlow.asStateFlow()

    // Changed on the main thread and read by bulk deletes on the IO thread.
    val removeSet: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    fun getAllHistories(): Flow<List<PlayerHistory>> = historyDao.getAllHistoriesFlow()

    fun deleteHistory(vodId: Int? = null, page: Int = 0): Job = withScope(onError = { throwable ->
        _netState.value = NetState.Error(throwable)
    }) {
        _netState.value = NetState.Loading(true)
        withContextIO {
            // Bit cleared on the history's flag; the record is removed once neither bit 0x01 nor 0x10 is left
            val bit = if (page == 0) 1 else 16
            if (null != vodId) {
                // An unknown vodId quietly ends the IO block, and loading is still switched off
                // afterwards.
                val history = historyDao.getHistoryByVodId(vodId) ?: return@withContextIO
                history.flag = history.flag and bit.inv()
                // The record survives while either bit remains. For example, flag 0x11 cleared
                // with bit 1 becomes 0x10 and is updated and re-saved, while 0x01 becomes 0 and
                // is deleted locally and remotely.
                if (0 != history.flag and 0x11) {
                    historyDao.updateHistory(history)
                    apiService.saveHistory(history)
                } else {
                    historyDao.deleteHistoryByVodId(vodId)
                    apiService.delHistory(history.vodId)
                }
                // Removes the row id, not the vodId, because removeSet holds row ids.
                removeSet.remove(history.id)
            } else {
                removeSet.forEach { id ->
                    historyDao.getHistoryById(id)?.let {
                        it.flag = it.flag and bit.inv()
                        if (0 == it.flag and 0x11) {
                            historyDao.deleteHistoryById(id)
                            apiService.delHistory(it.vodId)
                        } else {
                            historyDao.updateHistory(it)
                            apiService.saveHistory(it)
                        }
                    }
                }
                removeSet.clear()
            }
        }
        // This line is skipped when the IO block throws.
        _netState.value = NetState.Loading(false)
    }

    fun addSetListener(id: Int, maxNum: Int): Job = withScope {
        removeSet.add(id)
        _checkFlow.emit(removeSet.toSet())
        // For example, with maxNum 3 and three ids selected, checklist becomes true.
        _checklist.value = removeSet.size == maxNum
    }

    fun removeSetListener(id: Int, maxNum: Int): Job = withScope {
        removeSet.remove(id)
        _checkFlow.emit(removeSet.toSet())
        _checklist.value = removeSet.size == maxNum
    }

    fun clearAllSet(): Job = withScope {
        removeSet.clear()
        _checkFlow.emit(removeSet.toSet())
        _checklist.value = false
    }

    fun addAllSet(page: Int = 0): Job = withScope {
        // Page 0 matches bit 0x01 and any other page matches 0x10, the same mapping deleteHistory
        // uses.
        val list = historyDao.getAllHistories().filter { it.flag and (if (page == 0) 1 else 16) != 0 }
        list.forEach {
            removeSet.add(it.id)
        }
        _checkFlow.emit(removeSet.toSet())
        _checklist.value = removeSet.size == list.size
    }
}
