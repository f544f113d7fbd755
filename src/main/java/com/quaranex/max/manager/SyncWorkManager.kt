/*
 * A Hilt-injected background worker that does a two-way merge of play history between the local
 * database and the server, matching entries by vodId. If user info is present, it reads all local
 * rows, fetches the remote list on the IO dispatcher, stores remote-only entries locally, then
 * uploads local-only ones. Entries found on both sides are left unchanged. Any thrown error or
 * non-200 response code ends in failure.
 */
package com.quaranex.max.manager

import android.content.Context
import android.util.Log
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.quaranex.max.data.local.dao.PlayerHistoryDao
import com.quaranex.max.data.remote.ApiService
import com.quaranex.max.util.MkvUtils
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@HiltWorker
class SyncWorkManager @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    val apiService : ApiService,
    private val historyDao: PlayerHistoryDao) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        Log.w("SyncWorkManager" , "doWork: ${Thread.currentThread().name}")
        return try {
            // 检查用户信息
            when (MkvUtils.userInfo) {
                // Without stored user info nothing is read, fetched or written.
                null -> Result.failure()
                else -> {

                    val localHistories = historyDao.getAllHistories()

                    val response = withContext(Dispatchers.IO) {
                        apiService.getHistoryList()
                    }

                    if (response.code == 200) {
                        // 确保历史数据不为空
                        val remoteHistories = response.data ?: throw IllegalStateException("Response data is null")

                        // 创建本地ID集合
                        val localIds = localHistories.map { it.vodId }
                        // 计算需要从远程添加到本地的记录
                        val remoteIds = remoteHistories.map { it.vodId }

                        // subtract returns a set, for example local {1,2} and remote {2,3} give
                        // {3} here and {1} below, so vodId 2 is neither compared nor overwritten.
                        val onlyInRemoteIds = remoteIds.subtract(localIds)
                        remoteHistories.forEach {
                            if (onlyInRemoteIds.contains(it.vodId)) {
                                historyDao.insertHistory(it)

                            }

                        }
                        // 计算需要从本地添加到远程的记录
                        val onlyInLocalIds = localIds.subtract(remoteIds)
                        // Uploads run one at a time, and a throw from any of them returns failure
                        // even though earlier inserts and uploads are already applied.
                        localHistories.forEach {
                            if (onlyInLocalIds.contains(it.vodId)) {
                                apiService.saveHistory(it)
                            }
                        }
                        Result.success()
                    } else {
                        throw IllegalStateException("Request failed: ${response.msg} (code: ${response.code})")
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Result.failure()
        }
    }
}
