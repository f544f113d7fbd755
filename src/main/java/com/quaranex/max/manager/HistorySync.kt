package com.quaranex.max.manager

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/** Queues one history sync with the server ([SyncWorkManager]) unless one is already waiting or running. */
fun enqueueHistorySync(context: Context) = WorkManager.getInstance(context)
    .enqueueUniqueWork("sync_history", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(SyncWorkManager::class.java))
