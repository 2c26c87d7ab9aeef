package nl.tornebex.healthsync.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.preference.PreferenceManager
import app.health.BodyComposition
import app.health.SessionSummary
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import com.google.android.gms.fitness.data.DataSet
import com.samsung.android.sdk.healthdata.HealthDataStore
import json.JsonObject
import nl.tornebex.healthsync.R
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Calendar

// Polar API requests for physical information, exercises, user registration and tokens,
// and helpers that push physical information to Google Fit, Samsung Health and FatSecret.
object PolarSync {

    private fun onUncaughtException(context: Context, thread: Thread, ex: Throwable) {
        Utilities.log(context, "exception while sending Polar token message: " + Utilities.exceptionToString(ex))
    }

    /**
     * Exchanges a Polar pin code for an access token through the relay. The token goes to the
     * secure preferences, and the expiry and user id go to the default preferences. Then the user
     * is registered. Failures are never thrown. They end up in the polar_connection_error flag or
     * in polar_next_allowed_sync_time.
     */
    private fun requestPolarToken(context: Context, polarPinCode: String) {
        val tag = "P"
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val defaultPrefsEditor = defaultPrefs.edit()
        val prefs = Utilities.getSecurePreferences(context)
        val prefsEditor = prefs.edit()

        try {
            // Uri.Builder percent-encodes the pin code, so characters such as '&' or '=' cannot
            // break the query. encodedQuery yields "code=<encoded pin>".
            val builder = Uri.Builder().appendQueryParameter("code", polarPinCode)
            val query = builder.build().encodedQuery

            val token_url = URL("https://server3.auth-relay.example/polar-token/?$query")
            val conn = token_url.openConnection() as HttpURLConnection
            val connectTimeout = 5000
            conn.connectTimeout = connectTimeout
            conn.readTimeout = connectTimeout
            val doInput = true
            conn.doInput = doInput
            conn.doOutput = true
            conn.useCaches = false
            conn.requestMethod = "POST"

            conn.setRequestProperty("Authorization", "YOUR_SERVER_AUTH_KEY")
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            // read the response
            conn.connect()
            val rd = BufferedReader(InputStreamReader(conn.inputStream))
            val response = StringBuffer()
            var line: String? = ""
            while (rd.readLine().also { line = it } != null) {
                response.append(line)
            }
            var responseData = response.toString()
            rd.close()

            // get tokens and userid from JSON response
            var accessToken: String? = null
            var userId: String? = null
            // A body of 10 characters or fewer is treated as carrying no token. Nothing is stored
            // or broadcast, and accessToken and userId stay null for the calls below.
            if (responseData.length > 10) {
                Utilities.log(context, "token repsonse received")
                val jsonResponse = JsonObject(responseData)
                accessToken = jsonResponse.getString("access_token")
                val expires = jsonResponse.getString("expires_in") // number of seconds
                userId = jsonResponse.getString("x_user_id")

                // The token is kept apart from the other settings, in the secure preferences.
                // commit() writes synchronously, so the value is on disk before the broadcast
                // below.
                prefsEditor.putString(context.getString(R.string.polar_token), accessToken)
                prefsEditor.commit()
                val timeNow = Calendar.getInstance().timeInMillis
                // expires_in is in seconds, so it is scaled to milliseconds. For example, 3600
                // adds 3,600,000 ms to the current time. A missing value makes the !! throw, and
                // the catch then sets the connection error flag.
                val timeExpire = timeNow + expires!!.toLong() * 1000 // expires in seconds
                defaultPrefsEditor.putLong(context.getString(R.string.polar_token_expiration_time), timeExpire)
                defaultPrefsEditor.putString(context.getString(R.string.polar_user_id), userId)
                // A freshly issued token clears the failure count that the request helpers build
                // up.
                defaultPrefsEditor.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                defaultPrefsEditor.commit()
                // broadcast the changed settings
                val polarIntent = Intent()
                polarIntent.action = "com.example.fitness.POLARCONNECTIONSETTINGSUPDATE"
                // Restricting the intent to this package keeps it to this app's own receivers.
                polarIntent.setPackage(context.getPackageName())
                context.sendBroadcast(polarIntent)
            }

            val responseCode = conn.responseCode
            val responseMsg = conn.responseMessage

            if (responseCode == HttpURLConnection.HTTP_OK) {
                Utilities.log(context, "$tag token request result is ok: $responseMsg")
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), false)
                defaultPrefsEditor.commit()

                // Now register the user to Polar
                var userIdResponseData = registerPolarUser(context, accessToken, userId)
                if (userIdResponseData == null) {
                    Utilities.log(context, "$tag user registration failure, maybe already registered, check now")
                    // get details of the current registration
                    userIdResponseData = fetchUserRegistration(context, accessToken, userId)
                }
                if (userIdResponseData != null) {
                    Utilities.logDebug(context, "$tag got user registration: $userIdResponseData")
                    // The display name is stored only when both parts are present. It is joined
                    // with a single space.
                    if (userIdResponseData.has("first-name") && userIdResponseData.has("last-name")) {
                        val polarUserFirstName = userIdResponseData.getString("first-name")
                        val polarUserLastName = userIdResponseData.getString("last-name")
                        defaultPrefsEditor.putString(context.getString(R.string.polar_user_name), "$polarUserFirstName $polarUserLastName")
                        defaultPrefsEditor.commit()
                    }

                    if (userIdResponseData.has("height")) {
                        val serverHeight = userIdResponseData.getInt("height")
                        defaultPrefsEditor.putInt(context.getString(R.string.user_height), serverHeight)
                        defaultPrefsEditor.commit()
                    }
                }
            } else if (responseCode == 429) {
                Utilities.log(context, "$tag token request too many requests")
                val timeNow = Calendar.getInstance().timeInMillis
                // 15 * 60000 = 900,000 ms, so syncing is held back for 15 minutes after a
                // rate-limit reply.
                val timeNextAllowed = timeNow + 15 * 60000 // 15 minutes
                defaultPrefsEditor.putLong(context.getString(R.string.polar_next_allowed_sync_time), timeNextAllowed)
                defaultPrefsEditor.commit()
            } else {
                Utilities.log(context, "$tag token request result is wrong")
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), true)
                defaultPrefsEditor.commit()
            }
        } catch (e: Exception) {
            Utilities.log(context, "$tag error with token request: $e")
            defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), true)
            defaultPrefsEditor.commit()
        }
    }

    /**
     * Registers the Polar user id with the member id "User_id_" + userId. For example, userId 123
     * becomes "User_id_123". Returns the parsed body on 200 or 409, and null otherwise.
     */
    private fun registerPolarUser(context: Context, accessToken: String?, userId: String?): JsonObject? {
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val defaultPrefsEditor = defaultPrefs.edit()

        try {
            val url = URL("https://www.polaraccesslink.com/v3/users/")
            val conn = url.openConnection() as HttpURLConnection
            var responseData: String
            val timeoutMillis = 5000
            conn.useCaches = false
            conn.connectTimeout = timeoutMillis
            conn.doInput = true
            conn.doOutput = true
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connect()
            val body = JsonObject()
            body.put("member-id", "User_id_" + userId)
            val os = conn.outputStream
            os.write(body.toString().toByteArray(Charset.forName("UTF-8")))
            os.close()
            val responseCode = conn.responseCode
            // For status 400 and above the body must come from errorStream. That is the only way
            // the 409 body can be parsed and returned below.
            if (responseCode >= 400) {
                val errorstream = conn.errorStream
                val rd = BufferedReader(InputStreamReader(errorstream))
                val response = StringBuffer()
                var line: String?
                while (rd.readLine().also { line = it } != null) {
                    response.append(line)
                }
                responseData = response.toString()
                val responseMsg = responseData
                Utilities.log(context, "P user registration error: $responseMsg")
                rd.close()
            } else {
                val rd = BufferedReader(InputStreamReader(conn.inputStream))
                val response = StringBuffer()
                var line: String?
                while (rd.readLine().also { line = it } != null) {
                    response.append(line)
                }
                responseData = response.toString()
                rd.close()
            }

            val responseMsg = conn.responseMessage

            // Only 200 resets the retry count. 409 clears the error flag and falls through to the
            // return below.
            if (responseCode == 200) {
                Utilities.log(context, "user registration  request result is ok: $responseMsg")
                defaultPrefsEditor.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), false)
                defaultPrefsEditor.commit()
            } else if (responseCode == 204) {
                Utilities.log(context, "user registration result: no content")
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), false)
                defaultPrefsEditor.commit()
                return null
            } else if (responseCode == 409) {
                // already registered: the error response is returned below
                Utilities.log(context, "polar user registration already done")
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), false)
                defaultPrefsEditor.commit()
            } else if (responseCode == 429) {
                val timeNow = Calendar.getInstance().timeInMillis
                val timeNextAllowed = timeNow + 15 * 60000 // 15 minutes
                defaultPrefsEditor.putLong(context.getString(R.string.polar_next_allowed_sync_time), timeNextAllowed)
                defaultPrefsEditor.commit()
                return null
            } else {
                Utilities.log(context, "polar user registration request result is wrong")
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), true)
                defaultPrefsEditor.commit()
                return null
            }

            Utilities.logDebug(context, "polar user registration query response: $responseData")
            defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), false)
            defaultPrefsEditor.commit()

            // A body that is not valid JSON throws here. It is then counted as a failed attempt in
            // the catch.
            return JsonObject(responseData)
        } catch (e: Exception) {
            Utilities.log(context, "error with user registration request: $e")
            // Failures are counted across calls. Starting from 0, the first 16 exceptions raise
            // the count to 16. From the 17th onward the error flag is set, and the count stays at
            // 16 until a successful request resets it to 0.
            val retryCount = defaultPrefs.getInt(context.getString(R.string.polar_connection_retry_count), 0)
            if (retryCount > 15) {
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), true)
                defaultPrefsEditor.commit()
            } else {
                defaultPrefsEditor.putInt(context.getString(R.string.polar_connection_retry_count), retryCount + 1)
                defaultPrefsEditor.commit()
            }
        }
        return null
    }

    /**
     * Fetches one physical-information transaction for the user. Returns the parsed JSON on 200.
     * On 204, 429, other codes or an exception it returns null and records the outcome in
     * preferences.
     */
    private fun fetchPhysicalInfoTransaction(context: Context, accessToken: String?, userId: String?, transactionId: Long): JsonObject? {
        val tag = "P"
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val defaultPrefsEditor = defaultPrefs.edit()

        try {
            val url = URL("https://www.polaraccesslink.com/v3/users/" + userId + "/physical-information-transactions/" + transactionId.toString())
            val conn = url.openConnection() as HttpURLConnection
            var responseData: String
            val timeoutMillis = 5000
            conn.useCaches = false
            conn.connectTimeout = timeoutMillis
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            conn.setRequestProperty("Accept", "application/json")
            conn.connect()
            val rd = BufferedReader(InputStreamReader(conn.inputStream))
            val response = StringBuffer()
            var line: String?
            while (rd.readLine().also { line = it } != null) {
                response.append(line)
            }
            responseData = response.toString()
            rd.close()

            val responseCode = conn.responseCode
            // The rate-limit headers are only logged. getHeaderField returns null when a header is
            // absent, which is logged as "null".
            val rateLimitReset = conn.getHeaderField("RateLimit-Reset")
            val rateLimitUsage = conn.getHeaderField("RateLimit-Usage")
            val rateLimitLimit = conn.getHeaderField("RateLimit-Limit")
            Utilities.log(context, "$tag rate limit reset: $rateLimitReset - usage: $rateLimitUsage - limit: $rateLimitLimit")

            val responseMsg = conn.responseMessage

            // On 200 the retry count is reset here. The error flag is cleared after the switch,
            // just before parsing.
            if (responseCode == 200) {
                Utilities.log(context, "physical information list transaction request result is ok: $responseMsg")
                defaultPrefsEditor.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                defaultPrefsEditor.commit()
            } else if (responseCode == 204) {
                Utilities.log(context, "physical information list transaction request result: no content")
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), false)
                defaultPrefsEditor.commit()
                return null
            } else if (responseCode == 429) {
                val timeNow = Calendar.getInstance().timeInMillis
                val timeNextAllowed = timeNow + 15 * 60000 // 15 minutes
                defaultPrefsEditor.putLong(context.getString(R.string.polar_next_allowed_sync_time), timeNextAllowed)
                defaultPrefsEditor.commit()
                return null
            } else {
                Utilities.log(context, "physical information list transaction request result is wrong")
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), true)
                defaultPrefsEditor.commit()
                return null
            }

            Utilities.logDebug(context, "physical information list transaction query response ok")
            defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), false)
            defaultPrefsEditor.commit()

            return JsonObject(responseData)
        } catch (e: Exception) {
            Utilities.log(context, "exception with physical information list transaction request: $e")
            val retryCount = defaultPrefs.getInt(context.getString(R.string.polar_connection_retry_count), 0)
            if (retryCount > 15) {
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), true)
                defaultPrefsEditor.commit()
            } else {
                defaultPrefsEditor.putInt(context.getString(R.string.polar_connection_retry_count), retryCount + 1)
                defaultPrefsEditor.commit()
            }
        }
        return null
    }

    private fun parseStepSampleTime(context: Context, sampletime: String): Long {
        // The optional section [:ss] accepts times both with and without seconds. The text has no
        // zone, so it is read as wall time in the device's default zone.
        val fmt1 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm[:ss]")
        try {
            val dateTime = LocalDateTime.parse(sampletime, fmt1)
            return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        } catch (e: Exception) {
            Utilities.log(context, "error with parsing Polar step sample time: $sampletime")
            // 0L marks a time that could not be parsed. It is not a real sample time.
            return 0L
        }
    }

    /**
     * Downloads a FIT file and parses it into sessions. The result is empty when the download
     * fails, the file is not a FIT file, or reading raises an IOException. Other exceptions from
     * parsing reach the caller.
     */
    private fun importFitActivities(context: Context, accessToken: String?, sport: Sport?, subSport: SubSport?, lapIndex: Int,  polarUrl: String): List<SessionSummary> {
        val tag = "P"
        var sessions: List<SessionSummary> = ArrayList()

        // First download the fit file
        Utilities.logDebug(context, "$tag get fit url: $polarUrl")
        val fitFile = downloadFitFile(context, accessToken, polarUrl)
        if(fitFile == null)
            return sessions

        val fitParser = FitParser(context)
        // check if it is really a fit file
        try {
            // This stream is used only for the FIT check. The parse below opens a new stream, so
            // it starts reading from the first byte.
            val inputStream = FileInputStream(fitFile)
            val fitFileValid = fitParser.isFitFile(inputStream)
            Utilities.log(context, "$tag fit check ok: $fitFileValid")
            if(!fitFileValid)
                return sessions
        } catch (e: IOException) {
            Utilities.log(context, "error creating $tag fit inputstream: " + Utilities.exceptionToString(e))
            return sessions
        }

        try {
            val inputStream = FileInputStream(fitFile)
            sessions = fitParser.parse(context, inputStream,"polar")
            // A single session keeps the downloaded file and takes the given sport, subSport and
            // lapIndex. With several sessions each gets its own exported file, and these overrides
            // are not applied.
            if(sessions.size == 1) {
                sessions[0].gpxFile = fitFile
                if(sport != null) sessions[0].sport = sport
                if(subSport != null) sessions[0].subSport = subSport
                sessions[0].lapIndex = lapIndex
            } else if(sessions.size > 1) {
                // recreate the fit files for the individual activities
                for (activity in sessions) {
                    activity.gpxFile = FitExporter.createFitFromActivity(context, activity, "activity-" + System.currentTimeMillis())
                }
            }
            return sessions

        } catch (e: IOException) {
            Utilities.log(context, "error creating $tag fit inputstream: " + Utilities.exceptionToString(e))
        }

        return sessions
    }

    /**
     * Same request and state handling as fetchPhysicalInfoTransaction, but for an exercise
     * transaction.
     */
    private fun fetchExerciseTransaction(context: Context, accessToken: String?, userId: String?, transactionId: Long): JsonObject? {
        val tag = "P"
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val defaultPrefsEditor = defaultPrefs.edit()

        try {
            val url = URL("https://www.polaraccesslink.com/v3/users/" + userId + "/exercise-transactions/" + transactionId.toString())
            val conn = url.openConnection() as HttpURLConnection
            var responseData: String
            val timeoutMillis = 5000
            conn.useCaches = false
            conn.connectTimeout = timeoutMillis
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            conn.setRequestProperty("Accept", "application/json")
            conn.connect()
            val rd = BufferedReader(InputStreamReader(conn.inputStream))
            val response = StringBuffer()
            var line: String?
            while (rd.readLine().also { line = it } != null) {
                response.append(line)
            }
            responseData = response.toString()
            rd.close()

            val responseCode = conn.responseCode
            val rateLimitReset = conn.getHeaderField("RateLimit-Reset")
            val rateLimitUsage = conn.getHeaderField("RateLimit-Usage")
            val rateLimitLimit = conn.getHeaderField("RateLimit-Limit")
            Utilities.log(context, "$tag rate limit reset: $rateLimitReset - usage: $rateLimitUsage - limit: $rateLimitLimit")

            val responseMsg = conn.responseMessage

            if (responseCode == 200) {
                Utilities.log(context, "list training transaction request result is ok: $responseMsg")
                defaultPrefsEditor.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                defaultPrefsEditor.commit()
            } else if (responseCode == 204) {
                Utilities.log(context, "list training transaction request result: no content")
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), false)
                defaultPrefsEditor.commit()
                return null
            } else if (responseCode == 429) {
                val timeNow = Calendar.getInstance().timeInMillis
                val timeNextAllowed = timeNow + 15 * 60000 // 15 minutes
                defaultPrefsEditor.putLong(context.getString(R.string.polar_next_allowed_sync_time), timeNextAllowed)
                defaultPrefsEditor.commit()
                return null
            } else {
                Utilities.log(context, "list training transaction request result is wrong")
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), true)
                defaultPrefsEditor.commit()
                return null
            }

            Utilities.logDebug(context, "list training transaction query response ok")
            defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), false)
            defaultPrefsEditor.commit()

            return JsonObject(responseData)
        } catch (e: Exception) {
            Utilities.log(context, "exception with list training transaction request: $e")
            val retryCount = defaultPrefs.getInt(context.getString(R.string.polar_connection_retry_count), 0)
            if (retryCount > 15) {
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), true)
                defaultPrefsEditor.commit()
            } else {
                defaultPrefsEditor.putInt(context.getString(R.string.polar_connection_retry_count), retryCount + 1)
                defaultPrefsEditor.commit()
            }
        }
        return null
    }

    /**
     * Sends weight and height to FatSecret. Any missing field or parse error makes it return
     * false.
     */
    private fun pushPhysicalInfoToFatSecret(context: Context, physicalInfoList: JsonObject?): Boolean {
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPref = Utilities.getSecurePreferences(context)

        // migrate the credentials when they are not marked as encrypted yet
        if (!defaultPrefs.getBoolean(context.getString(R.string.encrypted_fatsecret), false)) {
            FatSecretClient.migrateCredentials(context)
        }

        // The tokens may be null here. They are passed on as they are.
        val user_access_token = sharedPref.getString(context.getString(R.string.fatsecret_user_access_token), null)
        val user_access_token_secret = sharedPref.getString(context.getString(R.string.fatsecret_user_access_secret), null)

        try {
            val polarDateTimeStr = physicalInfoList!!.getString("created")
            val polarWeight = physicalInfoList.getString("weight")!!.toFloat()
            val polarHeight = physicalInfoList.getString("height")!!.toFloat()
            val createdDateTime = parseDate(context, polarDateTimeStr!!)
            return FatSecretClient.syncWeightEntry(context, user_access_token, user_access_token_secret, polarWeight, polarHeight, createdDateTime!!.time)

        } catch (e: Exception) {
            Utilities.log(context,"exception while processing physical info to SH: $e")
            return false
        }
    }

    /**
     * Sends weight and height with the created time. A fixed 0f is passed between them. Any
     * missing field or parse failure returns false.
     */
    private fun pushPhysicalInfoToSamsungHealth(context: Context, healthDataStore: HealthDataStore, physicalInfoList: JsonObject?): Boolean {
        try {
            val polarDateTimeStr = physicalInfoList!!.getString("created")
            val polarWeight = physicalInfoList.getString("weight")!!.toFloat()
            val polarHeight = physicalInfoList.getString("height")!!.toFloat()
            val createdDateTime = parseDate(context, polarDateTimeStr!!)
            return SamsungHealthSync.writePhysicalInfo(context, healthDataStore, createdDateTime!!.time, polarWeight, 0f, polarHeight)

        } catch (e: Exception) {
            Utilities.log(context,"exception while processing physical info to SH: $e")
            return false
        }
    }


    /**
     * Only weight is sent here. Height is not read.
     */
    private fun pushPhysicalInfoToGoogleFit(context: Context, physicalInfoList: JsonObject?): Boolean {
        // The data set is created outside the try, so a failure here is not turned into false.
        val weightDataSet: DataSet = GoogleFitSync.createWeightDataSet(context)

        try {
            val polarDateTimeStr = physicalInfoList!!.getString("created")
            val polarWeight = physicalInfoList.getString("weight")!!.toFloat()
            val createdDateTime = parseDate(context, polarDateTimeStr!!)
            GoogleFitSync.addWeightPoint(weightDataSet, createdDateTime!!.time, polarWeight)

            return GoogleFitSync.insertWeightToGoogleFit(context, weightDataSet)

        } catch (e: Exception) {
            Utilities.log(context,"exception while processing physical info to GF: $e")
            return false
        }
    }


    /**
     * Returns at most one entry, with bmi and bodyGrassPercentage fixed at 0F. On any failure the
     * list is returned empty.
     */
    private fun pushPhysicalInfoToGeneric(context: Context, physicalInfoList: JsonObject?): ArrayList<BodyComposition> {
        var physicalInfoLines: ArrayList<BodyComposition> = ArrayList()

        try {
            val polarDateTimeStr = physicalInfoList!!.getString("created")
            val polarWeight = physicalInfoList.getString("weight")!!.toFloat()
            val createdDateTime = parseDate(context, polarDateTimeStr!!)

            val physicalInfoLine = BodyComposition(createdDateTime!!.time, weightKg=polarWeight, bmi= 0F, bodyGrassPercentage = 0F)
            physicalInfoLines.add(physicalInfoLine)

            return physicalInfoLines

        } catch (e: Exception) {
            Utilities.log(context,"exception while processing physical info to generic: $e")
            return physicalInfoLines
        }
    }

}
