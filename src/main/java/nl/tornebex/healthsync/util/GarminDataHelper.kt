package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import nl.tornebex.healthsync.R

/**
 * Garmin: only what the app update asks of it so far. Garmin's push messages queue the data to be
 * fetched in GarminUpdatesToBeProcessed, one row per data type and url.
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

    /** The FIT sport named by a Garmin activity type in upper case (e.g. "RUNNING"); GENERIC when none matches. */
    fun toSport(activityType: String): Sport =
        Sport.values().firstOrNull { it.name == activityType && it != Sport.INVALID } ?: Sport.GENERIC

    /** The FIT sub sport named by a Garmin activity type in upper case (e.g. "TRAIL"); null when none matches. */
    fun toSubSport(activityType: String): SubSport? =
        SubSport.values().firstOrNull { it.name == activityType && it != SubSport.INVALID }

    private fun resetUpdates(context: Context, dataType: String) {
        val removed = Utilities.getDatabaseHelper(context).writableDatabase
            .delete("GarminUpdatesToBeProcessed", "data_type = ?", arrayOf(dataType))
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.do_garmin_request_retrieval), true).commit()
        Utilities.logMessage(context, "garmin $dataType reset, queued updates removed: $removed")
    }
}
