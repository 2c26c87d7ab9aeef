package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.R

/**
 * Whether this app version may still run. The app's server tells it by a warning push message
 * (app_warning, app_warning_type): a warning of type 2 or more stops the app, a warning turned off
 * again (type 0) lets it run.
 */
object AppAccessChecker {
    fun check(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val notAllowed = prefs.getBoolean(context.getString(R.string.app_warning), false)
                && prefs.getInt(context.getString(R.string.app_warning_type), 0) >= 2
        prefs.edit().putBoolean(context.getString(R.string.app_not_allowed_to_run), notAllowed).commit()
    }
}
