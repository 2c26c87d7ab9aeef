package nl.tornebex.healthsync.util

import android.content.Context
import android.os.AsyncTask
import androidx.preference.PreferenceManager
import json.JsonObject
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.TemperatureData
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.ArrayList
import java.util.Locale

object OuraDataFetcher {

    /**
     * Used only to print out-of-range days in log messages, so a fixed English locale keeps logs
     * uniform.
     */
    private var dateFormat: DateFormat =
        DateFormat.getDateTimeInstance(
            DateFormat.SHORT,
            DateFormat.SHORT, Locale.ENGLISH)

    fun fetchTemperatureReadings(context: Context, token: String, start: Long, end: Long) : List<TemperatureData> {
        val result = ArrayList<TemperatureData>()
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()

        val format = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        val recordedDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            .withZone(ZoneId.systemDefault())
        // Both bounds drop sub-second precision before being turned into local calendar days, so
        // the request covers every local day from start to end, including the end day.
        val startTime = Instant.ofEpochMilli(start).truncatedTo(ChronoUnit.SECONDS)
        val endTime = Instant.ofEpochMilli(end).truncatedTo(ChronoUnit.SECONDS)
        // A reversed range returns an empty list without a request, leaving the error flag and
        // retry count as they were.
        if (endTime.isBefore(startTime)) {
            return result
        }

        try {
            val address = "https://api.ouraring.com/v2/usercollection/daily_readiness?start_date=" +
                    urlEncode(startTime.let { recordedDateFormat.format(it) }) + "&end_date="  +
                    urlEncode(endTime.let { recordedDateFormat.format(it)})
            val url = URL(address)

            var jsonResult: String?
            val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
            // The connect step gives up after 5000 ms with a SocketTimeoutException, which is
            // counted as a retry below.
            connection.connectTimeout = 5000
            connection.useCaches = false
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer " + token)
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            connection.connect()
            val httpResult = connection.responseCode
            // Client and server errors are only logged: the result is empty and neither the error
            // flag nor the retry count changes.
            if (httpResult >= 400) {
                val errorStream = connection.errorStream
                val streamReader = InputStreamReader(errorStream)
                val bufferedReader = BufferedReader(streamReader)
                val builder = StringBuilder()
                var line: String?
                while (bufferedReader.readLine().also { line = it } != null) {
                    builder.append(line)
                }
                bufferedReader.close()
                streamReader.close()

                Utilities.logMessage(context,"httpresult error for O daily readiness request: " +
                        httpResult + " error message: " + builder)
                return result
            }
            val inputStream = connection.inputStream
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            val jsonBuilder = StringBuilder()
            var line: String?

            while (bufferedReader.readLine().also { line = it } != null) {
                jsonBuilder.append(line)
            }

            jsonResult = jsonBuilder.toString()
            bufferedReader.close()

            val responseMessage = connection.responseMessage
            // Any other non-200 code, such as 204, marks the connection as failing even though a
            // body was read.
            if (httpResult != HttpURLConnection.HTTP_OK) {
                Utilities.logMessage(context, "oura readiness result error: $responseMessage")

                editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                editor.commit()

                return result
            } else {
                // Only a 200 clears the error flag and resets the retry count shared by all three
                // failure handlers below.
                editor.putBoolean(context.getString(R.string.oura_connection_error), false)
                editor.putInt(context.getString(R.string.oura_connection_retry_count), 0)
                editor.commit()
            }

            val jsonObject = JsonObject(jsonResult)
            // parse result to temperature data
            try {
                // get the daily readiness entries and add their temperature deviations to the list
                val dataList = jsonObject.getJsonArray("data")
                for (i in 0 until dataList.length()) {
                    val data = dataList.getJsonObject(i)
                    val day = data.getString("day")

                    // -100.0 marks a missing temperature deviation
                    val temperatureDeviation = data.optDouble("temperature_deviation", -100.0)
                    // Entries without a deviation get the -100.0 marker and are skipped, so a
                    // deviation of exactly -100.0 is skipped too.
                    if (temperatureDeviation > -100.0) {
                        // since we only have the date and not the time the temperature has been taken
                        // we will assume the start of the day in the local time zone
                        val dayStart = LocalDate.parse(day, format)
                            .atStartOfDay(ZoneId.systemDefault())
                            .toInstant()
                            .toEpochMilli()

                        // The range is half-open, and each day is pinned to local midnight. With
                        // start at 14:00, that day's midnight is earlier than start, so the first
                        // requested day is logged and dropped.
                        if (dayStart >= start && dayStart < end) {
                                result.add(
                                    TemperatureData(
                                        dayStart, Utilities.getTimeZoneOffset(dayStart),
                                        temperatureDeviation.toFloat(),
                                        true,
                                        TemperatureData.TemperatureLocation.FINGER, "oura"
                                    )
                                )
                        } else {
                            Utilities.logMessage(context, "found oura temperature deviation "+ temperatureDeviation + " outside period: "+dateFormat.format(dayStart))
                        }
                    }
                }
            } catch (e: Exception) {
                Utilities.logMessage(context, "exception json readiness: $e")
            }

            // sort the results
            if (result.size > 1) {
                result.sortWith(TemperatureDComparator())
            }
        } catch (e: UnknownHostException) {
            Utilities.logMessage(context, "unknown host error with readiness request: $e")

            // Network failures set the error flag only after more than 20 consecutive misses. Once
            // past the limit the count stops growing, so it stays at 21 until a 200 resets it.
            if (preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                editor.commit()
            } else {
                val count = preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.oura_connection_retry_count), count + 1)
                editor.commit()
            }
        } catch (e: SocketTimeoutException) {
            Utilities.logMessage(context, "socket timeout error with oura readiness request: $e")
            if (preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                editor.commit()
            } else {
                val count = preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.oura_connection_retry_count), count + 1)
                editor.commit()
            }
        } catch (e: Exception) {
            Utilities.logMessage(context, "error with oura readiness request: $e")
            // Other failures use a lower limit of 5 on the same shared count, so earlier network
            // misses bring this limit closer.
            if (preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                editor.commit()
            } else {
                val count = preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.oura_connection_retry_count), count + 1)
                editor.commit()
            }
        }

        return result
    }

    fun getOuraToken(context: Context) : String? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val encryptedSharedPrefs = Utilities.getEncryptedPreferences(context)

        // The flag decides the store: the encrypted preferences, or else the first row of
        // OuraConnectionSettings. Both give null when no token is stored.
        if (preferences.getBoolean(context.getString(R.string.encrypted_oura), false)) {
            return encryptedSharedPrefs.getString(context.getString(R.string.oura_token), null)
        } else {
            val sqlite = Utilities.getDatabaseHelper(context).readableDatabase
            val cursor = sqlite.query("OuraConnectionSettings",
                arrayOf("_id","token" ), null, null, null, null, null)
            val count = cursor.count
            var token: String? = null
            if (count > 0) {
                cursor.moveToFirst()
                token = cursor.getString(cursor.getColumnIndex("token"))
            }
            cursor.close()
           return token
        }

    }

    /**
     * Runs syncSettings off the main thread, passing the string arguments through unchanged.
     */
    class SettingsSyncTask(context: Context) : AsyncTask<String, Void, Void>() {
        lateinit var mContext: Context

        init {
            mContext = context
        }

        override fun doInBackground(vararg settingsData: String): Void? {
            syncSettings(mContext, *settingsData)
            return null
        }
    }

}
