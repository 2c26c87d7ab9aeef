package nl.tornebex.healthsync.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.Log
import androidx.browser.customtabs.CustomTabsClient
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.work.WorkManager
import app.health.db.HealthSyncLogHelper
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Scope
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.SyncScheduler
import nl.tornebex.healthsync.data.LiveData
import nl.tornebex.healthsync.data.LocationData
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The app's shared helpers: its log, its preference stores, local day boundaries, device and app
 * facts, browser and dialog helpers, and the Samsung live-data blobs. Callers name one concept in
 * several ways; each concept has one body and the other names call it.
 */
class Utilities {

    companion object {

        private const val TAG = "HealthSync"

        // The log lives in the DailyLogData table of the HealthSyncLog database.
        private const val LOG_TABLE = "DailyLogData"
        private const val LOG_TIME = "time"
        private const val LOG_DESCRIPTION = "description"
        private const val LOG_ENCRYPTED = "encrypted"

        /** Log lines older than this many days are removed. */
        private const val LOG_RETENTION_DAYS = 7

        /** The old rows are removed at most once an hour while logging. */
        private const val LOG_PURGE_INTERVAL = 60 * 60 * 1000L

        /** The key of the log's AES key in the secure preferences. */
        private const val LOG_KEY = "log_encryption_key"

        /** The secure store: a private preference file apart from the default preferences. */
        private const val SECURE_PREFERENCES = "secure_preferences"

        private const val AUTOMATIC_SYNC_KEY = "automatic_sync"

        /** Data older than the start of the day this many days back counts as historical. */
        private const val HISTORICAL_SYNC_DAYS = 2

        /** The oldest day that a sync of detailed data goes back to. */
        private const val MINIMUM_START_DAYS = 25

        /** A sleep period shorter than this that starts and ends in daytime is a short day sleep. */
        private const val SHORT_SLEEP_MILLIS = 3 * 60 * 60 * 1000L
        private const val DAYTIME_START_HOUR = 9
        private const val DAYTIME_END_HOUR = 21

        private const val NOTIFICATION_CHANNEL_ID = "notfication_messages_channel_id"
        private const val BACKEND_URL = "https://backend.example/"
        private const val DRIVE_FILE_SCOPE = "https://www.googleapis.com/auth/drive.file"
        private val FIT_SCOPES = arrayOf(
            "https://www.googleapis.com/auth/fitness.activity.write",
            "https://www.googleapis.com/auth/fitness.body.write",
            "https://www.googleapis.com/auth/fitness.location.write",
            "https://www.googleapis.com/auth/fitness.nutrition.write",
            "https://www.googleapis.com/auth/fitness.sleep.write"
        )

        private val logTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        private val random = SecureRandom()

        @Volatile
        private var databaseHelper: HealthSyncLogHelper? = null
        @Volatile
        private var databaseContext: Context? = null
        @Volatile
        private var lastLogPurge = 0L

        // ---- the log ----

        /**
         * Adds a time-stamped line to the app's log. Once log encryption is set up the line is
         * stored encrypted. A failing write only goes to logcat.
         */
        fun writeLog(context: Context, message: String) {
            Log.d(TAG, message)
            try {
                val now = System.currentTimeMillis()
                val key = logKey(context)
                val values = ContentValues()
                values.put(LOG_TIME, now)
                values.put(LOG_ENCRYPTED, if (key != null) 1 else 0)
                values.put(LOG_DESCRIPTION, if (key != null) encrypt(key, message) else message)
                getDatabaseHelper(context).writableDatabase.insert(LOG_TABLE, null, values)
                if (now - lastLogPurge > LOG_PURGE_INTERVAL) {
                    lastLogPurge = now
                    purgeLog(context)
                }
            } catch (e: Exception) {
                Log.w(TAG, "log write failed: $e")
            }
        }

        /** Adds the line only when the flag is set. */
        fun writeLog(context: Context, enabled: Boolean, message: String) {
            if (enabled) writeLog(context, message)
        }

        fun log(context: Context, message: String) = writeLog(context, message)
        fun logDebug(context: Context, message: String) = writeLog(context, message)
        fun logMessage(context: Context, message: String) = writeLog(context, message)
        fun logInfo(context: Context, message: String) = writeLog(context, message)
        fun writeDebugLog(context: Context, message: String) = writeLog(context, message)
        fun logWarning(context: Context, message: String) = writeLog(context, message)
        fun logError(context: Context, message: String) = writeLog(context, message)
        fun debugLog(context: Context, message: String) = writeLog(context, message)
        fun logDetail(context: Context, message: String) = writeLog(context, message)
        fun logSync(context: Context, message: String) = writeLog(context, message)
        fun logEvent(context: Context, message: String) = writeLog(context, message)
        fun writeSyncLog(context: Context, message: String) = writeLog(context, message)
        fun logDebugInfo(context: Context, message: String) = writeLog(context, message)
        fun logSummary(context: Context, message: String) = writeLog(context, message)
        fun detailedLog(context: Context, message: String) = writeLog(context, message)
        fun logDebugMessage(context: Context, message: String) = writeLog(context, message)
        fun log2(context: Context, message: String) = writeLog(context, message)
        fun logToFile(context: Context, message: String) = writeLog(context, message)
        fun writeDetailedLog(context: Context, message: String) = writeLog(context, message)
        fun writeVerboseLog(context: Context, message: String) = writeLog(context, message)
        fun logImportant(context: Context, message: String) = writeLog(context, message)
        fun logActivitySync(context: Context, message: String) = writeLog(context, message)
        fun logVerbose(context: Context, message: String) = writeLog(context, message)
        fun writeDetailLog(context: Context, message: String) = writeLog(context, message)

        fun logWarning(context: Context, enabled: Boolean, message: String) = writeLog(context, enabled, message)
        fun logSync(context: Context, enabled: Boolean, message: String) = writeLog(context, enabled, message)
        fun writeSyncLog(context: Context, enabled: Boolean, message: String) = writeLog(context, enabled, message)
        fun logMessageIf(context: Context, enabled: Boolean, message: String) = writeLog(context, enabled, message)
        fun logConditional(context: Context, enabled: Boolean, message: String) = writeLog(context, enabled, message)
        fun logSuccess(context: Context, enabled: Boolean, message: String) = writeLog(context, enabled, message)
        fun logWithFlag(context: Context, enabled: Boolean, message: String) = writeLog(context, enabled, message)
        fun writeSyncInfo(context: Context, enabled: Boolean, message: String) = writeLog(context, enabled, message)

        /** The logging functions reached as one object. */
        val logger: Companion
            get() = this

        /** Logs a purchase without its token. */
        fun logPurchase(context: Context, productId: String?, orderId: String?, token: String?) {
            writeLog(context, "purchase: $productId order: $orderId token present: ${!token.isNullOrEmpty()}")
        }

        /**
         * The log as it is submitted: a header with app and device facts, then every line since
         * the start of yesterday, oldest first.
         */
        fun getLogHeader(context: Context): String {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val s = StringBuilder()
            s.append("app version: ").append(getAppVersionCode(context))
                .append(" store: ").append(getAppStore(context))
                .append(" device: ").append(getDeviceModel())
                .append(" os: ").append(getOsVersion()).append('\n')
            s.append("first sync day: ").append(prefs.getLong(context.getString(R.string.first_sync_day), 0L))
                .append(" unlimited: ").append(prefs.getBoolean(context.getString(R.string.unlimited_usage), false))
                .append(" sync interval: ").append(getSyncIntervalMinutes(context)).append('\n')
            s.append('\n')
            val key = logKey(context)
            val cursor = getDatabaseHelper(context).readableDatabase.query(
                LOG_TABLE, arrayOf(LOG_TIME, LOG_ENCRYPTED, LOG_DESCRIPTION),
                "$LOG_TIME >= ?", arrayOf(startOfDayDaysAgo(1).toString()),
                null, null, "$LOG_TIME ASC, _id ASC"
            )
            cursor.use {
                while (it.moveToNext()) {
                    val time = Instant.ofEpochMilli(it.getLong(0)).atZone(ZoneId.systemDefault())
                    val text = it.getString(2) ?: ""
                    val line = if (it.getInt(1) == 1) {
                        if (key != null) decrypt(key, text) else "(encrypted line without key)"
                    } else text
                    s.append(logTimeFormatter.format(time)).append(": ").append(line).append('\n')
                }
            }
            return s.toString()
        }

        /** Trims the log to the lines it keeps, before it is collected. */
        fun prepareSyncLog(context: Context) {
            purgeLog(context)
        }

        /** Old lines go on app updates too. */
        fun cleanupOldData(context: Context) {
            purgeLog(context)
        }

        private fun purgeLog(context: Context) {
            val cutoff = startOfDayDaysAgo(LOG_RETENTION_DAYS)
            getDatabaseHelper(context).writableDatabase.delete(LOG_TABLE, "$LOG_TIME < ?", arrayOf(cutoff.toString()))
        }

        /** Writes the sync state and the activity filter into the log that is about to be sent. */
        fun prepareSyncState(context: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            writeLog(
                context,
                "sync state: last synced: " + prefs.getLong(context.getString(R.string.last_time_synced), 0L) +
                        " worker last run: " + prefs.getLong(context.getString(R.string.sync_worker_last_time_invoked), 0L) +
                        " last run asap: " + prefs.getLong(context.getString(R.string.last_time_run_asap), 0L) +
                        " standby bucket: " + prefs.getInt(context.getString(R.string.last_standby_bucket), 0) +
                        " automatic sync: " + isAutomaticSyncEnabled(context) +
                        " historical only: " + prefs.getBoolean(context.getString(R.string.pref_only_sync_historical_data_key), false)
            )
            writeLog(context, "filter: " + SyncFilterSettings(context))
        }

        /** A failed submission drops the log submissions still queued, so they don't pile up. */
        fun clearPending(context: Context) {
            WorkManager.getInstance(context).cancelAllWorkByTag("nl.tornebex.healthsync.MessageWorker")
        }

        /** The installation that sends the log. */
        @SuppressLint("HardwareIds")
        fun getPrefsKeyA(context: Context): String {
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }

        /** The verification key stored for this app version. */
        fun getPrefsKeyB(context: Context): String {
            return getEncryptedPreferences(context).getString(context.getString(R.string.verification_key), null)
                ?: getVerificationKey(context)
        }

        /** Sends a log to the app's server; true when the server took it. */
        fun submitLog(subject: String, body: String, keyA: String, keyB: String): Boolean {
            return post(
                BACKEND_URL + "log-message/?subject=" + encode(subject) + "&id=" + encode(keyA) + "&key=" + encode(keyB),
                body
            )
        }

        /** From now on log lines are stored encrypted with a key kept in the secure preferences. */
        fun initLogEncryption(context: Context) {
            val securePrefs = getEncryptedPreferences(context)
            if (securePrefs.getString(LOG_KEY, null) == null) {
                val generator = KeyGenerator.getInstance("AES")
                generator.init(256)
                securePrefs.edit().putString(LOG_KEY, Base64.encodeToString(generator.generateKey().encoded, Base64.NO_WRAP)).commit()
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.log_encryption_initialized), true).apply()
        }

