package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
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

    private fun resetUpdates(context: Context, dataType: String) {
        val removed = Utilities.getDatabaseHelper(context).writableDatabase
            .delete("GarminUpdatesToBeProcessed", "data_type = ?", arrayOf(dataType))
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.do_garmin_request_retrieval), true).commit()
        Utilities.logMessage(context, "garmin $dataType reset, queued updates removed: $removed")
    }
}
