/*
 * Connects the app to a Dexcom account and copies its glucose readings into the health services
 * the user picked. connect optionally asks for a region, then authorizeAccount opens the OAuth
 * login page in a browser. The authorization code that comes back goes to sendTokenToServer, whose
 * thread exchanges it for tokens through requestToken and stores them in the Dexcom preferences.
 * syncBloodSugar calls fetchGlucoseReadings with the stored access token and passes the sorted
 * readings to each enabled target. Failures are shared with the rest of the app through the
 * dexcom_connection_error flag in the default preferences.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthDataStore
import app.health.BloodSugarData
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import nl.tornebex.healthsync.R

object DexcomManager {


    /**
     * Builds the Dexcom login URL and opens it in a Custom Tab when a supporting browser package
     * is found, or else in any app that handles ACTION_VIEW. The OAuth state parameter carries the
     * stored firebase_token value, or an empty string if none is stored.
     */
    private fun authorizeAccount(activity: Activity) {

        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val customTabsIntent = CustomTabsIntent.Builder().build()
        val state = preferences.getString(activity.getString(R.string.firebase_token), "")

        val callbackUrl = "https://auth-server.example/dexcom-auth"

        val url: String
        // The HMS flavor adds a fixed prefix to the state value; the rest of the URL is the same
        // in both branches.
        url = if (BuildFlavor.isHMS) {
            "https://sandbox-api.dexcom.com/v2/oauth2/login?client_id=YOUR_DEXCOM_CLIENT_ID&response_type=code&redirect_uri=" + callbackUrl + "&state=H%20MS" + state + "&scope=offline_access"
        } else {
            "https://sandbox-api.dexcom.com/v2/oauth2/login?client_id=YOUR_DEXCOM_CLIENT_ID&response_type=code&redirect_uri=" + callbackUrl + "&state=" + state + "&scope=offline_access"
        }
        Utilities.log(activity, "dexcom url: $url")
        val customTabsPackage = Utilities.getCustomTabsPackage(activity)
        Utilities.log(activity, "browser package: $customTabsPackage")
        // With no Custom Tabs package, a plain VIEW intent is used; NEW_TASK lets it start outside
        // this task and NO_HISTORY keeps the login page off the back stack.
        if (customTabsPackage == null) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
                activity.startActivity(intent)
            } catch (anf: ActivityNotFoundException) {
                val b = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                b.setIcon(R.mipmap.ic_launcher)
                b.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                b.setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                b.setPositiveButton(activity.getString(R.string.ok_button_text)) { dialog, _ -> Utilities.openPlayStoreForBrowser(activity, dialog as AlertDialog) }
                b.show()
            }
        } else {
            // Pinning the intent to the detected package makes the tab open in that browser rather
            // than through a chooser.
            customTabsIntent.intent.setPackage(customTabsPackage)
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            customTabsIntent.launchUrl(activity, Uri.parse(url))
        }
    }

    /**
     * Opens an editor on the default preferences
     */
    private fun prepareEditor(context: Context): SharedPreferences.Editor {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)

        val editor = preferences.edit()

        return editor
    }


    /**
     * Get the access token
     */
    private fun getAccessToken(context: Context): String {
        // Tokens live in the Dexcom-specific preferences, not the default ones, so this reads what
        // requestToken stored there; it returns an empty string when no token is stored.
        val preferences = Utilities.getDexcomPreferences(context)
        return preferences.getString(context.getString(R.string.dexcom_token), "") ?: ""
    }

    /**
     * Request a Dexcom token
     */
    private fun requestToken(context: Context, code: String) {
        // Two stores are used: token data goes to the Dexcom preferences, and the
        // dexcom_connection_error flag goes to the default preferences.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        val dexcomPrefs = Utilities.getDexcomPreferences(context)
        val dexcomPrefsEditor = dexcomPrefs.edit()
        try {
            val uriBuilder = Uri.Builder()
            // Uri.Builder percent-encodes the code, so characters such as & or = in it cannot
            // break the query string.
            uriBuilder.appendQueryParameter("code", code)
            val query = uriBuilder.build().encodedQuery
            val wfUrl = "https://token-server.example/dexcom-token/?" + query
            val url = URL(wfUrl)
            val connection = url.openConnection() as HttpURLConnection
            // The connect timeout is in milliseconds, so the server gets one second to accept the
            // connection.
            connection.connectTimeout = 1000
            connection.doInput = true
            connection.useCaches = false
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", "app-vendor.example")
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.connect()

            val statusCode = connection.responseCode

            // On an HTTP error status the error body is only logged, and the method returns early,
            // so neither the error flag nor the broadcast below is touched.
            if (statusCode >= 400) {
                val err = InputStreamReader(connection.errorStream)
                val reader = BufferedReader(err)
                val line = StringBuilder()
                var str = reader.readLine()
                while (str != null) {
                    line.append(str)
                    str = reader.readLine()
                }
                reader.close()
                err.close()
                Utilities.log(context, "httpresult error for Dexcom token request: $statusCode error message: $line")
                return
            } else {
                val ins = BufferedReader(InputStreamReader(connection.inputStream))
                // Only the first line of the body is read, so the JSON is expected on a single
                // line.
                val result = ins.readLine()
                ins.close()

                // A body of ten characters or fewer counts as a failed response and sets the error
                // flag.
                if (statusCode == 200 && result != null && result.length > 10) {
                    // use preferences to persist information across sessions
                    val resultObject = JSONObject(result)
                    Utilities.log(context, "Dexcom token response received")
                    if(resultObject.has("access_token")) {
                        val access = resultObject.getString("access_token")
                        val refresh = resultObject.getString("refresh_token")
                        // expires_in is in seconds and is scaled to milliseconds; for example,
                        // expires_in 7200 gives now plus 7,200,000 ms as the refresh time.
                        val refreshTime =
                            System.currentTimeMillis() + resultObject.getLong("expires_in")
                                .toLong()*1000L

                        dexcomPrefsEditor.putString(context.getString(R.string.dexcom_token), access)
                        dexcomPrefsEditor.putString(
                            context.getString(R.string.dexcom_refresh_token),
                            refresh
                        )
                        dexcomPrefsEditor.putLong(
                            context.getString(R.string.dexcom_token_refresh_time),
                            refreshTime
                        )
                        // The tokens are committed before the error flag is cleared, so anything
                        // reading a cleared flag also finds the new tokens.
                        dexcomPrefsEditor.commit()
                        editor.putBoolean(context.getString(R.string.dexcom_connection_error), false)
                        editor.commit()
                    } else {
                        Utilities.log(context, "error Dexcom token request")
                        editor.putBoolean(
                            context.getString(R.string.dexcom_connection_error),
                            true
                        )
                        editor.commit()
                    }
                } else {
                    Utilities.log(
                        context,
                        "Dexcom token request result is wrong: $statusCode response: $result"
                    )
                    editor.putBoolean(context.getString(R.string.dexcom_connection_error), true)
                    editor.commit()
                }
            }
        } catch (ioe: Exception) {
            Utilities.log(context, "error with Dexcom token request: $ioe")
            editor.putBoolean(context.getString(R.string.dexcom_connection_error), true)
            editor.commit()
        }

        // notify listeners that the Dexcom connection settings changed
        val uiIntent = Intent().apply {
            // The broadcast is limited to this app's package. It is sent after a success or a
            // handled failure, but not after the early return for HTTP error statuses.
            action = "dexcom_connection_settings_update"
            setPackage(context.packageName)
        }
        context.sendBroadcast(uiIntent)

    }

    /**
     * Runs the token exchange on its own thread, because Android forbids network I/O on the main
     * thread.
     */
    class SendTokenThread(private val context: Context, private val code: String) : Thread() {
        override fun run() {
            requestToken(context, code)
        }
    }


    class ClearDataThread(private val context: Context) : Thread() {
        override fun run() {
            prepareEditor(context)
        }
    }

    /**
     * If no region is stored, the region dialog runs first and authorizeAccount only runs after a
     * region is picked. Cancelling the dialog starts no login.
     */
    fun connect(activity: Activity) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        if (prefs.getString(activity.getString(R.string.dexcom_country), null) == null) {
            showCountrySelection(activity, this::authorizeAccount)
        } else {
            authorizeAccount(activity)
        }
    }

    /**
     * Both the sync_blood_sugar switch and a direction that involves dexcom are required; each
     * defaults to off.
     */
    fun isSyncEnabled(context: Context): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getBoolean(context.getString(R.string.sync_blood_sugar), false) &&
            SyncSettings.isSyncDirectionEnabled(context, "blood_sugar_sync_direction", "dexcom")
    }

    /**
     * Runs the Dexcom data clearing on a background thread
     */
    fun clearDexcomData(context: Context) {
        val clearDataThread = ClearDataThread(context)
        // Exceptions that escape the thread are logged with their stack trace instead of going to
        // the default handler.
        clearDataThread.uncaughtExceptionHandler =
            Thread.UncaughtExceptionHandler { thread: Thread, ex: Throwable ->
                Utilities.log(
                    context,
                    "exception while requesting Dexcom deletion: " + Utilities.getStackTraceText(ex)
                )
            }
        clearDataThread.start()
    }

    /**
     * Requests a Dexcom token for the given authorization code on a background thread
     */
    fun sendTokenToServer(context: Context, code: String) {
        val sendTokenThread = SendTokenThread(context, code)
        // Any exception that escapes requestToken is logged here with its stack trace.
        sendTokenThread.uncaughtExceptionHandler =
            Thread.UncaughtExceptionHandler { thread: Thread, ex: Throwable ->
                Utilities.log(
                    context,
                    "exception while sending Dexcom token message: " + Utilities.getStackTraceText(ex)
                )
            }
        sendTokenThread.start()
    }

    /**
     * Fetches glucose readings from Dexcom API
     */
    suspend fun fetchGlucoseReadings(
        context: Context,
        startTime: Long,
        endTime: Long
    ): List<BloodSugarData> {
        // Every failure path returns this list as it stands: empty on errors before parsing, or
        // partly filled if a later record fails.
        val list = arrayListOf<BloodSugarData>()
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        val accessToken = getAccessToken(context)

        try {
            // Formats the epoch milliseconds as local date-time text in UTC without an offset; for
            // example, startTime 0 becomes 1970-01-01T00:00:00.
            val formatter =
                DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneId.of("UTC"))
            val start = formatter.format(Instant.ofEpochMilli(startTime))
            val end = formatter.format(Instant.ofEpochMilli(endTime))

            val wfUrl = "https://sandbox-api.dexcom.com/v3/users/self/egvs?startDate=$start&endDate=$end"
            val wfUrlC = URL(wfUrl)
            val httpUrlConnection = wfUrlC.openConnection() as HttpURLConnection
            httpUrlConnection.useCaches = false
            httpUrlConnection.connectTimeout = 5000
            httpUrlConnection.requestMethod = "GET"
            httpUrlConnection.setRequestProperty("Authorization", "Bearer $accessToken")
            httpUrlConnection.connect()

            val statusCode = httpUrlConnection.responseCode
            if (statusCode >= 400) {
                val err = httpUrlConnection.errorStream
                val errorReader = InputStreamReader(err)
                val bufErrorReader = BufferedReader(errorReader)
                val sbf = StringBuffer()
                var errorLine = bufErrorReader.readLine()
                while (errorLine != null) {
                    sbf.append(errorLine)
                    errorLine = bufErrorReader.readLine()
                }
                bufErrorReader.close()
                Utilities.log(context, "Dexcom bs read error. Code: $statusCode error: $sbf")
                // count retries; flag a connection error after repeated failures
                if (statusCode == 401 || statusCode == 500) {
                    val retryCount =
                        preferences.getInt(context.getString(R.string.dexcom_request_retry_count), 0)
                    if (retryCount > 2) {
                        editor.putBoolean(context.getString(R.string.dexcom_connection_error), true)
                        editor.putInt(context.getString(R.string.dexcom_request_retry_count), 0)
                        editor.commit()
                    } else {
                        editor.putInt(context.getString(R.string.dexcom_request_retry_count), retryCount+1)
                        editor.commit()
                        Utilities.log(context, "set dexcom req retry count to ${retryCount+1}")
                    }
                }
            } else if (statusCode == 200) {
                val ins = httpUrlConnection.inputStream
                val inr = InputStreamReader(ins)
                val bufinr = BufferedReader(inr)
                val sb = StringBuffer()
                var line = bufinr.readLine()
                while (line != null) {
                    sb.append(line)
                    line = bufinr.readLine()
                }
                bufinr.close()

                // check if the result is valid JSON
                val result = sb.toString()
                Utilities.logDebug(context, "bs request result is ok: $result")
                try {
                    val jsonResult = JSONObject(result)
                    if (jsonResult.has("records")) {
                        val records = jsonResult.getJSONArray("records")
                        for (i in 0..<records.length()) {
                            val valObj = records.getJSONObject(i)
                            val time = valObj.getString("displayTime")
                            var value = valObj.getDouble("value").toFloat()
                            val unit = valObj.getString("unit")
                            // displayTime must carry a UTC offset for OffsetDateTime to parse it.
                            // A parse failure is not a JSONException, so the outer catch handles
                            // it, and the readings added before the failing record are still
                            // returned.
                            val dateTime = OffsetDateTime.parse(time)
                            val instant = dateTime.toInstant()
                            // Readings are kept in mmol/L; a mg/dL value is divided by 18, so 180
                            // mg/dL becomes 10.0.
                            if (unit == "mg/dL") {
                                value /= 18.0f
                            }
                            // The timestamp is the UTC instant of displayTime, and its original
                            // offset is kept so the local time of the reading can be rebuilt.
                            list.add(
                                BloodSugarData(
                                    instant.toEpochMilli(),
                                    8,
                                    value,
                                    offset = dateTime.offset
                                )
                            )
                        }
                    } else {
                        Utilities.log(context, "dexcom bs string no records: $result")
                    }
                } catch (j: JSONException) {
                    Utilities.log(context, "dexcom bs string no json: $result")
                }
            } else {
                Utilities.log(context, "bs request result is wrong: $statusCode")
                editor.putBoolean(context.getString(R.string.dexcom_connection_error), true)
                editor.commit()
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception when reading dexcom bs data: $e")
        }
        
        return list
    }

    /**
     * Syncs blood sugar data from Dexcom to various health services
     */
    suspend fun syncBloodSugar(
        context: Context,
        hss: HealthDataStore,
        fromTime: Long,
        toTime: Long,
        isFirstSync: Boolean = false
    ) {
        // An empty or reversed range returns before any request is made.
        if (fromTime >= toTime) return

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)

        // Query all results and keep the ones that have a time on or after the requested time
        val results = fetchGlucoseReadings(context, fromTime, toTime)
        val bloodSugarList: MutableList<BloodSugarData> = ArrayList()
        for (bloodSugarData in results) {
            // Readings earlier than fromTime are dropped, even though the request already asked
            // for this range.
            if (bloodSugarData.timestamp >= fromTime) {
                bloodSugarList.add(bloodSugarData)
            }
        }
        // Sorted by ascending timestamp, so every target receives the readings in time order.
        val sortedBloodSugarList = bloodSugarList.sortedWith { one, other ->
            compareValues(
                one.timestamp,
                other.timestamp
            )
        }
        Utilities.log(context, "dexcom filtered bs list #" + sortedBloodSugarList.size)

        // Each target is checked on its own, so one batch can be written to several services in a
        // single call.
        if (SyncSettings.isSyncDirectionSet(context, "blood_sugar_sync_direction", "google_fit")) {
            GoogleFitSync.insertBloodSugarSamples(context, sortedBloodSugarList)
        }
        if (SyncSettings.isSyncDirectionSet(context, "blood_sugar_sync_direction", "samsung_health")) {
            SamsungHealthSync.storeBloodPressureList(context, hss, sortedBloodSugarList)
        }
        if (SyncSettings.isSyncDirectionSet(context, "blood_sugar_sync_direction", "health_connect")) {
            val healthConnectClient = HealthConnectClient.getOrCreate(context)
            val healthConnectWriter = HealthConnectWriter(context)
            // isFirstSync is passed on to the Health Connect writer.
            healthConnectWriter.writeBloodSugar(healthConnectClient, sortedBloodSugarList, null, isFirstSync)
        }
        if (SyncSettings.isSyncDirectionSet(context, "blood_sugar_sync_direction", "huawei_health")) {
            ConnectionChecker.writeBloodSugarData(context, sortedBloodSugarList)
        }
        // maxTime is 0 when no reading passed the filter, so the check below then leaves the
        // stored sync time unchanged.
        val maxTime = bloodSugarList.maxOfOrNull { it.timestamp } ?: 0L

        // if first sync, don't change anything else.
        if (isFirstSync) return

        // The next sync starts one second after the newest reading; a maxTime of 1,700,000,000,000
        // stores 1,700,000,001,000.
        if (maxTime > fromTime) {
            val prefsEditor = preferences.edit()
            prefsEditor.putLong(
                context.getString(R.string.last_time_bs_from_dexcom_synced),
                maxTime + 1000
            )
            prefsEditor.commit()
        }
    }
    /**
     * Pairs each stored region code with its display name, keeping the order of COUNTRIES.
     */
    fun getCountries(context: Context): List<Pair<String, String>> {
        return COUNTRIES.map { code -> Pair(code, getCountryName(context, code)) }
    }

    fun getCountryName(context: Context, country: String?): String {
        // Any code other than Japan or US, including Europe and null, maps to the Europe-and-other
        // name.
        return when (country) {
            "Japan" -> context.getString(R.string.japan)
            "US" -> context.getString(R.string.usa)
            // default to Europe
            else -> context.getString(R.string.europe_and_other)
        }
    }


    /**
     * Lists the region names and stores the picked code under dexcom_country. onDismiss runs only
     * after a region is picked, not when the dialog is cancelled.
     */
    fun showCountrySelection(activity: Activity, onDismiss: ((Activity) -> Unit)? = null) {
        val countries = getCountries(activity)
        val countryNames = countries.map {it.second}
        val adapter = ArrayAdapter(
            activity,
            android.R.layout.simple_list_item_1,
            countryNames
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        val alertBuilder = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
        alertBuilder.setTitle(activity.getString(R.string.select_country_title))
        alertBuilder.setNegativeButton(activity.getString(R.string.cancel_button_text)) { dialog, _ -> dialog.dismiss() }
        // which indexes both countries and countryNames, which are built in the same order, so the
        // stored code matches the label shown.
        alertBuilder.setAdapter(adapter) { _, which ->
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val editor = preferences.edit()
            editor.putString(activity.getString(R.string.dexcom_country), countries[which].first)
            // apply writes the region in the background, so code run by onDismiss right after this
            // may not find it on disk yet.
            editor.apply()
            // The activity's layout is expected to contain a TextView with id dexcom_country,
            // which is updated to show the picked region.
            activity.findViewById<TextView>(R.id.dexcom_country).text = countryNames[which]
            Utilities.log(activity, "country: ${countryNames[which]}")
            onDismiss?.invoke(activity)
        }
        alertBuilder.show()
    }

    /**
     * The order of these codes sets the order of the entries in the region dialog.
     */
    private val COUNTRIES = arrayListOf("Europe", "Japan", "US")
    private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

}