        private fun logKey(context: Context): SecretKeySpec? {
            val encoded = getEncryptedPreferences(context).getString(LOG_KEY, null) ?: return null
            return SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES")
        }

        private fun encrypt(key: SecretKeySpec, text: String): String {
            val iv = ByteArray(12)
            random.nextBytes(iv)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        }

        private fun decrypt(key: SecretKeySpec, text: String): String {
            return try {
                val bytes = Base64.decode(text, Base64.NO_WRAP)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
                String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
            } catch (e: Exception) {
                "(unreadable line)"
            }
        }

        /** The HealthSyncLog database, which holds the log and the connection settings tables. */
        fun getDatabaseHelper(context: Context): HealthSyncLogHelper {
            val appContext = context.applicationContext ?: context
            synchronized(this) {
                val helper = databaseHelper
                if (helper != null && databaseContext === appContext) return helper
                helper?.close()
                return HealthSyncLogHelper(appContext).also {
                    databaseHelper = it
                    databaseContext = appContext
                }
            }
        }

        // ---- exception text ----

        /** The exception with its stack trace. */
        fun stackTraceString(t: Throwable?): String {
            if (t == null) return "null"
            val writer = StringWriter()
            t.printStackTrace(PrintWriter(writer))
            return writer.toString()
        }

