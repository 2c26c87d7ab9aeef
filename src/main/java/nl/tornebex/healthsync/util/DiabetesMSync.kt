/*
 * Connects the DiabetesM app to the sync targets: it requests and records access, pushes blood
 * sugar entries to DiabetesM, and pulls the calibration glucose reading from it. The DiabetesM API
 * answers pulls through a callback, so fetchBloodSugarData makes the pull blocking by waiting on
 * lock until handleSimpleDataResult sets requestFinished. syncBloodSugar drives a pull: it picks a
 * start time from preferences, fetches, writes the readings to each destination selected for blood
 * sugar, then advances the stored start time. The connection error preference is set on rejection,
 * cancellation or an Unauthorized reply, and it is cleared only when access is granted.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import app.health.BloodSugarData
import com.diabetesm.addons.api.DiabetesAppConnection
import com.diabetesm.addons.api.dto.LogEntry
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.text.DateFormat
import java.time.OffsetDateTime
import java.util.ArrayList
import java.util.Locale
import nl.tornebex.healthsync.R

object DiabetesMSync {

    /**
     * Formats timestamps for log lines only; the English locale keeps log text the same across
     * device languages.
     */
    private val dateFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.LONG,
        Locale.ENGLISH
    )

    /**
     * Monitor shared by fetchBloodSugarData, which waits on it, and handleSimpleDataResult, which
     * notifies it.
     */
    private val lock = Object()

    /**
     * Set true by the callback and reset at the start of each fetch; the callback writes it inside
     * synchronized(lock), but the reset happens outside the lock.
     */
    private var requestFinished = false

    /**
     * Opens DiabetesM so the user can grant access; the answer comes back as an activity result,
     * which must be passed to handleAccessResult.
     */
    @JvmStatic
    fun requestAccess(activity: Activity) {
        // start DiabetesM to request permission and write the result in an intent
        DiabetesAppConnection(activity).requestAccess(activity, true, 9048)
    }

    /**
     * Returns true only when DiabetesM granted access; every other answer sets the connection
     * error flag and returns false.
     */
    @JvmStatic
    fun handleAccessResult(
        activity: Activity,
        resultCode: Int,
        data: Intent
    ): Boolean {
        // get the access permission from the intent
        val response = DiabetesAppConnection(activity).onActivityResult(
            resultCode,
            data
        )
        val preferenceEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit()

        // On GRANTED the flag is cleared; the intent must carry extras here, because a missing
        // bundle throws at the !! operator.
        if (response == DiabetesAppConnection.AccessPermission.GRANTED) {
            val extras = data.extras
            val pushDataPermission = extras!!.getBoolean("pushDataPermission", false)

            Utilities.writeLog(activity, "DM access ok, push: $pushDataPermission")
            preferenceEditor.putBoolean(activity.getString(R.string.diabetesm_connection_error), false)
            // commit writes synchronously, so the flag is persisted before the caller continues.
            preferenceEditor.commit()
            return true
        } else if (response == DiabetesAppConnection.AccessPermission.REJECTED) {
            Utilities.writeLog(activity, "DM access rejected")
            preferenceEditor.putBoolean(activity.getString(R.string.diabetesm_connection_error), true)
            preferenceEditor.commit()
        } else {
            Utilities.writeLog(activity, "DM access cancelled")
            preferenceEditor.putBoolean(activity.getString(R.string.diabetesm_connection_error), true)
            preferenceEditor.commit()
        }

        return false
    }

    /**
     * Converts each reading into a LogEntry that carries only time and glucose, then sends all of
     * them in one push; a null or empty list sends nothing, and handlePushResult handles the reply
     * asynchronously.
     */
    @JvmStatic
    fun pushBloodSugarData(context: Context, entryList: List<BloodSugarData>?) {
        Utilities.writeLog(context, "store bs data to dm")

        if (!entryList.isNullOrEmpty()) {
            val connection = DiabetesAppConnection(context)
            val dataList = ArrayList<LogEntry>()
            for (entry in entryList) {
                val logEntry = LogEntry()
                logEntry.dateTime = entry.timestamp
                logEntry.glucose = entry.glucose
                dataList.add(logEntry)
                Utilities.writeDetailedLog(context, "add dm entry at: ${dateFormat.format(entry.timestamp)}")
            }
            if (dataList.isNotEmpty()) {
                connection.pushData(dataList) { bundle -> handlePushResult(context, bundle) }
            }
        }
    }

    /**
     * Only an Unauthorized reply changes state, by setting the error flag; any other result is
     * only logged.
     */
    private fun handlePushResult(context: Context, bundle: Bundle){
        val result = bundle.getString("result", "")
        Utilities.writeDetailedLog(context, "dm push response: $result")
        if (result == "Unauthorized") {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.putBoolean(context.getString(R.string.diabetesm_connection_error), true)
            editor.commit()
        }
    }

    /**
     * True only when DiabetesM reports OK; any other check status counts as unavailable.
     */
    fun isDiabetesMAppAvailable(context: Context): Boolean {
        // check if the DiabetesM app is available
        val status = DiabetesAppConnection(context).checkDiabetesMApp()
        return (status == DiabetesAppConnection.DiabetesMCheck.OK)
    }

    /**
     * Blocks the calling thread until the DiabetesM callback has filled bloodSugarData, then
     * returns it; the list holds at most one reading, and it is empty on Unauthorized or on a null
     * configuration.
     */
    fun fetchBloodSugarData(context: Context, startTime: Long): List<BloodSugarData> {
        val bloodSugarData = ArrayList<BloodSugarData>()

        val connection = DiabetesAppConnection(context)
        // Reset before the request is sent, so a reply that arrives before the wait begins still
        // ends the loop at once.
        requestFinished = false

        Utilities.writeLog(context, "dm start request with start time " + dateFormat.format(startTime))
        connection.requestSimpleData { bundle -> handleSimpleDataResult(context, startTime, bloodSugarData, bundle) }

        // The while loop rechecks the flag after every wake-up, so a spurious or unrelated notify
        // does not end the wait early.
        synchronized(lock) {
            while (!requestFinished) {
                try {
                    Utilities.writeLog(context, "dm lock wait for request result")
                    lock.wait()
                } catch (e1: InterruptedException) {
                    e1.printStackTrace()
                }
            }
        }
        Utilities.writeLog(context, "dm config return")
        return bloodSugarData
    }

    /**
     * Callback for requestSimpleData: it keeps the calibration glucose reading if that reading is
     * recent enough and positive, then always wakes the waiting fetch, whatever the result.
     */
    private fun handleSimpleDataResult(context: Context, startTime: Long, bloodSugarData: ArrayList<BloodSugarData>, bundle: Bundle) {
        val result = bundle.getString("result", "")
        Utilities.writeLog(context,"dm request result key: $result")
        when (result) {
            "Unauthorized" -> {
                // Unauthorized adds no data and sets the error flag; the waiter is still released
                // below.
                val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                editor.putBoolean(context.getString(R.string.diabetesm_connection_error), true)
                editor.commit()
            }
            else -> {
                // Any other result string is read as a configuration bundle.
                val configuration = DiabetesAppConnection.getConfiguration(bundle)
                if (configuration == null) {
                    Utilities.writeLog(context, "dm null configuration for get bs data")
                } else {
                    // Only the calibration time and glucose come from DiabetesM; the other
                    // constructor arguments are fixed.
                    val data = BloodSugarData(
                        configuration.calibrationGlucoseTime,
                        4,
                        configuration.calibrationGlucose,
                        0,
                        0,
                        0,
                        0
                    )
                    Utilities.writeDetailedLog(context, "dm blood sugar data at: ${dateFormat.format(configuration.calibrationGlucoseTime)}")
                    // Example: with startTime 10000, a calibration at 9999 is dropped and one at
                    // 10000 with glucose 6 is kept; a glucose of 0 is always dropped.
                    if ((configuration.calibrationGlucoseTime >= startTime) &&
                        (configuration.calibrationGlucose > 0)
                    ) {
                        bloodSugarData.add(data)
                    }
                    Utilities.writeLog(context, "dm req ready")
                }
            }
        }
        // wake up the thread waiting in fetchBloodSugarData
        synchronized(lock) {
            requestFinished = true
            lock.notifyAll()
        }
    }

    /**
     * Pulls readings since the last synced time and writes them to every destination configured
     * for blood sugar; each destination check is independent, so several targets can receive the
     * same list.
     */
    suspend fun syncBloodSugar(
        context: Context,
        store: HealthDataStore
    ) {
        Utilities.writeLog(context, "sync blood sugar from DM")
        val preferencesManager: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val preferenceEditor = preferencesManager.edit()

        // The stored start defaults to 0 and is clamped to no earlier than 30 days ago, so a first
        // run or a long gap fetches at most the last 30 days.
        var startTime = preferencesManager.getLong(context.getString(R.string.last_time_bs_from_diabetesm_synced), 0)
        val period = Utilities.getTimeDaysAgo(30)
        if (startTime < period) {
            startTime = period
        }

        // Blocks until DiabetesM answers, so this suspend function holds its thread for the whole
        // request.
        val bsDataArrayList = fetchBloodSugarData(context, startTime)

        if (SyncSettings.isSyncDestination(
                context,
                "blood_sugar_sync_direction",
                "samsung_health"
            )) {
            SamsungHealthSync.storeBloodPressureList(
                context,
                store,
                bsDataArrayList
            )
        }
        if (SyncSettings.isSyncDestination(
                context,
                "blood_sugar_sync_direction",
                "google_fit"
            )) {
            GoogleFitSync.writeBloodSugarData(
                context,
                bsDataArrayList
            )
        }
        if (SyncSettings.isSyncDestination(
                context,
                "blood_sugar_sync_direction",
                "huawei_health"
            )) {
            // Huawei writes go through either ConnectionChecker or HuaweiHealthHelper, depending
            // on what the helper decides for this context.
            if (HuaweiHealthHelper.shouldUseConnectionChecker(context))
                ConnectionChecker.writeBloodSugarData(
                    context, bsDataArrayList
                )
            else {
                HuaweiHealthHelper.writeBloodSugarData(
                    context, bsDataArrayList
                )
            }
        }
        if (SyncSettings.isSyncDestination(
                context,
                "blood_sugar_sync_direction",
                "SURVONMD"
            )) {
            SurvonSync.syncBloodGlucoseList(
                context, bsDataArrayList, "diabetesm", false
            )
        }
        if (SyncSettings.isSyncDestination(
                context,
                "blood_sugar_sync_direction",
                "CoachWatts"
            )) {
            CoachWattsSync.postBloodGlucoses(context,
                bsDataArrayList
            )
        }
        if (SyncSettings.isSyncDestination(
                context,
                "blood_sugar_sync_direction",
                "health_connect"
            )) {
            val healthConnectClient = HealthConnectClient.getOrCreate(context)
            val healthConnectWriter = HealthConnectWriter(context)
            // The offset in effect now is applied to every entry in the list.
            val zoneOffset = OffsetDateTime.now().offset
            healthConnectWriter.writeBloodSugarData(healthConnectClient,
                bsDataArrayList, zoneOffset, false)
        }

        if (SyncSettings.isSyncDestination(context, "blood_sugar_sync_direction", "intervals_icu")) {
            // The window sent runs from the clamped start time to the current time.
            IntervalsIcuSync.syncBloodGlucose(
                context,
                startTime,
                System.currentTimeMillis(),
                bsDataArrayList
            )
        }

        // Saved only after every destination write has returned, so an exception from any of them
        // leaves the window to be fetched again; the next run starts 1000 ms after the newest
        // reading, e.g. latest 50000 stores 51000, and results of 1000 or less leave the stored
        // time unchanged.
        val newStartTime = BloodSugarData.latestTimestamp(bsDataArrayList)
        if (newStartTime > 1000) {
            Utilities.writeLog(context, "store dm bs end time: ${dateFormat.format(newStartTime + 1000)}")
            preferenceEditor
                .putLong(context.getString(R.string.last_time_bs_from_diabetesm_synced), newStartTime + 1000)
                .commit()
        }
    }
}
