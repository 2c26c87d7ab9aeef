package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import app.health.HeartRateData
import health.HrvData
import app.health.IntervalRecord
import lj.c_2
import nl.tornebex.healthsync.R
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
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.ArrayList
import java.util.Locale

class OuraDataFetcher {

    /**
     * Returns heart-rate, HRV and resting heart-rate lists, in that order. Sleep data is added
     * only after a 200 heart-rate response.
     */
    fun fetchHeartRates(
        context: Context,
        token: String,
        startTime: Long,
        endTime: Long
    ): Triple<List<HeartRateData>, List<HrvData>, List<HeartRateData>> {
        val heartRateRecords = ArrayList<HeartRateData>()
        val hrvRecords = ArrayList<HrvData>()
        val restingHeartRateRecords = ArrayList<HeartRateData>()

        // Whole seconds keep fractional seconds out of the formatted query times. The record
        // filters below still compare against the untruncated startTime and endTime.
        val uxTimeFrom = Instant.ofEpochMilli(startTime).truncatedTo(ChronoUnit.SECONDS)
        val uxTimeTo = Instant.ofEpochMilli(endTime).truncatedTo(ChronoUnit.SECONDS)
        // A reversed range returns empty lists without a request and without touching preferences.
        // Equal times still send a request.
        if (uxTimeTo.isBefore(uxTimeFrom)) {
            return Triple(heartRateRecords, hrvRecords, restingHeartRateRecords)
        }
        // Query bounds are written with the device's current zone offset. Returned timestamps
        // carry their own offset, which each record keeps.
        val sdfTo = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.systemDefault())
        val previousConnectProperty = PreferenceManager.getDefaultSharedPreferences(context)

        // All branches share this one editor and save with commit, so the flag and the count are
        // written before the method returns.
        val editor = previousConnectProperty.edit()

        try {
            val url =  URL(
                "https://api.ouraring.com/v2/usercollection/heartrate?start_datetime=${
                    urlEncode(
                        sdfTo.format(
                            uxTimeFrom
                        )
                    )
                }&end_datetime=${urlEncode(sdfTo.format(uxTimeTo))}"
            )

