/*
 * Refreshes the Survon account status and, unless the result is ERROR or IRRELEVANT, registers the
 * access token as active for POSITIVE or inactive otherwise, then records the registration time.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import android.content.SharedPreferences
import nl.tornebex.healthsync.R

suspend fun updateSurvonStatus(context: Context, email: String, password: String?, editor: SharedPreferences.Editor) {
    val registrationResult = SurvonSync.refreshAccountStatus(context)
    Utilities.writeLog(context, "received survon status $registrationResult")

    if ((registrationResult != RequestResult.ERROR) && (registrationResult != RequestResult.IRRELEVANT)) {
        // password must be non-null whenever the status passes this check, otherwise the !!
        // operator throws.
        SurvonSync.registerAccessToken(
            context,
            email,
            password!!,
            if (registrationResult == RequestResult.POSITIVE) "active" else "inactive"
        )
        editor
            .putLong(
                context.getString(R.string.survon_last_registration_time),
                System.currentTimeMillis()
            )
            .commit()
        editor.commit()
    }
}
