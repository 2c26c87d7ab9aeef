/*
 * Connects the app to a partner backend over HttpURLConnection and keeps the results in two
 * preference stores: the sync preferences from Utilities and the default shared preferences.
 * startJalleLor opens a browser login that carries the stored messaging token. fetchUserStatus
 * reads the licence status with the stored bearer token and caches it. refreshToken replaces that
 * token and its expiry time, which isTokenExpired compares with the clock. register reports the
 * cached status together with a RequestResult, normally the one fetchUserStatus returned.
 * writeHeartRate and writeSteps post health data with the same bearer token.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.preference.PreferenceManager
import app.health.HeartRateData
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.text.DateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import nl.tornebex.healthsync.R

object PartnerServiceClient {
    private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    /**
     * Click handler for the missing-browser dialog. It casts the DialogInterface to AlertDialog,
     * which holds because the dialog comes from AlertDialog.Builder, and passes it to
     * Utilities.closeDialog; the button index is ignored.
     */
    private fun handleBrowserMissingClick(activity: Activity, di: DialogInterface, i: Int) {
        val dialog = di as AlertDialog
        Utilities.closeDialog(activity, dialog)
    }

    /**
     * Clears the partner check flag in sync preferences and unlimited usage in default
     * preferences, but only when the stored status is 0 and the check flag is set. For example,
     * status 0 with check true sets both to false, while status 1 or a missing status (read as 2)
     * leaves everything as it is. Each store is committed synchronously on its own.
     */
    private fun resetPartnerStatus(context: Context) {
        val syncSettings = Utilities.getSyncPreferences(context)
        val settingsEdit = syncSettings.edit()
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPrefEdit = sharedPref.edit()

        val userStatus = syncSettings.getInt(context.getString(R.string.moveme_user_status), 2)
        val checkPartner = syncSettings.getBoolean(context.getString(R.string.moveme_check), false)
        if ((userStatus == 0) && (checkPartner)) {
            settingsEdit.putBoolean(context.getString(R.string.moveme_check), false)
            sharedPrefEdit.putBoolean(context.getString(R.string.unlimited_usage), false)
            settingsEdit.commit()
            sharedPrefEdit.commit()
            Utilities.writeLog(context, "set partner u false")
        }
    }

    /**
     * A status that was never stored reads as 2. That value passes register's 0..2 range check and
     * never triggers resetPartnerStatus.
     */
    private fun getUserStatus(context: Context): Int {
        val prefs = Utilities.getSyncPreferences(context)
        return prefs.getInt(context.getString(R.string.moveme_user_status), 2)
    }

    /**
     * Starts the partner login in a browser with the stored messaging token appended to the state
     * parameter. HMS builds add a fixed prefix to that state. A Custom Tab is used when Utilities
     * finds a browser package; otherwise a plain VIEW intent is tried, and a dialog is shown if
     * nothing can handle it.
     */
    fun startJalleLor(activity: Activity) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val customTabsIntent = CustomTabsIntent.Builder().build()

        // With no stored token this is an empty string, so the state parameter ends with nothing
        // appended.
        val firebaseToken = sharedPref.getString(activity.getString(R.string.firebase_token), "")
        val url: String

        if (BuildFlavor.isHmsBuild()) {
            url = "https://partner-bindings.example/auth/login?client_id=YOUR_CLIENT_ID&callback_url=backend.example/partner-auth&state=H%20MS" + firebaseToken
        } else {
            url = "https://partner-bindings.example/auth/login?client_id=YOUR_CLIENT_ID&callback_url=backend.example/partner-auth&state=" + firebaseToken
        }

        Utilities.writeLog(activity, "call partner auth with url " + url)
        val packageName = Utilities.getBrowserPackage(activity)
        Utilities.writeLog(activity, "browser package: $packageName")

        if (packageName != null) {
            // Pinning the package makes the Custom Tab open in the browser Utilities chose rather
            // than asking the system to pick one.
            customTabsIntent.intent.setPackage(packageName)
            // NO_HISTORY keeps the login page out of the back stack once the user leaves it.
            // NEW_TASK starts it in its own task.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
            customTabsIntent.launchUrl(activity, Uri.parse(url))
        } else {
            // No custom tabs browser: open the page in any browser, or tell the user that none is installed
            try {
                val webpage: Uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, webpage)
                intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
                // startActivity throws ActivityNotFoundException when no installed app handles
                // ACTION_VIEW for this URL, which leads to the dialog below.
                activity.startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                builder.setIcon(R.mipmap.ic_launcher)
                builder.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                builder.setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                builder.setPositiveButton(activity.getString(R.string.ok_button_text)) { dialog, which ->
                    handleBrowserMissingClick(activity, dialog, which)
                }
                builder.show()
            }
        }
    }

    /**
     * Returns IRRELEVANT without any request when partner sync is off and no initialization is
     * running. Otherwise it GETs the licence: a 401 marks a connection error, resets the partner
     * flags and returns IRRELEVANT. Any other code of 400 or more returns ERROR. A 200 stores the
     * status and returns POSITIVE for 0 or NEGATIVE otherwise. Other codes, and any exception,
     * return ERROR.
     */
    fun fetchUserStatus(context: Context): RequestResult {
        val syncSettings = Utilities.getSyncPreferences(context)
        val settingsEdit = syncSettings.edit()
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPrefEdit = sharedPref.edit()

        // The initialization_running flag lets the check run during setup even before a sync
        // direction includes the partner.
        if (!(isPartnerSyncEnabled(context)) && !(sharedPref.getBoolean(context.getString(R.string.initialization_running), false))) {
            resetPartnerStatus(context)
            return RequestResult.IRRELEVANT
        }
        try {
            val token = getToken(context)
            val url = URL("https://partner-bindings.example/auth/user-licence?client_id=YOUR_CLIENT_ID")
            Utilities.writeDebugLog(context, "partner user status url $url")
            val httpConnection = url.openConnection() as HttpURLConnection
            httpConnection.doInput = true
            httpConnection.doOutput = true
            httpConnection.connectTimeout = 5000
            httpConnection.useCaches = false
            httpConnection.requestMethod = "GET"
            httpConnection.setRequestProperty("Content-Type", "application/json")
            httpConnection.setRequestProperty("Authorization", "Bearer $token")
            httpConnection.connect()
            val repCode = httpConnection.responseCode
            // For codes of 400 or more, HttpURLConnection gives the body through errorStream, not
            // inputStream.
            if (repCode >= 400) {
                val stream = InputStreamReader(httpConnection.errorStream)
                val buffer = BufferedReader(stream)
                var inputStr: String?
                val sb: StringBuilder = StringBuilder()
                // Each readLine result is assigned to inputStr and tested for null in one step.
                // The lines are joined with no separators, which is enough for logging.
                while (buffer.readLine().also { inputStr = it } != null)
                    sb.append(inputStr)

                buffer.close()
                stream.close()
                Utilities.writeLog(context, "error with Partner user status: $repCode $sb")
                // A 401 is treated as a lost authorization rather than a transient failure: the
                // error flag is persisted and the caller gets IRRELEVANT, not ERROR.
                if (repCode == 401) {
                    sharedPrefEdit.putBoolean(context.getString(R.string.moveme_connection_error), true)
                    sharedPrefEdit.commit()
                    resetPartnerStatus(context)
                    return RequestResult.IRRELEVANT
                }
                return RequestResult.ERROR
            }

            val repMsg = httpConnection.responseMessage

            if (repCode == 200) {
                val stream = InputStreamReader(httpConnection.inputStream)
                val buffer = BufferedReader(stream)
                var inputStr: String?
                val sb: StringBuilder = StringBuilder()
                while (buffer.readLine().also { inputStr = it } != null)
                    sb.append(inputStr)

                buffer.close()
                stream.close()
                Utilities.writeLog(context, "Partner result is ok, user status: $sb")
                // A body without an integer userStatus makes JSONObject throw, which the catch-all
                // below turns into ERROR.
                val result = JSONObject(sb.toString())
                settingsEdit.putInt(context.getString(R.string.moveme_user_status), result.getInt("userStatus"))
                // The check flag is derived from the status: userStatus 0 stores true, and 1 or 2
                // store false.
                settingsEdit.putBoolean(context.getString(R.string.moveme_check), result.getInt("userStatus") == 0)
                settingsEdit.commit()

                // This re-reads the check flag that was just committed. Unlimited usage is granted
                // only when that flag is true and partner sync is enabled or initialization is
                // running.
                if ((syncSettings.getBoolean(context.getString(R.string.moveme_check), false)) &&
                    ((isPartnerSyncEnabled(context)) || (sharedPref.getBoolean(context.getString(R.string.initialization_running), false)))
                ) {
                    sharedPrefEdit.putBoolean(context.getString(R.string.unlimited_usage), true)
                    sharedPrefEdit.commit()
                    Utilities.writeLog(context, "set partner u true")
                } else {
                    // resetPartnerStatus clears the flags only when the stored status is 0 with
                    // the check flag set, so for a status other than 0 this call changes nothing.
                    resetPartnerStatus(context)
                }

                if (result.getInt("userStatus") == 0) {
                    return RequestResult.POSITIVE
                } else {
                    return RequestResult.NEGATIVE
                }
            } else {
                Utilities.writeLog(context, "Partner user status result is wrong: $repCode $repMsg")
                return RequestResult.ERROR
            }

        } catch (ex: Exception) {
            // Every exception in the request, including JSON parse errors, ends here. The last
            // registration time is set to 0 and ERROR is returned below.
            settingsEdit.putLong(context.getString(R.string.moveme_last_registration_time), 0)
            settingsEdit.commit()
            Utilities.writeLog(context, "Partner user status exception: $ex")
        }
        return RequestResult.ERROR
    }

    /**
     * Returns null when no token is stored. The request methods still put the result into their
     * Bearer header.
     */
    fun getToken(context: Context): String? {
        val prefs = Utilities.getSyncPreferences(context)
        return prefs.getString(context.getString(R.string.moveme_token), null)
    }

    /**
     * Returns 0 when nothing is stored, so isTokenExpired reports true until the first successful
     * refresh.
     */
    fun getRefreshTime(context: Context): Long {
        val prefs = Utilities.getSyncPreferences(context)
        return prefs.getLong(context.getString(R.string.moveme_refresh_time), 0)
    }

    /**
     * Both a missing key and a stored null come back as an empty string, which register rejects as
     * blank.
     */
    fun getUserId(context: Context): String {
        val prefs = Utilities.getSyncPreferences(context)
        return prefs.getString(context.getString(R.string.moveme_uid), "") ?: ""
    }

    /**
     * True when the steps direction includes the partner, or when heart-rate sync is on and the
     * heart-rate direction includes it. Both answers come from SyncSettings.hasDirection.
     */
    fun isPartnerSyncEnabled(context: Context): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val syncStepsPhone = sharedPref.getBoolean(context.getString(R.string.sync_steps_phone), false)
        val syncHr = sharedPref.getBoolean(context.getString(R.string.sync_hr), false)
        return (SyncSettings.hasDirection(context, "steps_sync_direction", "move-me") ||
            (syncHr && SyncSettings.hasDirection(context, "heart_rate_sync_direction", "move-me"))
            )
    }

    /**
     * The stored value is an absolute time in epoch milliseconds. A refresh time 1,000 ms before
     * now, or the default 0, counts as expired.
     */
    fun isTokenExpired(context: Context): Boolean {
        val refreshTime = getRefreshTime(context)
        return (refreshTime < System.currentTimeMillis())
    }

    /**
     * POSTs the stored refresh token and, when the body is a long enough JSON line, saves the new
     * token, the new refresh token and an absolute expiry time. It returns true only for a 200.
     * Network failures are logged and return false.
     */
    fun refreshToken(context: Context): Boolean {
        val syncSettings = Utilities.getSyncPreferences(context)
        val prefEditor = syncSettings.edit()
        val refreshToken = syncSettings.getString(context.getString(R.string.moveme_refresh_token), null)

        // With no usable refresh token, false is returned without opening a connection.
        if ((refreshToken == null) || (refreshToken.isBlank())) {
            Utilities.writeLog(context, "error with Partner token refresh, no refresh token")
            return false
        }

        // Uri.Builder percent-encodes the value, and encodedQuery gives the bare
        // "refresh_token=..." string without a leading question mark.
        val params = Uri.Builder()
            .appendQueryParameter("refresh_token", refreshToken)
            .build().encodedQuery
        val url = URL("https://backend.example/partner-refresh-token/?$params")

        val httpConnection = url.openConnection() as HttpURLConnection
        httpConnection.doInput = true
        httpConnection.connectTimeout = 1000
        httpConnection.useCaches = false
        httpConnection.requestMethod = "POST"

        httpConnection.setRequestProperty("Authorization", "YOUR_AUTH_KEY")
        httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        try {
            // Reading responseCode sends the request. No body is written; the refresh token
            // travels only in the query string.
            val repCode = httpConnection.responseCode
            if (repCode >= 400) {
                val stream = InputStreamReader(httpConnection.errorStream)
                val buffer = BufferedReader(stream)
                var inputStr: String?
                val sb: StringBuilder = StringBuilder()
                while (buffer.readLine().also { inputStr = it } != null)
                    sb.append(inputStr)

                buffer.close()
                stream.close()
                Utilities.writeLog(context, "error with Partner token refresh: $sb")
                return false
            }

            val reader = BufferedReader(InputStreamReader(httpConnection.inputStream))
            // Only the first line is read, so the response is expected to hold its JSON on a
            // single line.
            val result = reader.readLine()
            reader.close()
            if (result != null) {
                // A first line of 10 characters or fewer leaves the stored tokens unchanged, but a
                // 200 still makes the method return true.
                if (result.length > 10) {
                    val jsonObject = JSONObject(result)
                    Utilities.writeDebugLog(context, "Partner refresh token request result received")
                    prefEditor.putString(context.getString(R.string.moveme_token), jsonObject.getString("token"))
                    prefEditor.putString(context.getString(R.string.moveme_refresh_token), jsonObject.getString("refresh_token"))
                    // optInt gives 0 for a missing key. The code tries "expires_in", then
                    // "expiresIn", then falls back to 3600 seconds.
                    var expiresIn = jsonObject.optInt("expires_in")
                    if (expiresIn == 0)
                        expiresIn = jsonObject.optInt("expiresIn")
                    if (expiresIn == 0)
                        expiresIn = 3600
                    // The 1000L literal makes the product a Long, so a large expiresIn cannot
                    // overflow Int. For example, 3600 seconds adds 3,600,000 ms to now.
                    val tokenRefreshTime = System.currentTimeMillis() + (expiresIn * 1000L)
                    prefEditor.putLong(context.getString(R.string.moveme_refresh_time), tokenRefreshTime)
                    prefEditor.commit()
                }
            }

            val repMsg = httpConnection.responseMessage
            // Tokens may already have been saved above even when a code other than 200 below 400
            // makes this return false.
            if (repCode == 200) {
                Utilities.writeLog(context, "Partner refresh token request result is ok: $repMsg")
                return true
            } else {
                Utilities.writeLog(context, "Partner refresh token request result is wrong: $repCode $repMsg")
                return false
            }

        } catch (ex: UnknownHostException) {
            Utilities.writeLog(context, "Partner unknown host exception with token refresh")
        } catch (ex: IOException) {
            Utilities.writeLog(context, "Partner io exception with token refresh: $ex")
        }
        return false
    }

    /**
     * Sends the user id, messaging token and status to the registration backend and returns true
     * only for a 200. Nothing here catches network exceptions, so they reach the caller.
     */
    fun register(context: Context, requestResult: RequestResult): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        Utilities.writeLog(context, "send partner registration")

        val uid = getUserId(context)
        val userStatus = getUserStatus(context)
        val firebaseToken = sharedPref.getString(context.getString(R.string.firebase_token), null)

        // The request is skipped when the uid is blank, the stored status is outside 0..2, or
        // there is no messaging token.
        if ((uid.isBlank()) || (userStatus > 2) || (userStatus < 0) || (firebaseToken == null) || (firebaseToken.isBlank())) {
            Utilities.writeLog(context, "error with partner user registration: $uid - $userStatus - $firebaseToken")
            return false
        }
        val params = Uri.Builder()
            .appendQueryParameter("user_id", uid)
            .appendQueryParameter("messaging_token", firebaseToken)

        // IRRELEVANT overrides the stored value, so a caller passing it sends user_status=3 even
        // when the cached status is 0.
        if (requestResult == RequestResult.IRRELEVANT) {
            params.appendQueryParameter("user_status", "3")
        } else {
            params.appendQueryParameter("user_status", userStatus.toString())
        }
        val paramsStr = params.build().encodedQuery
        val url = URL("https://backend.example/partner-registration/?$paramsStr")

        val httpConnection = url.openConnection() as HttpURLConnection
        httpConnection.doInput = true
        httpConnection.connectTimeout = 1000
        httpConnection.useCaches = false
        httpConnection.requestMethod = "POST"

        httpConnection.setRequestProperty("Authorization", "YOUR_AUTH_KEY_2")
        httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

        // Reading responseCode sends the POST, whose parameters are all in the query string.
        val repCode = httpConnection.responseCode
        if (repCode >= 400) {
            val stream = InputStreamReader(httpConnection.errorStream)
            val buffer = BufferedReader(stream)
            var inputStr: String?
            val sb: StringBuilder = StringBuilder()
            while (buffer.readLine().also { inputStr = it } != null)
                sb.append(inputStr)

            buffer.close()
            stream.close()
            Utilities.writeLog(context, "error with Partner registration: $sb")
            return false
        }

        val repMsg = httpConnection.responseMessage
        if (repCode == 200) {
            Utilities.writeLog(context, "Partner registration result is ok: $repMsg")
            return true
        } else {
            Utilities.writeLog(context, "Partner registration is wrong: $repCode $repMsg")
            return false
        }
    }


    /**
     * Returns true without a request when the list is empty. Otherwise it posts
     * {"heart_rate":[...]} with one object per reading, holding bpm, epoch timestamp and formatted
     * offset, and returns true only for a 200. IOException and any other exception are logged and
     * return false.
     */
    fun writeHeartRate(context: Context, hrDataList: List<HeartRateData>): Boolean {
        if (hrDataList.isEmpty()) {
            return true
        }
        // "xxx" writes the offset with a colon, including "+00:00" for zero, so hr.offset must
        // carry an offset field.
        val offsetFormatter = DateTimeFormatter.ofPattern("xxx")
        val token = getToken(context)
        val data = JSONArray()

        // Only entries more than a minute after timeOfLastEntry are sent
        val timeOfLastEntry = 0L

        hrDataList.forEach { hr ->
            if (hr.timestamp > timeOfLastEntry + 59000) {
                val offset = offsetFormatter.format(hr.offset)
                data.put(JSONObject()
                    .put("heart_rate", hr.bpm)
                    .put("timestamp", hr.timestamp)
                    .put("offset", offset))
            }
        }
        // The readings array is wrapped under the single key "heart_rate", which is also the key
        // used inside each reading.
        val hrRecords = JSONObject()
            .put("heart_rate", data)
        val hrRecordsStr = hrRecords.toString()

        Utilities.writeLog(context, "partner going to write hr: $hrRecordsStr")
        try {
            val url = URL("https://partner-bindings.example/auth/heart-rate-sync?client_id=YOUR_CLIENT_ID")
            val httpConnection = url.openConnection() as HttpURLConnection
            httpConnection.doInput = true
            httpConnection.doOutput = true
            httpConnection.connectTimeout = 5000
            httpConnection.useCaches = false
            httpConnection.requestMethod = "POST"

            httpConnection.setRequestProperty("Content-Type", "application/json")
            httpConnection.setRequestProperty("Authorization", "Bearer $token")

            // The connection is opened before the JSON body is written. Reading responseCode
            // afterwards completes the exchange.
            httpConnection.connect()
            val wr = OutputStreamWriter(httpConnection.outputStream)
            wr.write(hrRecordsStr)
            wr.close()
            val repCode = httpConnection.responseCode
            if (repCode >= 400) {
                val stream = InputStreamReader(httpConnection.errorStream)
                val buffer = BufferedReader(stream)
                var inputStr: String?
                val sb: StringBuilder = StringBuilder()
                while (buffer.readLine().also { inputStr = it } != null)
                    sb.append(inputStr)

                buffer.close()
                stream.close()
                Utilities.writeLog(context, "error with Partner post hr: $sb")
                return false
            }

            val repMsg = httpConnection.responseMessage
            if (repCode == 200) {
                Utilities.writeLog(context, "Partner hr post result is ok, synced hr count: ${hrDataList.size}")
                return true
            } else {
                Utilities.writeLog(context, "Partner hr post result is wrong: $repCode $repMsg")
                return false
            }
        }
        catch(ex: IOException) {
            Utilities.writeLog(context, "Partner hr post io exception: $ex")
        }
        catch(ex2: Exception) {
            Utilities.writeLog(context, "Partner hr exception: $ex2")
        }
        return false
    }

    /**
     * Write the step count of the day of [timeInMillis] to the partner backend
     */
    fun writeSteps(context: Context, timeInMillis: Long, steps: Int): Boolean {
        // A step count of 0 is reported as success without contacting the backend.
        if (steps == 0) {
            return true
        }
        val token = getToken(context)

        val dataRecord = JSONObject()
            .put("steps", steps)
        // The date key comes from the device's default zone, so an instant at 23:30 UTC falls on
        // the next calendar day on a device set to UTC+2.
        val instant: Instant = Instant.ofEpochMilli(timeInMillis)
        val formatter = DateTimeFormatter
            .ofPattern("yyyy-MM-dd")
            .withZone(ZoneId.systemDefault())
        val dateString: String = formatter.format(instant)
        // The body maps that single "yyyy-MM-dd" day to {"steps": n}, so each call covers exactly
        // one day.
        val stepRecord = JSONObject()
            .put(dateString, dataRecord)

        Utilities.writeDebugLog(context, "Partner write steps record: $stepRecord")

        try {
            val url =
                URL("https://partner-bindings.example/auth/steps-sync?client_id=YOUR_CLIENT_ID")
            val httpConnection = url.openConnection() as HttpURLConnection
            httpConnection.doInput = true
            httpConnection.doOutput = true
            httpConnection.connectTimeout = 5000
            httpConnection.useCaches = false
            httpConnection.requestMethod = "POST"

            httpConnection.setRequestProperty("Content-Type", "application/json")
            httpConnection.setRequestProperty("Authorization", "Bearer $token")

            // The body is written after connect(), and reading responseCode completes the request.
            // Only IOException is caught below; anything else propagates to the caller.
            httpConnection.connect()
            val wr = OutputStreamWriter(httpConnection.outputStream)
            wr.write(stepRecord.toString())
            wr.close()
            val repCode = httpConnection.responseCode
            if (repCode >= 400) {
                val stream = InputStreamReader(httpConnection.errorStream)
                val buffer = BufferedReader(stream)
                var inputStr: String?
                val sb: StringBuilder = StringBuilder()
                while (buffer.readLine().also { inputStr = it } != null)
                    sb.append(inputStr)

                buffer.close()
                stream.close()
                Utilities.writeLog(context, "error with Partner post hr: $sb")
                return false
            }

            val repMsg = httpConnection.responseMessage
            if (repCode == 200) {
                Utilities.writeLog(context, "Partner step post result is ok")
                return true
            } else {
                Utilities.writeLog(context, "Partner step post result is wrong: $repCode $repMsg")
                return false
            }
        }
        catch(ex: IOException) {
            Utilities.writeLog(context, "Partner step post io exception: $ex")
        }
        return false
    }
}
