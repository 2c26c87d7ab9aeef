package nl.tornebex.healthsync.util

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.health.MetricData
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import nl.tornebex.healthsync.R

object ConnectionChecker {

    /**
     * Huawei Health is connected when its authorization went through and no connection error is
     * stored since, as the Huawei Health screen shows it.
     */
    fun isConnected(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean(context.getString(R.string.huawei_health_authorized), false) &&
                !prefs.getBoolean(context.getString(R.string.huawei_health_connection_error), false)
    }

    suspend fun huaweiTokenRetry(
        context: Context,
        sharedPref: SharedPreferences,
        dontStartAgain: Ref.BooleanRef,
        editor: SharedPreferences.Editor
    ): Any {
        // Waits five seconds before checking. Returns the commit result when retrying or giving
        // up, and Unit when connected.
        delay(5000)
        val connected = isConnected(context)
        if (!connected) {
            val count = sharedPref.getInt(context.getString(R.string.huawei_token_refresh_retry_count), 0)
            // The count starts at 0 and rises by one per failed check, so counts 0 to 4 give five
            // retries; the sixth failure sets the error flag and resets the count to 0.
            if (count <= 4) {
                // only retry when not connected and retry count < 5
                dontStartAgain.element = false
                editor.putInt(context.getString(R.string.huawei_token_refresh_retry_count), count + 1)
                editor.putBoolean(context.getString(R.string.huawei_health_wait_for_token_refresh), true)
                return editor.commit()
            } else {
                // too many retries so failing
                Utilities.logMessage(context, "no successful hh token refresh, too many retries so failure")
                dontStartAgain.element = false
                editor.putBoolean(context.getString(R.string.huawei_health_connection_error), true)
                editor.putInt(context.getString(R.string.huawei_token_refresh_retry_count), 0)
                editor.putBoolean(context.getString(R.string.huawei_health_wait_for_token_refresh), false)
                return editor.commit()
            }
        } else {
            // Resetting the count here gives later failures the full five retries again.
            editor.putBoolean(context.getString(R.string.huawei_health_connection_error), false)
            editor.putBoolean(context.getString(R.string.huawei_health_wait_for_token_refresh), false)
            editor.putInt(context.getString(R.string.huawei_token_refresh_retry_count), 0)
            editor.commit()
            Utilities.logMessage(context, "HH second token refresh succeeded")
            return Unit
        }
    }

    /**
     * Casts both arguments to MetricData and sorts earliest timestamp first.
     */
    class HuaweiRecordComparator : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            val timestamp = (o1 as MetricData).timestamp
            val timestamp1 = (o2 as MetricData).timestamp
            return compareValues(timestamp, timestamp1)
        }
    }
}
