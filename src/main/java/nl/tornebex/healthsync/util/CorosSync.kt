/*
 * Connects the app to the Coros open API in both directions. Activity data leaves as FIT files
 * through uploadFitFile, and each accepted upload id is stored in a database table that
 * checkUploadStatuses later polls and clears. Data comes in through syncActivities (sport list,
 * FIT URL, FIT download, FitParser, syncActivity for each activity) and syncDailyData (daily
 * sleep, steps, resting heart rate and HRV), and both fan it out to the destinations chosen in
 * settings. Every request rereads shared preferences: the open id, token end time, error flag and
 * last-synced markers sit in default preferences, and the access and refresh tokens in secured
 * preferences. requestToken or refreshToken must therefore have stored them before any fetch or
 * upload can succeed.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager

import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import com.samsung.android.sdk.healthdata.HealthDataStore

import app.health.db.CorosUploadRegistration
import app.health.db.SuuntoUploadRegistration

import org.json.JSONObject

import app.health.HeartRateData
import app.health.HrvData
import app.health.RestingHeartRateData
import app.health.SessionSummary
import app.health.SleepPeriod

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Locale

import nl.tornebex.healthsync.HSDatabase
import nl.tornebex.healthsync.R

/**
 * Keeps no per-user state in memory, so a token refresh or a new open id takes effect on the next
 * call without any reinitialisation.
 */
object CorosSync {

	/**
	 * Used only to format timestamps in log messages, with short date and time styles in English.
	 */
	private var dateTimeFormat: DateFormat =
		DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

	@JvmStatic
	fun init(context: Context) {
	}

	/**
	 * Returns endTime when the activity was uploaded and registered, or when it was skipped for
	 * being shorter than 30 seconds, and 0 when no FIT file was available or the upload gave no
	 * id, so callers can advance their sync marker past short activities too. When sourceFitFile
	 * is given it is uploaded as is and none of the metric arguments are used.
	 */
	@Throws(MalformedURLException::class, ProtocolException::class)
	fun uploadSportActivity(
		context: Context, token: String, sport: Sport, subSport: SubSport?, startTime: Long, endTime: Long, lapCount: Int, lapInterval: Int, activeTime: Long,
		avgCadence: Int, avgPower: Int, maxPower: Int, avgTemperature: Float, ascent: Float, descent: Float, maxCadence: Float,
		maxTemperature: Float, avgSpeed: Float, maxSpeed: Float, avgHeartRate: Float,
		avgVerticalOscillation: Float = 0f, maxVerticalOscillation: Float = 0f, liveData: List<*>?,
		locationData: List<*>?, upload: Boolean = true, sourceFitFile: File? = null): Long {

		// Stays false on the short-activity path, which is why a skipped activity still returns
		// endTime.
		var failed = false
		// The threshold is 30000 ms of active time, e.g. 29999 is skipped and 30000 is uploaded.
		if (activeTime < 30000L) {
			// skip to upload activities less than 30 sec
			Utilities.logDebug(context, "skip activity to Coros: duration in milliseconds: $activeTime")
		} else {
			Utilities.logDebug(context,
				"upload activity to Coros: start time: " + dateTimeFormat.format(startTime) + " duration in milliseconds: " + activeTime)
			// Runs before a new FIT file is built, so the temporary output of an earlier export
			// does not survive into this upload.
			FitExporter.deleteTempFile(context)

			// activeTime is passed for both duration arguments of createFitFile, and writeFile is
			// set so a file is produced for the upload.
			val fitFile = sourceFitFile ?: FitExporter.createFitFile(
				context,
				startTime,
				endTime,
				sport,
				subSport,
				null,
				"coros",
				lapCount,
				lapInterval,
				activeTime,
				activeTime,
				avgCadence,
				avgPower,
				maxPower,
				avgTemperature,
				ascent,
				descent,
				maxCadence,
				maxTemperature,
				avgSpeed,
				maxSpeed,
				avgHeartRate,
				avgVerticalOscillation,
				maxVerticalOscillation,
				liveData,
				locationData,
				writeFile = true,
				upload = upload
			)

			// Holds the Coros upload id from uploadFitFile despite its name; null means no file or
			// a failed upload.
			val stravaId = if (fitFile != null) {
				uploadFitFile(context, token, fitFile)
			} else {
				null
			}

			failed = stravaId == null
			if (!failed) {
				val db = HSDatabase.getInstance(context)
				// The non-null assertion holds because failed is false only when the id was
				// non-null; the stored id and start time are what checkUploadStatuses later polls.
				val record = CorosUploadRegistration(stravaId!!, startTime)
				db.corosUploadDao().insert(record)
			} else {
				// fit file could not be created or upload failed
				Utilities.log(context, "error when uploading to Coros, id is null")
			}
		}
		// 0 is the failure value every caller checks for; any other result is the activity end
		// time.
		if (failed) {
			return 0L
		}
		return endTime
	}

	/**
	 * Sends one multipart POST with the open id, a file type field, an optional name and the FIT
	 * file, and returns the uploadId of the first data entry only when the JSON message is "OK".
	 * Every other outcome is logged and returns null, but a body that is not JSON throws out of
	 * the JSONObject constructor, which is outside the try.
	 */
	private fun uploadFitFile(context: Context, token: String, sourceFitFile: File, description: String? = null): String? {
		val sp = PreferenceManager.getDefaultSharedPreferences(context)
		sp.edit()

		val corosUserId =
			sp.getString(context.getString(R.string.coros_user_id), null)

		// No request is made without the open id, which requestToken stores on a successful token
		// exchange.
		if (corosUserId == null) {
			Utilities.log(context, "error with coros, no user id")
			return null
		}

		val targetUrl = "https://open.coros.com/coros/file/upload"

		val multipart = MultipartUploader(targetUrl, "UTF-8", token, true)

		// add fields
		multipart.addFormField("openId", corosUserId)
		multipart.addFormField("fileType", "4")
		// coerceAtMost keeps short names whole and cuts longer ones, e.g. a 250-character
		// description is sent as its first 200 characters.
		if (description != null) {
			// max length is 200 characters
			val trimmedDescription = description.substring(0, description.length.coerceAtMost(200))
			multipart.addFormField("name", trimmedDescription)
		}
		multipart.addFilePart("sportFile", sourceFitFile)
		// The second element of the result is treated as the response body and parsed as JSON
		// below.
		val response = multipart.finish()
		Utilities.log(context, "coros upload act response: ${response.second}")
		val json = JSONObject(response.second)
		val message = json.optString("message")
		if (message == "OK") {
			val data = json.optJSONArray("data")
			if (data != null) {
				try {
					if (data.length() > 0) {
						// get(...).toString() accepts the id whether the server sends it as a
						// number or a string; a missing key throws and is caught below.
						val id = data.getJSONObject(0).get("uploadId").toString()
						// An empty id counts as a failed upload, so no registration is written for
						// it.
						return if (id.isNotEmpty()) {
							id
						} else {
							Utilities.log(context, "coros upload id is empty: $response")
							null
						}
					} else {
						Utilities.log(context, "coros upload act response is empty: $response")
						return null
					}
				} catch (e: Exception) {
					Utilities.log(context, "exception while parsing Coros upload response $e")
					return null
				}
			} else {
				Utilities.log(context, "coros upload act response data is null")
				return null
			}
		} else {
			Utilities.log(context, "coros upload act response is not ok: $response")
			return null
		}
	}

	/**
	 * Polls one upload: the open id and upload id go into the query string and the access token
	 * into a "token" header. Only a 200 response returns JSON; errors, other codes and exceptions
	 * all give null, which checkUploadStatuses reads as "try again later".
	 */
	private fun fetchUploadStatus(context: Context, uploadId: String?): JSONObject? {
		val sp = PreferenceManager.getDefaultSharedPreferences(context)
		val corosUserId =
			sp.getString(context.getString(R.string.coros_user_id), null)
		val token = getAccessToken(context)

		try {
			val url =
				URL("https://open.coros.com/coros/file/upload/get?openId=$corosUserId&uploadId=$uploadId")
			val conn = url.openConnection() as HttpURLConnection
			conn.useCaches = false
			conn.connectTimeout = 5000
			conn.requestMethod = "GET"
			conn.setRequestProperty("token", token.toString())
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
			conn.connect()

			val httpresult: Int = conn.responseCode
			// Drains the error body only to include it in the log; the status lookup then gives
			// up.
			if (httpresult >= 400) {
				val estream: InputStream? = conn.errorStream
				val ereader = InputStreamReader(estream)
				val ebuffer = BufferedReader(ereader)
				val estringbuilder = StringBuilder()
				var eline: String? = null
				while (ebuffer.readLine().also { eline = it } != null) {
					estringbuilder.append(eline)
				}
				ebuffer.close()
				ereader.close()

				Utilities.log(context, "coros activity status request result is wrong: $httpresult error message: $estringbuilder")
				return null
			}

			val reader = BufferedReader(InputStreamReader(conn.inputStream))
			// Only the first line is read, so the parser expects a single-line JSON body; a body
			// that fails to parse is caught below and yields null.
			val message: String? = reader.readLine()
			Utilities.log(context, "coros activity status request result: $message")
			reader.close()
			val responseMessage: String? = conn.responseMessage
			// Codes from 200 to 399 other than 200 are logged and fall through to null.
			if (httpresult == HttpURLConnection.HTTP_OK) {
				// status -1 = failed, 1 = processing, 2 = processed
				return JSONObject(message)
			} else {
				Utilities.log(context, "coros activity status request result is wrong: $responseMessage message $message")
			}
		} catch (e: Exception) {
			Utilities.log(context, "exception upload status request: $e")
		}
		return null
	}

