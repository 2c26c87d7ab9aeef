/*
 * Builds a plain-text diagnostic log of recent health data from Samsung Health, Health Connect and
 * Google Fit, and submits it with Utilities.submitLog. doWork moves onto a dedicated HandlerThread
 * and waits while a sync is running, for up to maxAttempts one-minute delays. It then collects the
 * Samsung Health text through connectSamsungHealthLog, sums Health Connect steps, and joins the
 * blocks returned by the Google Fit readers. Each reader returns its own block of text and stops
 * early with what it has so far when the account is missing, the range is empty or a call throws,
 * so one failing source does not stop the others. Besides text, the readers write preferences
 * through the shared prefsEditor: Samsung error flags, per-step factors, the user height and two
 * source flags.
 */
package nl.tornebex.healthsync

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import android.text.format.DateUtils
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.health.StepRecord
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.DataType.TYPE_BODY_FAT_PERCENTAGE
import com.google.android.gms.fitness.data.DataType.TYPE_HYDRATION
import com.google.android.gms.fitness.data.DataType.TYPE_NUTRITION
import com.google.android.gms.fitness.data.DataType.TYPE_WEIGHT
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.Field.FIELD_FOOD_ITEM
import com.google.android.gms.fitness.data.Field.FIELD_NUTRIENTS
import com.google.android.gms.fitness.data.Field.FIELD_PERCENTAGE
import com.google.android.gms.fitness.data.Field.FIELD_SLEEP_SEGMENT_TYPE
import com.google.android.gms.fitness.data.Field.FIELD_STEPS
import com.google.android.gms.fitness.data.Field.FIELD_VOLUME
import com.google.android.gms.fitness.data.Field.FIELD_WEIGHT
import com.google.android.gms.fitness.data.HealthDataTypes.TYPE_OXYGEN_SATURATION
import com.google.android.gms.fitness.data.HealthFields.FIELD_OXYGEN_SATURATION
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.request.SessionReadRequest
import com.google.android.gms.tasks.Tasks
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataResolver.Filter
import com.samsung.android.sdk.healthdata.HealthDataResolver.SortOrder
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import nl.tornebex.healthsync.util.HealthConnectWriter
import nl.tornebex.healthsync.util.SamsungHealthSync
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

/**
 * A coroutine worker whose only output is the submitted log; doWork returns Result.success()
 * whether or not submission worked. Every reader is a blocking call with a one-minute wait, so the
 * worker must run them off the main thread; doWork sets that up before any reader is called.
 */
