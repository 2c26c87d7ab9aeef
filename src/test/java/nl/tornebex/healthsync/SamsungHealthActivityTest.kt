/*
 * Shows that SamsungHealthActivity's connection status follows the samsung_health_connection_error
 * preference: OK while it is unset, and the error text once it is true.
 */
package nl.tornebex.healthsync

import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SamsungHealthActivityTest {
    /**
     * A fresh activity is built on each call, so the text reflects the preferences as they stand
     * at that moment.
     */
    private fun statusShown(): String {
        val activity = Robolectric.buildActivity(SamsungHealthActivity::class.java).setup().get()
        return activity.findViewById<TextView>(R.id.samsung_health_connection_status).text.toString()
    }

    @Test
    fun statusFollowsTheStoredConnectionError() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(context.getString(R.string.ok_button_text), statusShown())
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.samsung_health_connection_error), true).commit()
        assertEquals(context.getString(R.string.error_status), statusShown())
    }
}