        fun exceptionToString(t: Throwable?) = stackTraceString(t)
        fun getStackTraceText(t: Throwable?) = stackTraceString(t)
        fun stackTraceOf(t: Throwable?) = stackTraceString(t)
        fun describeException(t: Throwable?) = stackTraceString(t)
        fun getStackTraceString(t: Throwable?) = stackTraceString(t)
        fun getExceptionDetails(t: Throwable?) = stackTraceString(t)
        fun getExceptionText(t: Throwable?) = stackTraceString(t)
        fun describe(t: Throwable?) = stackTraceString(t)
        fun describeError(t: Throwable?) = stackTraceString(t)
        fun stackTraceText(t: Throwable?) = stackTraceString(t)

        // ---- preference stores ----

        /** The store for tokens, keys and licence flags, apart from the default preferences. */
        fun getEncryptedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(SECURE_PREFERENCES, Context.MODE_PRIVATE)
        }

        fun getSecurePreferences(context: Context) = getEncryptedPreferences(context)
        fun getTokenPreferences(context: Context) = getEncryptedPreferences(context)
        fun getSyncPreferences(context: Context) = getEncryptedPreferences(context)
        fun appPreferences(context: Context) = getEncryptedPreferences(context)
        fun getCredentialPreferences(context: Context) = getEncryptedPreferences(context)
        fun getPrefs(context: Context) = getEncryptedPreferences(context)
        fun getSecuredPreferences(context: Context) = getEncryptedPreferences(context)
        fun getGeneralPreferences(context: Context) = getEncryptedPreferences(context)
        fun encryptedPrefs(context: Context) = getEncryptedPreferences(context)
        fun getDexcomPreferences(context: Context) = getEncryptedPreferences(context)
        fun getAppPreferences(context: Context) = getEncryptedPreferences(context)
        fun getConcept2Preferences(context: Context) = getEncryptedPreferences(context)
        fun getEncryptedSharedPreferences(context: Context) = getEncryptedPreferences(context)
        fun getOuraPreferences(context: Context) = getEncryptedPreferences(context)
        fun getPrivatePreferences(context: Context) = getEncryptedPreferences(context)
        fun getRidePreferences(context: Context) = getEncryptedPreferences(context)
        fun getSlimPreferences(context: Context) = getEncryptedPreferences(context)
        fun preferences(context: Context) = getEncryptedPreferences(context)
        fun sharedPreferences(context: Context) = getEncryptedPreferences(context)

        // ---- browser and dialogs ----

        /**
         * Exchanges an authorisation code at the backend's token relay `/<relay>-token/`: its JSON answer, or null
         * (logged) when the relay refuses. A failed connection throws to the caller.
         */
        fun requestRelayToken(context: Context, relay: String, authKey: String, code: String, service: String): JSONObject? {
            val url = URL("https://backend.example/$relay-token/?" +
                    Uri.Builder().appendQueryParameter("code", code).build().encodedQuery)
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 4000
                connection.requestMethod = "POST"
                connection.setRequestProperty("Authorization", authKey)
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                if (connection.responseCode != 200) {
                    log(context, "$service token request failed: ${connection.responseCode}")
                    return null
                }
                return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                connection.disconnect()
            }
        }

        /** The browser that serves custom tabs, or null when there is none. */
        fun getBrowserPackage(activity: Activity): String? {
            return CustomTabsClient.getPackageName(activity, null)
        }

        fun getCustomTabsPackage(activity: Activity) = getBrowserPackage(activity)
        fun getCustomTabsPackageName(activity: Activity) = getBrowserPackage(activity)
        fun findBrowserPackage(activity: Activity) = getBrowserPackage(activity)
        fun preferredBrowserPackage(activity: Activity) = getBrowserPackage(activity)

        /** Closes the "no browser" dialog and opens the store page of a browser. */
        fun openPlayStoreForBrowser(activity: Activity, dialog: DialogInterface) {
            dismissDialog(activity, dialog)
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.android.chrome")))
            } catch (e: ActivityNotFoundException) {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")))
                } catch (e2: ActivityNotFoundException) {
                    writeLog(activity, "no store or browser to install a browser from")
                }
            }
        }

        fun handleBrowserMissing(activity: Activity, dialog: DialogInterface) = openPlayStoreForBrowser(activity, dialog)
        fun showBrowserDialog(activity: Activity, dialog: DialogInterface) = openPlayStoreForBrowser(activity, dialog)

        /** Closes a dialog unless its activity is already going away. */
        fun dismissDialog(activity: Activity, dialog: DialogInterface) {
            if (!activity.isFinishing) {
                dialog.dismiss()
            }
        }

        fun closeDialog(activity: Activity, dialog: DialogInterface) = dismissDialog(activity, dialog)
        fun dismissAlertDialog(activity: Activity, dialog: DialogInterface) = dismissDialog(activity, dialog)
        fun handleAlertButton(activity: Activity, dialog: DialogInterface) = dismissDialog(activity, dialog)
        fun showDialog(activity: Activity, dialog: DialogInterface) = dismissDialog(activity, dialog)

        // ---- Google account ----

        /** Starts the Google sign-in for Google Fit, with Drive access when asked. */
        fun handleGoogleIconClick(activity: Activity, withDrive: Boolean) {
            val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
            builder.requestScopes(Scope(FIT_SCOPES[0]), *FIT_SCOPES.drop(1).map { Scope(it) }.toTypedArray())
            if (withDrive) builder.requestScopes(Scope(DRIVE_FILE_SCOPE))
            activity.startActivityForResult(GoogleSignIn.getClient(activity, builder.build()).signInIntent, 1)
        }

        /** Revokes the Google account's access; Google Fit and Google Drive share that account. */
        fun deauthorizeGoogle(activity: Activity) {
            GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).revokeAccess()
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.google_fit_authorized), false)
                .putBoolean(activity.getString(R.string.google_drive_authorized), false)
                .putBoolean(activity.getString(R.string.google_account_initialized), false)
                .commit()
            writeLog(activity, "google account access revoked")
        }

        fun getGoogleAccountName(context: Context): String? {
            return GoogleSignIn.getLastSignedInAccount(context)?.email
        }

        fun hasGoogleDriveAccess(context: Context, logResult: Boolean = true): Boolean {
            val account = GoogleSignIn.getLastSignedInAccount(context)
            val access = account != null && GoogleSignIn.hasPermissions(account, Scope(DRIVE_FILE_SCOPE))
            writeLog(context, logResult, "google drive access: $access")
            return access
        }

        fun hasGoogleFitPermissions(context: Context): Boolean {
            val account = GoogleSignIn.getLastSignedInAccount(context) ?: return false
            return GoogleSignIn.hasPermissions(account, *FIT_SCOPES.map { Scope(it) }.toTypedArray())
        }

        /** Whether Google Drive was authorized; the default answers when that was never stored. */
        fun isGoogleDriveUsed(context: Context, default: Boolean): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.google_drive_authorized), default)
        }

        fun isGmsUpToDate(context: Context): Boolean {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }

        /**
         * A Samsung Health connection error that the user can mend (the app missing, too old or
         * switched off) opens the app's store page.
         */
        fun showConnectionErrorResolution(error: HealthConnectionErrorResult, activity: Activity) {
            if (!error.hasResolution()) return
            writeLog(activity, "samsung health connection error: " + error.errorCode)
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sec.android.app.shealth")))
            } catch (e: ActivityNotFoundException) {
                writeLog(activity, "no store to resolve the samsung health connection error")
            }
        }

        // ---- day boundaries, in the device's time zone ----

        private fun zone(): ZoneId = ZoneId.systemDefault()

        private fun localDate(time: Long): LocalDate = Instant.ofEpochMilli(time).atZone(zone()).toLocalDate()

        private fun millis(date: LocalDate): Long = date.atStartOfDay(zone()).toInstant().toEpochMilli()

        /** Local midnight at the start of the day that holds the time. */
        fun startOfDay(time: Long): Long = millis(localDate(time))

        fun getStartOfDay(time: Long) = startOfDay(time)
        fun dayStart(time: Long) = startOfDay(time)
        fun getDayStart(time: Long) = startOfDay(time)
        fun toStartOfDay(time: Long) = startOfDay(time)
        fun StartOfDay(time: Long) = startOfDay(time)
        fun getDayStartTime(time: Long) = startOfDay(time)
        fun getFetchStartTime(time: Long) = startOfDay(time)
        fun toRequestStartTime(time: Long) = startOfDay(time)

        /** The end of the day that holds the time: the next local midnight, itself not in the day. */
        fun endOfDay(time: Long): Long = millis(localDate(time).plusDays(1))

        fun getEndOfDay(time: Long) = endOfDay(time)
        fun getDayEnd(time: Long) = endOfDay(time)
        fun dayEnd(time: Long) = endOfDay(time)
        fun EndOfDay(time: Long) = endOfDay(time)
        fun getDayEndTime(time: Long) = endOfDay(time)
        fun toRequestEndTime(time: Long) = endOfDay(time)
        fun nextDay(time: Long) = endOfDay(time)
        fun getNextDay(time: Long) = endOfDay(time)
        fun nextDayStart(time: Long) = endOfDay(time)
        fun getStartOfNextDay(time: Long) = endOfDay(time)
        fun addOneDay(time: Long) = endOfDay(time)
        fun getIntervalEnd(time: Long) = endOfDay(time)

        fun getMillisToEndOfDay(time: Long): Long = endOfDay(time) - time

        /** Monday midnight of the week that holds the time. */
        fun startOfWeek(time: Long): Long = millis(localDate(time).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)))

        fun getWeekStart(time: Long) = startOfWeek(time)
        fun getStartOfWeek(time: Long) = startOfWeek(time)
        fun weekStart() = startOfWeek(System.currentTimeMillis())

        fun startOfMonth(time: Long): Long = millis(localDate(time).withDayOfMonth(1))

        fun getMonthStart(time: Long) = startOfMonth(time)
        fun getStartOfMonth(time: Long) = startOfMonth(time)
        fun monthStart() = startOfMonth(System.currentTimeMillis())

        fun startOfPreviousMonth(time: Long): Long = millis(localDate(time).withDayOfMonth(1).minusMonths(1))

        fun previousMonthStart(time: Long) = startOfPreviousMonth(time)
        fun getPreviousMonth(time: Long) = startOfPreviousMonth(time)
        fun getStartOfPreviousMonth(time: Long) = startOfPreviousMonth(time)

        /** Local midnight of the day the given number of days before today. */
        fun startOfDayDaysAgo(days: Int): Long = millis(LocalDate.now(zone()).minusDays(days.toLong()))

        fun startOfToday() = startOfDayDaysAgo(0)
        fun getStartOfToday() = startOfDayDaysAgo(0)
        fun todayStart() = startOfDayDaysAgo(0)
        fun getTodayStartMillis() = startOfDayDaysAgo(0)
        fun yesterdayStart() = startOfDayDaysAgo(1)
        fun getYesterdayStartMillis() = startOfDayDaysAgo(1)

        /** A first sync starts yesterday. */
        fun defaultStartTime() = startOfDayDaysAgo(1)

        /** A sync of detailed data never starts before this. */
        fun minimumStartTime() = startOfDayDaysAgo(MINIMUM_START_DAYS)

        /** Data before this is historical: regular syncs leave it and historical syncs take it. */
        fun getHistoricalSyncEndTime() = startOfDayDaysAgo(HISTORICAL_SYNC_DAYS)

        fun getHistoricalSyncDay() = getHistoricalSyncEndTime()
        fun getHistoricalSyncTime() = getHistoricalSyncEndTime()
        fun getSyncBoundaryTime() = getHistoricalSyncEndTime()
        fun getHistoricSyncEndTime() = getHistoricalSyncEndTime()
        fun getHistoricalActivitySyncEndTime() = getHistoricalSyncEndTime()
        fun historicalCutoff() = getHistoricalSyncEndTime()

        /** Now minus the given number of calendar days, at the same local time of day. */
        fun daysAgo(days: Int): Long = ZonedDateTime.now(zone()).minusDays(days.toLong()).toInstant().toEpochMilli()

        fun getTimeDaysAgo(days: Int) = daysAgo(days)
        fun daysAgoInMillis(days: Int) = daysAgo(days)
        fun daysAgoMillis(days: Int) = daysAgo(days)
        fun lookbackMillis(days: Int) = daysAgo(days)
        fun pastTimeMillis(days: Int) = daysAgo(days)
        fun getReferenceTime(days: Int) = daysAgo(days)
        fun getThresholdTime(days: Int = 1) = daysAgo(days)

        /** The product price is asked again once a day. */
        fun priceCheckThreshold() = daysAgo(1)

        /** A subscription seen within the last day is not yet reported missing. */
        fun ignoreWindowMillis() = daysAgo(1)

        fun now(): Long = System.currentTimeMillis()

        fun currentTime() = now()
        fun getCurrentTime() = now()
        fun currentTimeMillis() = now()
        fun getTimeMillis() = now()
        fun syncTimestamp() = now()

        /** Whether the day of periodStart is done once time is reached: time falls before its end. */
        fun isDue(periodStart: Long, time: Long): Boolean = time < endOfDay(periodStart)

        fun isBefore(periodStart: Long, time: Long) = isDue(periodStart, time)
        fun isInRange(periodStart: Long, time: Long) = isDue(periodStart, time)

        fun isSameDay(time1: Long, time2: Long): Boolean = localDate(time1) == localDate(time2)

        /** Two times less than a second apart count as the same. */
        fun isSameTime(time1: Long, time2: Long): Boolean = Math.abs(time1 - time2) < 1000L

        /**
         * Whether time lies at or after reference, however far ahead: FatSecret moves such a meal time back to
         * reference (ten or five minutes before now), as Health Connect takes no time in the future.
         */
        fun tenMinutesAhead(time: Long, reference: Long): Boolean = time >= reference

        /** The local day as days since 1970-01-01. */
        fun getDay(time: Long): Long = localDate(time).toEpochDay()

        fun getDayNumber(): Int = LocalDate.now(zone()).toEpochDay().toInt()

        fun getCurrentDayNumber() = getDayNumber()

        /** Milliseconds since the epoch of an ISO 8601 date-time; one without an offset is local time. */
        fun isoDateTimeToMillis(text: String): Long {
            return try {
                OffsetDateTime.parse(text).toInstant().toEpochMilli()
            } catch (e: Exception) {
                LocalDateTime.parse(text).atZone(zone()).toInstant().toEpochMilli()
            }
        }

        fun parseIsoTime(text: String) = isoDateTimeToMillis(text)

        /** The device zone's offset from UTC at that time, in milliseconds. */
        fun zoneOffsetAt(time: Long): Long = zone().rules.getOffset(Instant.ofEpochMilli(time)).totalSeconds * 1000L

        fun getTimeZoneOffset(time: Long) = zoneOffsetAt(time)

        // ---- sync settings and state ----

        /** The sync interval in minutes from the sync frequency setting. */
        fun getSyncIntervalMinutes(context: Context): Int {
            val value = PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.pref_sync_frequency_key),
                context.getString(R.string.pref_sync_frequency_default)
            )
            return value?.toIntOrNull() ?: context.getString(R.string.pref_sync_frequency_default).toInt()
        }

        fun getSyncInterval(context: Context): Long = getSyncIntervalMinutes(context) * 60 * 1000L

        /** A last sync older than two intervals is overdue. */
        fun getMaxAge(context: Context): Long = 2 * getSyncInterval(context)

        fun isAutomaticSyncEnabled(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AUTOMATIC_SYNC_KEY, true)
        }

        fun setAutomaticSync(context: Context, enabled: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(AUTOMATIC_SYNC_KEY, enabled).apply()
            writeLog(context, "automatic sync: $enabled")
        }

        /** A sync now in the foreground service; otherwise the start decides between service and work. */
        fun startSync(context: Context, foreground: Boolean) {
            if (foreground) {
                SyncScheduler.startSyncService(context)
            } else {
                SyncScheduler.scheduleOnStartup(context)
            }
        }

        /** The last sync is overdue: a sync runs now. */
        fun runAutomaticSync(context: Context) {
            writeLog(context, "run automatic sync")
            startSync(context, true)
        }

        /**
         * The periodic work starts anew with the current interval: with schedule its first run
         * comes at once, else after one interval. resetProgressAndSchedule first clears the markers
         * of the runs so far, so the next start schedules afresh.
         */
        fun rescheduleSync(context: Context, schedule: Boolean, resetProgressAndSchedule: Boolean) {
            if (resetProgressAndSchedule) {
                resetSyncState(context, false)
            }
            SyncScheduler.enqueueSyncWork(
                context, getSyncIntervalMinutes(context), true, false,
                if (schedule) 0L else getSyncInterval(context)
            )
        }

        /** How a sync runs: the foreground service (SYNC_TYPE_FOREGROUND) or the periodic work. */
        const val SYNC_TYPE_WORK = 0
        const val SYNC_TYPE_FOREGROUND = 1

        /** As the start decides it: the Huawei health kit in use needs the foreground service. */
        fun getSyncType(context: Context): Int {
            val restApi = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.huawei_health_rest_api), true)
            return if (ConnectionChecker.isConnected(context) && (!restApi || HuaweiHealthHelper.requiresForegroundSync(context))) {
                SYNC_TYPE_FOREGROUND
            } else {
                SYNC_TYPE_WORK
            }
        }

        /**
         * A type 2 warning tells that this app version may no longer run: it is stored and
         * answered true, so the caller runs a last sync and stops automatic sync.
         */
        fun shouldShowWarning(context: Context, type: Int): Boolean {
            if (type < 2) return false
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.app_not_allowed_to_run), true).apply()
            return true
        }

        /** A changed push token is unknown to the server until sendFirebaseToken has sent it. */
        fun setTokenChanged(context: Context, changed: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.fcm_token_received_by_server), !changed).apply()
        }

        /** Sends the push token to the app's server when the server doesn't have it yet. */
        fun sendFirebaseToken(context: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val token = prefs.getString(context.getString(R.string.firebase_token), null)
            if (token.isNullOrBlank() || prefs.getBoolean(context.getString(R.string.fcm_token_received_by_server), false)) {
                return
            }
            val sent = post(BACKEND_URL + "fcm-token/?token=" + encode(token) + "&id=" + encode(getPrefsKeyA(context)), "")
            writeLog(context, "fcm token sent: $sent")
            if (sent) {
                prefs.edit().putBoolean(context.getString(R.string.fcm_token_received_by_server), true).apply()
            }
        }

        /** Whether a sleep period is synced: short day sleep is left out when the setting says so. */
        fun shouldSyncSleep(context: Context, startTime: Long, endTime: Long): Boolean {
            val setting = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_short_sleep_periods_key), "1")
            if (setting != "2") return true
            val start = Instant.ofEpochMilli(startTime).atZone(zone())
            val end = Instant.ofEpochMilli(endTime).atZone(zone())
            val shortDaySleep = endTime - startTime < SHORT_SLEEP_MILLIS &&
                    start.toLocalDate() == end.toLocalDate() &&
                    start.hour >= DAYTIME_START_HOUR && end.hour < DAYTIME_END_HOUR
            return !shortDaySleep
        }

        fun isSyncEnabledForPeriod(context: Context, startTime: Long, endTime: Long) = shouldSyncSleep(context, startTime, endTime)
        fun isSleepOnSyncDay(context: Context, startTime: Long, endTime: Long) = shouldSyncSleep(context, startTime, endTime)
        fun isSyncPending(context: Context, startTime: Long, endTime: Long) = shouldSyncSleep(context, startTime, endTime)
        fun isValidPeriod(context: Context, startTime: Long, endTime: Long) = shouldSyncSleep(context, startTime, endTime)

        /** Weight goes to Huawei Health again later when the screen went off during a weight sync. */
        fun isHuaweiHealthAutoResyncEnabled(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.hh_weight_screen_turned_off_while_syncing), false)
        }

        /** A historical import is running. */
        fun isImportMode(): Boolean {
            return SyncStatusHolder.INSTANCE.syncStatus.value == SyncStatusEnum.ACTIVE_HISTORICAL
        }

        /** The first sync day, from which the trial counts. */
        fun setFirstSyncTime(context: Context, time: Long) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(context.getString(R.string.first_sync_day), time).commit()
            writeLog(context, "first sync day set to: $time")
        }

        fun setSyncStartTime(context: Context, time: Long) = setFirstSyncTime(context, time)

        /** The first sync day, or the install time when no sync has run yet. */
        fun getInstallTime(context: Context): Long {
            return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(context.getString(R.string.first_sync_day), packageInfo(context)?.firstInstallTime ?: System.currentTimeMillis())
        }

        fun startTime(context: Context) = getInstallTime(context)

        /** An update that the user wasn't told about stays flagged as required. */
        fun setUpdateNotified(context: Context, notified: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.app_update_required), !notified).apply()
        }

        /** Clears the markers of runs that ended with the old process. */
        fun resetSyncState(context: Context, resetHistoricalSync: Boolean) {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.putBoolean(context.getString(R.string.tried_workmanager), false)
            editor.putBoolean(context.getString(R.string.initialization_running), false)
            editor.putBoolean(context.getString(R.string.sh_permission_check_running), false)
            if (resetHistoricalSync) {
                editor.putBoolean(context.getString(R.string.active_historical_data_sync), false)
            }
            editor.commit()
        }

        /** Stores where the app came from and sets up its notification channel. */
        fun initializeApp(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.current_app_store), getAppStore(context)).apply()
            updateNotifications(context)
        }

        fun initialize(context: Context) = initializeApp(context)

        /** The channel that the app's notifications are posted to. */
        fun updateNotifications(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.generic_notification_title),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
            }
        }

        /** Leaves the Withings connection: its stored settings and tokens. */
        fun clearWithingsState(context: Context) {
            getDatabaseHelper(context).writableDatabase.delete("WithingsConnectionSettings", null, null)
            getEncryptedPreferences(context).edit()
                .remove(context.getString(R.string.withings_token))
                .remove(context.getString(R.string.withings_refresh_token))
                .commit()
            writeLog(context, "withings connection cleared")
        }

        // ---- purchases ----

        /** Tells the app's server about a purchase; the server's receipt is stored. */
        fun sendPurchaseToServer(context: Context, sku: String, orderId: String?, token: String?) {
            val sent = post(
                BACKEND_URL + "purchase/?sku=" + encode(sku) + "&orderId=" + encode(orderId ?: "") +
                        "&token=" + encode(token ?: "") + "&id=" + encode(getPrefsKeyA(context)), ""
            )
            writeLog(context, "purchase sent to server: $sent")
            if (sent) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(context.getString(R.string.iap_received_by_server), true).apply()
            }
        }

        /**
         * Asks the app's server about an order that the store didn't report, once a day. An order
         * that the server doesn't know or has refunded is dropped with its unlimited usage.
         */
        fun checkOrder(context: Context, orderId: String, sku: String) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            if (prefs.getLong(context.getString(R.string.last_time_order_checked), 0L) >= daysAgo(1)) return
            prefs.edit().putLong(context.getString(R.string.last_time_order_checked), System.currentTimeMillis()).apply()
            val code = responseCode(BACKEND_URL + "order-check/?orderId=" + encode(orderId) + "&sku=" + encode(sku))
            writeLog(context, "order check for $orderId: $code")
            if (code == 404 || code == 410) {
                prefs.edit()
                    .remove(context.getString(R.string.gms_order_id))
                    .putBoolean(context.getString(R.string.unlimited_usage), false)
                    .apply()
            }
        }

        /** The store reports no purchase: the stored purchase is dropped. */
        fun handleNoPurchase(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(context.getString(R.string.purchase_token))
                .putBoolean(context.getString(R.string.iap_received_by_server), false)
                .apply()
            writeLog(context, "no purchase found")
        }

        // ---- server calls ----

        private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

        private fun post(url: String, body: String): Boolean {
            return try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 30000
                connection.useCaches = false
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                connection.disconnect()
                code == 200 || code == 201
            } catch (e: Exception) {
                Log.w(TAG, "request failed: $e")
                false
            }
        }

        private fun responseCode(url: String): Int {
            return try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.requestMethod = "GET"
                val code = connection.responseCode
                connection.disconnect()
                code
            } catch (e: Exception) {
                -1
            }
        }

        // ---- device and app ----

        private fun packageInfo(context: Context) = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

        fun getAppVersionCode(context: Context): Long {
            val info = packageInfo(context) ?: return 0L
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
        }

        fun getCurrentVersionCode(context: Context): Int = getAppVersionCode(context).toInt()

        fun getDeviceModel(): String = Build.MANUFACTURER + " " + Build.MODEL

        fun getOsVersion(): String = "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"

        fun getAppLabel(context: Context, packageName: String): String {
            return try {
                val pm = context.packageManager
                pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                packageName
            }
        }

        /** The package that installed the app, or null. */
        fun getInstallerPackageName(context: Context): String? {
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
                } else {
                    @Suppress("DEPRECATION") context.packageManager.getInstallerPackageName(context.packageName)
                }
            } catch (e: Exception) {
                null
            }
        }

        /** The store the app came from: 1 Google Play, 2 Huawei AppGallery, 3 Xiaomi, 4 Samsung, 0 other. */
        fun getAppStore(context: Context): Int {
            return when (getInstallerPackageName(context)) {
                "com.android.vending" -> 1
                "com.huawei.appmarket" -> 2
                "com.xiaomi.mipicks" -> 3
                "com.sec.android.app.samsungapps" -> 4
                else -> 0
            }
        }

        /** The SHA-256 of the app's signing certificate, in hex; empty when there is none. */
        @Suppress("DEPRECATION")
        fun getVerificationKey(context: Context): String {
            return try {
                val pm = context.packageManager
                val signature = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                        .signingInfo?.apkContentsSigners?.firstOrNull()
                } else {
                    pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures?.firstOrNull()
                }) ?: return ""
                MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                ""
            }
        }

        fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
            return try {
                packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        /** Whether the installed app's version name is at least major.minor. */
        fun isAppVersionAtLeast(context: Context, packageName: String, major: Int, minor: Int): Boolean {
            val versionName = try {
                context.packageManager.getPackageInfo(packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                null
            } ?: return false
            val parts = versionName.split('.').map { it.takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0 }
            val installedMajor = parts.getOrElse(0) { 0 }
            val installedMinor = parts.getOrElse(1) { 0 }
            return installedMajor > major || (installedMajor == major && installedMinor >= minor)
        }

        fun isAndroidPOrHigher(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

        fun isNioFilesSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

        fun isScopedStorageEnabled(): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()

        fun isIgnoringBatteryOptimizations(context: Context): Boolean {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return powerManager.isIgnoringBatteryOptimizations(context.packageName)
        }

        fun hasActivityRecognitionPermission(context: Context): Boolean {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
        }

        /** Garmin's permissions are in order unless a check of them is still open. */
        fun hasGarminPermissions(context: Context): Boolean {
            return !PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.check_garmin_permissions), false)
        }

        /** The user's country code: from the SIM, else the network, else the locale. */
        fun getCountry(context: Context): String {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            val country = telephony?.simCountryIso?.takeIf { it.isNotBlank() }
                ?: telephony?.networkCountryIso?.takeIf { it.isNotBlank() }
                ?: Locale.getDefault().country
            return country.uppercase(Locale.ROOT)
        }

        fun getUserCountry(context: Context) = getCountry(context)

        // ---- InBody countries ----

        fun getInBodyInterface1Countries(): List<String> = listOf("KR")

        fun getInBodyInterface2Countries(): List<String> = listOf("US", "CA", "MX")

        fun getInBodyInterface3Countries(): List<String> = listOf("JP", "GB", "DE", "NL", "BE", "FR", "IT", "ES", "AU")

        fun getInBodyCountries(): List<String> =
            getInBodyInterface1Countries() + getInBodyInterface2Countries() + getInBodyInterface3Countries()

        // ---- iHealth regions ----

        /** The iHealth regions, as the region codes IHealthActivity stores. */
        fun getIHealthRegions(): List<String> = listOf("EMEA", "US")

        /** The names of region codes in the app's language, in the same order. */
        fun getRegionNames(context: Context, regionCodes: List<String>): ArrayList<String> =
            ArrayList(regionCodes.map { context.getString(if (it == "US") R.string.usa else R.string.europe_and_other) })

        /** The code of a region name as getRegionNames gives it. */
        fun getRegionCode(context: Context, regionName: String): String =
            getIHealthRegions().first { getRegionNames(context, listOf(it))[0] == regionName }

        /**
         * Country names in the app's language, sorted, with the world as the last entry, which
         * stands for any other country.
         */
        fun getCountryNames(context: Context, countryCodes: List<String>): List<String> {
            return countryCodes.map { Locale("", it).displayCountry }.sorted() + Locale("", "001").displayCountry
        }

        /** The code of a country name as getCountryNames gives it, or "" for an unknown name. */
        fun getCountryCode(countryName: String): String {
            return Locale.getISOCountries().firstOrNull { Locale("", it).displayCountry == countryName } ?: ""
        }

        // ---- random strings ----

        private const val RANDOM_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        fun randomString(length: Int = 16): String {
            val s = StringBuilder(length)
            repeat(length) { s.append(RANDOM_CHARACTERS[random.nextInt(RANDOM_CHARACTERS.length)]) }
            return s.toString()
        }

        fun generateRandomString() = randomString()
        fun getRandomString() = randomString()
        fun randomSuffix() = randomString()
        fun randomToken() = randomString()
        fun createId() = randomString()
        fun generateId() = randomString()

        fun isValidInput(text: CharSequence): Boolean = text.trim().length > 5

        // ---- activity filter ----

        /** Whether the user's activity filter leaves this activity out. Distances are in metres. */
        fun isActivityExcluded(context: Context, sport: Sport?, subSport: SubSport?, duration: Long, distance: Float, hasGps: Boolean): Boolean {
            val filter = SyncFilterSettings(context)
            var minimumDistance = 0f
            val synced: Boolean
            val minimumDuration: Long
            when (sport) {
                Sport.WALKING -> {
                    synced = if (hasGps) filter.isWalkingWithGps() else filter.isWalkingWithoutGps()
                    minimumDuration = filter.getWalkingDuration()
                    minimumDistance = filter.getWalkingDistance()
                }
                Sport.RUNNING -> if (subSport == SubSport.TREADMILL) {
                    synced = filter.isTreadmill()
                    minimumDuration = filter.getTreadmillDuration()
                    minimumDistance = filter.getTreadmillDistance()
                } else {
                    synced = if (hasGps) filter.isRunningWithGps() else filter.isRunningWithoutGps()
                    minimumDuration = filter.getRunningDuration()
                    minimumDistance = filter.getRunningDistance()
                }
                Sport.CYCLING -> {
                    synced = if (subSport == SubSport.MOUNTAIN) filter.isMountainBiking()
                    else if (hasGps) filter.isBikingWithGps() else filter.isBikingWithoutGps()
                    minimumDuration = filter.getBikingDuration()
                    minimumDistance = filter.getBikingDistance()
                }
                Sport.HIKING -> {
                    synced = filter.isHiking()
                    minimumDuration = filter.getHikingDuration()
                    minimumDistance = filter.getHikingDistance()
                }
                Sport.ROWING -> {
                    synced = if (subSport == SubSport.INDOOR_ROWING) filter.isIndoorRowing() else filter.isOutdoorRowing()
                    minimumDuration = filter.getRowingDuration()
                }
                Sport.SWIMMING -> {
                    synced = filter.isSwimming()
                    minimumDuration = filter.getSwimmingDuration()
                }
                Sport.TRAINING -> when (subSport) {
                    SubSport.YOGA -> {
                        synced = filter.isYoga()
                        minimumDuration = filter.getYogaDuration()
                    }
                    SubSport.STRENGTH_TRAINING -> {
                        synced = filter.isStrengthTraining()
                        minimumDuration = filter.getStrengthTrainingDuration()
                    }
                    else -> {
                        synced = filter.isOther()
                        minimumDuration = filter.getOtherDuration()
                    }
                }
                else -> {
                    synced = filter.isOther()
                    minimumDuration = filter.getOtherDuration()
                }
            }
            return !synced || duration < minimumDuration || distance < minimumDistance
        }

        fun isExcluded(context: Context, sport: Sport?, subSport: SubSport?, duration: Long, distance: Float, hasGps: Boolean) =
            isActivityExcluded(context, sport, subSport, duration, distance, hasGps)
        fun isActivityFiltered(context: Context, sport: Sport?, subSport: SubSport?, duration: Long, distance: Float, hasGps: Boolean) =
            isActivityExcluded(context, sport, subSport, duration, distance, hasGps)
        fun handleWorkout(context: Context, sport: Sport?, subSport: SubSport?, duration: Long, distance: Float, hasGps: Boolean) =
            isActivityExcluded(context, sport, subSport, duration, distance, hasGps)
        fun checkSpeed(context: Context, sport: Sport?, subSport: SubSport?, duration: Long, distance: Float, hasGps: Boolean) =
            isActivityExcluded(context, sport, subSport, duration, distance, hasGps)

        // ---- data mapping ----

        /** Metres between two points. */
        fun locationDistance(latitude1: Float, longitude1: Float, latitude2: Float, longitude2: Float): Double {
            val result = FloatArray(1)
            Location.distanceBetween(latitude1.toDouble(), longitude1.toDouble(), latitude2.toDouble(), longitude2.toDouble(), result)
            return result[0].toDouble()
        }

        /** Samsung meal types: breakfast 1, lunch 2, dinner 3, the three snacks 4, anything else 5. */
        fun getMealType(context: Context, mealType: Int): Int {
            return when (mealType) {
                100001 -> 1
                100002 -> 2
                100003 -> 3
                100004, 100005, 100006 -> 4
                else -> 5
            }
        }

        /** A Google Fit sleep segment type as a Samsung sleep stage; plain sleep counts as light. */
        fun sleepStageCode(context: Context, segmentType: Int): Int {
            return when (segmentType) {
                1, 3 -> 40001
                5 -> 40003
                6 -> 40004
                else -> 40002
            }
        }

        /** Samsung's live data: a gzip-compressed JSON array of samples. */
        fun decodeLiveData(context: Context, blob: ByteArray?): List<LiveData> {
            if (blob == null || blob.isEmpty()) return emptyList()
            return JsonParser.parseString(unzip(blob)).asJsonArray.map { element ->
                val o = element.asJsonObject
                val sample = LiveData(o.get("start_time")?.asLong ?: 0L)
                o.get("segment")?.let { sample.segment = it.asInt }
                o.get("calorie")?.let { sample.calorie = it.asFloat }
                o.get("distance")?.let { sample.distance = it.asFloat }
                o.get("heart_rate")?.let { sample.heart_rate = it.asFloat }
                o.get("cadence")?.let { sample.cadence = it.asFloat }
                o.get("count")?.let { sample.count = it.asInt }
                o.get("power")?.let { sample.power = it.asFloat }
                o.get("speed")?.let { sample.speed = it.asFloat }
                sample
            }
        }

        fun getLiveDataList(context: Context, blob: ByteArray?) = decodeLiveData(context, blob)

        /** Samsung's location data: a gzip-compressed JSON array of points. */
        fun decodeLocationData(context: Context, blob: ByteArray?): MutableList<LocationData> {
            if (blob == null || blob.isEmpty()) return ArrayList()
            return JsonParser.parseString(unzip(blob)).asJsonArray.mapTo(ArrayList()) { element ->
                val o = element.asJsonObject
                LocationData(
                    o.get("start_time")?.asLong ?: 0L,
                    o.get("latitude")?.asFloat ?: 0f,
                    o.get("longitude")?.asFloat ?: 0f,
                    o.get("altitude")?.asFloat ?: 0f,
                    o.get("accuracy")?.asFloat ?: 0f
                )
            }
        }

        fun liveDataBlob(liveData: List<LiveData>): ByteArray {
            val array = JsonArray()
            for (sample in liveData) {
                val o = JsonObject()
                o.addProperty("start_time", sample.start_time)
                o.addProperty("segment", sample.segment)
                o.addProperty("calorie", sample.calorie)
                o.addProperty("distance", sample.distance)
                o.addProperty("heart_rate", sample.heart_rate)
                o.addProperty("cadence", sample.cadence)
                o.addProperty("count", sample.count)
                o.addProperty("power", sample.power)
                o.addProperty("speed", sample.speed)
                array.add(o)
            }
            return zip(array.toString())
        }

        fun locationDataBlob(locationData: List<LocationData>): ByteArray {
            val array = JsonArray()
            for (point in locationData) {
                val o = JsonObject()
                o.addProperty("start_time", point.start_time)
                o.addProperty("latitude", point.latitude)
                o.addProperty("longitude", point.longitude)
                o.addProperty("altitude", point.altitude)
                o.addProperty("accuracy", point.accuracy)
                array.add(o)
            }
            return zip(array.toString())
        }

        private fun unzip(blob: ByteArray): String =
            GZIPInputStream(ByteArrayInputStream(blob)).use { String(it.readBytes(), Charsets.UTF_8) }

        private fun zip(text: String): ByteArray {
            val bytes = ByteArrayOutputStream()
            GZIPOutputStream(bytes).use { it.write(text.toByteArray(Charsets.UTF_8)) }
            return bytes.toByteArray()
        }
    }
}
