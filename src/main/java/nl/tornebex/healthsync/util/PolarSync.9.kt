package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthDataStore
import app.health.HeartRateData
import nl.tornebex.healthsync.R
import o.c_2
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale

object PolarSync {

    private const val POLAR_CLIENT_ID = "YOUR_POLAR_CLIENT_ID"

    /**
     * Short date style with long time style, always in English regardless of the device locale.
     */
    private val dateFormat: DateFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.LONG,
        Locale.ENGLISH
    )

    /**
     * Commits the transaction only after the write succeeded, so a failed write leaves it
     * uncommitted. It returns false when no transaction is created, when its data cannot be
     * fetched, or on any exception, which is logged rather than rethrown.
     */
    suspend fun syncWeight(
        context: Context,
        startTime: String,
        endTime: String,
        writeFrequency: String,
        healthDataStore: HealthDataStore,
        syncUnitConvert24Hour: Boolean,
        syncMeasureKgUnit: Boolean,
        syncHeightUnitMeter: Boolean,
        generateFitFile: Boolean,
        waiteraseTimeStamp: Boolean,
        erasePolar: Boolean,
        hcWaterEnable: Boolean,
        hcWeightEnable: Boolean,
        hcHrEnable: Boolean,
        hcStepsEnable: Boolean
    ): Boolean {

        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val ep = Utilities.getEncryptedPreferences(context)

        // move the token to encrypted storage when that has not been done yet
        if (!preferences.getBoolean(context.getString(R.string.encrypted_polar), false)) {
            migrateToEncryptedStorage(context)
        }
        // The token is read from encrypted preferences, but the user id still comes from the plain
        // default preferences.
        val polarToken = ep.getString(context.getString(R.string.polar_token), null)
        val polarUserId = preferences.getString(context.getString(R.string.polar_user_id), null)
        try {
            // A null result means no transaction was created, so there is nothing to fetch or
            // commit.
            val transactionId = createTransaction(context, polarToken, polarUserId)
                ?: return false
            val tranId = transactionId.getLong("transaction-id")
            val userData = getTransactionData(
                context,
                polarToken,
                polarUserId,
                tranId
            )
            userData?.let {
                val writeSuccess =
                    writeWeightData(
                        context,
                        startTime, endTime, writeFrequency, healthDataStore,
                        syncUnitConvert24Hour, syncMeasureKgUnit, syncHeightUnitMeter,
                        generateFitFile, waiteraseTimeStamp, erasePolar,
                        hcWaterEnable, hcWeightEnable, hcHrEnable, hcStepsEnable,
                        polarToken, polarUserId, it
                    )
                if (writeSuccess) {
                    // Runs only after writeWeightData reported success. A failed write never
                    // commits the transaction.
                    commitTransaction(context, polarToken, polarUserId, tranId)
                }
                return writeSuccess
            }
            return false
        } catch (ex: Exception) {
            Utilities.writeLog(context, "exception while syncing weight from P: $ex")
            return false
        }
    }

    fun openAuthorization(activity: Activity) {
        val dataUri =
            "https://flow.polar.com/oauth2/authorization?response_type=code&client_id=" + POLAR_CLIENT_ID + "&state=healthsync"

        val customTabsIntent = c_2.e_2().a()
        val packageNameBrowser = Utilities.getCustomTabsPackageName(activity)

        // Open the page in a custom tab when a supporting browser is found,
        // otherwise use an implicit intent and show a dialog when no browser can handle it
        if (packageNameBrowser != null) {
            customTabsIntent.a.setPackage(packageNameBrowser)
            // NO_HISTORY keeps the authorization page off the back stack once the user leaves it.
            customTabsIntent.a.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            customTabsIntent.a.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            customTabsIntent.b(activity, Uri.parse(dataUri))
        } else {
            // Without a custom tabs browser, a plain VIEW intent is tried instead. If no activity
            // can handle it, a dialog explains that a browser is missing.
            try {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(dataUri))
                i.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(i)
            } catch (ex: ActivityNotFoundException) {
                // open alert dialog
                val builder =
                    AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                builder.setIcon(R.mipmap.ic_launcher)
                builder.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                builder.setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                builder.setPositiveButton(activity.getString(R.string.ok_button_text)) { dialog, which ->
                    onBrowserMissingDialogOk(activity, dialog, which)
                }
                builder.show()
            }
        }
    }

    fun deleteTempFitFile(context: Context) {
        val tempFitFile = getTempFitFile(context)
        if (tempFitFile!!.exists()) {
            val result = tempFitFile.delete()
            Utilities.writeLog(context, "deleted P fit temp file succeeded: $result")
        } else
            Utilities.writeLog(context, "P fit temp file cannot be deleted, it does not exist")
    }

    fun getTempFitFile(context: Context): File? {
        val cacheDir = context.cacheDir
        return try {
            // The file name is fixed, so every call points to the same single file in the cache
            // directory.
            File(cacheDir, "temp_fit_polar.fit")
        } catch (ex: Exception) {
            Utilities.writeLog(context, "create P fit sync file: exception: $ex")
            null
        }
    }

    fun deletePolarUser(context: Context) {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = preferences.edit()
        val token = getToken(context)
        val userId = getUserId(context)
        try {
            val urlConnection = URL("https://www.polaraccesslink.com/v3/users/"+userId)
                .openConnection() as HttpURLConnection
            urlConnection.useCaches = false
            urlConnection.connectTimeout = 5000
            urlConnection.doInput = true
            urlConnection.doOutput = true
            urlConnection.requestMethod = "DELETE"
            urlConnection.setRequestProperty("Authorization", "Bearer $token")
            urlConnection.setRequestProperty("Accept", "application/json")
            urlConnection.setRequestProperty("Content-Type", "application/json")
            urlConnection.connect()

            val data = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val strBuffer = StringBuffer()
            while (true) {
                val inputLine = data.readLine() ?: break
                strBuffer.append(inputLine)
            }
            val receivedData = strBuffer.toString()
            data.close()
            val responseCode = urlConnection.responseCode
            // The rate limit headers are only logged here and do not affect the stored state.
            val rrr = urlConnection.getHeaderField("RateLimit-Reset")
            val rrrdbg = urlConnection.getHeaderField("RateLimit-Usage")
            val rrlimit = urlConnection.getHeaderField("RateLimit-Limit")
            Utilities.writeLog(context, "P rate limit reset: $rrr - usage: $rrrdbg - limit: $rrlimit")

            val responseMESSAGE = urlConnection.getResponseMessage()

            if (responseCode == 204) {
                Utilities.writeLog(
                    context,
                    "polar user deletion request result is ok: $responseMESSAGE"
                )
                // A successful deletion resets the failure counter used in the catch block below.
                edit.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                edit.putBoolean(context.getString(R.string.polar_connection_error), true)
                edit.commit()
            } else {
                if (responseCode == 429) {
                    // On HTTP 429 the next sync is held back by 15 minutes: 15 * 60 * 1000 =
                    // 900000 ms after now.
                    edit.putLong(
                        context.getString(R.string.polar_next_allowed_sync_time),
                        Calendar.getInstance().getTimeInMillis() + (15L * 60L * 1000L)
                    )
                    edit.commit()
                } else {
                    // response code is not ok, store the error
                    Utilities.writeLog(context, "polar user deletion request result is wrong")
                    edit.putBoolean(context.getString(R.string.polar_connection_error), true)
                    edit.commit()
                }
            }
            Utilities.writeDebugLog(context, "polar user deletion query response: $receivedData")
            edit.putBoolean(context.getString(R.string.polar_connection_error), true)
            edit.commit()
            return
        } catch (ex: Exception) {
            Utilities.writeLog(context, "error with polar user deletion request: $ex")
            // Counts failed attempts. The counter runs from 0 up to 16, so the error flag is first
            // stored on the 17th consecutive failure, and the counter then stops growing.
            val count = preferences.getInt(context.getString(R.string.polar_connection_retry_count), 0)
            if (count > 15) {
                // too many failed attempts, store the error
                edit.putBoolean(context.getString(R.string.polar_connection_error), true)
                edit.commit()
            } else {
                // count the failed attempt
                edit.putInt(context.getString(R.string.polar_connection_retry_count), count + 1)
                edit.commit()
            }
            return
        }
    }

    suspend fun getHeartRateSamples(
        context: Context,
        startMillis: Long,
        endMillis: Long
    ): List<HeartRateData> {

        val ep = Utilities.getEncryptedPreferences(context)
        val polarToken = ep.getString(context.getString(R.string.polar_token), null)

        // Both bounds are cut to the start of their day, and the loop includes endDay. Whole days
        // are fetched even when startMillis or endMillis fall mid-day, and samples outside that
        // range are not filtered out.
        var currentDay = Utilities.getStartOfDay(startMillis)
        val endDay = Utilities.getStartOfDay(endMillis)

        val result = mutableListOf<HeartRateData>()

        // go through the days from start to end
        while (currentDay <= endDay) {

            val data = getDailyHeartRate(context, polarToken, currentDay)
            // Days with no response, or with no heart_rate_samples key, are skipped without ending
            // the loop.
            if (data != null && data.has("heart_rate_samples")) {

                val date = data.getString("date")
                val hrSamples = data.getJsonArray("heart_rate_samples")

                for (i in 0 until hrSamples.length()) {
                    val sample = hrSamples.getJsonObject(i)
                    val hr = sample.getInt("heart_rate")
                    val time = sample.getString("sample_time")
                    // The day's date and the sample time are joined as "<date>T<sample_time>".
                    // Samples whose combined value cannot be parsed are dropped.
                    val timestamp =
                        parseDateTime(context, "${date}T$time")?.time
                    if (timestamp != null) {
                        result.add(HeartRateData(timestamp, hr))
                    }
                }
            }

            currentDay = Utilities.addOneDay(currentDay)
        }

        return result
    }
}