            try {
                val con = url.openConnection() as HttpURLConnection
                // Only the connect timeout is set. Reading uses HttpURLConnection's default read
                // timeout.
                con.connectTimeout = 5000
                con.useCaches = false
                con.requestMethod = "GET"
                con.setRequestProperty("Authorization", "Bearer $token")
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                con.connect()

                val responseCode = con.responseCode
                // A status of 400 or more is only logged. The error flag and the retry count are
                // left as they are, and no sleep data is fetched.
                if (responseCode >= 400) {
                    val reader = BufferedReader(InputStreamReader(con.errorStream))
                    val result = StringBuilder()
                    do {
                        val line = reader.readLine() ?: break
                        result.append(line)
                    } while (true)

                    reader.close()

                    val errorMessage = result.toString()

                    Utilities.log(context,"httpresult error for O hr request: $responseCode error message: $errorMessage")
                } else {
                    val reader = BufferedReader(InputStreamReader(con.inputStream))
                    val result = StringBuilder()
                    do {
                        val line = reader.readLine() ?: break
                        result.append(line)
                    } while (true)

                    val responseString = result.toString()
                    reader.close()
                    val responseMessage = con.responseMessage
                    // A status below 400 other than 200 sets the error flag but does not change
                    // the retry count.
                    if (responseCode != 200) {
                        Utilities.log(context,"oura hr result error: $responseMessage")
                        editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                        editor.commit()
                    } else {
                        // The flag is cleared and the retry count reset before parsing, so a body
                        // that fails to parse still counts as a successful connection.
                        editor.putBoolean(context.getString(R.string.oura_connection_error), false)
                        editor.putInt(context.getString(R.string.oura_connection_retry_count), 0)
                        editor.commit()
                        val json = c_2(responseString)
                        // One catch covers the whole loop. A bad entry ends parsing, but entries
                        // added before it stay in the list.
                        try {
                            val formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
                            val datapoints = json.h("data")
                            for (n in 0 until datapoints.f()) {
                                val obj = datapoints.b(n)
                                val heartRate = obj.g("bpm")
                                val factorString = obj.l("source")
                                val time = formatter.parse(obj.l("timestamp"))
                                val uxTime = Instant.from(time).toEpochMilli()
                                val offset = ZoneOffset.from(time)
                                // Heart-rate samples need a timestamp of at least startTime + 1,
                                // so a sample exactly at startTime is not kept here. The
                                // sleep-derived records below use the inclusive range
                                // startTime..endTime.
                                if ((startTime) + 1 <= uxTime && uxTime <= endTime) {
                                    heartRateRecords.add(
                                        HeartRateData(
                                            uxTime,
                                            heartRate,
                                            offset
                                        )
                                    )
                                }
                            }
                        } catch (ex: Exception) {
                            Utilities.log(context,"exception json hr: $ex")
                        }

                        // Sleep data is requested for 12 hours around the period and filtered back to it
                        val endTimeExt = endTime + 12 * 60 * 60 * 1000L
                        // 12 * 60 * 60 * 1000L is 43,200,000 ms. The Long factor keeps the product
                        // a Long, so startTime 1,000,000,000,000 gives 999,956,800,000.
                        val startTimeExt = startTime - 12 * 60 * 60 * 1000L

                        // Sleep data is requested for the widened window and filtered back to the
                        // original period below.
                        val data = fetchSleepData(context, token, startTimeExt, endTimeExt)

                        heartRateRecords.addAll(data.first.filter {
                            it.timestamp in (startTime)..endTime
                        })
                        restingHeartRateRecords.addAll(data.third.filter {
                            it.timestamp in (startTime)..endTime
                        })
                        hrvRecords.addAll(data.second.filter {
                            it.timestamp in (startTime)..endTime
                        })

                        // Sleep-derived records are appended after the heart-rate samples, so the
                        // lists are in timestamp order only after these sorts. A list of 0 or 1
                        // entries skips sorting.
                        if (heartRateRecords.size > 1) {
                            heartRateRecords.sortWith(compareBy { it.timestamp })
                        }
                        if (hrvRecords.size > 1) {
                            hrvRecords.sortWith(compareBy { it.timestamp })
                        }
                        if (restingHeartRateRecords.size > 1) {
                            restingHeartRateRecords.sortWith(compareBy { it.timestamp })
                        }
                    }
                }
            } catch (ex: UnknownHostException) {
                Utilities.log(context,"unknown host error with hr request: $ex")
                // Network failures (unknown host here, timeout below) raise the error flag only
                // once more than 20 consecutive failures are stored, while any other exception
                // does so after more than 5. For example, a stored count of 21 sets the flag and
                // leaves the count at 21. Only a 200 response resets the count to 0.
                if (previousConnectProperty.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                    editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                    editor.commit()
                } else {
                    var nofConnectRetries = previousConnectProperty.getInt(context.getString(R.string.oura_connection_retry_count), 0)
                    editor.putInt(context.getString(R.string.oura_connection_retry_count), nofConnectRetries + 1)
                    editor.commit()
                }
            } catch (ex: SocketTimeoutException) {
                Utilities.log(context,"socket timeout error with oura hr request: $ex")
                if (previousConnectProperty.getInt(
                        context.getString(R.string.oura_connection_retry_count),
                        0
                    ) > 20
                ) {
                    editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                    editor.commit()
                } else {
                    var nofConnectRetries = previousConnectProperty.getInt(
                        context.getString(R.string.oura_connection_retry_count),
                        0
                    )
                    editor.putInt(
                        context.getString(R.string.oura_connection_retry_count),
                        nofConnectRetries + 1
                    )
                    editor.commit()
                }
            }
        } catch (ex: Exception) {
            Utilities.log(context,"error with oura hr request: $ex")
            if (previousConnectProperty.getInt(
                    context.getString(R.string.oura_connection_retry_count),
                    0
                ) > 5
            ) {
                editor.putBoolean(
                    context.getString(R.string.oura_connection_error),
                    true
                )
                editor.commit()
            } else {
                var nofConnectRetries = previousConnectProperty.getInt(
                    context.getString(R.string.oura_connection_retry_count),
                    0
                )
                editor.putInt(
                    context.getString(R.string.oura_connection_retry_count),
                    nofConnectRetries + 1
                )
                editor.commit()
            }
        }
        return Triple(heartRateRecords, hrvRecords, restingHeartRateRecords)
    }

    /**
     * Returns at most one SpO2 record per returned day, labelled "oura" and sorted by timestamp.
     */
    fun fetchSpo2(context: Context, token: String, startTime: Long, endTime: Long): List<IntervalRecord> {
        val oxygenSaturationRecords = ArrayList<IntervalRecord>()
        val uxTimeFrom = Instant.ofEpochMilli(startTime).truncatedTo(ChronoUnit.SECONDS)
        val uxTimeTo = Instant.ofEpochMilli(endTime).truncatedTo(ChronoUnit.SECONDS)
        if (uxTimeTo.isBefore(uxTimeFrom)) {
            return oxygenSaturationRecords
        }
        // The daily endpoint takes dates only, so both bounds become local calendar dates, and the
        // end date includes the whole day of endTime.
        val shortFormatDate = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault())

        val previousConnectProperty = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = previousConnectProperty.edit()

        try {
            val url =  URL(
                "https://api.ouraring.com/v2/usercollection/daily_spo2?start_date=${
                    urlEncode(
                        shortFormatDate.format(
                            uxTimeFrom
                        )
                    )
                }&end_date=${urlEncode(shortFormatDate.format(uxTimeTo))}"
            )

            try {
                val con = url.openConnection() as HttpURLConnection
                con.connectTimeout = 5000
                con.useCaches = false
                con.requestMethod = "GET"
                con.setRequestProperty("Authorization", "Bearer $token")
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                con.connect()

                val responseCode = con.responseCode
                if (responseCode >= 400) {
                    val reader = BufferedReader(InputStreamReader(con.errorStream))
                    val result = StringBuilder()
                    do {
                        val line = reader.readLine() ?: break
                        result.append(line)
                    } while (true)

                    reader.close()

                    val errorMessage = result.toString()

                    Utilities.log(context,"httpresult error for O hr request: $responseCode error message: $errorMessage")
                } else {
                    val reader = BufferedReader(InputStreamReader(con.inputStream))
                    val result = StringBuilder()
                    do {
                        val line = reader.readLine() ?: break
                        result.append(line)
                    } while (true)

                    val responseString = result.toString()
                    reader.close()
                    val responseMessage = con.responseMessage
                    if (responseCode != 200) {
                        Utilities.log(context,"oura os result error: $responseMessage")
                        editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                        editor.commit()
                    } else {
                        editor.putBoolean(context.getString(R.string.oura_connection_error), false)
                        editor.putInt(context.getString(R.string.oura_connection_retry_count), 0)
                        editor.commit()
                        val json = c_2(responseString)
                        try {
                            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                            val datapoints = json.h("data")

                            for (n in 0 until datapoints.f()) {
                                val obj = datapoints.b(n)

                                val day = obj.l("day")
                                val spo2 = obj.i("spo2_percentage").A("average", 0.0)
                                // Only a positive average is kept. Zero values are dropped without
                                // logging.
                                if (spo2 > 0.0) {
                                    // Each daily value is stamped at local midnight. It is kept
                                    // only in the half-open range [startTime, endTime), so a
                                    // period from one local midnight to the next keeps just that
                                    // day.
                                    val uxTime = LocalDate.parse(day, formatter).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                                    if (startTime <= uxTime && uxTime < endTime) {
                                        // The daily entry has a date but no offset, so the offset
                                        // is taken for the midnight timestamp itself.
                                        val spo2Record = IntervalRecord(uxTime, Utilities.zoneOffsetAt(uxTime), spo2.toFloat())
                                        spo2Record.label = "oura"
                                        oxygenSaturationRecords.add(spo2Record)
                                    } else {
                                        Utilities.log(context,"found oura os $spo2 outside period: ${dateFormat.format(uxTime)}")
                                    }
                                }
                            }
                        } catch (ex: Exception) {
                            Utilities.log(context,"exception json os: $ex")
                        }

                        if (oxygenSaturationRecords.size > 1) {
                            oxygenSaturationRecords.sortWith(compareBy { it.timestamp })
                        }
                    }
                }
            } catch (ex: UnknownHostException) {
                Utilities.log(context,"unknown host error with os request: $ex")
                if (previousConnectProperty.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                    editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                    editor.commit()
                } else {
                    val nofConnectRetries = previousConnectProperty.getInt(context.getString(R.string.oura_connection_retry_count), 0)
                    editor.putInt(context.getString(R.string.oura_connection_retry_count), nofConnectRetries + 1)
                    editor.commit()
                }
            } catch (ex: SocketTimeoutException) {
                Utilities.log(context,"socket timeout error with oura os request: $ex")
                if (previousConnectProperty.getInt(
                        context.getString(R.string.oura_connection_retry_count),
                        0
                    ) > 20
                ) {
                    editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                    editor.commit()
                } else {
                    val nofConnectRetries = previousConnectProperty.getInt(
                        context.getString(R.string.oura_connection_retry_count),
                        0
                    )
                    editor.putInt(
                        context.getString(R.string.oura_connection_retry_count),
                        nofConnectRetries + 1
                    )
                    editor.commit()
                }
            }
        } catch (ex: Exception) {
            Utilities.log(context,"error with oura os request: $ex")
            if (previousConnectProperty.getInt(
                    context.getString(R.string.oura_connection_retry_count),
                    0
                ) > 5
            ) {
                editor.putBoolean(
                    context.getString(R.string.oura_connection_error),
                    true
                )
                editor.commit()
            } else {
                val nofConnectRetries = previousConnectProperty.getInt(
                    context.getString(R.string.oura_connection_retry_count),
                    0
                )
                editor.putInt(
                    context.getString(R.string.oura_connection_retry_count),
                    nofConnectRetries + 1
                )
                editor.commit()
            }
        }
        return oxygenSaturationRecords
    }

    /**
     * The source depends on the encrypted_oura preference: the encrypted preferences when it is
     * true, otherwise the database table. Returns null when no token is stored.
     */
    fun getRefreshToken(context: Context): String? {
        var refreshToken: String? = null

        val preferences = Utilities.getEncryptedPreferences(context)
        val previousConnectProperty = PreferenceManager.getDefaultSharedPreferences(context)
        val encryptedOuraConnection = previousConnectProperty.getBoolean(context.getString(R.string.encrypted_oura), false)

        if (encryptedOuraConnection) {
            refreshToken = preferences.getString(context.getString(R.string.oura_refresh_token), null)
        } else {
            val db = Utilities.getDatabaseHelper(context).readableDatabase
            val cursor = db.query(
                "OuraConnectionSettings",
                arrayOf("_id", "refresh_token"),
                null,
                null,
                null,
                null,
                null
            )
            // Only the first row is read. An empty table leaves the result null.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                val refreshTokenIndex: Int = cursor.getColumnIndex("refresh_token")
                refreshToken = cursor.getString(refreshTokenIndex)
            }

            cursor.close()
        }
        return refreshToken
    }

    companion object {
        /**
         * Short date and time in English, used only for log messages.
         */
        private val dateFormat =
            DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT,
                Locale.ENGLISH
            )
    }
}
