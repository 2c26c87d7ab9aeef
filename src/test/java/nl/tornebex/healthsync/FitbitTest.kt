/*
 * Tests the Fitbit connection and weight writes against StandInServer. The shared connect helper
 * taps the icon and checks that the authorization page carries a PKCE code_challenge. It then
 * replays the redirect with a server-issued code into a new activity instance and waits until
 * DayRecordStore holds an access token. The first test writes and deletes a weight and inspects
 * the recorded API calls; the second makes the server refuse the token and expects a failed write
 * and the connection error flag.
 */
package nl.tornebex.healthsync

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.DayRecordStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class FitbitTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so every test starts its own server.
     */
    private val server = StandInServer.start()

    private fun connect(): FitbitActivity {
        // The profile name the connect flow is expected to copy into the default preferences, as
        // the first test asserts.
        server.put("api.fitbit.com", "fullName", "Ann Walker")
        val screen = Robolectric.buildActivity(FitbitActivity::class.java).setup().get()
        screen.onClickFitbitIcon(screen.window.decorView)
        val page = shadowOf(screen).nextStartedActivity.data!!
        assertEquals("www.fitbit.com", page.host)
        assertTrue(page.getQueryParameter("code_challenge")!!.isNotEmpty())
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("nl.tornebex.healthsync://fitbit?code=" + server.issueCode("api.fitbit.com")))
        // The redirect is the launch intent of a fresh activity, and that second instance, not the
        // first, is returned and inspected.
        val answered = Robolectric.buildActivity(FitbitActivity::class.java, redirect).setup().get()
        // The token exchange runs off the main thread; this polls up to 100 times at 50 ms, about
        // 5 seconds, and falls through silently on timeout, leaving later assertions to report the
        // failure.
        for (i in 0 until 100) if (DayRecordStore.getAccessToken(context) == null) Thread.sleep(50)
        Thread.sleep(200)
        // Idling the main looper runs the UI updates the exchange posted, such as the status text
        // checked by the caller.
        shadowOf(Looper.getMainLooper()).idle()
        return answered
    }

    @Test
    fun connectFromTheScreenThenWeightGoesToFitbit() {
        val screen = connect()
        assertEquals(context.getString(R.string.ok_button_text),
            screen.findViewById<TextView>(R.id.fitbit_connection_status).text.toString())
        assertEquals("Ann Walker", PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.fitbit_full_name), null))
        assertTrue(DayRecordStore.hasRequiredScope(context))

        // One fixed millisecond timestamp is shared by the write and the delete, so both refer to
        // the same moment.
        val time = 1_700_000_000_000L
        assertTrue(DayRecordStore.storeWeight(context, DayRecordStore.getUserId(context), DayRecordStore.getAccessToken(context), 71.5f, time))
        DayRecordStore.deleteWeight(context, DayRecordStore.getUserId(context)!!, DayRecordStore.getAccessToken(context)!!, time)
        val writes = server.requests("api.fitbit.com").map { it.method + " " + it.path }
        assertTrue(writes.contains("POST /1/user/-/body/log/weight.json"))
        // The delete path ends in a numeric log id, matched by a digit pattern rather than a fixed
        // value.
        assertTrue(writes.any { it.matches(Regex("DELETE /1/user/-/body/log/weight/\\d+\\.json")) })
    }

    @Test
    fun refusedTokenSetsTheErrorFlag() {
        connect()
        server.refuse("api.fitbit.com", true)
        try {
            assertEquals(false, DayRecordStore.storeWeight(context, DayRecordStore.getUserId(context), DayRecordStore.getAccessToken(context), 70f, 0L))
        } finally {
            // Runs in finally, so refusal is switched off even when the assertion above fails.
            server.refuse("api.fitbit.com", false)
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.fitbit_connection_error), false))
    }
}
