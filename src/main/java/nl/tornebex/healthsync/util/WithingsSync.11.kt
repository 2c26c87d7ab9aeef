package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.provider.BaseColumns
import androidx.preference.PreferenceManager
import json.JsonObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.Calendar
import nl.tornebex.healthsync.R

object WithingsSync {

    fun getRefreshToken(context: Context): String? {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val securePreferences = Utilities.getSecurePreferences(context)
        var refreshToken: String? = null

        // When the encrypted flag is set, the token comes only from secure preferences and the
        // database column is ignored. An absent key yields null.
        if(sharedPreferences.getBoolean(context.getString(R.string.encrypted_withings), false)) {
            refreshToken = securePreferences.getString(
                context.getString(R.string.withings_refresh_token),
                null
            )
        } else {
            // value is not encrypted, get value from DB
            val query = Utilities.getDatabaseHelper(context).readableDatabase.query(
                "WithingsConnectionSettings",
                arrayOf(BaseColumns._ID, "refresh_token"),
                null, null, null, null, null
            )

            // Only the first row is read, so the table is treated as holding a single connection
            // record. An empty table returns null.
            if(query.count > 0) {
                query.moveToFirst()
                refreshToken = query.getString(
                    query.getColumnIndex("refresh_token")
                )
            }

            query.close()
        }

        return refreshToken
    }

    fun showSubscriptionWarning(activity: Activity, withingsSubscriptionError: Boolean): AlertDialog{
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val builder = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
        // A missing price is formatted into the message as an empty string.
        val purchaseMessageGms = sharedPreferences.getString(activity.getString(R.string.purchase_price),"")
        val purchaseMessageHms = purchaseMessageGms

        // Both branches set the same messages. The flag only changes what the OK button passes to
        // acknowledgeSubscriptionWarning.
        if(withingsSubscriptionError) {
            // When neither mode is active, no message is set and the dialog shows just the title,
            // icon and button.
            if (AppUpdateChecker.isBetaEnabled()) {
                builder.setMessage(activity.getString(R.string.withings_subscription_warning_only_gms_message,purchaseMessageGms,
                    sharedPreferences.getString(activity.getString(R.string.withings_subscription_price),"")
                ))
            } else if (AppUpdateChecker.isOfflineMode()) {
                builder.setMessage(activity.getString(R.string.withings_subscription_warning_only_hms_message, purchaseMessageHms,
                    sharedPreferences.getString(activity.getString(R.string.withings_subscription_price),"")))
            }
        } else {
            if (AppUpdateChecker.isBetaEnabled()) {
                builder.setMessage(activity.getString(R.string.withings_subscription_warning_only_gms_message,purchaseMessageGms,
                    sharedPreferences.getString(activity.getString(R.string.withings_subscription_price),"")))
            } else if (AppUpdateChecker.isOfflineMode()) {
                builder.setMessage(activity.getString(R.string.withings_subscription_warning_only_hms_message,purchaseMessageHms,
                    sharedPreferences.getString(activity.getString(R.string.withings_subscription_price),"")))
            }
        }

        builder.setTitle(activity.getString(R.string.withings_subscription_warning_title))
        builder.setIcon(R.mipmap.ic_launcher)

        val okText = activity.getString(R.string.ok_button_text)
        builder.setPositiveButton(okText) { dialog, which ->
            acknowledgeSubscriptionWarning(sharedPreferences, activity, withingsSubscriptionError, dialog, which)
        }
        // Back and outside taps do not dismiss the dialog, so the OK button and its
        // acknowledgement are the only way out.
        builder.setCancelable(false)

        // show() creates and displays the dialog at once, so this must run on the activity's UI
        // thread.
        val dialog: AlertDialog = builder.show()

        return dialog
    }

    /**
     * Scope is always read from the database, whatever the encryption flag says.
     */
    fun getScope(context: Context): String? {
        val query = Utilities.getDatabaseHelper(context).readableDatabase.query(
            "WithingsConnectionSettings",
            arrayOf(BaseColumns._ID, "scope"),
            null, null, null, null, null
        )

        var scope: String? = null
        if(query.count > 0) {
            query.moveToFirst()

            scope = query.getString(
                query.getColumnIndex("scope")
            )
        }

        query.close()

        return scope
    }

