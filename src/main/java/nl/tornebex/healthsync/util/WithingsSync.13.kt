package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale
import nl.tornebex.healthsync.R

object WithingsSync {

    /**
     * Only used to format the end time in log messages. Locale.ENGLISH keeps the log text the same
     * on every device.
     */
    private val dateTimeFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.SHORT,
        Locale.ENGLISH
    )

    /**
     * Returns false only when the token is within 5 minutes of its end time, or already past it,
     * and the refresh fails. A failed early refresh at 15 or 40 minutes still returns true because
     * the current token remains usable.
     */
    fun refreshTokenIfNeeded(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // One editor serves every branch. commit() writes synchronously, so the flags are stored
        // before this method returns.
        val prefsEdit = prefs.edit()
        var result = true

        // check if token is about to expire, 5 minutes ahead, refresh if needed
        val tokenEndTime = getTokenEndTime(context)
        val currentTime = Calendar.getInstance().timeInMillis
        // 5 * 60000 = 300,000 ms. An end time already in the past also lands here, so an expired
        // token takes the retry path.
        if (tokenEndTime < (currentTime + (5 * 60000))) {
            Utilities.logDebug(
                context,
                "W token refresh needed with token end time: ${dateTimeFormat.format(tokenEndTime)}"
            )
            val success = refreshToken(context, getRefreshToken(context))
            val curRetryCount = prefs.getInt(
                context.getString(R.string.withings_token_refresh_retry_count),
                0
            )
            if (success) {
                prefsEdit.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    false
                )
                prefsEdit.putBoolean(
                    context.getString(R.string.withings_wait_for_token_refresh),
                    false
                )
                prefsEdit.putInt(
                    context.getString(R.string.withings_token_refresh_retry_count),
                    0
                )
                prefsEdit.commit()
                Utilities.logDebug(context, "W token refresh succeeded")
            } else {
                // The count is read before this failure is recorded, so runs of 0 to 3 store 1 to
                // 4. The fifth failed refresh in a row sees 4, raises the connection error and
                // starts the count again from 0.
                if (curRetryCount > 3) {
                    // too many retries: report a connection error and reset the retry count
                    prefsEdit.putBoolean(
                        context.getString(R.string.withings_connection_error),
                        true
                    )
                    prefsEdit.putInt(
                        context.getString(R.string.withings_token_refresh_retry_count),
                        0
                    )
                    prefsEdit.putBoolean(
                        context.getString(R.string.withings_wait_for_token_refresh),
                        false
                    )
                    prefsEdit.commit()
                    result = false
                } else {
                    Utilities.logDebug(
                        context,
                        "W token refresh failed, retry count $curRetryCount"
                    )
                    prefsEdit.putInt(
                        context.getString(R.string.withings_token_refresh_retry_count),
                        curRetryCount + 1
                    )
                    // Set on every failure below the limit, and cleared again by any later
                    // success.
                    prefsEdit.putBoolean(
                        context.getString(R.string.withings_wait_for_token_refresh),
                        true
                    )
                    prefsEdit.commit()
                    result = false
                }
            }
        } else {
            // check if token is about to expire in 15 minutes as well, if needed, force refresh
            if (tokenEndTime < (currentTime + (15 * 60000))) {
                // The windows are checked from narrowest to widest, so each call makes at most one
                // refresh attempt. A failure here changes no preference, and the next call tries
                // again.
                Utilities.logDebug(context, "W token refresh tried 15 minutes before")
                val success = refreshToken(context, getRefreshToken(context))
                if (success) {
                    prefsEdit.putBoolean(
                        context.getString(R.string.withings_connection_error),
                        false
                    )
                    prefsEdit.putBoolean(
                        context.getString(R.string.withings_wait_for_token_refresh),
                        false
                    )
                    prefsEdit.putInt(
                        context.getString(R.string.withings_token_refresh_retry_count),
                        0
                    )
                    prefsEdit.commit()
                    Utilities.logDebug(context, "W 15 min token refresh succeeded")
                }
            } else {
                // check if token is about to expire in 40 minutes as well, if needed, force refresh
                if (tokenEndTime < (currentTime + (40 * 60000))) {
                    Utilities.logDebug(context, "W token refresh tried 40 minutes before")
                    val success = refreshToken(context, getRefreshToken(context))
                    if (success) {
                        prefsEdit.putBoolean(
                            context.getString(R.string.withings_connection_error),
                            false
                        )
                        prefsEdit.putBoolean(
                            context.getString(R.string.withings_wait_for_token_refresh),
                            false
                        )
                        prefsEdit.putInt(
                            context.getString(R.string.withings_token_refresh_retry_count),
                            0
                        )
                        prefsEdit.commit()
                        Utilities.logDebug(context, "W 40 min token refresh succeeded")
                    }
                } else {
                    // just continue with this token
                    prefsEdit.putBoolean(
                        context.getString(R.string.withings_connection_error),
                        false
                    )
                    prefsEdit.putBoolean(
                        context.getString(R.string.withings_wait_for_token_refresh),
                        false
                    )
                    prefsEdit.putInt(
                        context.getString(R.string.withings_token_refresh_retry_count),
                        0
                    )
                    prefsEdit.commit()
                    result = true
                }
            }
        }

        return result
    }

}