	/**
	 * Turns both timestamps into yyyyMMdd day strings in the device time zone and requests the
	 * daily summaries for that day range. The token, open id and days are sent url-encoded in the
	 * request body, and the whole response is returned as JSON on 200 without checking its result
	 * code, which syncDailyData does.
	 */
	private fun fetchDailyQuery(context: Context, ts1: Long, ts2: Long): JSONObject? {
		val sp = PreferenceManager.getDefaultSharedPreferences(context)
		val spSecured = Utilities.getSecuredPreferences(context)
		val corosToken = spSecured.getString(context.getString(R.string.coros_token), null)
		val corosUserId =
			sp.getString(context.getString(R.string.coros_user_id), null)
		val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
		val startDay = dateFormat.format(ts1)
		val endDay = dateFormat.format(ts2)
		Utilities.log(context, "C query daily from day $startDay to $endDay")
		try {
			// Only a 5-second connect timeout is set; reading the response has no timeout of its
			// own here.
			val conn = URL("https://open.coros.com/coros/daily/query").openConnection() as HttpURLConnection
			conn.doInput = true
			conn.doOutput = true
			conn.connectTimeout = 5000
			conn.useCaches = false
			conn.requestMethod = "GET"
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
			conn.connect()
			// Uri.Builder is used only to build the percent-encoded form string written to the
			// request body.
			val builder = Uri.Builder()
				.appendQueryParameter("token", corosToken)
				.appendQueryParameter("openId", corosUserId)
				.appendQueryParameter("startDate", startDay)
				.appendQueryParameter("endDate", endDay)
			val query = builder.build().encodedQuery
			val writer = OutputStreamWriter(conn.outputStream)
			writer.write(query)
			writer.close()
			val httpresult: Int = conn.responseCode

			// Any code of 400 or more ends the query with null after the error body is logged.
			if (httpresult >= 400) {
				val estream: InputStream? = conn.errorStream
				val ereader = InputStreamReader(estream)
				val ebuffer = BufferedReader(ereader)
				val estringbuilder = StringBuilder()
				var eline: String? = null
				while (ebuffer.readLine().also { eline = it } != null) {
					estringbuilder.append(eline)
				}
				ebuffer.close()
				ereader.close()
				Utilities.log(context, "error with C query daily: $estringbuilder")
				return null
			}

			// Lines are joined without separators, which keeps JSON intact while dropping line
			// breaks.
			val reader = BufferedReader(InputStreamReader(conn.inputStream))
			val stringBuilder = StringBuilder()
			var line: String? = null
			while (reader.readLine().also { line = it } != null) {
				stringBuilder.append(line)
			}
			reader.close()
			val responseContent: String = stringBuilder.toString()
			val responseMessage: String? = conn.responseMessage
			if (httpresult == HttpURLConnection.HTTP_OK) {
				Utilities.logDebug(context, "C daily query request result is ok $responseContent")
				return JSONObject(responseContent)
			} else {
				Utilities.log(context, "C daily query result is wrong: $httpresult $responseMessage")
			}

		} catch (e: Exception) {
			Utilities.log(context, "C daily query exception: ${Utilities.exceptionToString(e)}")
		}
		return null
	}

	/**
	 * Requests the activity list for the day range in the same way as fetchDailyQuery but with a
	 * 10-second connect timeout, and returns the JSON only when its result field equals "0000".
	 * Failures are logged only at debug level.
	 */
	private fun fetchSportList(context: Context, startTs: Long, endTs: Long): JSONObject? {
		val sp = PreferenceManager.getDefaultSharedPreferences(context)
		val spSecured = Utilities.getSecuredPreferences(context)
		val corosToken = spSecured.getString(context.getString(R.string.coros_token), null)
		val corosUserId =
			sp.getString(context.getString(R.string.coros_user_id), null)
		val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
		val startDay = dateFormat.format(startTs)
		val endDay = dateFormat.format(endTs)
		Utilities.log(context, "C query daily sport for day $startDay - $endDay")
		try {
			val conn = URL("https://open.coros.com/v2/coros/sport/list").openConnection() as HttpURLConnection
			conn.doInput = true
			conn.doOutput = true
			conn.connectTimeout = 10000
			conn.useCaches = false
			conn.requestMethod = "GET"
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
			conn.connect()
			val builder = Uri.Builder()
				.appendQueryParameter("token", corosToken)
				.appendQueryParameter("openId", corosUserId)
				.appendQueryParameter("startDate", startDay)
				.appendQueryParameter("endDate", endDay)
			val query = builder.build().encodedQuery
			val writer = OutputStreamWriter(conn.outputStream)
			writer.write(query)
			writer.close()
			val httpresult: Int = conn.responseCode

			if (httpresult >= 400) {
				val estream: InputStream? = conn.errorStream
				val ereader = InputStreamReader(estream)
				val ebuffer = BufferedReader(ereader)
				val estringbuilder = StringBuilder()
				var eline: String? = null
				while (ebuffer.readLine().also { eline = it } != null) {
					estringbuilder.append(eline)
				}
				ebuffer.close()
				ereader.close()
				Utilities.logDebug(context, "error with C query daily sport $estringbuilder")
				return null
			}

			val reader = BufferedReader(InputStreamReader(conn.inputStream))
			val stringBuilder = StringBuilder()
			var line: String? = null
			while (reader.readLine().also { line = it } != null) {
				stringBuilder.append(line)
			}
			reader.close()

			val responseContent: String = stringBuilder.toString()
			val responseMessage: String? = conn.responseMessage
			if (httpresult == HttpURLConnection.HTTP_OK) {
				val json = JSONObject(responseContent)
				// A missing result field throws JSONException, which the outer catch turns into
				// null.
				if ("0000" == json.getString("result")) {
					return json
				} else {
					return null
				}
			} else {
				Utilities.logDebug(context, "C daily query sport result is wrong: $httpresult $responseMessage")
			}
		} catch (e: Exception) {
			Utilities.logDebug(context, "C daily query sport exception: ${Utilities.exceptionToString(e)}")
		}
		return null
	}

