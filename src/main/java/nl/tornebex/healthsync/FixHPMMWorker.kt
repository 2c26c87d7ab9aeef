/*
 * Matches heart points and move minutes between the local HSDatabase and Google Fit for recent
 * activity segments. It runs only when activity sync toward google_fit and the sync_exercise
 * setting are both on. It prunes older local rows, reads the last three days of activity segments
 * with the last signed-in account, and handles only segments written by nl.tornebex.healthsync.
 * For each one, a window widened by one minute on each side is compared: Google Fit data fills an
 * empty local table, and when Google Fit holds fewer points than the local table, GoogleFitSync is
 * asked to add the difference.
 */
package nl.tornebex.healthsync

import android.content.Context
import androidx.preference.PreferenceManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Tasks
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import nl.tornebex.healthsync.util.GoogleFitSync
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class FixHPMMWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    private val context = appContext
    /**
     * Read once when the worker is built. If it is null, fixHpAndMm stops after pruning and
     * returns false.
     */
    private val account = GoogleSignIn.getLastSignedInAccount(appContext)
    // create date format which is only used for logging
    private val sdfLocaltime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    /**
     * Returns success whether the fix ran, was skipped or failed, so WorkManager never retries
     * this work.
     */
    override suspend fun doWork(): Result {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        val syncExercise = SyncSettings.isSyncDirectionEnabled(context, "activities_sync_direction", "google_fit") &&
                sharedPreferences.getBoolean(context.getString(R.string.sync_exercise), false)
        if (syncExercise)
            fixHpAndMm()

        return Result.success()
    }

    /**
     * Returns false only when there is no account or the Google Fit read fails. Exceptions for
     * single data points are logged and do not change the result.
     */
    private fun fixHpAndMm(): Boolean {
        Utilities.logMessage(context,"fix hp and mm in gf")

        val db = HSDatabase.getInstance(context)
        val hpDao = db.heartPointDao()
        val mmDao = db.moveMinuteDao()

        // delete hp and mm data from the database which is older than three days
        val today = Utilities.currentTimeMillis()
        // 259,200,000 ms = 3 × 24 × 60 × 60 × 1000, which is three days.
        val threeDaysAgo = today - 259200000L
        // Pruning runs before the account check, so it happens even when Google Fit can't be read.
        hpDao.deleteById(threeDaysAgo)
        mmDao.deleteById(threeDaysAgo)

        // read data from Google Fit for last 3 days
        val startTime = Utilities.getTimeDaysAgo(3)
        val endTime = Calendar.getInstance().timeInMillis

        // Only activity segments are requested. Each returned data point is one segment whose
        // start and end set the comparison window.
        val readRequest = DataReadRequest.Builder()
            .read(DataType.TYPE_ACTIVITY_SEGMENT)
            .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
            .build()

        // The try either yields the response or leaves the function with false. Tasks.await blocks
        // for up to one minute and throws on timeout or on task failure.
        val readTask = try {
            if (account == null) {
                Utilities.logMessage(context, "gf error: no last signin account")
                return false
            }
            val response: DataReadResponse =
                Tasks.await(
                    Fitness.getHistoryClient(context, account)
                        .readData(readRequest), 1,
                    TimeUnit.MINUTES
                )
            response
        } catch (e:Exception) {
            Utilities.logMessage(context, "exception fix hh-mp activity gf: $e")
            return false
        }
        val dataSets = readTask.dataSets
        for (dataSet in dataSets) {
            val dataPoints = dataSet.dataPoints
            for (dp in dataPoints) {
                // A point without an original data source gets "unknown", which fails the package
                // check below, so the point is skipped.
                val appPackageName =
                    if (dp.originalDataSource != null)
                        dp.originalDataSource.appPackageName
                    else "unknown"
                try {
                    // Re-read for every data point, so a setting changed during the run affects
                    // the points that remain.
                    val activitiesSyncDirectionGf = SyncSettings.isSyncDirectionEnabled(context,
                        "activities_sync_direction", "google_fit")
                    // A segment from 10:00 to 10:30 is compared over 09:59 to 10:31, because the
                    // queries below add 60,000 ms on each side.
                    if (activitiesSyncDirectionGf &&
                        "nl.tornebex.healthsync" == appPackageName
                    ) {
                        // get hp data from hp db for this period
                        val heartBeatData = hpDao.getRange(
                            dp.getStartTime(TimeUnit.MILLISECONDS) - 60000L,
                            dp.getEndTime(TimeUnit.MILLISECONDS) + 60000L)
                        // if hp data in the db is absent, add all hp data from Google Fit
                        if (heartBeatData.isEmpty()) {
                            // An empty local range is filled with whatever Google Fit has for the
                            // same window.
                            val heartRate = GoogleFitSync.
                            readHeartPoints(context, dp.getStartTime(TimeUnit.MILLISECONDS) - 60000L,
                                dp.getEndTime(TimeUnit.MILLISECONDS) + 60000L)
                            if (heartRate.isNotEmpty()) {
                                Utilities.logMessage(
                                    context, "activity hp count insert #" + heartRate.size +
                                            " for activity start " +
                                            sdfLocaltime.format(dp.getStartTime(TimeUnit.MILLISECONDS))
                                )
                                hpDao.insertAll(heartRate)
                            }
                        } else {
                            // compare hp in the db with hp in gf
                            val heartRate = GoogleFitSync.
                            readHeartPoints(context, dp.getStartTime(TimeUnit.MILLISECONDS) - 60000L,
                                dp.getEndTime(TimeUnit.MILLISECONDS) + 60000L)
                            // Nothing is written when Google Fit has as many points as the local
                            // table or more. For example, 12 local and 8 in Google Fit passes 4,
                            // together with the first local record and the segment's own bounds
                            // without the one-minute margin.
                            val hpCountGF = GoogleFitSync.countHeartPoints(heartRate)
                            val hpCountHSDB = GoogleFitSync.countHeartPoints(heartBeatData)
                            if (hpCountGF < hpCountHSDB && heartBeatData.size > 0)
                                GoogleFitSync.insertAdditionalHeartPoints (context, hpCountHSDB - hpCountGF,
                                    heartBeatData[0],
                                    dp.getStartTime(TimeUnit.MILLISECONDS),
                                    dp.getEndTime(TimeUnit.MILLISECONDS))
                        }
                        // get move minutes from mm dao
                        val moveMinutesDb = mmDao.
                            getInRange(dp.getStartTime(TimeUnit.MILLISECONDS) - 60000L,
                                dp.getEndTime(TimeUnit.MILLISECONDS) + 60000L)
                        // if move min db is empty check google fit and insert if necessary
                        if (moveMinutesDb.isEmpty()) {
                            // Same rule as for heart points: an empty local range takes the Google
                            // Fit move minutes as they are.
                            val moveMinutes = GoogleFitSync.
                            readMoveMinutes(context, dp.getStartTime(TimeUnit.MILLISECONDS) - 60000L,
                                dp.getEndTime(TimeUnit.MILLISECONDS) + 60000L)
                            if (moveMinutes.isNotEmpty()) {
                                Utilities.logMessage(
                                    context, "activity mm count insert #" + moveMinutes.size
                                )
                                mmDao.insertAll(moveMinutes)
                            }
                        } else {
                            // compare mm with mm in gf
                            val moveMinutes = GoogleFitSync.
                            readMoveMinutes(context, dp.getStartTime(TimeUnit.MILLISECONDS) - 60000L,
                                dp.getEndTime(TimeUnit.MILLISECONDS) + 60000L)
                            // Only a shortfall in Google Fit triggers addMoveMinutes, with the
                            // difference mmDB - mmCountGF and the first local record.
                            val mmCountGF = GoogleFitSync.countMoveMinutes(moveMinutes)
                            val mmDB = GoogleFitSync.countMoveMinutes(moveMinutesDb)
                            if (mmCountGF < mmDB && moveMinutesDb.size > 0)
                                GoogleFitSync.addMoveMinutes(context, mmDB - mmCountGF,
                                    moveMinutesDb[0],
                                    dp.getStartTime(TimeUnit.MILLISECONDS),
                                    dp.getEndTime(TimeUnit.MILLISECONDS))
                        }
                    }
                } catch (e: Exception) {
                    // The failure stays with this data point, and the loop goes on with the next
                    // segment.
                    Utilities.logMessage(context, "exception while fixing hp/mm: $e")
                }
            }
        }
        // Reached after every segment has been visited, even if some of them logged exceptions.
        return true
    }
}
