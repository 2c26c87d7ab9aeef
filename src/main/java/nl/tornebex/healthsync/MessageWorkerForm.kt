package nl.tornebex.healthsync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/*
 * Small form of MessageWorker (MessageWorker.kt is not in the build yet: it needs SyncScheduler, which branch
 * `sync` brings in). It has the key that callers put the message text under; the message goes to the log.
 * It goes when MessageWorker.kt comes into the build.
 */
class MessageWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    companion object {
        val messageTextKey = "MESSAGE_TEXT"
    }

    override suspend fun doWork(): Result {
        nl.tornebex.healthsync.util.Utilities.log(applicationContext, inputData.getString(messageTextKey) ?: "")
        return Result.success()
    }
}