	/**
	 * Streams the FIT body at fitUrl into the single cache file temp_fit_coros.fit, deleting the
	 * previous copy first. Every call overwrites that file, so a caller that keeps the data must
	 * copy it before the next download, as loadActivitiesFromFit does. Returns the file only for
	 * HTTP 200.
	 */
	private fun downloadFitFile(context: Context, fitUrl: String): File? {
		try {
			deleteTempFitFile(context)
			val connection = URL(fitUrl).openConnection() as HttpURLConnection
			connection.setRequestProperty("Content-Type", "application/octet-stream")
			connection.connect()
			val statusCode = connection.responseCode
			// The error body is logged but the method continues; reading inputStream on an error
			// status then throws an IOException, and the outer catch returns null.
			if (statusCode >= 400) {
				val estream: InputStream? = connection.errorStream
				val ereader = InputStreamReader(estream)
				val ebuffer = BufferedReader(ereader)
				val estringbuilder = StringBuilder()
				var eline: String? = null
				while (ebuffer.readLine().also { eline = it } != null) {
					estringbuilder.append(eline)
				}
				ebuffer.close()
				ereader.close()
				Utilities.logDebug(context, "error with reading C fit file $estringbuilder")
			}

			// Open the input stream
			val inputStream = connection.inputStream
			// Set up variables for storing data
			val buffer = ByteArray(4096)
			// Set on each read; -1 marks the end of the stream and ends the 4 KB copy loop.
			var bytesRead: Int
			// Create the output file
			val outputFile = getTempFitFile(context)
			// Open the output stream
			val outputStream = FileOutputStream(outputFile)

			// The finally block closes both streams even when a read or write fails partway.
			try {
				// Read from the input stream and write to the output file
				while (inputStream.read(buffer).also { bytesRead = it } != -1) {
					outputStream.write(buffer, 0, bytesRead)
				}
			} finally {
				// Close the streams
				outputStream.close()
				inputStream.close()
			}

			val responseMessage: String? = connection.responseMessage
			// A status other than 200 still leaves the written file on disk, but the caller gets
			// null.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				Utilities.log(context, "C fit file result is ok")
				return outputFile
			} else {
				Utilities.log(context, "C fit read result is wrong: $statusCode $responseMessage")
				return null
			}
		} catch (e: Exception) {
			Utilities.logDebug(context, "C fit read exception: ${Utilities.exceptionToString(e)}")
			return null
		}
	}

	/**
	 * Downloads one FIT file, checks it with FitParser.isFitFile, parses it into SessionSummary
	 * objects and gives each one a FIT file in gpxFile for the destination uploads. Returns an
	 * empty list when the download, the check or opening a stream fails. Only IOException is
	 * caught here, so other parsing exceptions reach syncActivities.
	 */
	private fun loadActivitiesFromFit(context: Context, fitUrl: String): List<SessionSummary> {
		// parses the downloaded fit file into activities
		var idlist: List<SessionSummary> = ArrayList()

		val downloadedFile = downloadFitFile(context, fitUrl)

		if (downloadedFile != null) {
			val fitParser = FitParser(context)
			try {
				// isFitFile reads the stream, so parsing opens a second stream on the same file.
				val checkOk = fitParser.isFitFile(FileInputStream(downloadedFile))
				Utilities.log(context, "C fit check ok: $checkOk")
				if (checkOk) {
					idlist = fitParser.parse(context, FileInputStream(downloadedFile), "coros", true)
					// A single activity keeps the downloaded file itself, copied under a
					// nanoTime-based name in the same directory so the next download into the
					// shared temp file cannot overwrite it.
					if (idlist.size == 1) {
						idlist[0].gpxFile = downloadedFile.copyTo(
								File(downloadedFile.parentFile, "coros-activity-${System.nanoTime()}.fit"), true)
					} else if (idlist.size > 1) {
						// With several activities in one file, each gets its own FIT built by
						// FitExporter from its summary instead of sharing the download.
						for (summary in idlist) {
							summary.gpxFile = FitExporter.createFitFromActivity(
									context,
									summary,
									"activity-${System.currentTimeMillis()}"
							)
						}
					}
					return idlist
				}
			} catch (e: IOException) {
				Utilities.log(context, "error creating C fit inputstream: ${Utilities.exceptionToString(e)}")
			}
		}
		return idlist
	}

	/**
	 * Exchanges an authorization code for tokens with a POST to a backend endpoint that takes the
	 * code in the query string. A single-line JSON reply gives access_token, refresh_token, openId
	 * and expires_in in seconds. The end time and open id go to default preferences, the tokens to
	 * secured preferences, and the connection-error flag follows the HTTP status. A
	 * settings-update broadcast follows every path except a status of 400 or more, which returns
	 * before the flag or broadcast is touched.
	 */
	private fun requestToken(context: Context, code: String) {
		val sp = PreferenceManager.getDefaultSharedPreferences(context)
		val editor = sp.edit()
		val spSecured = Utilities.getSecuredPreferences(context)
		val securedEditor: SharedPreferences.Editor = spSecured.edit()

		try {
			val builder = Uri.Builder()
				.appendQueryParameter("code", code)
			val query = builder.build().encodedQuery
			val url = URL("https://server3.sync-backend.example/coros-token/?$query")
			val conn = url.openConnection() as HttpURLConnection
			conn.connectTimeout = 5000
			conn.doInput = true
			conn.useCaches = false
			conn.requestMethod = "POST"
			conn.setRequestProperty("Authorization", "CLOUD_AUTH_PLACEHOLDER")
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
			conn.connect()

			val httpresult: Int = conn.responseCode
			if (httpresult >= 400) {
				val estream: InputStream? = conn.errorStream
				val ereader = InputStreamReader(estream)
				val ebuffer = BufferedReader(ereader)
				val estringbuilder = java.lang.StringBuilder()
				var eline: String? = null
				while (ebuffer.readLine().also { eline = it } != null) {
					estringbuilder.append(eline)
				}
				ebuffer.close()
				ereader.close()
				Utilities.log(context, "httpresult error for C token request: $httpresult error message: $estringbuilder")
				return
			}

			val reader = BufferedReader(InputStreamReader(conn.inputStream))
			// only one line of text expected
			val message: String? = reader.readLine()
			reader.close()
			// Replies of ten characters or fewer are ignored, leaving stored tokens unchanged
			// while the status check below still sets the error flag.
			if (message != null && message.length > 10) {
				val json = JSONObject(message)
				val tokenValue = json.getString("access_token")
				val refreshToken = json.getString("refresh_token")
				val openId = json.getString("openId")
				val expiresInS = json.getLong("expires_in")
				// expires_in is in seconds, e.g. 3600 becomes now plus 3,600,000 ms.
				val expiresInMS = Calendar.getInstance().timeInMillis + expiresInS * 1000
				editor.putLong(context.getString(R.string.coros_token_endtime), expiresInMS)
				editor.putString(context.getString(R.string.coros_user_id), openId)
				editor.commit()
				securedEditor.putString(context.getString(R.string.coros_refresh_token), refreshToken)
				securedEditor.putString(context.getString(R.string.coros_token), tokenValue)
				securedEditor.commit()
			}

			val responseMessage: String? = conn.responseMessage
			if (httpresult == HttpURLConnection.HTTP_OK) {
				Utilities.logDebug(context, "C token request result is ok: $responseMessage")
				editor.putBoolean(context.getString(R.string.coros_connection_error), false)
				editor.commit()
			} else {
				Utilities.log(context, "C token request result is wrong")
				editor.putBoolean(context.getString(R.string.coros_connection_error), true)
				editor.commit()
			}
		} catch (e: Exception) {
			Utilities.log(context, "error with C token request: $e")
			editor.putBoolean(context.getString(R.string.coros_connection_error), true)
			editor.commit()
		}

		// setPackage restricts delivery to receivers in this app, so settings screens can refresh
		// after the exchange.
		val intent = Intent()
		intent.action = "nl.tornebex.healthsync.COROSCONNECTIONSETTINGSUPDATE"
		intent.setPackage(context.packageName)
		context.sendBroadcast(intent)
	}

	/**
	 * Runs the token exchange on a new thread because Android forbids network I/O on the main
	 * thread. Returns at once with no result; completion is signalled only by the broadcast at the
	 * end of requestToken.
	 */
	@JvmStatic
	fun requestTokenInBackground(context: Context, code: String) {
		val backgroundThread = object : Thread() {
			override fun run() {
				requestToken(context, code)
			}
		}

		// With its own handler, an exception escaping requestToken (for example from reading
		// secured preferences before its try) is logged and does not reach the default handler
		// that would end the process.
		backgroundThread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, exception ->
			Utilities.log(context, "exception while sending Coros token message: ${Utilities.exceptionToString(exception)}")
		}

		backgroundThread.start()
	}

	/**
	 * Uploads one SessionSummary to Coros and returns its end time on success or 0 on failure or
	 * when no access token is stored. Without a source FIT file in gpxFile, the summary's fields
	 * are passed by position to uploadSportActivity, so their order must match that parameter
	 * list. With one, the file is uploaded directly with the description as its name.
	 */
	@Throws(MalformedURLException::class, ProtocolException::class)
	fun uploadActivity(
		context: Context,
		activityData: SessionSummary): Long {
		val token = getAccessToken(context)
		if (token != null) {
			if (activityData.gpxFile == null) {
				// no source fit file of original activity present
				Utilities.log(context, "act upload to Coros with fit file produced by HS")
				val stravaId = uploadSportActivity(
					context,
					token,
					activityData.sport,
					activityData.subSport,
					activityData.startTime,
					activityData.endTime,
					activityData.lapCount,
					0,
					activityData.activeTime,
					0,
					activityData.avgHeartRate,
					activityData.maxHeartRate,
					activityData.ascent,
					activityData.maxCadence,
					activityData.avgTemperature,
					activityData.maxAltitude,
					activityData.distance,
					activityData.avgSpeed,
					activityData.maxSpeed,
					activityData.avgCadence,
					activityData.avgPower,
					activityData.maxPower,
					activityData.liveData,
					activityData.locationData
					)
				return stravaId
			} else {
				Utilities.log(context, "act upload to Coros with source fit file")
				// source fit file of original activity present
				val sourceFitFile = activityData.gpxFile
				// gpxFile is reread from the property, so the non-null check above does not
				// smart-cast and the assertion is needed.
				val stravaId = uploadFitFile(context, token, sourceFitFile!!, activityData.description)
				if (stravaId == null) {
					// fit file could not be created or upload failed
					Utilities.log(context, "error when uploading to Coros, id is null")
					return 0L
				}

				// The registration is what checkUploadStatuses later polls, just as in
				// uploadSportActivity.
				val db = HSDatabase.getInstance(context)
				val record = CorosUploadRegistration(stravaId, activityData.startTime)
				db.corosUploadDao().insert(record)

				return activityData.endTime
			}
		} else {
			return 0L
		}
	}

	/**
	 * Sends one Coros activity to all selected destinations.
	 */
	@Throws(FileNotFoundException::class, MalformedURLException::class, ProtocolException::class)
	suspend fun syncActivity(
		context: Context, activity: SessionSummary, lastEndTime: Long, store: HealthDataStore,
		fitbitAccessToken: String?, fitbitUserId: String?, stravaToken: String?, fitFileToken: String?,
		smashrunToken: String?, syncSamsungHealth: Boolean, syncGoogleFit: Boolean, syncFitbit: Boolean,
		syncStrava: Boolean, syncFitFileUpload: Boolean, syncSmashrun: Boolean, syncRunalyze: Boolean,
		syncActivityUpload: Boolean, syncHealthConnect: Boolean, syncIntervalsIcu: Boolean,
		syncSelfloops: Boolean, syncCoachWatts: Boolean, syncTrainItAll: Boolean, syncSurvonmd: Boolean,
		syncActivityExport: Boolean, syncActivityPush: Boolean, resync: Boolean) {

		// Skips the activity unless resync is set or it starts after lastEndTime, and also skips
		// activities excluded by sport, duration, altitude value or GPS presence. For example,
		// with lastEndTime 1000 and startTime 900 it is skipped, unless resync is set and no
		// exclusion applies.
		val sp = PreferenceManager.getDefaultSharedPreferences(context)
		if (!(resync || activity.startTime > lastEndTime) ||
			Utilities.isActivityExcluded(context, activity.sport, activity.subSport, activity.activeTime,
				activity.maxAltitude, !activity.locationData.isNullOrEmpty())) {
			Utilities.logDebug(context,
				"C activity not synced, resync: $resync sport: ${activity.sport} last end: " +
					dateTimeFormat.format(lastEndTime) + " start act time: " + dateTimeFormat.format(activity.startTime))
			return
		}

		// Each destination block runs on its own flag; on resync the existing Samsung Health
		// exercise in the same time range is removed first so the insert does not duplicate it.
		if (syncSamsungHealth) {
			if (resync) {
				SamsungHealthSync.deleteExercise(context, store, activity.startTime, activity.endTime)
			}
			val exerciseType = FitExporter.getFitProfileCode(activity.sport, activity.subSport)
			SamsungHealthSync.syncActivityWithDefaults(context, store, activity.sport.name, null, exerciseType,
				activity.startTime, activity.endTime, activity.activeTime, activity.lapCount,
				activity.avgTemperature, activity.maxAltitude, activity.avgPower, activity.maxPower,
				activity.ascent, activity.maxCadence, activity.distance, activity.avgSpeed,
				activity.liveData, activity.locationData, null, true)
		}
		// Sessions in the range are always deleted before the insert; deleting activities as well
		// happens only on resync.
		if (syncGoogleFit) {
			if (resync) {
				GoogleFitSync.deleteActivities(context, activity.startTime, activity.endTime, true, true)
			}
			GoogleFitSync.deleteSessions(context, activity.startTime, activity.endTime)
			val steps: Int
			// lapCount carries the Coros step count here, because syncActivities stores the "step"
			// field in it. Steps are written only when Coros is the steps source, Google Fit a
			// steps destination and phone step syncing is on; otherwise 0 is passed.
			if (SyncSettings.isSyncSource(context, "steps_sync_direction", "coros")
				&& SyncSettings.isSyncDestination(context, "steps_sync_direction", "google_fit")
				&& sp.getBoolean(context.getString(R.string.sync_steps_phone), false)) {
				steps = activity.lapCount
				// Existing steps in the activity range are removed only when steps will actually
				// be inserted.
				if (steps > 0) {
					GoogleFitSync.deleteSteps(context, activity.startTime, activity.endTime)
				}
			} else {
				steps = 0
			}
			GoogleFitSync.insertActivity(context,
				FitExporter.getFitProfileName(activity.sport, activity.subSport), activity.description,
				activity.startTime, activity.endTime, activity.activeTime, steps, activity.avgTemperature,
				activity.maxAltitude, activity.ascent, activity.maxCadence, activity.distance,
				activity.avgSpeed, activity.liveData, activity.locationData)
		}
		// Requires non-null Fitbit token and user id whenever syncFitbit is set; the non-null
		// assertions throw otherwise.
		if (syncFitbit) {
			if (resync) {
				DayRecordStore.deleteActivities(context, fitbitAccessToken!!, fitbitUserId!!,
					activity.startTime, activity.endTime, true)
			}
			val activityType = FitExporter.getActivityTypeId(activity.sport, activity.subSport)
			DayRecordStore.insertActivity(context, fitbitAccessToken!!, fitbitUserId!!, activity.startTime,
				activity.endTime, activity.activeTime, activity.lapCount, activity.avgTemperature,
				activity.maxAltitude, activityType)
		}
		if (syncStrava && stravaToken != null) {
			// The preference defaults to true, so the FIT-file path is used unless the user turned
			// GPS uploads off.
			val withGps = sp.getBoolean(context.getString(R.string.pref_strava_with_gps_key), true)
			Utilities.log(context, "sync with gps to Strava: $withGps")
			if (!withGps) {
				AppLinkHelper.uploadActivity(context, activity)
			} else {
				val hasLocation = activity.locationData != null && (activity.locationData?.size ?: 0) > 0
				val stravaId = AppLinkHelper.uploadFitFile(context, stravaToken, activity.gpxFile, activity.sport,
					activity.subSport, "", null, null, activity.startTime, hasLocation, true)
				// Both null and the value "429" count as failure; any other id is queued as a
				// pending upload with the start time and the current time as strings.
				if (stravaId != null && stravaId != "429") {
					AppLinkHelper.addPendingUpload(context, arrayOf(stravaId, activity.startTime.toString(),
						System.currentTimeMillis().toString()))
				} else {
					Utilities.log(context, "error when uploading from c to Strava")
				}
			}
		}
		// Requires the activity to already have a FIT file, yet uploads a fresh file built by
		// createFitFromActivity; the assertion throws if that builder returns null.
		if (syncFitFileUpload && fitFileToken != null && activity.gpxFile != null) {
			val fitFile = FitExporter.createFitFromActivity(context, activity,
				"activity-${System.currentTimeMillis()}")
			val uploadId = SettingsNavigator.uploadActivityFile(context, fitFileToken, fitFile!!)
			if (uploadId != null) {
				HSDatabase.getInstance(context).suuntoUploadDao()
					.insert(SuuntoUploadRegistration(uploadId, activity.startTime))
			}
		}
		// Only running activities are sent to Smashrun.
		if (syncSmashrun && activity.sport == Sport.RUNNING && smashrunToken != null) {
			val result = SmashrunClient.uploadFitFile(context, smashrunToken, activity.gpxFile, activity.sport,
				activity.subSport)
			Utilities.logDebug(context, "upload fit from c to smashrun: $result")
		}
		if (syncRunalyze) {
			val runalyzeToken = RunalyzeSync.getToken(context)
			if (runalyzeToken != null) {
				val result = RunalyzeSync.uploadFitFile(context, runalyzeToken, activity.gpxFile, activity.sport,
					activity.subSport)
				Utilities.logDebug(context, "upload fit from c to runalyze: $result")
			} else {
				Utilities.log(context, "sync to R without token error")
			}
		}
		if (syncActivityUpload) {
			SportSyncer.uploadWorkout(context, activity)
		}
		// A client and writer are created per activity, and resync is passed so the writer can
		// handle records that already exist.
		if (syncHealthConnect) {
			val client = HealthConnectClient.getOrCreate(context)
			val healthConnectSync = HealthConnectWriter(context)
			healthConnectSync.writeWorkouts(client, listOf(activity), null, resync)
		}
		if (syncIntervalsIcu) {
			IntervalsIcuSync.syncActivity(context, activity)
		}
		if (syncSelfloops) {
			SelfloopsSync.uploadActivity(context, activity)
		}
		if (syncCoachWatts) {
			CoachWattsSync.uploadActivity(context, activity)
		}
		if (syncTrainItAll) {
			ActivityWriter.uploadActivity(context, activity)
		}
		if (syncSurvonmd) {
			SurvonSync.syncActivity(context, activity, "coros", resync)
		}
		if (syncActivityExport) {
			DriveExportHelper().exportActivityData(context, activity)
		}
		if (syncActivityPush) {
			GoogleFitReader.syncActivityData(context, activity)
		}
	}

	/**
	 * Syncs the daily summary: sleep, steps, resting heart rate and hrv of each day.
	 */
	suspend fun syncDailyData(
		context: Context, ts1: Long, ts2: Long, healthDataStore: HealthDataStore, packageName: String?,
		fitDataTypeName: String?, fitDataSourceId: String?,
		autoMode: Boolean): Long {

		// Fetches the daily summaries for ts1..ts2 and, for each day, sends sleep, steps, resting
		// heart rate and HRV to their chosen destinations. Sleep, resting heart rate and HRV each
		// have a last-synced preference so normal runs skip data already sent, while autoMode
		// resends it and clears overlapping sleep first. Returns the latest day start handled, or
		// 0 when the query fails or its result is not "0000". An exception stops the remaining
		// days but keeps the value reached so far.
		val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
		val sp = PreferenceManager.getDefaultSharedPreferences(context)

		val sleepSync = sp.getBoolean(context.getString(R.string.sync_sleep), false)
		val hrSync = sp.getBoolean(context.getString(R.string.sync_hr), false)
		val stepsSync = sp.getBoolean(context.getString(R.string.sync_steps_phone), false)

		val editor = sp.edit()

		// A failed query returns 0 at once without touching any preference.
		val json = fetchDailyQuery(context, ts1, ts2) ?: return 0L
		var lastSyncedTs = 0L
		try {
			if ("0000" == json.getString("result")) {
				val data = json.getJSONObject("data")
				if (data.has("dailyList")) {
					val dailyArray = data.getJSONArray("dailyList")
					for (index in 0 until dailyArray.length()) {
						val dailyObject = dailyArray.getJSONObject(index)
						// unique date day like `20240515`
						val happenDay = dailyObject.getString("happenDay")
						// optString gives an empty string for a missing key, so the length check
						// below is what skips days without sleep.
						val sleepStartTime = dailyObject.optString("sleepStartTime")
						val sleepEndTime = dailyObject.optString("sleepEndTime")
						// today's count of steps
						val todaySteps = dailyObject.optInt("step")
						// 0 is the default when rhr is missing, and a value of 0 disables resting
						// heart rate sync for that day.
						val rhr = dailyObject.optInt("rhr", 0)
						val hrvList = dailyObject.optJSONArray("hrvList")

						// happenDay becomes local midnight in milliseconds; a malformed value
						// throws and ends the loop through the outer catch.
						val measureTime = dateFormat.parse(happenDay).time

						var sleepStartTs = 0L
						var sleepEndTs = 0L
						if (SyncSettings.isSyncSource(context, "sleep_sync_direction", "coros") && sleepStartTime != null
							&& sleepStartTime.length > 0) {
							// Both times are parsed as local time; a start without an end makes
							// the second parse throw, which also ends the loop.
							val sleepDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
							sleepStartTs = sleepDateFormat.parse(sleepStartTime).time
							sleepEndTs = sleepDateFormat.parse(sleepEndTime).time
						}
						// Needs a positive start that lies before the end, e.g. 23:00 to 07:00 the
						// next morning passes as an 8-hour period.
						if (sleepStartTs > 0 && sleepStartTs < sleepEndTs) {
							val syncedTs = sp.getLong(context.getString(R.string.last_time_coros_sleep_synced), 0)
							// do not sync older sleep info if already synced before, except on resync
							if (syncedTs < sleepStartTs || autoMode) {
								if (sleepSync && SyncSettings.isSyncDestination(context, "sleep_sync_direction", "samsung_health")) {
									if (autoMode) {
										// Before a resend, the deletion window is widened by
										// 3,600,000 ms (one hour) on each side so nearby records
										// of the same night are cleared too.
										SamsungHealthSync.deleteSleepForPeriod(context, healthDataStore,
											sleepStartTs - 3600000L, sleepEndTs + 3600000L)
									}
									SamsungHealthSync.storeSleep(context, healthDataStore, sleepStartTs, sleepEndTs)
								}
								if (sleepSync && SyncSettings.isSyncDestination(context, "sleep_sync_direction", "google_fit")) {
									if (autoMode) {
										GoogleFitSync.deleteSleep(context, sleepStartTs - 3600000L, sleepEndTs + 3600000L)
									}
									GoogleFitSync.insertSleep(context, sleepStartTs, sleepEndTs, emptyList(), true)
								}
								if (sleepSync && SyncSettings.isSyncDestination(context, "sleep_sync_direction", "fitbit")) {
									if (autoMode) {
										DayRecordStore.deleteSleep(context, packageName!!, fitDataTypeName!!, sleepStartTs, sleepEndTs)
									}
									// Fitbit takes the start and a duration, e.g. 23:00 to 07:00
									// gives 28,800,000 ms.
									DayRecordStore.insertSleep(context, packageName!!, fitDataTypeName!!, sleepStartTs,
										sleepEndTs - sleepStartTs)
								}
								// One SleepPeriod with an empty stage list is shared by all
								// list-based destinations below.
								val sleepPeriods = ArrayList<SleepPeriod>()
								val sleepPeriod = SleepPeriod(sleepStartTs, sleepEndTs)
								sleepPeriod.stages = ArrayList()
								sleepPeriods.add(sleepPeriod)
								if (sleepSync && SyncSettings.isSyncDestination(context, "sleep_sync_direction", "runalyze")) {
									RunalyzeSync.syncSleep(context, fitDataSourceId!!, sleepPeriods)
								}
								if (sleepSync && SyncSettings.isSyncDestination(context, "sleep_sync_direction", "health_connect")) {
									val client = HealthConnectClient.getOrCreate(context)
									val healthConnectSync = HealthConnectWriter(context)
									healthConnectSync.writeSleepSessions(client, sleepPeriods, null, autoMode)
								}
								if (sleepSync && SyncSettings.isSyncDestination(context, "sleep_sync_direction", "intervals_icu")) {
									// Whole seconds, e.g. an 8-hour period gives 28800; periods
									// under one second send nothing.
									val sleepSeconds = ((sleepEndTs - sleepStartTs) / 1000L).toInt()
									if (sleepSeconds > 0) {
										IntervalsIcuSync.uploadSleepPeriod(context, timestamp = sleepEndTs, totalSleepSecs = sleepSeconds)
									}
								}
								if (sleepSync && SyncSettings.isSyncDestination(context, "sleep_sync_direction", "Selfloops")) {
									SelfloopsSync.uploadSleepPeriods(context, sleepPeriods)
								}
								if (sleepSync && SyncSettings.isSyncDestination(context, "sleep_sync_direction", "CoachWatts")) {
									CoachWattsSync.syncSleep(context, sleepPeriods)
								}
								if (sleepSync && SyncSettings.isSyncDestination(context, "sleep_sync_direction", "TrainItAll")) {
									ActivityWriter.syncSleepPeriods(context, sleepPeriods)
								}
								if (sleepSync && SyncSettings.isSyncDestination(context, "sleep_sync_direction", "SURVONMD")) {
									SurvonSync.syncSleepPeriodList(context, sleepPeriods, "coros", autoMode)
								}
								// The marker only moves forward, so a resend of an older night
								// cannot roll it back.
								if (sleepEndTs > syncedTs) {
									editor.putLong(context.getString(R.string.last_time_coros_sleep_synced), sleepEndTs)
									editor.commit()
								}
							}
						}

						if (stepsSync && SyncSettings.isSyncSource(context, "steps_sync_direction", "coros") && todaySteps > 0) {
							val dayStart = Utilities.startOfDay(measureTime)
							var dayEnd = Utilities.endOfDay(measureTime)
							val now = System.currentTimeMillis()
							// For the current day the end is clamped to now, so step records are
							// never placed in the future.
							if (dayEnd > now) {
								dayEnd = now
							}
							if (SyncSettings.isSyncDestination(context, "steps_sync_direction", "google_fit")) {
								val stepsSyncedTs = GoogleFitSync.insertSteps(context, todaySteps, dayStart, dayEnd, autoMode)
								// The timestamp Google Fit returns is stored as that destination's
								// last steps sync time.
								editor.putLong(context.getString(R.string.last_time_steps_from_c_to_gf), stepsSyncedTs)
								editor.commit()
							}
							if (SyncSettings.isSyncDestination(context, "steps_sync_direction", "fitbit")) {
								DayRecordStore.insertSteps(context, packageName!!, fitDataTypeName!!, todaySteps, todaySteps, 0,
									dayStart, dayEnd)
							}
							if (SyncSettings.isSyncDestination(context, "steps_sync_direction", "schrittmeister")) {
								SchrittmeisterClient.syncSteps(context, dayStart, todaySteps)
							}
							if (SyncSettings.isSyncDestination(context, "steps_sync_direction", "Selfloops")) {
								SelfloopsSync.uploadStepsAndCalories(context, dayStart, todaySteps)
							}
							if (SyncSettings.isSyncDestination(context, "steps_sync_direction", "TrainItAll")) {
								ActivityWriter.syncSteps(context, dayStart, todaySteps)
							}
							if (SyncSettings.isSyncDestination(context, "steps_sync_direction", "SURVONMD")) {
								SurvonSync.syncSteps(context, dayStart, todaySteps, "coros")
							}
							if (SyncSettings.isSyncDestination(context, "steps_sync_direction", "move-me")) {
								PartnerServiceClient.writeSteps(context, dayStart, todaySteps)
							}
							if (SyncSettings.isSyncDestination(context, "steps_sync_direction", "intervals_icu")) {
								IntervalsIcuSync.uploadSteps(context, todaySteps, dayStart)
							}
							// Health Connect receives one record holding the difference between
							// the Coros daily total and the steps it already has for that day. The
							// record is placed after the last existing record, or after a morning
							// sleep end, and lasts one minute per 100 steps.
							if (SyncSettings.isSyncDestination(context, "steps_sync_direction", "health_connect")) {
								val client = HealthConnectClient.getOrCreate(context)
								val healthConnectSync = HealthConnectWriter(context)
								val readTime = System.currentTimeMillis()
								val hcDayStart = Utilities.startOfDay(dayStart)
								val hcDayEnd = Utilities.endOfDay(dayStart)
								var stepsStart = dayStart
								// steps are placed after the end of a sleep period that ended on this day
								if (SyncSettings.isSyncDestination(context, "sleep_sync_direction", "health_connect") && sleepSync) {
									// Looks from 12 hours (43,200,000 ms) before midnight to the
									// end of the day and takes the first sleep ending between
									// midnight and noon as the point where steps may start.
									val sleepResult = healthConnectSync.readSleep(client, hcDayStart - 43200000L, hcDayEnd, true)
									val recentSleep = sleepResult.second.firstOrNull {
										it.endTime > hcDayStart && it.endTime < hcDayStart + 43200000L
									}
									val recentSleepEnd = recentSleep?.endTime ?: 0L
									if (recentSleepEnd > 0L) {
										Utilities.log(context, "found Coros recent sleep period end time: " +
											dateTimeFormat.format(recentSleepEnd))
										stepsStart = recentSleepEnd
									}
								}
								val stepsResult = healthConnectSync.readSteps(client, hcDayStart, hcDayEnd, true)
								val alreadySynced: Int
								val stepsToSync: Int
								val stepsDuration: Long
								// Incremental case: e.g. Health Connect holds 3000 steps ending at
								// 10:00 and Coros reports 5000, so 2000 steps are added with a
								// duration of 20 minutes, starting no earlier than 10:00.
								if (stepsResult.first && stepsResult.second.isNotEmpty()) {
									// only the steps not yet present are added after the last existing record
									alreadySynced = stepsResult.second.sumOf { it.steps }
									stepsStart = maxOf(stepsResult.second.last().endTime, stepsStart)
									stepsToSync = todaySteps - alreadySynced
									// Integer division gives one minute per 100 steps with a floor
									// of one minute, e.g. 50 steps lasts 1 minute and 2050 steps
									// lasts 20.
									stepsDuration = maxOf(stepsToSync / 100, 1) * 60000L
									// When the read happens more than 7 hours (25,200,000 ms)
									// before day end and there is over an hour between the start
									// and now minus the duration, the start moves 40 minutes
									// (2,400,000 ms) later. E.g. with the last record ending at
									// 10:00, now 13:00 and 20 minutes of steps, 12:40 is later
									// than 11:00, so the start becomes 10:40.
									if (readTime < hcDayEnd - 25200000L && readTime - stepsDuration > stepsStart + 3600000L) {
										stepsStart += 2400000L
									}
								} else {
									stepsDuration = maxOf(todaySteps / 100, 1) * 60000L
									// With no existing records and no sleep end found, steps start
									// at 07:00 or earlier so they end by now. E.g. 3000 steps read
									// at 06:00 last 30 minutes and start at 05:30.
									if (stepsStart == hcDayStart) {
										stepsStart = minOf(hcDayStart + 25200000L, readTime - stepsDuration)
									}
									stepsToSync = todaySteps
									alreadySynced = 0
								}
								// When Health Connect already has as many steps as Coros reports
								// or more, nothing is written.
								if (stepsToSync > 0) {
									Utilities.log(context, "Coros steps synced: $stepsToSync step count: $todaySteps" +
										" already synced: $alreadySynced for day " + dateTimeFormat.format(hcDayStart))
									val stepsEnd = stepsStart + stepsDuration
									val sourceName = context.getString(R.string.coros)
									healthConnectSync.insertSteps(client, stepsToSync, stepsStart, stepsEnd,
										sourceName = sourceName)
								} else {
									Utilities.log(context, "no Coros steps synced: $stepsToSync step count: $todaySteps" +
										" already synced: $alreadySynced for day " + dateTimeFormat.format(hcDayStart))
								}
							}
						}

						// sync daily resting heart rate
						if (hrSync && rhr > 0 && SyncSettings.isSyncSource(context, "heart_rate_sync_direction", "coros")) {
							val rhrDayStart = Utilities.startOfDay(measureTime)
							val restingHeartRate = RestingHeartRateData(rhrDayStart, rhr, "coros")
							val lastRhrTs = sp.getLong(context.getString(R.string.last_time_coros_rhr_synced), 0L)
							// Without autoMode, a day whose start is not after the stored resting
							// heart rate marker is not sent again.
							if (autoMode || lastRhrTs < rhrDayStart) {
								if (SyncSettings.isSyncDestination(context, "heart_rate_sync_direction", "health_connect")) {
									val client = HealthConnectClient.getOrCreate(context)
									val healthConnectSync = HealthConnectWriter(context)
									healthConnectSync.insertRestingHeartRate(client, restingHeartRate, null)
								}
								if (SyncSettings.isSyncDestination(context, "heart_rate_sync_direction", "intervals_icu")) {
									IntervalsIcuSync.uploadRestingHr(context, restingHR = HeartRateData(restingHeartRate.timestamp, restingHeartRate.bpm, "coros"))
								}
								if (SyncSettings.isSyncDestination(context, "heart_rate_sync_direction", "runalyze")) {
									RunalyzeSync.storeRestingHr(context, HeartRateData(restingHeartRate.timestamp, restingHeartRate.bpm, "coros"))
								}
								if (SyncSettings.isSyncDestination(context, "heart_rate_sync_direction", "SURVONMD")) {
									SurvonSync.syncRestingHeartRate(context, restingHeartRate.timestamp,
										restingHeartRate.bpm, "coros", autoMode)
								}
								if (SyncSettings.isSyncDestination(context, "heart_rate_sync_direction", "CoachWatts")) {
									CoachWattsSync.postRestingHr(context, restingHeartRate.timestamp,
										restingHeartRate.bpm, autoMode)
								}
								if (SyncSettings.isSyncDestination(context, "heart_rate_sync_direction", "Selfloops")) {
									SelfloopsSync.uploadRestingHr(context, restingHeartRate.timestamp,
										restingHeartRate.bpm)
								}
								if (SyncSettings.isSyncDestination(context, "heart_rate_sync_direction", "TrainItAll")) {
									ActivityWriter.syncRestingHr(context, restingHeartRate.timestamp,
										restingHeartRate.bpm)
								}
								// Moves the marker forward only, so resending an earlier day
								// leaves it unchanged.
								if (rhrDayStart > lastRhrTs) {
									editor.putLong(context.getString(R.string.last_time_coros_rhr_synced), rhrDayStart)
									editor.commit()
								}
							}
						}

						// sync hrv values of the day
						if (hrSync && hrvList != null && SyncSettings.isSyncSource(context, "heart_rate_sync_direction", "coros")) {
							val lastHrvTs = sp.getLong(context.getString(R.string.last_time_coros_hrv_synced), 0L)
							val hrvData = ArrayList<HrvData>()
							val hrvDayStart = Utilities.startOfDay(measureTime)
							val hrvDayEnd = Utilities.endOfDay(measureTime)
							for (hrvIndex in 0 until hrvList.length()) {
								val hrvEntry = hrvList.getJSONObject(hrvIndex)
								val hrv = hrvEntry.getInt("hrv")
								val timestamp: Long = hrvEntry.getLong("timestamp")
								// Entries with an HRV of 0 or less are dropped, and a day left
								// with none sends nothing.
								if (hrv > 0) {
									hrvData.add(HrvData(timestamp, hrv))
								}
							}
							if (hrvData.isNotEmpty()) {
								// The last kept entry's timestamp is taken as the newest and
								// compared with the stored HRV marker.
								val latestHrvTs = hrvData.last().timestamp
								if (autoMode || latestHrvTs > lastHrvTs) {
									// The filtered list goes only to Runalyze; every other
									// destination receives the whole day's list, with autoMode
									// passed to those that accept it.
									val newHrvData = if (autoMode) hrvData else hrvData.filter { it.timestamp > lastHrvTs }
									if (SyncSettings.isSyncDestination(context, "heart_rate_sync_direction", "health_connect")) {
										val client = HealthConnectClient.getOrCreate(context)
										val healthConnectSync = HealthConnectWriter(context)
										healthConnectSync.writeHrv(client, hrvData, null, autoMode)
									}
									if (SyncSettings.isSyncDestination(context, "heart_rate_sync_direction", "intervals_icu")) {
										IntervalsIcuSync.syncHrv(context, hrvDayStart, hrvDayEnd, hrvData)
									}
									if (SyncSettings.isSyncDestination(context, "heart_rate_sync_direction", "runalyze")) {
										RunalyzeSync.storeHrvList(context, newHrvData)
									}
									if (SyncSettings.isSyncDestination(context, "heart_rate_sync_direction", "SURVONMD")) {
										SurvonSync.syncHrvInterval(context, hrvDayStart, hrvData, "coros", autoMode, true)
									}
									if (SyncSettings.isSyncDestination(context, "heart_rate_sync_direction", "Selfloops")) {
										SelfloopsSync.uploadHrvDaily(context, hrvDayStart, hrvDayEnd, hrvData)
									}
									if (SyncSettings.isSyncDestination(context, "heart_rate_sync_direction", "CoachWatts")) {
										CoachWattsSync.syncHrv(context, hrvDayStart, hrvDayEnd, hrvData)
									}
									if (latestHrvTs > lastHrvTs) {
										editor.putLong(context.getString(R.string.last_time_coros_hrv_synced), latestHrvTs)
										editor.commit()
									}
								}
							}
						}

						// Progress is the latest day's midnight, not the sleep or HRV timestamps,
						// and it is updated only after the whole day is processed.
						lastSyncedTs = lastSyncedTs.coerceAtLeast(measureTime)
					}
				}
			}
		} catch (e: Exception) {
			Utilities.log(context, "C exception while processing daily data: ${Utilities.exceptionToString(e)}")
		}
		return lastSyncedTs
	}

	/**
	 * Reads the Coros activities of the period and syncs each of them to the selected destinations.
	 */
	suspend fun syncActivities(
		context: Context, lastEndTime: Long, endTime: Long, store: HealthDataStore,
		fitbitAccessToken: String?, fitbitUserId: String?, stravaToken: String?, fitFileToken: String?,
		smashrunToken: String?, syncSamsungHealth: Boolean, syncGoogleFit: Boolean, syncFitbit: Boolean,
		syncStrava: Boolean, syncFitFileUpload: Boolean, syncSmashrun: Boolean, syncRunalyze: Boolean,
		syncActivityUpload: Boolean, syncHealthConnect: Boolean, syncIntervalsIcu: Boolean,
		syncSelfloops: Boolean, syncCoachWatts: Boolean, syncTrainItAll: Boolean, syncSurvonmd: Boolean,
		syncActivityExport: Boolean, syncActivityPush: Boolean, resync: Boolean): Long {

		// Lists the Coros activities between lastEndTime and endTime, loads each new one from its
		// FIT file, sorts them by start time and runs syncActivity on each. Returns the greatest
		// end time seen, or 0 when the list is unavailable or nothing is found. An exception while
		// building the list discards the activities collected so far and returns 0.
		val json = fetchSportList(context, lastEndTime, endTime) ?: return 0L
		var lastSyncedTs = 0L
		try {
			if ("0000" != json.getString("result")) {
				return 0L
			}
			val data = json.optJSONArray("data")
			val activities = ArrayList<SessionSummary>()
			if (data != null && data.length() > 0) {
				for (index in 0 until data.length()) {
					val activityObject = data.getJSONObject(index)
					// The API gives seconds, e.g. 1000 becomes 1,000,000 ms, so it can be compared
					// with lastEndTime.
					val startTime = activityObject.getLong("startTime") * 1000
					if (!resync && startTime <= lastEndTime) {
						Utilities.logDebug(context, "skip activity with start time " + dateTimeFormat.format(startTime) +
							" prev act sync end time: " + dateTimeFormat.format(lastEndTime))
					} else {
						val labelId = activityObject.getString("labelId")
						// The loop over triathlon items breaks after its first pass, so the
						// entry's FIT file is loaded once whatever the item count, and not at all
						// when the list is empty.
						if (activityObject.has("triathlonItemList")) {
							val itemCount = activityObject.getJSONArray("triathlonItemList").length()
							for (itemIndex in 0 until itemCount) {
								val steps = activityObject.optInt("step")
								val fitUrl = if (activityObject.has("fitUrl")) {
									activityObject.getString("fitUrl")
								} else {
									// mode and subMode are read with getInt only when no fitUrl is
									// present; a missing one throws and ends the whole method
									// through the catch below.
									fetchFitUrl(context, labelId, activityObject.getInt("mode"), activityObject.getInt("subMode"))
								}
								if (!fitUrl.isNullOrEmpty()) {
									for (activity in loadActivitiesFromFit(context, fitUrl)) {
										// The step count is stored in lapCount for every activity
										// parsed from the file, which syncActivity later uses as
										// steps for Google Fit.
										activity.lapCount = steps
										activities.add(activity)
									}
								}
								break
							}
						} else {
							val steps = activityObject.optInt("step")
							val fitUrl = if (activityObject.has("fitUrl")) {
								activityObject.getString("fitUrl")
							} else {
								fetchFitUrl(context, labelId, activityObject.getInt("mode"), activityObject.getInt("subMode"))
							}
							if (!fitUrl.isNullOrEmpty()) {
								for (activity in loadActivitiesFromFit(context, fitUrl)) {
									activity.lapCount = steps
									activities.add(activity)
								}
							}
						}
					}
				}
			}
			Utilities.log(context, "found Coros activity data #${activities.size}")
			if (activities.isEmpty()) {
				return 0L
			}
			if (activities.size > 1) {
				// Ascending start order makes destinations receive the activities chronologically.
				activities.sortWith(compareBy<SessionSummary> { it.startTime })
			}
			for (activity in activities) {
				// The original lastEndTime is passed to every call, so each activity is checked
				// against the same bound and not against the previous one's end.
				syncActivity(context, activity, lastEndTime, store, fitbitAccessToken, fitbitUserId, stravaToken,
					fitFileToken, smashrunToken, syncSamsungHealth, syncGoogleFit, syncFitbit, syncStrava,
					syncFitFileUpload, syncSmashrun, syncRunalyze, syncActivityUpload, syncHealthConnect,
					syncIntervalsIcu, syncSelfloops, syncCoachWatts, syncTrainItAll, syncSurvonmd,
					syncActivityExport, syncActivityPush, resync)
				// The end time counts toward the result even when syncActivity skipped the
				// activity as excluded, so it is not offered again next run.
				val activityEnd = activity.endTime
				if (activityEnd > lastSyncedTs) {
					lastSyncedTs = activityEnd
				}
			}
		} catch (e: Exception) {
			Utilities.log(context, "exception FIT parsing: ${Utilities.exceptionToString(e)}")
		}
		return lastSyncedTs
	}

	/**
	 * Posts the stored refresh token to a backend endpoint and reads a single-line JSON reply with
	 * result and message fields. A result of "0000" sets the token end time 29 days ahead, any
	 * other result sets the connection-error flag, and the stored tokens themselves are not
	 * changed. Returns true only for HTTP 200, and I/O and JSON errors are thrown to the caller.
	 */
	@Throws(IOException::class)
	fun refreshToken(context: Context): Boolean {
		val sp = PreferenceManager.getDefaultSharedPreferences(context)
		val editor = sp.edit()
		val spSecured = Utilities.getSecuredPreferences(context)
		val refreshToken = spSecured.getString(context.getString(R.string.coros_refresh_token), null)
		val builder = Uri.Builder()
			.appendQueryParameter("refresh_token", refreshToken)
		val query = builder.build().encodedQuery
		val url = URL("https://server3.sync-backend.example/coros-refresh-token/?$query")
		val conn = url.openConnection() as HttpURLConnection
		conn.doInput = true
		conn.connectTimeout = 5000
		conn.useCaches = false
		conn.requestMethod = "POST"
		conn.setRequestProperty("Authorization", "CLOUD_AUTH_PLACEHOLDER")
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
		conn.connect()

		var message: String? = null
		val httpresult: Int = conn.responseCode
		// Error statuses return false without setting the connection-error flag.
		if (httpresult >= 400) {
			val estream: InputStream? = conn.errorStream
			val ereader = InputStreamReader(estream)
			val ebuffer = BufferedReader(ereader)
			val estringbuilder = java.lang.StringBuilder()
			var eline: String? = null
			while (ebuffer.readLine().also { eline = it } != null) {
				estringbuilder.append(eline)
			}
			ebuffer.close()
			ereader.close()
			Utilities.log(context, "error with C token refresh: $estringbuilder")
			return false
		}

		val reader = BufferedReader(InputStreamReader(conn.inputStream))
		val line: String? = reader.readLine()
		reader.close()
		// As in requestToken, replies of ten characters or fewer leave the preferences untouched.
		if (line != null && line.length > 10) {
			val json = JSONObject(line)
			val result = json.getString("result")
			message = json.getString("message")
			if ("0000" == result) {
				// token end time is set 29 days ahead
				val expiressInSRounded = System.currentTimeMillis() + 2505600000
				editor.putLong(context.getString(R.string.coros_token_endtime), expiressInSRounded)
			} else {
				editor.putBoolean(context.getString(R.string.coros_connection_error), true)
			}
			editor.commit()
		}

		val responseMessage: String? = conn.responseMessage

		return if (httpresult == 200) {
			Utilities.logDebug(context, "C refresh token request result is ok: $message")
			true
		} else {
			Utilities.log(context, "C refresh token request result is wrong: $httpresult $responseMessage")
			false
		}
	}

	/**
	 * Uploads the first i entries of parallel per-exercise arrays, so each array needs at least i
	 * elements. For each index it builds a FIT file, uploads it and registers the upload id.
	 * Returns 0 without work when no access token is stored, and otherwise the end time of the
	 * last successful index.
	 */
	fun uploadLegacyActivities(
		context: Context, i: Int,
		startTime: LongArray, endTime: LongArray, exerciseType: IntArray,
		count: IntArray, countType: IntArray, duration: LongArray,
		minHR: IntArray, meanHR: IntArray, maxHR: IntArray,
		calorie: FloatArray, distance: FloatArray, meanSpeed: FloatArray,
		maxSpeed: FloatArray, meanCadence: FloatArray, maxCadence: FloatArray,
		meanRPM: FloatArray,
		liveDataListArray: Array<out List<*>>,
		locationDataListArray: Array<out List<*>>): Long {
		val token = getAccessToken(context) ?: return 0L
		var lastSyncedTs = 0L
		for (index in 0 until i) {
			try {
				val sport = FitExporter.sportFromCode(context, exerciseType[index])
				// The sub sport depends on the exercise code, the count and whether the entry has
				// any location points.
				val subSport = FitExporter.subSportFromCode(context, exerciseType[index],
					count[index], locationDataListArray[index].isNotEmpty())
				if (subSport != null) {
					Utilities.logDebug(context, "exercise ${exerciseType[index]} is mapped to Strava sport: ${sport.name} sub sport: ${subSport.name}")
				} else {
					Utilities.logDebug(context, "exercise ${exerciseType[index]} is mapped to Strava sport: ${sport.name}")
				}
				// The arrays are passed by position into createFitFile, so their order has to
				// follow that method's parameter list.
				val fitFile: File? = FitExporter.createFitFile(
					context,
					startTime[index],
					endTime[index],
					sport,
					subSport,
					null,
					"coros",
					count[index],
					countType[index],
					duration[index],
					duration[index],
					minHR[index],
					meanHR[index],
					maxHR[index],
					calorie[index],
					distance[index],
					meanSpeed[index],
					maxSpeed[index],
					meanCadence[index],
					maxCadence[index],
					0f,
					0f,
					0f,
					0f,
					liveDataListArray[index],
					locationDataListArray[index],
					writeFile = true
				)
				val stravaId = if (fitFile == null) null else uploadFitFile(context, token, fitFile)
				if (stravaId == null) {
					// fit file could not be created or upload failed
					continue
				}
				val db = HSDatabase.getInstance(context)
				val record = CorosUploadRegistration(stravaId, startTime[index])
				db.corosUploadDao().insert(record)
				// Overwritten on each success, so the result is the end time of the last
				// successful index in array order, not necessarily the largest one.
				lastSyncedTs = endTime[index]
			} catch (e: Exception) {
				// A failing index is logged and the loop moves on to the next one.
				Utilities.log(context, "exception with SH to Coros activity: ${Utilities.exceptionToString(e)}")
			}
		}
		return lastSyncedTs
	}

	/**
	 * Sends the given token to a backend endpoint and returns the first line of a 200 response, or
	 * null on any error. No explicit connect is needed because reading responseCode opens the
	 * connection.
	 */
	fun retrieveAuthCode(context: Context, token: String): String? {
		try {
			val url = URL("https://server.sync-backend.example/coros-auth-token/?token=$token")
			// Logs only protocol, host and path, so the token in the query string stays out of the
			// log.
			Utilities.log(context, "coros authorization retrieval url: ${url.protocol}://${url.host}${url.path}")
			val conn = url.openConnection() as HttpURLConnection
			conn.connectTimeout = 5000
			conn.useCaches = false
			conn.requestMethod = "GET"
			conn.setRequestProperty("Authorization", "CLOUD_AUTH_2_PLACEHOLDER")
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

			val httpresult: Int = conn.responseCode

			if (httpresult >= 400) {
				val estream: InputStream? = conn.errorStream
				val ereader = InputStreamReader(estream)
				val ebuffer = BufferedReader(ereader)
				val estringbuilder = java.lang.StringBuilder()
				var eline: String? = null
				while (ebuffer.readLine().also { eline = it } != null) {
					estringbuilder.append(eline)
				}
				ebuffer.close()
				ereader.close()
				Utilities.log(context, "error with coros code retrieval: $estringbuilder")
				return null
			}

			if (httpresult == HttpURLConnection.HTTP_OK) {
				val reader = BufferedReader(InputStreamReader(conn.inputStream))
				// token expected
				val line = reader.readLine()
				reader.close()
				Utilities.log(context, "coros cloud auth response received: ${line != null}")
				return line
			} else {
				Utilities.log(context, "unexpected result: $httpresult on coros auth code request")
			}

		} catch (e: Exception) {
			Utilities.log(context, "error with special coros auth code retrieval: $e")
		}
		return null
	}

	/**
	 * Asks Coros for the FIT download URL of one activity, identified by labelId with its mode and
	 * subMode, using the same form-body request as the list queries. Returns the data object's
	 * fitUrl when result is "0000", which is an empty string if the field is missing;
	 * syncActivities treats null and empty alike as no file.
	 */
	fun fetchFitUrl(context: Context, labelId: String?, sportType: Int, subType: Int): String? {
		val sp = PreferenceManager.getDefaultSharedPreferences(context)
		val spSecured = Utilities.getSecuredPreferences(context)
		val corosToken = spSecured.getString(context.getString(R.string.coros_token), null)
		val corosUserId = sp.getString(context.getString(R.string.coros_user_id), null)

		Utilities.log(context, "C query fit url")
		try {
			val conn = URL("https://open.coros.com/v2/coros/sport/detail/fit")
				.openConnection() as HttpURLConnection
			conn.doInput = true
			conn.doOutput = true
			conn.connectTimeout = 10000
			conn.useCaches = false
			conn.requestMethod = "GET"
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
			conn.connect()
			val builder = Uri.Builder()
				.appendQueryParameter("token", corosToken)
				.appendQueryParameter("openId", corosUserId)
				// The unique activity ID
				.appendQueryParameter("labelId", labelId)
				// The activity type.
				.appendQueryParameter("mode", sportType.toString())
				// The activity subtype.
				.appendQueryParameter("subMode", subType.toString())
			val query = builder.build().encodedQuery
			val writer = OutputStreamWriter(conn.outputStream)
			writer.write(query)
			writer.close()

			val httpresult: Int = conn.responseCode

			if (httpresult >= 400) {
				val estream: InputStream? = conn.errorStream
				val ereader = InputStreamReader(estream)
				val ebuffer = BufferedReader(ereader)
				val estringbuilder = java.lang.StringBuilder()
				var eline: String? = null
				while (ebuffer.readLine().also { eline = it } != null) {
					estringbuilder.append(eline)
				}
				ebuffer.close()
				ereader.close()
				Utilities.log(context, "error with C fit url request $estringbuilder")
				return null
			}

			val reader = BufferedReader(InputStreamReader(conn.inputStream))
			val stringBuilder = StringBuilder()
			var line: String? = null
			while (reader.readLine().also { line = it } != null) {
				stringBuilder.append(line)
			}
			reader.close()
			val responseContent: String = stringBuilder.toString()
			val responseMessage: String? = conn.responseMessage
			if (httpresult == HttpURLConnection.HTTP_OK) {
				Utilities.logDebug(context, "C fit url request result is ok: $responseContent")
				val json = JSONObject(responseContent)
				if ("0000" == json.getString("result")) {
					val dataObject = json.optJSONObject("data")
					if (dataObject != null) {
						val url = dataObject.optString("fitUrl")
						return url
					} else {
						return null
					}
				} else {
					return null
				}
			} else {
				Utilities.log(context, "C fit url result is wrong: $httpresult $responseMessage")
			}
		} catch (e: Exception) {
			Utilities.log(context, "C fit url request exception: ${Utilities.exceptionToString(e)}")
		}
		return null
	}

	/**
	 * Returns null until requestToken has stored a token; uploads and the legacy path check for
	 * that null.
	 */
	fun getAccessToken(context: Context): String? {
		val spSecured = Utilities.getSecuredPreferences(context)
		return (spSecured.getString(context.getString(R.string.coros_token), null))
	}

	/**
	 * Runs only while the Coros service is enabled and walks every stored upload registration. A
	 * record is deleted once its status is failed or processed, when data is missing, when the
	 * message is not "OK", or when parsing throws. It is kept while processing, for any other
	 * status value, and when the status request itself returns null, so it is retried on the next
	 * call.
	 */
	fun checkUploadStatuses(context: Context) {
		if (SyncSettings.isServiceEnabled(context, "coros")) {
			val db = HSDatabase.getInstance(context)
			val stravaDao = db.corosUploadDao()

			val stravaDbList = stravaDao.getAll()
			for (record in stravaDbList) {
				val corosId = record.uploadID
				val activityStartTime = Instant.ofEpochMilli(record.activityStartTime)
				val json = fetchUploadStatus(context, corosId)
				Utilities.log(context, "Coros act upload status, act start time $activityStartTime status result: $json")
				if (json != null) {
					try {
						val message = json.optString("message")
						if (message == "OK") {
							val dataObject = json.optJSONObject("data")
							val result = json.optString("result")
							if (dataObject != null) {
								// status -1 = failed, 1 = processing, 2 = processed
								val status = dataObject.optInt("status")
								when (status) {
									-1 -> {
										Utilities.log(context, "coros upload for id $corosId is failed with result: $result")
										stravaDao.delete(record)
									}
									1 -> {
										Utilities.log(context, "coros upload for id $corosId is still processing")
									}
									2 -> {
										Utilities.log(context, "coros upload for id $corosId is processed with result: $result")
										stravaDao.delete(record)
									}
								}
							} else {
								Utilities.log(context, "coros upload act response is empty: $json")
								stravaDao.delete(record)
							}
						} else {
							Utilities.log(context, "coros upload act response is not ok: $json")
							stravaDao.delete(record)
						}
					} catch (e: Exception) {
						Utilities.log(context, "exception while parsing Coros upload status $e")
						stravaDao.delete(record)
					}
				}
			}
		}
	}

	/**
	 * Returns a fixed path in the app cache directory; creating the File object does not create
	 * the file on disk.
	 */
	fun getTempFitFile(context: Context): File? {
		val tmpPath = context.cacheDir
		return try {
			File(tmpPath, "temp_fit_coros.fit")
		} catch (e: Exception) {
			Utilities.log(context, "create fit sync file: exception: $e")
			null
		}
	}

	/**
	 * The assertion depends on getTempFitFile returning a File, which it does unless the
	 * constructor throws.
	 */
	fun deleteTempFitFile(context: Context) {
		val path = getTempFitFile(context)!!
		if (path.exists()) {
			val wasDeleted = path.delete()
			Utilities.log(context, "deleted C fit temp file succeeded: $wasDeleted")
		} else {
			Utilities.log(context, "C fit temp file cannot be deleted, it does not exist")
		}
	}

	/**
	 * Builds an OAuth state value and opens the Coros authorize page in a browser. The state is a
	 * flavor-dependent prefix followed by the stored firebase token. Without that token the state
	 * is replaced entirely, prefix included, by a generated value that is also saved under
	 * coros_auth_token. A Custom Tab pinned to the detected browser is used when one is found, and
	 * a plain VIEW intent otherwise.
	 */
	fun startAuthorization(activity: Activity) {
		val sp = PreferenceManager.getDefaultSharedPreferences(activity)
		val editor = sp.edit()

		val customTabsIntent = CustomTabsIntent.Builder().build()

		// state token for the authorization; a generated one is used when there is no firebase token
		var authToken = if (BuildFlavor.isHMS) {
			"H%20MS"
		} else {
			""
		}
		val firebaseToken = sp.getString(activity.getString(R.string.firebase_token), "")
		authToken += firebaseToken
		// Only a blank or missing firebase token leads to the generated state, which combines a
		// new id with the current time in milliseconds.
		if (firebaseToken.isNullOrBlank()) {
			val tokenId = Utilities.createId()
			authToken = "healthsync_$tokenId" + "${System.currentTimeMillis()}"
			editor.putString(activity.getString(R.string.coros_auth_token), authToken)
			editor.commit()
			Utilities.log(activity, "special token created for coros auth due to missing firebase token")
		}
		val url =
			"https://open.coros.com/oauth2/authorize?response_type=code&client_id=YOUR_COROS_CLIENT_ID&redirect_uri=https://server.sync-backend.example/coros&state=$authToken"
		val packageName = Utilities.getBrowserPackage(activity)
		Utilities.log(activity, "browser package: $packageName")
		// Without a detected browser a plain VIEW intent is tried; if nothing can handle it, a
		// dialog explains that a browser is missing.
		if (packageName == null) {
			try {
				val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
				intent.flags =
					Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
				activity.startActivity(intent)
			}
			catch (e: ActivityNotFoundException) {
				val builder = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
				with(builder) {
					setIcon(R.mipmap.ic_launcher)
					setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
					setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
					setPositiveButton(
						activity.getString(R.string.ok_button_text)
					) { dialog: DialogInterface, _ ->
						handleDialogButton(activity, dialog)
					}
					// show the alert
					show()
				}
			}
		}
		else {
			// NO_HISTORY keeps the authorization page off the back stack, and NEW_TASK starts it
			// in its own task.
			customTabsIntent.intent.setPackage(packageName)
			customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
			customTabsIntent.launchUrl(activity, Uri.parse(url))
		}
	}

	/**
	 * The cast holds because the dialog comes from android.app.AlertDialog.Builder in
	 * startAuthorization.
	 */
	private fun handleDialogButton(activity: Activity, dialog: DialogInterface) {
		Utilities.closeDialog(activity, dialog as AlertDialog)
	}
}
