package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import nl.tornebex.healthsync.R

/**
 * Garmin: what the app update and the GPX reader ask of it so far. Garmin's push messages queue the data to be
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

    /**
     * The FIT sport of a Garmin activity type (upper case, e.g. RUNNING, TRAIL_RUNNING,
     * INDOOR_CYCLING): the sport of that name, else the sport the type ends with, else GENERIC.
     */
    fun toSport(activityType: String): Sport =
        Sport.values().firstOrNull { it.name == activityType }
            ?: Sport.values().firstOrNull { it != Sport.INVALID && activityType.endsWith("_" + it.name) }
            ?: Sport.GENERIC

    /** The FIT sub sport of that name (e.g. INDOOR_CYCLING, LAP_SWIMMING), or null. */
    fun toSubSport(activityType: String): SubSport? =
        SubSport.values().firstOrNull { it.name == activityType }

    private fun resetUpdates(context: Context, dataType: String) {
        val removed = Utilities.getDatabaseHelper(context).writableDatabase
            .delete("GarminUpdatesToBeProcessed", "data_type = ?", arrayOf(dataType))
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.do_garmin_request_retrieval), true).commit()
        Utilities.logMessage(context, "garmin $dataType reset, queued updates removed: $removed")
    }
}