class MessageWorker (appContext: Context, workerParams: WorkerParameters):
        CoroutineWorker(appContext, workerParams) {

    /**
     * The application context handed to the worker. It reads preferences and resource strings, and
     * it is passed to the Samsung, Google Fit and Health Connect clients.
     */
    val context = appContext
    /**
     * Every timestamp in the log goes through this SHORT date and time format. The locale is fixed
     * to English, so the log text does not change with the device language.
     */
    val dateFormat: DateFormat = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT,
            Locale.ENGLISH)

    /**
     * The default shared preferences. The readers check their sync switches here before reading,
     * and they also read and write stored flags here.
     */
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * A single editor shared by all the readers. Each put is followed by commit(), which writes
     * synchronously, so a flag set by one reader is already saved when the next reader reads
     * prefs.
     */
    private val prefsEditor = prefs.edit()
    /**
     * This is read once, when the worker is built. If it is null, every Google Fit reader adds a
     * "no last signin account" line and returns before it sends any request.
     */
    private val mGoogleSignInClient = GoogleSignIn.getLastSignedInAccount(context)
    /**
     * Passed to HealthDataStore.connectService: 20000 ms, that is 20 seconds, for the Samsung
     * Health connection attempt.
     */
    val timeoutMillis: Long = 20000
    /**
     * The upper limit on the one-minute waits in doWork while SyncScheduler.isSyncRunning reports
     * a sync in progress.
     */
    val maxAttempts: Int = 5

    companion object {
        /**
         * The input-data key whose string value becomes the last part of the log subject that
         * doWork builds.
         */
        val messageTextKey = "MESSAGE_TEXT"
    }

    /**
     * Turns the callback-based Samsung Health connection into a suspend call that returns the text
     * of the five Samsung readers. The continuation is resumed from exactly one of four paths: a
     * successful connection, a failed connection, an unrequested disconnect, or an exception while
     * connecting. Each resume is guarded by cont.isActive, so a later callback cannot resume it a
     * second time.
     */
    private suspend fun connectSamsungHealthLog (startLog: Long, endLog: Long): String = suspendCancellableCoroutine { cont ->
        var store: HealthDataStore? = null
        // The text starts with a newline, so the result is "\n" when the connection fails before
        // any reader runs.
        val s = StringBuilder()
        s.append('\n')
        // Set to true just before the worker disconnects on purpose, so that onDisconnected can
        // tell that disconnect apart from one it did not ask for.
        var doDisconnectSH: Boolean = false
        // Listener for connection to the Service
        val listener = object : HealthDataStore.ConnectionListener {
            override fun onConnected() {
                // store is assigned only after the HealthDataStore constructor returns. If this
                // callback sees null, no reader runs and only the leading newline is returned.
                val connectedStore = store
                if (connectedStore != null) {
                    // The readers run one after another inside the callback, and each one waits on
                    // its own query. Their blocks appear in the log in this order: steps, sleep,
                    // exercise, weight, nutrition.
                    s.append(readSamsungSteps(connectedStore, startLog, endLog))
                    s.append(readSamsungSleep(connectedStore, startLog, endLog))
                    s.append(readSamsungExercise(connectedStore, startLog, endLog))
                    s.append(readSamsungWeight(connectedStore, startLog, endLog))
                    s.append(readSamsungNutrition(connectedStore, startLog, endLog))
                    // The flag is raised before disconnectService, so an onDisconnected that
                    // follows this call will not try to resume with the text.
                    doDisconnectSH = true
                    connectedStore.disconnectService()
                }
                // The continuation may already be cancelled or resumed, for example through the
                // catch path below, so the state is checked before resuming.
                if (cont.isActive) {
                    cont.resume(s.toString())
                }
            }

            // No reader has run on this path, so the caller gets the text gathered so far, which
            // is the leading newline. The error result itself is not added to the log.
            override fun onConnectionFailed(error: HealthConnectionErrorResult) {
                if (cont.isActive) {
                    cont.resume(s.toString())
                }
            }

            override fun onDisconnected() {
                // a disconnect that was not requested still ends the wait for the log
                if (!doDisconnectSH && cont.isActive) {
                    cont.resume(s.toString())
                }
            }
        }

        // If the waiting coroutine is cancelled, the service is disconnected, provided a store was
        // created.
        cont.invokeOnCancellation { store?.disconnectService() }
        try {
            // The listener reads the store variable, so it has to be set before connectService is
            // called. A callback that arrives after this point can then see the connected store.
            val newStore = HealthDataStore(context, listener)
            store = newStore
            newStore.connectService(timeoutMillis)
        } catch (e: Exception) {
            Utilities.logMessage(context, "sh store connect for log exception: " + e)
            // Construction or connection threw, so the wait ends at once with what s holds. The
            // exception is written to the app log through Utilities.logMessage and is not added to
            // the returned text.
            cont.resume(s.toString())
        }
    }

    /**
     * Logs Google Fit activities from two sources for the same window: activity sessions from all
     * apps through the Sessions client, then activity segment data points through the History
     * client. If either request cannot be built or sent, the text logged so far is returned with
     * an exception line.
     */
    private fun readGoogleFitActivity(startTime: Long, endTime:Long) : String  {
        var s: String = ""
        s += '\n'
        s += "gf activity"+'\n'
        // Nothing is read unless the exercise switch is on and the activities direction check for
        // google_fit passes; otherwise only the two header lines are returned.
        if (prefs.getBoolean(context.getString(R.string.sync_exercise), false) &&
                SyncSettings.isSyncDirection(context, "activities_sync_direction", "google_fit")) {

            // activities are read both as sessions and as activity segments

            // Create request for sessions
            val readRequest = SessionReadRequest.Builder()
                    .includeActivitySessions()
                    .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                    .readSessionsFromAllApps()
                    .build()
            // Send request
            val readSessionsTask = try {
                // The account is checked inside the try, so a failure here and a failure in the
                // request both end the method with a partial log.
                val lastSignInAccount = mGoogleSignInClient
                if (lastSignInAccount == null) {
                    s += "GF activity log error: no last signin account" + '\n'
                    return s
                } else {
                    Fitness.getSessionsClient(context, lastSignInAccount)
                            .readSession(readRequest)
                }

            } catch (e: Exception) {
                // Returns what has been logged so far plus the exception. No later part of the
                // method runs, so the segment read is skipped too.
                return  s + "exception log activity gf: " + e + '\n'
            }
            // Get result
            val readSessionsResponse = try {
                // Tasks.await blocks the calling thread for up to one minute; a timeout, a failed
                // task or an interrupt all end up in the catch.
                Tasks.await(readSessionsTask, 1, TimeUnit.MINUTES)
            } catch (e: Exception) {
                return  s + "exception log activity gf: " + e + '\n'
            }
            // The session count is logged even when it is zero; the loop below then adds nothing.
            s += "log activity: session read was successful. Number of returned sessions is: " + readSessionsResponse.sessions.size + '\n'

            for (session in readSessionsResponse.sessions) {
                s += "log activity: " + session.description + " starttime: " + dateFormat.format(session.getStartTime(TimeUnit.MILLISECONDS)) +
                        " endtime: " + dateFormat.format(session.getEndTime(TimeUnit.MILLISECONDS)) + " activity: " + session.activity + " name: " + session.name + '\n'
                // Each session's data sets come from the same response. Every data point is logged
                // with its start time only.
                val dataSets = readSessionsResponse.getDataSet(session)
                for (dataSet in dataSets) {
                    for (dataPoint in dataSet.dataPoints) {
                        s += "log activity: " + "dp: " + dataPoint + " start: " + dateFormat.format(dataPoint.getStartTime(TimeUnit.MILLISECONDS)) + '\n'
                    }
                }
            }
            s += '\n'
            s += '\n'
            s += "log activity: " + "read activity segments" + '\n'

            // read the activity segments with the history API
            val readRequest2 = DataReadRequest.Builder()
                    .read(DataType.TYPE_ACTIVITY_SEGMENT)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build()
            val readDataTask2 = try {
                val lastSignInAccount = mGoogleSignInClient
                if (lastSignInAccount == null) {
                    s += "GF activity log error: no last signin account" + '\n'
                    return s
                } else {
                    Fitness.getHistoryClient(context, lastSignInAccount)
                            .readData(readRequest2)
                }

            } catch (e: Exception) {
                return  s + "exception log activity gf: " + e + '\n'
            }
            // Get result
            val readDataResponse2 = try {
                Tasks.await(readDataTask2, 1, TimeUnit.MINUTES)
            } catch (e: Exception) {
                return  s + "exception log activity gf: " + e + '\n'
            }

            s += "log activity: " + "Segments read was successful. Number of returned segments is: " + readDataResponse2.dataSets.size + '\n'
            for (dataSet in readDataResponse2.dataSets) {
                s += "log activity: " + "found segment with type: " + dataSet.dataType.name + '\n'
                val dataPoints = dataSet.dataPoints
                s += "log activity: " + "number of data points for segment: " + dataPoints.size + '\n'
                for (dataPoint in dataPoints) {
                    // Data points with no original source are labelled "unknown", so a missing
                    // source does not stop the log.
                    val origin = if (dataPoint.originalDataSource != null)
                        dataPoint.originalDataSource.appPackageName
                    else "unknown"
                    // The activity value is logged as returned by asActivity(), with no mapping to
                    // a name.
                    val activity = dataPoint.getValue(Field.FIELD_ACTIVITY).asActivity()
                    s += "\tactivity: " + activity + " from source: " + origin +
                            "\tactivity start: " + dateFormat.format(dataPoint.getStartTime(TimeUnit.MILLISECONDS))  +
                            " end: " + dateFormat.format(dataPoint.getEndTime(TimeUnit.MILLISECONDS))  + '\n'
                }
            }
        }
        return  s
    }

    /**
     * Logs Google Fit body fat percentages for the window when the body fat switch is on and the
     * weight direction check for google_fit passes. Each data point is logged with its value,
     * source package and start and end times.
     */
    private fun readGoogleFitBodyFat(startTime: Long, endTime: Long): String {

        var s: String = ""
        s += '\n'
        s += "gf body fat"+'\n'
        if (prefs.getBoolean(context.getString(R.string.sync_body_fat), false) &&
                SyncSettings.isSyncDirection(context, "weight_sync_direction", "google_fit")) {
            val readDataTask = try {
                val lastSignInAccount = mGoogleSignInClient
                if (lastSignInAccount == null) {
                    s += "GF body fat log error: no last signin account" + '\n'
                    return  s
                }
                // The request is built inside the try, after the account check, so that any
                // failure in building or sending it ends the method with one exception line.
                val readRequest = DataReadRequest.Builder()
                        .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                        .read(TYPE_BODY_FAT_PERCENTAGE)
                        .build()
                Fitness.getHistoryClient(context, lastSignInAccount)
                        .readData(readRequest)
            } catch (e: Exception) {
                return  s + "exception log body fat gf: " + e + '\n'
            }

            val readDataResponse = try {
                Tasks.await(readDataTask, 1, TimeUnit.MINUTES)
            } catch (e: Exception) {
                return  s + "exception log body fat gf: " + e + '\n'
            }

            // A response can come back without an exception and still carry a failed status. That
            // case is handled in the else branch instead of reading data.
            if (readDataResponse.status.isSuccess) {
                val dataSet = readDataResponse.getDataSet(TYPE_BODY_FAT_PERCENTAGE)
                s += "gf read body fat log success: " + "number of elements: " + dataSet.dataPoints.size + '\n'
                for (dp in dataSet.dataPoints) {
                    val bodyFat = dp.getValue(FIELD_PERCENTAGE)
                    val origin = dp.originalDataSource
                    s += "found body fat percentage: " + bodyFat.asFloat() + " from data source: " + origin.appPackageName +
                            " at start time: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)) +
                            " at end time: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)) + '\n'
                }
            } else {
                s += "There was a problem with reading body fat log from Google Fit:" +
                        readDataResponse.status.statusMessage + readDataResponse.status + " with resolution: " +
                        readDataResponse.status.hasResolution() + '\n'
                // When the failed status carries a resolution, its PendingIntent is sent. Any
                // exception from send() is added to the log instead of ending the worker.
                val resolution = readDataResponse.status.resolution
                try {
                    resolution?.send()
                } catch (e: java.lang.Exception) {
                    s += "Exception while starting resolution activity: " + e + '\n'
                }
            }
        }
        return s
    }

    /**
     * Logs Google Fit nutrition entries, each with its food item, calories, source and end time.
     * The read window runs one extra day past endTime, and server queries are enabled.
     */
    private fun readGoogleFitNutrition(startTime: Long, endTime: Long): String {

        var s: String = ""
        s += '\n'
        s += "gf nutrition"+'\n'
        // 86400000 ms is 24 hours. For example, a window from 00:00 yesterday to 10:00 today is
        // read up to 10:00 tomorrow.
        val extraTime: Long = 86400000
        if (prefs.getBoolean(context.getString(R.string.sync_nutrition), false) &&
                SyncSettings.isSyncDirection(context, "nutrition_sync_direction", "google_fit")) {
            val readDataTask = try {
                val lastSignInAccount = mGoogleSignInClient
                if (lastSignInAccount == null) {
                    s += "GF nutrition log error: no last signin account" + '\n'
                    return  s
                }
                // enableServerQueries lets the History request include data that is not stored on
                // the device. The extended end is used here and in the logged range below.
                val readRequest = DataReadRequest.Builder()
                        .setTimeRange(startTime, endTime + extraTime, TimeUnit.MILLISECONDS)
                        .read(TYPE_NUTRITION)
                        .enableServerQueries()
                        .build()
                Fitness.getHistoryClient(context, lastSignInAccount)
                        .readData(readRequest)
            } catch (e: Exception) {
                s += "exception during log nutrition gf" + '\n'
                return s
            }

            val readDataResponse = try {
                Tasks.await(readDataTask, 1, TimeUnit.MINUTES)
            } catch (e: Exception) {
                return  s + "exception during log nutrition gf" + '\n'
            }

            if (readDataResponse.status.isSuccess) {
                val dataSet = readDataResponse.getDataSet(TYPE_NUTRITION)
                s += "google fit read nutrition log success: " + "number of elements: " + dataSet.dataPoints.size + '\n'
                // The logged end time includes extraTime, so the log shows the range that was
                // actually requested.
                s += "start time: " + dateFormat.format(startTime) + " end time: " + dateFormat.format(endTime + extraTime) + '\n'
                for (dp in dataSet.dataPoints) {
                    val nutrFood = dp.getValue(FIELD_FOOD_ITEM).asString()
                    // Calories come from the nutrients map under NUTRIENT_CALORIES. A data point
                    // without that key logs the value returned by getKeyValue instead of throwing.
                    val nutrCal = dp.getValue(FIELD_NUTRIENTS).getKeyValue(Field.NUTRIENT_CALORIES)
                    val origin = dp.originalDataSource
                    s += "found nutrition: " + nutrFood +  " with calories: " + nutrCal + " from data source: " + origin.appPackageName +
                            " at time: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS))  + '\n'
                }
            } else {
                s += "There was a problem with reading nutrition log from Google Fit:" +
                        readDataResponse.status.statusMessage + readDataResponse.status + '\n'
            }
        }
        return s
    }
    /**
     * Logs up to five Google Fit oxygen saturation readings for the window. doWork calls this once
     * for yesterday and once for today, so at most ten readings appear in total.
     */
    private fun readGoogleFitOxygen(startTime: Long, endTime: Long): String {
        var s: String = ""
        s += '\n'
        s += "gf os"+'\n'
        if (prefs.getBoolean(context.getString(R.string.sync_oxygen_saturation), false) &&
                SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "google_fit")) {
            val readDataTask = try {
                val lastSignInAccount = mGoogleSignInClient
                if (lastSignInAccount == null) {
                    s += "GF os log error: no last signin account" + '\n'
                    return  s
                }
                val readRequest = DataReadRequest.Builder()
                        .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                        .read(TYPE_OXYGEN_SATURATION)
                        .build()
                Fitness.getHistoryClient(context, lastSignInAccount)
                        .readData(readRequest)
            } catch (e: Exception) {
                s += "exception during log os gf" + '\n'
                return s
            }

            val readDataResponse = try {
                Tasks.await(readDataTask, 1, TimeUnit.MINUTES)
            } catch (e: Exception) {
                return  s + "exception during log os gf" + '\n'
            }

            if (readDataResponse.status.isSuccess) {
                val dataSet = readDataResponse.getDataSet(TYPE_OXYGEN_SATURATION)
                val dataPoints = dataSet.dataPoints
                // log at most the first five data points
                val numDataPoints: Int = if (dataPoints.size > 5) {
                    5
                } else {
                    dataPoints.size
                }

                // subList(0, numDataPoints) keeps the first five points in response order. With 3
                // points it logs all 3; with 12 it logs indices 0 to 4.
                for (dp in dataPoints.subList(0, numDataPoints)) {
                    val oxySat = dp.getValue(FIELD_OXYGEN_SATURATION)

                    val origin = dp.originalDataSource
                    s += "found ox sat: " + oxySat.asFloat() + " from data source: " + origin.appPackageName +
                            " at start time: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)) +
                            " at end time: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)) + '\n'

                }
            } else {
                s += "data read result os: " + readDataResponse.status.statusMessage + '\n'
            }
        }
        return s
    }


    /**
     * Reads Samsung Health nutrition rows whose start_time lies between startTime and endTime,
     * both inclusive, sorted by start time, and logs each row. It also stores whether another app
     * supplied the data and updates the Samsung error flags.
     */
    internal fun readSamsungNutrition(healthDataStore: HealthDataStore, startTime: Long, endTime:Long): String {
        var s: String = ""
        s += '\n'
        s += "sh nutrition"+'\n'
        if (prefs.getBoolean(context.getString(R.string.sync_nutrition), false) &&
                SyncSettings.isSyncDirection(context, "nutrition_sync_direction", "samsung_health")) {
            s += "log nutrition in SH" + '\n'
            // Create Resolver to read Health data
            val mResolver = HealthDataResolver(healthDataStore, null)
            // Create and read request builder
            s += "nutrition log from: " + dateFormat.format(startTime) + " to: " + dateFormat.format(endTime) + '\n'
            // check if endTime is later than start time, else exit function as there is nothing to sync
            if (endTime <= startTime) {
                return  s
            }
            // Both bounds are inclusive, so a row that starts exactly at endTime is read here.
            // Other windows that begin at that same instant would read it again.
            val filter = Filter.and(Filter.greaterThanEquals("start_time", startTime), Filter.lessThanEquals("start_time", endTime))
            val request = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.health.nutrition")
                    .setProperties(arrayOf("pkg_name",
                            "start_time",
                            "title",
                            "meal_type",
                            "calorie",
                            "custom",
                            "time_offset"))
                    .setFilter(filter)
                    .setSort("start_time", SortOrder.ASC)
                    .build()
            try {
                // await() waits for the resolver result. Exceptions from the read, including
                // permission and policy errors, go to the catch below.
                val result = mResolver.read(request).await()
                if (result != null) {
                    val cursor = result!!.resultCursor
                    if (cursor != null) {
                        var startTimeSample: Long
                        var title: String?
                        var mealType: Int
                        var calorie: Float
                        var packageN: String?
                        var values: Any?
                        var timeOffset: Long
                        var customAvailable: Boolean
                        // The result of hasOtherAppSource is saved to preferences before the loop,
                        // so it is stored even if an exception is thrown later while reading rows.
                        val otherSource = SamsungHealthSync.hasOtherAppSource(cursor)
                        prefsEditor.putBoolean(context.getString(R.string.sh_other_nutrition_source), otherSource)
                        prefsEditor.commit()
                        // Moves the cursor back to before the first row, so the loop starts from
                        // the first row whatever position hasOtherAppSource left it at.
                        cursor.moveToPosition(-1)
                        s += "nutrition log shealth #: " + cursor.count + " other source: " + otherSource + '\n'
                        while (cursor.moveToNext()) {
                            packageN = cursor.getString(cursor.getColumnIndex("pkg_name"))
                            startTimeSample = cursor.getLong(cursor.getColumnIndex("start_time"))
                            calorie = cursor.getFloat(cursor.getColumnIndex("calorie"))
                            title = cursor.getString(cursor.getColumnIndex("title"))
                            mealType = cursor.getInt(cursor.getColumnIndex("meal_type"))
                            timeOffset = cursor.getLong(cursor.getColumnIndex("time_offset"))
                            values =  cursor.getBlob(cursor.getColumnIndex("custom"))
                            // Only whether the custom blob is present is logged, not its contents.
                            customAvailable = (values != null)
                            s += "nutrition at: " + dateFormat.format(startTimeSample) + " time offset: " + timeOffset + "  name: " + title +
                                    "  meal type: " + mealType + "  cal: " + calorie + "  package: " + packageN +
                                    "  with custom data: " + customAvailable + '\n'
                        }
                        cursor.close()
                            //todo: if error occurred earlier, but here OK, then store false for error??
                        if (prefs.getBoolean(context.getString(R.string.Samsung_white_list_error), false) ||
                                prefs.getBoolean(context.getString(R.string.Samsung_sdkpolicy_error), false)) {
                            // A successful read clears both Samsung error flags together, but only
                            // if one of them is set, which avoids a commit on every run. Here the
                            // reset happens only when the cursor was not null.
                            prefsEditor.putBoolean(context.getString(R.string.Samsung_white_list_error), false)
                            prefsEditor.putBoolean(context.getString(R.string.Samsung_sdkpolicy_error), false)
                            prefsEditor.commit()
                        }
                    } else {
                        s += "error: nutrition log shealth cursor is null " + '\n'
                    }
                }
            } catch (e: java.lang.Exception) {
                s += "exception while reading S Health for nutrition log: " + e + '\n'
                // The exception's text decides which flag to set: first the text of the
                // white_list_error_string resource, then "SdkPolicy". An exception that matches
                // neither leaves both flags unchanged.
                if (e.toString().contains(context.getString(R.string.white_list_error_string))) {
                    prefsEditor.putBoolean(context.getString(R.string.Samsung_white_list_error), true)
                    prefsEditor.commit()
                } else if (e.toString().contains("SdkPolicy")) {
                    prefsEditor.putBoolean(context.getString(R.string.Samsung_sdkpolicy_error), true)
                    prefsEditor.commit()
                }
            }
        }
        return s
    }
    /**
     * Reads Samsung Health step rows in the window, logs each row, and sums the steps into today
     * and earlier counts by start time. From the earlier rows it derives distance and calories per
     * step and stores them in preferences. The guard uses SyncSettings.hasSyncDirection, while the
     * other Samsung readers use isSyncDirection.
     */
    internal fun readSamsungSteps(healthDataStore: HealthDataStore, startTime: Long, endTime:Long): String {
        var s: String = ""
        s += '\n'
        s += "sh steps"+'\n'
        if (prefs.getBoolean(context.getString(R.string.sync_steps_phone), false) &&
                SyncSettings.hasSyncDirection(context, "steps_sync_direction", "samsung_health")) {
            val time = Calendar.getInstance()
            val currentTime = time.timeInMillis
            // Each of these header lines is prefixed with the raw epoch milliseconds of the moment
            // the method started.
            s += currentTime.toString() + ": " + "log sh step count" + '\n'
            val mResolver = HealthDataResolver(healthDataStore, null)
            s+= currentTime.toString() + ": " + "start time steps log = " + dateFormat.format(startTime) + '\n'
            s+= currentTime.toString() + ": " + "end time steps log = " + dateFormat.format(endTime) + '\n'
            // check if endTime is later than start time, else exit function as there is nothing to sync
            if (endTime <= startTime) {
                return  s
            }
            val filter = Filter.and(
                Filter.greaterThanEquals("start_time", startTime),
                Filter.lessThanEquals("start_time", endTime)
            )
            val request = HealthDataResolver.ReadRequest.Builder()
                .setDataType("com.samsung.health.step_count")
                .setProperties(
                    arrayOf<String>(
                        "deviceuuid",
                        "pkg_name",
                        "start_time",
                        "end_time",
                        "time_offset",
                        "calorie",
                        "distance",
                        "count"
                    )
                )
                .setFilter(filter)
                .setSort("start_time", SortOrder.ASC)
                .build()
            // The step counts are Int and the distance and calorie totals are Float. All four
            // start at zero, so an empty or failed read stores no per-step factor.
            var stepsResult = 0
            var stepsYesterday = 0
            var distanceYesterday = 0f
            var caloriesYesterday = 0f
            try {
                val result = mResolver.read(request).await()
                if (result != null) {
                    val cursor = result!!.resultCursor
                    if (cursor != null) {
                        s += "steps log shealth listener cursor is not null, number of elements: " + cursor.count + '\n'
                        // Rows that start at or after this instant count as today; all other rows
                        // are added to the "yesterday" totals, together with their distance and
                        // calories.
                        val today = Utilities.getTodayStartMillis()
                        while (cursor.moveToNext()) {
                            val deviceID =
                                cursor.getString(cursor.getColumnIndex("deviceuuid"))
                            val package_name =
                                cursor.getString(cursor.getColumnIndex("pkg_name"))
                            val startTimeSample = cursor.getLong(
                                cursor.getColumnIndex(
                                    "start_time"
                                )
                            )
                            val stepCount = cursor.getInt(
                                cursor.getColumnIndex(
                                    "count"
                                )
                            )
                            s += dateFormat.format(startTimeSample) + ": " + stepCount + ": uuid: " + deviceID + " package:" + package_name + '\n'
                            if (startTimeSample >= today) {
                                stepsResult += stepCount
                            } else {
                                stepsYesterday += stepCount
                                distanceYesterday += cursor.getFloat(cursor.getColumnIndex("distance"))
                                caloriesYesterday += cursor.getFloat(cursor.getColumnIndex("calorie"))
                            }
                        }
                        cursor.close()
                    } else {
                        s += "error: steps log shealth cursor is null " + '\n'
                    }
                }
                //todo: if error occurred earlier, but here OK, then store false for error??
                if (prefs.getBoolean(context.getString(R.string.Samsung_white_list_error),false) ||
                    prefs.getBoolean(context.getString(R.string.Samsung_sdkpolicy_error), false)) {
                    // Unlike the nutrition reader, this reset sits outside the result and cursor
                    // checks. Any read that returns without throwing clears both flags, including
                    // one with a null result.
                    prefsEditor.putBoolean(context.getString(R.string.Samsung_white_list_error), false)
                    prefsEditor.putBoolean(context.getString(R.string.Samsung_sdkpolicy_error), false)
                    prefsEditor.commit()
                }
            } catch (e: java.lang.Exception) {
                s += "exception while reading S Health: " + e + '\n'
                if (e.toString().contains(context.getString(R.string.white_list_error_string))) {
                    prefsEditor.putBoolean(context.getString(R.string.Samsung_white_list_error), true)
                    prefsEditor.commit()
                } else if (e.toString().contains("SdkPolicy")) {
                    prefsEditor.putBoolean(context.getString(R.string.Samsung_sdkpolicy_error), true)
                    prefsEditor.commit()
                }
            }

            // Example: 5000 steps yesterday with 4000 distance and 200 calories give 0.8 distance
            // and 0.04 calories per step. If there were no steps yesterday, both factors stay 0
            // and the stored values are left as they were.
            var totalDistance: Float = 0f
            var totalCalories: Float = 0f
            // if steps are available for yesterday, store factors for calorie and distance per step
            if (stepsYesterday > 0) {
                // store factor of kcal and distance per step
                totalDistance = distanceYesterday / stepsYesterday
                totalCalories = caloriesYesterday / stepsYesterday
            }
            // Only positive factors are written, so a day whose rows carry zero calories or zero
            // distance does not overwrite a stored factor with 0.
            if (totalCalories > 0) {
                // if available, prepare for storing factor in shared preferences
                prefsEditor.putFloat(context.getString(R.string.calories_per_step_samsung_health), totalCalories)
                prefsEditor.commit()
            }
            if (totalDistance > 0) {
                // if available, prepare for storing factor in shared preferences
                prefsEditor.putFloat(context.getString(R.string.distance_per_step_samsung_health), totalDistance)
                prefsEditor.commit()
            }

            // The summary lines are written whether or not the read succeeded. After an exception
            // they show zeros.
            s += "steps SH yesterday: " + stepsYesterday + '\n'
            s += "steps SH today: " + stepsResult + '\n'
            s += "calories per step: " + totalCalories + " calories yesterday: " + caloriesYesterday + '\n'
            s += "distance per step: " + totalDistance + " distance yesterday: " + distanceYesterday + '\n'
        }
        return s
    }
    /**
     * Reads Samsung Health exercise rows with inclusive start_time bounds, sorted by start time.
     * Each exercise is logged with its start, end, offset, duration, type, device and package, and
     * the shared error flags are updated the same way as in the nutrition reader.
     */
    internal fun readSamsungExercise(healthDataStore: HealthDataStore, startTime: Long, endTime:Long): String {
        var s: String = ""
        s += '\n'
        s += "sh exercise"+'\n'
        if (prefs.getBoolean(context.getString(R.string.sync_exercise), false) &&
                SyncSettings.isSyncDirection(context, "activities_sync_direction", "samsung_health")) {
            s += "log exercise " + '\n'
            // Create Resolver to read Health data
            val mResolver = HealthDataResolver(healthDataStore, null)
            // Create and read request builder
            s += "start time exercise log = " + dateFormat.format(startTime) + '\n'
            s += "end time exercise log = " + dateFormat.format(endTime) + '\n'
            // check if endTime is later than start time, else exit function as there is nothing to sync
            if (endTime <= startTime) {
                return  s
            }
            // Rows are selected by start_time only, so an exercise that began before startTime is
            // not read even if it ended inside the window.
            val filter = Filter.and(Filter.greaterThanEquals("start_time", startTime),
                    Filter.lessThanEquals("start_time", endTime))
            val request = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.health.exercise")
                    .setProperties(arrayOf("deviceuuid",
                            "start_time",
                            "end_time",
                            "time_offset",
                            "duration",
                            "exercise_type",
                            "pkg_name"))
                    .setFilter(filter)
                    .setSort("start_time", SortOrder.ASC)
                    .build()
            try {
                val result = mResolver.read(request).await()
                if (result != null) {
                    val cursor = result!!.resultCursor
                    if (cursor != null) {
                        var ID: String?
                        var startTimeSample: Long
                        var endTimeSample: Long
                        var duration: Long
                        var exercise_type: Int
                        var packageN: String?
                        var timeOffset: Long
                        s += "exercise log shealth listener cursor is not null, number of elements: " + cursor.count + '\n'
                        while (cursor.moveToNext()) {
                            ID =
                                cursor.getString(cursor.getColumnIndex("deviceuuid"))
                            packageN =
                                cursor.getString(cursor.getColumnIndex("pkg_name"))
                            startTimeSample = cursor.getLong(
                                cursor.getColumnIndex(
                                    "start_time"
                                )
                            )
                            endTimeSample = cursor.getLong(
                                cursor.getColumnIndex(
                                    "end_time"
                                )
                            )
                            timeOffset = cursor.getLong(
                                cursor.getColumnIndex(
                                    "time_offset"
                                )
                            )
                            duration = cursor.getLong(
                                cursor.getColumnIndex(
                                    "duration"
                                )
                            )
                            exercise_type = cursor.getInt(
                                cursor.getColumnIndex(
                                    "exercise_type"
                                )
                            )
                            // Duration and exercise type are logged as the raw numbers from the
                            // cursor, with no conversion.
                            s += "exercise start: " + dateFormat.format(startTimeSample) + " end: " + dateFormat.format(endTimeSample) + " time offset: " + timeOffset + " + duration: " + duration +
                                    "  type: " + exercise_type + "  device uuid: " + ID + "  package: " + packageN + '\n'
                        }
                        cursor.close()
                            //todo: if error occurred earlier, but here OK, then store false for error??
                            if (prefs.getBoolean(context.getString(R.string.Samsung_white_list_error),false) ||
                                prefs.getBoolean(context.getString(R.string.Samsung_sdkpolicy_error), false)) {
                                prefsEditor.putBoolean(context.getString(R.string.Samsung_white_list_error), false)
                                prefsEditor.putBoolean(context.getString(R.string.Samsung_sdkpolicy_error), false)
                                prefsEditor.commit()
                            }
                    } else {
                        s += "error: exercise log shealth cursor is null " + '\n'
                    }
                }
            } catch (e: java.lang.Exception) {
                s += "exception while reading S Health for exercise log: " + e + '\n'
                if (e.toString().contains(context.getString(R.string.white_list_error_string))) {
                    prefsEditor.putBoolean(context.getString(R.string.Samsung_white_list_error), true)
                    prefsEditor.commit()
                } else if (e.toString().contains("SdkPolicy")) {
                    prefsEditor.putBoolean(context.getString(R.string.Samsung_sdkpolicy_error), true)
                    prefsEditor.commit()
                }
            }
        }
        return s
    }
    /**
     * Runs two Samsung Health queries on the same store: sleep periods, then sleep stages. Each
     * has its own try, so a failure in the first does not stop the second. The error flags are
     * cleared only after a successful period read.
     */
    internal fun readSamsungSleep(healthDataStore: HealthDataStore, startTime: Long, endTime:Long): String {
        var s: String = ""
        s += '\n'
        s += "sh sleep"+'\n'
        if (prefs.getBoolean(context.getString(R.string.sync_sleep), false) &&
                SyncSettings.isSyncDirection(context, "sleep_sync_direction", "samsung_health")) {
            s += "log sleep " + '\n'
            // Create Resolver to read Health data
            val mResolver = HealthDataResolver(healthDataStore, null)
            // Create and read request builder
            s += "start time sleep log = " + dateFormat.format(startTime) + '\n'
            s += "end time sleep log = " + dateFormat.format(endTime) + '\n'
            // check if endTime is later than start time, else exit function as there is nothing to sync
            if (endTime <= startTime) {
                return  s
            }
            val filter = Filter.and(Filter.greaterThanEquals("start_time", startTime),
                    Filter.lessThanEquals("start_time", endTime))
            val request = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.health.sleep")
                    .setProperties(arrayOf("deviceuuid",
                            "pkg_name",
                            "datauuid",
                            "start_time",
                            "end_time",
                            "time_offset"))
                    .setFilter(filter)
                    .setSort("start_time", SortOrder.ASC)
                    .build()
            try {
                val result = mResolver.read(request).await()
                if (result != null) {
                    val cursor = result!!.resultCursor
                    if (cursor != null) {
                        var deviceID: String?
                        var packageN: String?
                        var dataUUID: String?
                        var timeOffset: Long
                        var startTimeSample: Long
                        var endTimeSample: Long
                        s += "sleep log shealth listener cursor is not null, number of elements: " + cursor.count + '\n'
                        while (cursor.moveToNext()) {
                            deviceID =
                                cursor.getString(cursor.getColumnIndex("deviceuuid"))
                            dataUUID =
                                cursor.getString(cursor.getColumnIndex("datauuid"))
                            packageN =
                                cursor.getString(cursor.getColumnIndex("pkg_name"))
                            startTimeSample = cursor.getLong(
                                cursor.getColumnIndex(
                                    "start_time"
                                )
                            )
                            endTimeSample = cursor.getLong(
                                cursor.getColumnIndex(
                                    "end_time"
                                )
                            )
                            timeOffset = cursor.getLong(
                                cursor.getColumnIndex(
                                    "time_offset"
                                )
                            )
                            s += "sleep period start: " + dateFormat.format(startTimeSample) + " end: " + dateFormat.format(endTimeSample) + " time offset: " +
                                    timeOffset + " sleep uuid: " + dataUUID + " device uuid: " + deviceID + " package:" + packageN + '\n'
                        }
                        cursor.close()
                            //todo: if error occurred earlier, but here OK, then store false for error??
                            if (prefs.getBoolean(context.getString(R.string.Samsung_white_list_error),false) ||
                                prefs.getBoolean(context.getString(R.string.Samsung_sdkpolicy_error), false)) {
                                prefsEditor.putBoolean(context.getString(R.string.Samsung_white_list_error), false)
                                prefsEditor.putBoolean(context.getString(R.string.Samsung_sdkpolicy_error), false)
                                prefsEditor.commit()
                            }
                    } else {
                        s += "error: sleep log shealth cursor is null " + '\n'
                    }
                }
            } catch (e: java.lang.Exception) {
                s += "exception while reading S Health: " + e + '\n'
                if (e.toString().contains(context.getString(R.string.white_list_error_string))) {
                    prefsEditor.putBoolean(context.getString(R.string.Samsung_white_list_error), true)
                    prefsEditor.commit()
                } else if (e.toString().contains("SdkPolicy")) {
                    prefsEditor.putBoolean(context.getString(R.string.Samsung_sdkpolicy_error), true)
                    prefsEditor.commit()
                }
            }

            // filter2 uses the same inclusive start_time bounds as the period query. Stages are
            // matched by their own start times, not by the periods read above.
            val filter2 = Filter.and(Filter.greaterThanEquals("start_time", startTime),
                    Filter.lessThanEquals("start_time", endTime))
            val request2 = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.health.sleep_stage")
                    .setProperties(arrayOf("deviceuuid",
                            "pkg_name",
                            "sleep_id",
                            "start_time",
                            "end_time",
                            "stage",
                            "time_offset"))
                    .setFilter(filter2)
                    .setSort("start_time", SortOrder.ASC)
                    .build()
            try {
                val result = mResolver.read(request2).await()
                if (result != null) {
                    val cursor = result!!.resultCursor
                    if (cursor != null) {
                        var deviceID: String?
                        var sleepID: String?
                        var packageN: String?
                        var startTimeSample: Long
                        var endTimeSample: Long
                        var timeOffset: Long
                        var stage: Int
                        s += "sleep stage log shealth listener cursor is not null, number of elements: " + cursor.count + '\n'
                        // num is the row count before the loop. It lets the loop log only the
                        // start and end of long stage lists.
                        val num = cursor.count
                        var c = 0
                        while (cursor.moveToNext()) {
                            // This logs indices 0 to 4 and those above num - 5. With num = 20,
                            // rows 0 to 4 and 16 to 19 are logged, nine rows in all. Lists of nine
                            // rows or fewer are logged in full; with num = 10, only row 5 is
                            // skipped.
                            if (c < 5 || c > num-5) {
                                deviceID =
                                    cursor.getString(cursor.getColumnIndex("deviceuuid"))
                                sleepID =
                                    cursor.getString(cursor.getColumnIndex("sleep_id"))
                                packageN =
                                    cursor.getString(cursor.getColumnIndex("pkg_name"))
                                startTimeSample = cursor.getLong(
                                    cursor.getColumnIndex(
                                        "start_time"
                                    )
                                )
                                endTimeSample = cursor.getLong(
                                    cursor.getColumnIndex(
                                        "end_time"
                                    )
                                )
                                timeOffset = cursor.getLong(
                                    cursor.getColumnIndex(
                                        "time_offset"
                                    )
                                )
                                stage = cursor.getInt(
                                    cursor.getColumnIndex(
                                        "stage"
                                    )
                                )
                                s += "stage: " + dateFormat.format(startTimeSample) + " - " + dateFormat.format(endTimeSample) + " offset: " +
                                        timeOffset + " stage: " + stage + " uuid: " + sleepID + "  device: " + deviceID + "  package: " + packageN + '\n'
                            }
                            c++
                        }
                        cursor.close()
                    } else {
                        s += "sleep stage log shealth cursor is null " + '\n'
                    }
                }
            } catch (e: java.lang.Exception) {
                s += "exception while reading S Health: " + e + '\n'
                if (e.toString().contains(context.getString(R.string.white_list_error_string))) {
                    prefsEditor.putBoolean(context.getString(R.string.Samsung_white_list_error), true)
                    prefsEditor.commit()
                } else if (e.toString().contains("SdkPolicy")) {
                    prefsEditor.putBoolean(context.getString(R.string.Samsung_sdkpolicy_error), true)
                    prefsEditor.commit()
                }
            }
        }
        return s
    }
    /**
     * Reads Samsung Health weight rows and logs weight, height and body fat. If no user height is
     * stored yet, it stores a height taken from the rows.
     */
    internal fun readSamsungWeight(healthDataStore: HealthDataStore, startTime: Long, endTime: Long): String {
        var s: String = ""
        s += '\n'
        s += "sh weight"+'\n'
        if (prefs.getBoolean(context.getString(R.string.sync_weight), false) &&
                SyncSettings.isSyncDirection(context, "weight_sync_direction", "samsung_health")) {
            val time = Calendar.getInstance()
            val currentTime = time.timeInMillis
            s += "log weight in Samsung Health" + '\n'
            val mResolver = HealthDataResolver(healthDataStore, null)
            s += "start time weight log = " + dateFormat.format(startTime) + '\n'
            s += "end time weight log = " + dateFormat.format(endTime) + '\n'
            // check if endTime is later than start time, else exit function as there is nothing to sync
            if (endTime <= startTime) {
                return  s
            }
            val filter = Filter.and(Filter.greaterThanEquals("start_time", startTime),
                    Filter.lessThanEquals("start_time", endTime))
            val request = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.health.weight")
                    .setProperties(arrayOf("pkg_name",
                            "start_time",
                            "weight",
                            "height",
                            "body_fat",
                            "time_offset"))
                    .setFilter(filter)
                    .setSort("start_time", SortOrder.ASC)
                    .build()
            try {
                val result = mResolver.read(request).await()
                if (result != null) {
                    val cursor = result!!.resultCursor
                    if (cursor != null) {
                        var packageN: String?
                        var startTimeSample: Long
                        var weight: Float
                        var height: Float
                        var bodyFat: Float
                        var timeOffset: Long
                        // The stored height is read once, before the loop. With no stored height,
                        // each row with a positive height writes it again, so the last such row in
                        // start-time order wins.
                        val oriHeight = prefs.getInt(context.getString(R.string.user_height), 0)
                        s += "weight log shealth listener cursor is not null, number of elements: " + cursor.count + '\n'
                        while (cursor.moveToNext()) {
                            packageN =
                                cursor.getString(cursor.getColumnIndex("pkg_name"))
                            startTimeSample = cursor.getLong(
                                cursor.getColumnIndex(
                                    "start_time"
                                )
                            )
                            weight = cursor.getFloat(
                                cursor.getColumnIndex(
                                    "weight"
                                )
                            )
                            height = cursor.getFloat(
                                cursor.getColumnIndex(
                                    "height"
                                )
                            )
                            bodyFat = cursor.getFloat(
                                cursor.getColumnIndex(
                                    "body_fat"
                                )
                            )
                            timeOffset = cursor.getLong(
                                cursor.getColumnIndex(
                                    "time_offset"
                                )
                            )
                            s += "weight at: " + dateFormat.format(startTimeSample) + " time offset: " + timeOffset + " weight: " + weight +
                                    " height: " + height + " body fat: " + bodyFat + " package:" + packageN + '\n'
                            // toInt() drops the fraction, so a height of 170.6 is stored as 170.
                            if (oriHeight == 0 && height > 0) {
                                prefsEditor.putInt(context.getString(R.string.user_height), height.toInt())
                                prefsEditor.commit()
                            }
                        }
                        cursor.close()
                            //todo: if error occurred earlier, but here OK, then store false for error??
                            if (prefs.getBoolean(context.getString(R.string.Samsung_white_list_error),false) ||
                                prefs.getBoolean(context.getString(R.string.Samsung_sdkpolicy_error), false)) {
                                prefsEditor.putBoolean(context.getString(R.string.Samsung_white_list_error), false)
                                prefsEditor.putBoolean(context.getString(R.string.Samsung_sdkpolicy_error), false)
                                prefsEditor.commit()
                            }
                    } else {
                        s += "error: weight log shealth cursor is null " + '\n'
                    }
                }
            } catch (e: java.lang.Exception) {
                s += "exception while reading S Health for weight log: " + e + '\n'
                if (e.toString().contains(context.getString(R.string.white_list_error_string))) {
                    prefsEditor.putBoolean(context.getString(R.string.Samsung_white_list_error), true)
                    prefsEditor.commit()
                } else if (e.toString().contains("SdkPolicy")) {
                    prefsEditor.putBoolean(context.getString(R.string.Samsung_sdkpolicy_error), true)
                    prefsEditor.commit()
                }
            }
        }
        return s
    }

    /**
     * Logs Google Fit sleep for the window: sleep sessions read over a window shifted back 12
     * hours, then sleep segment data points over the unshifted window. It also records in
     * preferences whether any logged segment came from one particular source package.
     */
    private fun readGoogleFitSleep (startTime: Long, endTime: Long): String {
        var s: String = ""
        s += '\n'
        s += "gf sleep"+'\n'
        val time = Calendar.getInstance()
        val currentTime = time.timeInMillis
        var currentTimeStr = dateFormat.format(currentTime)
        if (prefs.getBoolean(context.getString(R.string.sync_sleep), false) &&
                SyncSettings.isSyncDirection(context, "sleep_sync_direction", "google_fit")) {
            val extraTime: Long = 43200000 //12 hours in milliseconds
            // Both ends move back 12 hours. For a window from 00:00 on day D-1 to 00:00 on day D,
            // sessions are read from 12:00 on D-2 to 12:00 on D-1.
            var start = startTime - extraTime
            var end = endTime - extraTime
            s += "$currentTimeStr: " + "log sleep google fit, start time: " + dateFormat.format(start) +
                    " end time: " + dateFormat.format(end) + '\n'
            // session data request:
            val mReadSleepSessionRequest = SessionReadRequest.Builder()
                    .includeSleepSessions()
                    .setTimeInterval(start, end, TimeUnit.MILLISECONDS)
                    .readSessionsFromAllApps()
                    .build()
            // Send request
            val readSleepSessionsTask = try {
                val lastSignInAccount = mGoogleSignInClient
                if (lastSignInAccount == null) {
                    s += "GF sleep log error: no last signin account" + '\n'
                    return s
                }
                Fitness.getSessionsClient(context, lastSignInAccount)
                        .readSession(mReadSleepSessionRequest)
            } catch (e: Exception) {
                s += "exception during log sleep gf" + '\n'
                return s
            }
            // Get result
            val readSleepSessionsResponse = try {
                Tasks.await(readSleepSessionsTask, 1, TimeUnit.MINUTES)
            } catch (e: Exception) {
                return  s + "exception during log sleep gf" + '\n'
            }
            s += "log sleep gf: " + "session read was successful. #returnedsessions: " + readSleepSessionsResponse.sessions.size + '\n'
            for (session in readSleepSessionsResponse.sessions) {
                s += "log sleep: " + session.description + " starttime: " + dateFormat.format(session.getStartTime(TimeUnit.MILLISECONDS)) +
                        " endtime: " + dateFormat.format(session.getEndTime(TimeUnit.MILLISECONDS)) + " sleep: " + session.activity + " name: " + session.name + '\n'
                val dataSets = readSleepSessionsResponse.getDataSet(session)
                for (dataSet in dataSets) {
                    for (dataPoint in dataSet.dataPoints) {
                        s += "log sleep: " + "datapoint: " + dataPoint + " start: " + dateFormat.format(dataPoint.getStartTime(TimeUnit.MILLISECONDS)) + '\n'
                    }
                }
            }
            s += "log sleep: " + "read sleep segments" + '\n'
            // The segment read uses the original startTime and endTime, not the shifted start and
            // end used for sessions.
            val readRequest2 = DataReadRequest.Builder()
                    .read(DataType.TYPE_SLEEP_SEGMENT)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build()
            val readDataTask2 = try {
                val lastSignInAccount = mGoogleSignInClient
                if (lastSignInAccount == null) {
                    s += "GF sleep log error: no last signin account" + '\n'
                    return s
                }
                Fitness.getHistoryClient(context, lastSignInAccount)
                        .readData(readRequest2)
            } catch (e: Exception) {
                return  s + "exception during log sleep gf" + '\n'
            }
            val readDataResponse2 = try {
                Tasks.await(readDataTask2, 1, TimeUnit.MINUTES)
            } catch (e: Exception) {
                return  s + "exception during log sleep gf" + '\n'
            }
            s += "log sleep: " + "segments read was successful. #returnedsegments: " + readDataResponse2.dataSets.size + '\n'

            // Detect sleep data from Pebble
            val dataSets = readDataResponse2.dataSets
            // The flag is written as false before the data sets are checked, so a run that finds
            // no matching segment clears any earlier true value.
            var pebbleInGoogleFit = false
            prefsEditor.putBoolean(context.getString(R.string.is_pebble_sleep_data), pebbleInGoogleFit)
            prefsEditor.commit()
            for (dataSet in dataSets) {
                s += "log sleep: " + "found segment with type: " + dataSet.dataType.name + '\n'
                val dataPoints = dataSet.dataPoints
                s += "log sleep: " + "number of data points for segment: " + dataPoints.size + '\n'
                val num = dataPoints.size
                for ((increment, dataPoint) in dataPoints.withIndex()) {
                    // The same sampling as the Samsung stage log: the first five and last four
                    // points of each data set. The source check runs only for sampled points, so a
                    // matching source found only in the middle of a data set leaves the flag
                    // false.
                    if (increment < 5 || increment > num-5) {
                        val origin = if (dataPoint.originalDataSource != null) {
                            val pkg = dataPoint.originalDataSource.appPackageName

                            // Once the flag is true it is not tested again, and preferences are
                            // written at most once per call.
                            if (!pebbleInGoogleFit) {
                                pebbleInGoogleFit = "com.getpebble.android.basalt".equals(pkg)
                                if (pebbleInGoogleFit) {
                                    prefsEditor.putBoolean(context.getString(R.string.is_pebble_sleep_data), pebbleInGoogleFit)
                                    prefsEditor.commit()
                                }
                            }
                            pkg
                        } else
                            "unknown"

                        val sleep = dataPoint.getValue(FIELD_SLEEP_SEGMENT_TYPE).asInt()
                        s += "\tSleep segment: " + sleep + " from source: " + origin +
                                "\tsegment start: " + dateFormat.format(dataPoint.getStartTime(TimeUnit.MILLISECONDS)) +
                                " end: " + dateFormat.format(dataPoint.getEndTime(TimeUnit.MILLISECONDS)) + '\n'
                    }
                }
            }
        }
        return s
    }

    /**
     * Sums and logs Google Fit steps for the window, using the derived estimated_steps stream
     * aggregated into one-minute buckets. Only data points that start inside the window and have
     * positive steps are logged and counted.
     */
    private fun readGoogleFitSteps (startTime: Long, endTime: Long) : String {

        var s: String = ""
        s += '\n'
        s += "gf steps"+'\n'
        val time = Calendar.getInstance()
        val currentTime = time.timeInMillis
        var currentTimeStr = dateFormat.format(currentTime)
        var stepsResultGF = 0
        if (prefs.getBoolean(context.getString(R.string.sync_steps_phone), false) &&
                SyncSettings.isSyncDirection(context,"steps_sync_direction", "google_fit")) {
            s += "$currentTimeStr: " + "log Steps in Google Fit" + '\n'
            // skip time ranges shorter than a minute
            if (endTime < (startTime + DateUtils.MINUTE_IN_MILLIS)) {
                // Example: start 10:00:00 and end 10:00:30 is shorter than one minute, so only the
                // header lines are returned.
                return s
            }
            s += "$currentTimeStr: " + "log steps google fit, start time: " + dateFormat.format(startTime) +
                    " end time: " + dateFormat.format(endTime) + '\n'

            // The aggregate is taken from the Google Play services derived estimated_steps stream
            // of TYPE_STEP_COUNT_DELTA, not from the data of every app.
            val dataSource = DataSource.Builder()
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_DERIVED)
                .setStreamName("estimated_steps")
                .setAppPackageName("com.google.android.gms")
                .build()
            // Bucketing by one minute gives one bucket per minute of the window. For example, a
            // 24-hour window has up to 1440 buckets, and each point carries its own start time.
            val readRequest = DataReadRequest.Builder()
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .enableServerQueries()
                .aggregate(dataSource, DataType.AGGREGATE_STEP_COUNT_DELTA)
                .bucketByTime(1, TimeUnit.MINUTES)
                .build()
            // Invoke the History API to fetch the data with the query
            val task = try {
                val lastSignInAccount = mGoogleSignInClient
                if (lastSignInAccount == null) {
                    s += "GF error: no last signin account" + '\n'
                    return s
                }
                Fitness.getHistoryClient(context, lastSignInAccount)
                        .readData(readRequest)
            } catch (e: Exception) {
                return  s + "exception log steps gf: " + e + '\n'
            }
            val readDataResult = try {
                Tasks.await(task, 1, TimeUnit.MINUTES)
            } catch (e: Exception) {
                return  s + "exception log steps gf: " + e + '\n'
            }

            // Safe calls make a null result or status fall to the else branch. There the status
            // message is read with !!, so a null status would throw.
            if (readDataResult?.status?.isSuccess == true) {
                s += "$currentTimeStr: " + "GF read log steps success" + '\n'
                if (readDataResult!!.buckets.size > 0) {
                    for (bucket in readDataResult.buckets) {
                        val dataSets = bucket.dataSets
                        for (dataSet in dataSets) {
                            for (dataPoint in dataSet.dataPoints) {
                                val dpTime: Long = dataPoint.getStartTime(TimeUnit.MILLISECONDS)
                                val steps: Int = dataPoint.getValue(FIELD_STEPS).asInt()
                                // Points are counted only if they start inside the inclusive
                                // window and have positive steps, so empty minutes add nothing.
                                if (dpTime >= startTime && dpTime <= endTime && steps > 0) {
                                    val origin = dataPoint.originalDataSource.appPackageName
                                    val stream = dataPoint.originalDataSource.streamName
                                    s += "" + dateFormat.format(dataPoint.getStartTime(TimeUnit.MILLISECONDS)) +
                                            ": " + dataPoint.getValue(FIELD_STEPS).asInt() + ": package: " + origin + " stream: " + stream + '\n'
                                    stepsResultGF += dataPoint.getValue(FIELD_STEPS).asInt()
                                }
                            }
                        }
                    }
                }
                // The sum covers only the points accepted by the filter above, and it is logged
                // even when it is 0.
                s += "$currentTimeStr: " + "sum steps GF: $stepsResultGF" + '\n'
            } else {
                    s += "$currentTimeStr: " + "log problem with reading steps from Google Fit:" +
                    readDataResult?.status!!.getStatusMessage() + readDataResult?.status + '\n'
            }
        }
        return s
    }


    /**
     * Logs Google Fit hydration volumes with start and end times when the water switch is on and
     * the water direction check for google_fit passes. On a failed status it adds no status line
     * and only tries the resolution.
     */
    private fun readGoogleFitWater(startTime: Long, endTime: Long): String {

        var s: String = ""
        s += '\n'
        s += "gf water"+'\n'
        if (prefs.getBoolean(context.getString(R.string.sync_water), false) &&
                SyncSettings.isSyncDirection(context, "water_sync_direction", "google_fit")) {
            val readDataTask = try {
                val lastSignInAccount = mGoogleSignInClient
                if (lastSignInAccount == null) {
                    s += "GF water log error: no last signin account" + '\n'
                    return s
                }
                val readRequest = DataReadRequest.Builder()
                        .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                        .read(TYPE_HYDRATION)
                        .build()
                Fitness.getHistoryClient(context, lastSignInAccount)
                        .readData(readRequest)
            } catch (e: Exception) {
                s += "exception during log water gf" + '\n'
                return s
            }

            val readDataResponse = try {
                Tasks.await(readDataTask, 1, TimeUnit.MINUTES)
            } catch (e: Exception) {
                return  s + "exception during log water gf" + '\n'
            }

            if (readDataResponse.status.isSuccess) {
                val dataSet = readDataResponse.getDataSet(TYPE_HYDRATION)
                for (dp in dataSet.dataPoints) {
                    val water = dp.getValue(FIELD_VOLUME)
                    s += "found water volume: " + water.asFloat() +
                            " at start time: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)) +
                            " at end time: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)) + '\n'
                }
            } else {
                // As in the body fat reader, the resolution PendingIntent is sent if present, and
                // only an exception from sending is added to the log.
                val resolution = readDataResponse.status.resolution
                try {
                    resolution?.send()
                } catch (e: java.lang.Exception) {
                    s += "Exception while starting resolution activity: " + e + '\n'
                }
            }
        }
        return s
    }

    /**
     * Logs Google Fit weight entries with their source package and start time. Unlike the other
     * Google Fit readers, it is not private.
     */
    fun readGoogleFitWeight(startTime: Long, endTime: Long): String {

        var s: String = ""
        s += '\n'
        s += "gf weight"+'\n'
        val time = Calendar.getInstance()
        val currentTime:Long = time.timeInMillis
        val currentTimeStr:String = dateFormat.format(currentTime)
        if (prefs.getBoolean(context.getString(R.string.sync_weight), false) &&
                SyncSettings.isSyncDirection(context, "weight_sync_direction", "google_fit")) {
            val readDataTask = try {
                val lastSignInAccount = mGoogleSignInClient
                if (lastSignInAccount == null) {
                    s += "GF weight log error: no last signin account" + '\n'
                    return s
                }
                val readRequest = DataReadRequest.Builder()
                        .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                        .read(TYPE_WEIGHT)
                        .build()
                Fitness.getHistoryClient(context, lastSignInAccount)
                        .readData(readRequest)
            } catch (e: Exception) {
                s += "exception during log weight gf" + '\n'
                return s
            }

            val readDataResponse = try {
                Tasks.await(readDataTask, 1, TimeUnit.MINUTES)
            } catch (e: Exception) {
                return  s + "exception during log weight gf" + '\n'
            }

            if (readDataResponse.status.isSuccess) {
                val dataSet = readDataResponse.getDataSet(TYPE_WEIGHT)
                s += "google fit read weight log success: " + "number of elements: " + dataSet.dataPoints.size + '\n'
                s += "start time: " + dateFormat.format(startTime) + " end time: " + dateFormat.format(endTime) + '\n'
                for (dp in dataSet.dataPoints) {
                    val weight = dp.getValue(FIELD_WEIGHT).asFloat()
                    // Unlike the activity reader, this reads originalDataSource without a null
                    // check.
                    val origin = dp.originalDataSource.appPackageName
                    s += "found weight: " + weight +  " from data source: " + origin +
                            " at time: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)) + '\n'
                }

            } else {
                s += "There was a problem with reading weight log from Google Fit:" +
                        readDataResponse.status.statusMessage + readDataResponse.status + '\n'
            }

        }
        return s
    }

    /**
     * Runs the whole log job: it waits for a running sync, gathers the text from each source,
     * builds the subject and submits the log. Work runs on a HandlerThread-backed dispatcher, and
     * the finally block stops that thread even if a step throws.
     */
    override suspend fun doWork(): Result {
        val handlerThread = HandlerThread("sync thread")
        handlerThread.start()
        val looper = handlerThread.looper
        val handler = Handler(looper)
        // Wraps the thread's looper in a coroutine dispatcher, so that withContext below runs
        // every reader, including the blocking Tasks.await calls, on this thread rather than the
        // main thread.
        val dispatcher = handler.asCoroutineDispatcher()
        try {
        // delay in the wait loop suspends without blocking the handler thread; the readers after
        // it block it.
        withContext(dispatcher) {

                var attempts = 0
                // It waits in one-minute steps while isSyncRunning returns true, at most
                // maxAttempts times, so about five minutes at most before reading starts.
                while (SyncScheduler.isSyncRunning(context) && attempts < maxAttempts) {
                    // wait to retry, but also give up after a number of tries
                    delay(1 * 60 * 1000L) // 1 minute
                    attempts++
                }

                // Three instants split the log: from startTimeMillis to startTimeMillisGF is the
                // earlier day, and from startTimeMillisGF to endTimeMillis is today so far. Health
                // Connect, Google Fit steps, sleep and oxygen use this split.
                val startTimeMillis = Utilities.getYesterdayStartMillis()
                val startTimeMillisGF = Utilities.getTodayStartMillis()
                val endTimeMillis = System.currentTimeMillis()

                // Connect to Samsung Health and retrieve log
                var sHealthMessage: String = ""
                try {
                    // check if source Samsung Health is selected
                    if (SyncSettings.isSourceSelected(context, "samsung_health")) {
                        // Samsung Health is read only when it is a selected source; otherwise its
                        // part of the log stays empty.
                        sHealthMessage = connectSamsungHealthLog(startTimeMillis, endTimeMillis)
                    }
                } catch (e: Exception) {
                    // A failure is added to any text already gathered, with blank lines so it
                    // stands apart in the log.
                    sHealthMessage += "\n" + "sh log exception " + e + '\n' +'\n'
                }

                // prepare the sync log and the keys used to submit it
                Utilities.prepareSyncLog(context)
                // credentialA and credentialB come from preferences after these preparation calls
                // and are passed unchanged to submitLog.
                Utilities.prepareSyncState(context)
                val credentialA = Utilities.getPrefsKeyA(context)
                val credentialB = Utilities.getPrefsKeyB(context)

                // Connect to health connect to retrieve log
                var healthConnectMessage = ""
                // Health Connect is read only when the steps direction includes health_connect. It
                // reads step records over the full two-day window.
                if (SyncSettings.includesSyncDirection(context, "steps_sync_direction", "health_connect")) {
                    val healthConnectClient: HealthConnectWriter = HealthConnectWriter(context)
                    val healthConnect: HealthConnectClient = HealthConnectClient.getOrCreate(context)
                    // Only the second part of the pair returned by readSteps is used: the list of
                    // step records.
                    val stepsArray: List<StepRecord> = healthConnectClient.readSteps(healthConnect, startTimeMillis, endTimeMillis, true).second
                    var count = 0
                    var countPast = 0
                    healthConnectMessage += "\n" + "hc steps" + '\n'
                    // Logs every record and adds those stamped before startTimeMillisGF to
                    // countPast. The range 0..size-1 is empty when the list is empty.
                    for (i in  0..stepsArray.size-1) {
                        count = stepsArray?.get(i)!!.steps
                        healthConnectMessage += dateFormat.format(stepsArray?.get(i)!!.timestamp) + ": " + count + '\n'
                        if ((stepsArray?.get(i)!!.timestamp) < startTimeMillisGF) {
                            countPast += count
                        }
                    }
                    // A second pass adds records stamped at or after startTimeMillisGF. Each
                    // record goes into exactly one of the two sums, so countPast + count2 is the
                    // total.
                    var count2 = 0
                    for (i in  0..stepsArray.size-1) {
                        count = stepsArray?.get(i)!!.steps
                        if ((stepsArray?.get(i)!!.timestamp) >= startTimeMillisGF) {
                            count2 += count
                        }
                    }
                    // Each sum is labelled with the start of its period, formatted, rather than
                    // with a date range.
                    healthConnectMessage += "sum steps " + dateFormat.format(startTimeMillis) + ": " + countPast + '\n'
                    healthConnectMessage += "sum steps " + dateFormat.format(startTimeMillisGF) + ": " + count2 + '\n'
                }
                    // get log from google fit
                    val logHeader = Utilities.getLogHeader(context)
                    // Each window-split reader is called once per period. The second sleep call
                    // adds 12 hours to the end, so that after its 12-hour shift the session window
                    // ends at endTimeMillis; its segment read then ends 12 hours after now.
                    val gfMessage =
                    readGoogleFitSteps(startTimeMillis, startTimeMillisGF) +
                    readGoogleFitSteps(startTimeMillisGF, endTimeMillis) +

                    readGoogleFitSleep(startTimeMillis, startTimeMillisGF) +
                    readGoogleFitSleep(startTimeMillisGF, endTimeMillis + 43200000) +
                    readGoogleFitActivity(startTimeMillis, endTimeMillis) +
                    readGoogleFitWeight(startTimeMillis, endTimeMillis) +
                    readGoogleFitBodyFat(startTimeMillis, endTimeMillis) +
                    readGoogleFitOxygen(startTimeMillis, startTimeMillisGF) +
                    readGoogleFitOxygen(startTimeMillisGF, endTimeMillis) +
                    readGoogleFitNutrition(startTimeMillis, endTimeMillis) +
                    readGoogleFitWater(startTimeMillis, endTimeMillis)
                // submit the log

                val version = Utilities.getAppVersionCode(context).toString()
                val device = Utilities.getDeviceModel()
                val androidVersion = Utilities.getOsVersion()

                val outputData = inputData

                // If the input data has no value for this key, getString returns null and the
                // subject ends in the text "null".
                val moreInfo = outputData.getString(messageTextKey)

                // The subject is four fields joined by " - ": app version code, device model, OS
                // version, and the text from the input data.
                val logSubject = version + " - " + device + " - " + androidVersion + " - " + moreInfo

                // The body joins the header, the Samsung text, the Health Connect text and the
                // Google Fit text in that order. Any part that was skipped adds nothing.
                val status: Boolean = Utilities.submitLog(logSubject, logHeader + sHealthMessage + healthConnectMessage + gfMessage, credentialA, credentialB)
                // Utilities.clearPending runs only when submission reports failure.
                if (!status) {
                    Utilities.clearPending(context)
                }
        }
        } finally {
            // quitSafely lets messages already due be handled and then ends the looper, so the
            // thread stops after the block finishes or throws.
            handlerThread.quitSafely()
        }


        // Success is returned whatever submitLog reported, so WorkManager does not retry this
        // work.
        return Result.success()
    }
}
