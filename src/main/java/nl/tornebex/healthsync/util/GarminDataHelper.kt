package nl.tornebex.healthsync.util

import android.content.Context
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.R

/**
 * Garmin: its activity type names (upper case, e.g. RUNNING, INDOOR_CYCLING) to FIT sport and sub sport,
 * and the reset the app update asks. Garmin's push messages queue the data to be fetched in
 * GarminUpdatesToBeProcessed, one row per data type and url.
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
}
