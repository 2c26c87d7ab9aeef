/*
 * Runs as a WorkManager job after an activity upload to Strava and polls the upload's processing
 * status. doWork reads the access token and the upload id and times from the input data. It starts
 * polling only when all of them are present and positive, and it reports success either way.
 * Polling calls verifyUpload up to four times. Each call asks for the status, hands finished
 * uploads to AppLinkHelper and records the start time of recent duplicate activities in shared
 * preferences.
 */
package nl.tornebex.healthsync

import android.content.Context
import androidx.preference.PreferenceManager
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.util.AppLinkHelper
import nl.tornebex.healthsync.util.IntervalsIcuSync
import nl.tornebex.healthsync.util.Utilities

class StravaUploadWorker (appContext: Context, workerParams: WorkerParameters):
    CoroutineWorker(appContext, workerParams) {

    private val appContext = appContext

    private suspend fun runUploadCheckInBackground(context: Context, accessToken: String, uploadID: String, activityUploadTime: Long, activityStartTime: Long)  {
        // verify upload after 10 seconds, retry up to 3 times every 5 seconds
        coroutineScope {
            launch(Dispatchers.IO) {
                val delayValue = 10000L
                var finished = false
                delay(delayValue)

                Utilities.writeLog(context, "check Strava act upload at ${Instant.now()}")
                finished = verifyUpload(context, accessToken, uploadID, activityUploadTime, activityStartTime)
                if (finished)
                    return@launch

                // Three retries follow the first check, for four checks in all; the loop stops at
                // the first finished result.
                for (i in 1..3) {
                    delay(5000L)
                    Utilities.writeLog(context, "retry $i check Strava act upload at ${Instant.now()}")
                    finished = verifyUpload(context, accessToken, uploadID, activityUploadTime, activityStartTime)
                    if (finished)
                        return@launch
                }
            }
        }
    }

    /**
     * Returns true once Strava reports any status other than the still-processing text; a null
     * response counts as not finished and is logged as "no status".
     */
    private fun verifyUpload(context: Context, accessToken: String, uploadID: String, activityUploadTime: Long, activityStartTime: Long): Boolean {
        // see if the upload has finished processing at Strava
        val uploadResponse = AppLinkHelper.getUploadStatus(context, accessToken, uploadID)
        var uploadFinished = false

        var status = "no status"
        if (null != uploadResponse) {
            status = uploadResponse.toString()
            uploadFinished = ("Your activity is still being processed." != uploadResponse.getString("status"))
            if (uploadFinished) {
                AppLinkHelper.handleProcessedUpload(context, uploadID)
            }
        }

        val message = "strava upload at: ${IntervalsIcuSync.getDateFormat().format(activityUploadTime)} start time: ${IntervalsIcuSync.getDateFormat().format(activityStartTime)}: $status"
        Utilities.writeLog(context, message)

        // Matched against the whole response text, not only its status field.
        if (status.contains(AppLinkHelper.getDuplicateActivityText())) {   // duplicate activity detected on Strava
            // 18000 * 1000 ms is five hours, so the start time is stored only for activities
            // started within the last five hours; commit writes before returning.
            if ((activityStartTime > System.currentTimeMillis() - 18000 * 1000L)) {
                val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                editor.putLong(context.getString(R.string.strava_duplicate_activity_start_time), activityStartTime)
                editor.commit()
            }
        }

        return uploadFinished
    }

    override suspend fun doWork(): Result {
        Utilities.writeLog(appContext, "start Strava upload worker")

        val accessToken = AppLinkHelper.getAccessToken(appContext)

        val uploadID = inputData.getString("uploadID")
        val activityUploadTime = inputData.getLong("activityUploadTime", 0L)
        val activityStartTime = inputData.getLong("activityStartTime", 0L)

        // Missing times default to 0 and fail these checks, so a job with incomplete input does no
        // polling.
        if (accessToken != null && accessToken.isNotEmpty() && uploadID != null && activityUploadTime > 0L && activityStartTime > 0L) {
            runUploadCheckInBackground(appContext, accessToken, uploadID, activityUploadTime, activityStartTime)
        }

        Utilities.writeLog(appContext, "finished Strava upload worker")

        // Returns success even when the input was incomplete or the upload never finished, so
        // WorkManager does not run the job again.
        return Result.success()
    }
}