    /**
     * Returns true only when all subscriptions are present. Every failure, including network
     * errors, returns false.
     */
    fun verifySubscriptions(context: Context, accessToken: String): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPreferencesEditor = sharedPreferences.edit()

        try {
            // build the request URL and send the request
            val urlObject = URL("https://wbsapi.withings.net/notify?action=list")

            val connection = urlObject.openConnection() as HttpURLConnection
            connection.useCaches = false
            connection.connectTimeout = 5000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.connect()

            // read the response
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            // Only the first line of the body is read, so the JSON reply is expected on a single
            // line.
            val responseString = reader.readLine()
            reader.close()

            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage

            if(responseCode == 200) {
                Utilities.logEvent(context, "get subscriptions result is ok: $responseMessage")
                Utilities.logDetail(context, "get subscriptions response: $responseString")

                val jsonObj = JsonObject(responseString)

                // A non-zero status is an API-level error even though the HTTP code was 200.
                val status = jsonObj.getInt("status")
                if(status != 0) {
                    sharedPreferencesEditor.putBoolean(
                        context.getString(R.string.withings_connection_error),
                        true
                    )
                    sharedPreferencesEditor.commit()
                    return false
                }
                // check the number of subscribed profiles
                val bodyObj = jsonObj.getJsonObject("body")
                // A body without "profiles" is treated like having no subscriptions at all.
                if(bodyObj.has("profiles")) {
                    val profiles = bodyObj.getJsonArray("profiles")
                    // The subscription list counts as healthy only with exactly five profiles.
                    // Four or six both set the connection error and return false, and the retry
                    // count is left as it is.
                    if(profiles.length() != 5) {
                        // not exactly 5 subscriptions -> error
                        sharedPreferencesEditor.putBoolean(
                            context.getString(R.string.withings_connection_error),
                            true
                        )
                        sharedPreferencesEditor.commit()

                        return false
                    }
                    // all subscriptions are there
                    sharedPreferencesEditor.putBoolean(context.getString(R.string.withings_connection_error), false)
                    sharedPreferencesEditor.putInt(context.getString(R.string.withings_connection_retry_count), 0)
                    sharedPreferencesEditor.commit()

                    return true
                }
                // no subscriptions -> error
                sharedPreferencesEditor.putBoolean(context.getString(R.string.withings_connection_error), true)
                sharedPreferencesEditor.commit()

                return false
            } else {
                Utilities.logEvent(context, "get subscriptions result is wrong")
                sharedPreferencesEditor.putBoolean(context.getString(R.string.withings_connection_error), true)
                sharedPreferencesEditor.commit()

                return false
            }

        } catch(uhe : UnknownHostException) {
            Utilities.logEvent(context, "unknown host error with W get subscriptions: $uhe")
            // check how many times retried already
            if(sharedPreferences.getInt(context.getString(R.string.withings_connection_retry_count), 0) > 5) {
                sharedPreferencesEditor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    true
                )
                sharedPreferencesEditor.commit()
            } else {
                // count another retry
                sharedPreferencesEditor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPreferences.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                sharedPreferencesEditor.commit()
            }
        } catch(ste : SocketTimeoutException) {
            Utilities.logEvent(context, "socket timeout error with W get subscriptions: $ste")
            // check how many times retried already
            if(sharedPreferences.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5) {
                sharedPreferencesEditor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    true
                )
                sharedPreferencesEditor.commit()
            } else {
                // count another retry
                sharedPreferencesEditor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPreferences.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                sharedPreferencesEditor.commit()
            }
        } catch(e: Exception) {
            Utilities.logEvent(context, "error with get subscriptions: $e")
            // check how many times retried already
            if(sharedPreferences.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5) {
                sharedPreferencesEditor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    true
                )
                sharedPreferencesEditor.commit()
            } else {
                // count another retry
                sharedPreferencesEditor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPreferences.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                sharedPreferencesEditor.commit()
            }
        }

        // Reached only after a caught exception; the retry bookkeeping above has already been
        // committed.
        return false
    }

    fun getAccessToken(context: Context): String? {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val securePreferences = Utilities.getSecurePreferences(context)
        var accessToken: String? = null

        // The same rule as for the refresh token applies: encrypted values come from secure
        // preferences, otherwise the first database row is used.
        if(sharedPreferences.getBoolean(context.getString(R.string.encrypted_withings), false)) {
            accessToken = securePreferences.getString(
                context.getString(R.string.withings_token),
                null
            )
        } else {
            // value is not encrypted, get value from DB
            val query = Utilities.getDatabaseHelper(context).readableDatabase.query(
                "WithingsConnectionSettings",
                arrayOf(BaseColumns._ID, "token"),
                null, null, null, null, null
            )

            if (query.count > 0) {
                query.moveToFirst()
                accessToken = query.getString(
                    query.getColumnIndex("token")
                )
            }

            query.close()
        }

        return accessToken
    }

    fun getTokenEndTime(context: Context): Long {
        val query = Utilities.getDatabaseHelper(context).readableDatabase.query(
            "WithingsConnectionSettings",
            arrayOf(BaseColumns._ID, "token_end_time"),
            null, null, null, null, null
        )

        // 0 is returned when the table is empty or the column cannot be read. Callers cannot tell
        // either case from a real end time of 0.
        var tokenEndTime: Long = 0
        if(query.count > 0) {
            query.moveToFirst()
            // getColumnIndex gives -1 for a missing column, which makes getLong throw. That is
            // caught here and the value stays 0.
            try {
                tokenEndTime = query.getLong(
                    query.getColumnIndex("token_end_time")
                )
            } catch(e: Exception) {
                Utilities.logEvent(context, "error when reading withings  token end time: $e")
            }
        }

        query.close()

        return tokenEndTime
    }

    fun getUnprocessedUpdates(context: Context): Array<WithingsUpdate> {
        val query = Utilities.getDatabaseHelper(context).readableDatabase.query(
            "WithingsUpdatesToBeProcessed",
            arrayOf(BaseColumns._ID, "data_type",
                "start_date", "end_date"),
            null, null, null, null, null
        )

        // An empty table makes moveToFirst return false, giving an empty array. Rows are returned
        // in the order the query yields them.
        var gotRecord = query.moveToFirst()
        val unProcessedUpdates: MutableList<WithingsUpdate> = ArrayList()
        while(gotRecord) {
            val dataType = query.getInt(
                query.getColumnIndex("data_type")
            )
            val sTime = query.getLong(
                query.getColumnIndex("start_date")
            )
            val eTime = query.getLong(
                query.getColumnIndex("end_date")
            )

            val update = WithingsUpdate(dataType, sTime, eTime)
            unProcessedUpdates.add(update)
            Utilities.logDetail(context, "found unprocessed Withings update type: $dataType and starttime: $sTime and endtime: $eTime")

            gotRecord = query.moveToNext()
        }

        query.close()

        return unProcessedUpdates.toTypedArray()
    }

    /**
     * Returns the readings of this page and all following pages, or an empty list when nothing
     * could be read.
     */
    fun fetchWeights(context: Context, accessToken: String, startTime: Long, endTime: Long, offset: Int): List<Any> {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPreferencesEditor = sharedPreferences.edit()

        val allReadings: MutableList<Any> = ArrayList()

        var currentOffset: Int
        try {
            // build the request URL and send the request
            // start and end times are in milliseconds, the request expects seconds
            val startDate = startTime / 1000
            val endDate = endTime / 1000

            // The first page omits the offset parameter. Later pages pass the offset the previous
            // response returned.
            val urlObject = if(offset == 0) {
                URL("https://wbsapi.withings.net/measure?action=getmeas&meastypes=1,4,5,6,8,76,77,88&category=1&startdate=$startDate&enddate=$endDate")
            } else {
                URL("https://wbsapi.withings.net/measure?action=getmeas&meastypes=1,4,5,6,8,76,77,88&category=1&startdate=$startDate&enddate=$endDate&offset=$offset")
            }

            val connection = urlObject.openConnection() as HttpURLConnection
            connection.useCaches = false
            connection.connectTimeout = 5000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.connect()

            // read the response
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            val responseString = reader.readLine()
            reader.close()

            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage

            if(responseCode == 200) {
                Utilities.logEvent(context, "weight request result is ok: $responseMessage")
            } else {
                Utilities.logEvent(context, "weight request result is wrong")
                sharedPreferencesEditor.putBoolean(context.getString(R.string.withings_connection_error), true)
                sharedPreferencesEditor.commit()
            }

            Utilities.logDetail(context, "weight query response: $responseString")

            // This runs after the status check and clears the error flag and retry count whenever
            // a response body was read. It replaces whatever the non-200 branch stored above.
            sharedPreferencesEditor.putBoolean(context.getString(R.string.withings_connection_error), false)
            sharedPreferencesEditor.putInt(context.getString(R.string.withings_connection_retry_count), 0)
            sharedPreferencesEditor.commit()

            // when no height is known, ask the Withings height endpoint at most once a day
            val jsonObj = JsonObject(responseString)
            saveWithingsHeight(context, jsonObj)

            // A height of 0 means no height is stored. The value fetched here is used for parsing
            // but is not written back in this method.
            var height = sharedPreferences.getInt(context.getString(R.string.user_height), 0)
            if(height == 0) {
                // no height value known
                val lastDayWithingsHeightChecked = sharedPreferences.getInt(context.getString(R.string.last_day_withings_height_checked), 0)
                val todayDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                if((todayDay != lastDayWithingsHeightChecked)) {
                    // check if there's a height value in Withings
                    height = fetchUserHeight(context, accessToken)
                }
                // keep track of the day the height was last checked
                val heightCheckedEditor = sharedPreferences.edit()
                // The day is stored even when no fetch happened or the fetch found nothing, so at
                // most one height request is made per day of the year.
                heightCheckedEditor.putInt(context.getString(R.string.last_day_withings_height_checked), todayDay)
                heightCheckedEditor.commit()
            }
            val readings = parseWeight(context, jsonObj, height)
            if(!readings.isEmpty()) {
                allReadings.addAll(readings)
                // A further page is requested only when this page produced readings and the body
                // reports "more" > 0. A missing body or an "offset" of 0 ends the paging.
                currentOffset = if (jsonObj.has("body")) {
                    val bodyObj = jsonObj.getJsonObject("body")
                    if((bodyObj.optInt("more", 0) > 0)) {
                        bodyObj.optInt("offset", 0)
                    } else {
                        0
                    }
                } else {
                    0
                }
            } else {
                currentOffset = 0
            }

            if(currentOffset > 0) {
                // recursively fetch the next page
                allReadings.addAll(fetchWeights(context, accessToken, startTime, endTime, currentOffset))
            }

            // Every recursion level sorts its combined list, so the outermost call returns all
            // pages in comparator order.
            if(allReadings.size > 1) {
                allReadings.sortWith(ReadingValueComparator())
            }

        } catch(uhe : UnknownHostException) {
            Utilities.logEvent(context, "unknown host error with W weight request: $uhe")
            // check how many times retried already
            if(sharedPreferences.getInt(context.getString(R.string.withings_connection_retry_count), 0) > 5) {
                sharedPreferencesEditor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    true
                )
                sharedPreferencesEditor.commit()
            } else {
                // count another retry
                sharedPreferencesEditor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPreferences.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                sharedPreferencesEditor.commit()
            }
        } catch(ste : SocketTimeoutException) {
            Utilities.logEvent(context, "socket timeout error with W weight request: $ste")
            // check how many times retried already
            if(sharedPreferences.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5) {
                sharedPreferencesEditor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    true
                )
                sharedPreferencesEditor.commit()
            } else {
                // count another retry
                sharedPreferencesEditor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPreferences.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                sharedPreferencesEditor.commit()
            }
        } catch(e: Exception) {
            Utilities.logEvent(context, "error with weight request: $e")
            if(sharedPreferences.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5) {
                sharedPreferencesEditor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    true
                )
                sharedPreferencesEditor.commit()
            } else {
                // count another retry
                sharedPreferencesEditor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPreferences.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                sharedPreferencesEditor.commit()
            }
        }

        return allReadings
    }

}
