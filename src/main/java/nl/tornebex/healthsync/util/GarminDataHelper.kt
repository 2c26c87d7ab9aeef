package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import androidx.preference.PreferenceManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import nl.tornebex.healthsync.R

/**
 * Garmin: its activity type names (upper case, e.g. RUNNING, INDOOR_CYCLING) to FIT sport and sub sport,
 * and the reset the app update asks. Garmin's push messages queue the data to be fetched in
 * GarminUpdatesToBeProcessed, one row per data type and url. The connection (OAuth 1.0, its
 * requests signed by the backend) in the region the user chose: International or Mainland China.
 */
object GarminDataHelper {

    /** Drops the queued activity updates and asks Garmin for the data again at the next sync. */
    fun resetActivities(context: Context) {
        resetUpdates(context, "activities")
    }

    /** Drops the queued daily summaries and asks Garmin for the data again at the next sync. */
    fun resetDailyData(context: Context) {
        resetUpdates(context, "dailies")
    }

    private fun resetUpdates(context: Context, dataType: String) {
        val removed = Utilities.getDatabaseHelper(context).writableDatabase
            .delete("GarminUpdatesToBeProcessed", "data_type = ?", arrayOf(dataType))
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.do_garmin_request_retrieval), true).commit()
        Utilities.logMessage(context, "garmin $dataType reset, queued updates removed: $removed")
    }


    /** The FIT sport of that name; a type named after a sub sport maps to its sport; else GENERIC. */
    fun toSport(activityType: String): Sport {
        Sport.entries.firstOrNull { it.name == activityType }?.let { return it }
        return when (toSubSport(activityType)) {
            SubSport.TREADMILL, SubSport.TRAIL, SubSport.TRACK, SubSport.STREET -> Sport.RUNNING
            SubSport.INDOOR_CYCLING, SubSport.ROAD, SubSport.MOUNTAIN, SubSport.GRAVEL_CYCLING, SubSport.VIRTUAL_ACTIVITY -> Sport.CYCLING
            SubSport.LAP_SWIMMING, SubSport.OPEN_WATER -> Sport.SWIMMING
            SubSport.STRENGTH_TRAINING, SubSport.CARDIO_TRAINING, SubSport.YOGA, SubSport.PILATES -> Sport.TRAINING
            SubSport.ELLIPTICAL, SubSport.STAIR_CLIMBING, SubSport.INDOOR_ROWING -> Sport.FITNESS_EQUIPMENT
            else -> Sport.GENERIC
        }
    }

    /** The FIT sub sport of that name, or null. */
    fun toSubSport(activityType: String): SubSport? {
        return SubSport.entries.firstOrNull { it.name == activityType }
    }

    /** The region dialog; the choice is kept as garmin_china, then onChosen runs. */
    fun chooseRegion(activity: Activity, onChosen: () -> Unit) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val regions = arrayOf(activity.getString(R.string.garmin_international), activity.getString(R.string.garmin_mainland_china))
        val checked = if (preferences.getBoolean(activity.getString(R.string.garmin_china), false)) 1 else 0
        AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(activity.getString(R.string.select_region_title))
            .setSingleChoiceItems(regions, checked) { dialog, which ->
                preferences.edit().putBoolean(activity.getString(R.string.garmin_china), which == 1).commit()
                dialog.dismiss()
                onChosen()
            }
            .show()
    }

    /** Starts the authorization: a request token from the backend, then Garmin's confirmation page of the region. */
    fun handleGarminIconClick(activity: Activity) {
        Thread {
            val china = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.garmin_china), false)
            val answer = relay(activity, "garmin-request-token/?" + Uri.Builder()
                .appendQueryParameter("api", if (china) "china" else "international").build().encodedQuery)
            if (answer == null) {
                setConnectionError(activity, true)
                return@Thread
            }
            val url = (if (china) "https://connect.garmin.cn" else "https://connect.garmin.com") + "/oauthConfirm?" +
                    Uri.Builder().appendQueryParameter("oauth_token", answer.getString("oauth_token"))
                        .appendQueryParameter("oauth_callback", "nl.tornebex.healthsync://garmin").build().encodedQuery
            activity.runOnUiThread {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
                Utilities.getBrowserPackage(activity)?.let { intent.setPackage(it) }
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                        .setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                        .setPositiveButton(activity.getString(R.string.ok_button_text)) { dialog, _ -> Utilities.dismissDialog(activity, dialog) }
                        .show()
                }
            }
        }.start()
    }

    /**
     * Exchanges the authorized request token for the user's access token (and the signing key k),
     * checks the permissions the user granted and registers the push token for Garmin's pings. The
     * screen hears the outcome by its update broadcast.
     */
    fun requestAccessToken(activity: Activity, oauthToken: String, oauthVerifier: String) {
        val context = activity.applicationContext
        Thread {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val china = preferences.getBoolean(context.getString(R.string.garmin_china), false)
            val answer = relay(context, "garmin-access-token/?" + Uri.Builder().appendQueryParameter("oauth_token", oauthToken)
                .appendQueryParameter("oauth_verifier", oauthVerifier)
                .appendQueryParameter("api", if (china) "china" else "international").build().encodedQuery)
            var error = answer == null
            if (answer != null) {
                Utilities.encryptedPrefs(context).edit()
                    .putString(context.getString(R.string.garmin_user_access_token), answer.getString("access_token"))
                    .putString(context.getString(R.string.garmin_k), answer.getString("k")).commit()
                preferences.edit().putBoolean(context.getString(R.string.encrypted_garmin), true).commit()
                error = !checkPermissions(context)
                val pushToken = preferences.getString(context.getString(R.string.firebase_token), null)
                if (!error && pushToken != null) {
                    error = !GarminSync.registerToken(context, answer.getString("access_token"), pushToken,
                        if (china) "china" else "international", if (BuildFlavor.isHMS) "hms" else "gms")
                }
            }
            setConnectionError(context, error)
        }.start()
    }

    /** The permissions the user granted: all of them checked, historical data kept apart. */
    private fun checkPermissions(context: Context): Boolean {
        return try {
            val connection = GarminSync.signed(context, "GET", GarminSync.apiHost(context) + "/wellness-api/rest/user/permissions")
                ?: return false
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Utilities.log(context, "Garmin permissions request failed: ${connection.responseCode}")
                return false
            }
            val permissions = JSONArray(connection.inputStream.bufferedReader().use { it.readText() })
            val granted = (0 until permissions.length()).map { permissions.getString(it) }
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.check_garmin_permissions), false)
                .putBoolean(context.getString(R.string.garmin_permission_history), granted.contains("HISTORICAL_DATA_EXPORT")).commit()
            true
        } catch (e: Exception) {
            Utilities.log(context, "error with Garmin permissions request: $e")
            false
        }
    }

    /** Ends the registration at Garmin (on a thread of its own) and forgets the token. */
    fun deauthorize(activity: Activity) {
        val context = activity.applicationContext
        Thread {
            GarminSync.removeRegistration(context)
            Utilities.encryptedPrefs(context).edit().remove(context.getString(R.string.garmin_user_access_token)).commit()
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(context.getString(R.string.garmin_user_access_token)).commit()
        }.start()
    }

    private fun relay(context: Context, path: String): JSONObject? {
        return try {
            val connection = URL("https://backend.example/$path").openConnection() as HttpURLConnection
            connection.connectTimeout = 4000
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", "YOUR_GARMIN_AUTH_KEY")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Utilities.log(context, "Garmin relay request failed: ${connection.responseCode}")
                null
            } else JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } catch (e: Exception) {
            Utilities.log(context, "error with Garmin relay request: $e")
            null
        }
    }

    private fun setConnectionError(context: Context, error: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.garmin_connection_error), error).commit()
        context.sendBroadcast(Intent("nl.tornebex.healthsync.GARMINCONNECTIONSETTINGSUPDATE").setPackage(context.packageName))
    }
}
