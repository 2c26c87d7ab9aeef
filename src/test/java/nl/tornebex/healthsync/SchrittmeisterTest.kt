/*
 * Runs the Schrittmeister connection end to end under Robolectric, against a server object that
 * issues authorization codes and records uploaded data. The connect helper first seeds the server
 * with the granted scope and a user id. It then walks the screen's dialog to the authorize page,
 * replays the app-link redirect into a new activity and polls until the client reports
 * authorization. The tests build on that helper to check the status and user rows, a missing write
 * scope, a sync pass that carries Samsung Health steps to the server, and a refused token stopping
 * uploads.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataStore
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.util.SchrittmeisterClient
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class SchrittmeisterTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test method, so this start() call runs again before
     * every test, and each test seeds its host values through connect.
     */
    private val server = StandInServer.start()
    private val host = "api.schrittmeister.example"

    /** Connects from the screen: icon, dialog, authorize page, then the app link with a code the stand-in issued. */
    private fun connect(scope: String): SchrittmeisterActivity {
        server.put(host, "scope", scope)
        server.put(host, "user_id", "walker-7")
        val screen = Robolectric.buildActivity(SchrittmeisterActivity::class.java).setup().get()
        screen.onClickSchrittmeisterIcon(null)
        // The positive button of the newest dialog confirms. Idling the main looper lets any
        // posted work run before nextStartedActivity is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("schrittmeister.example", shadowOf(screen).nextStartedActivity.data!!.host)
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("https://server.appserver.example/schrittmeister?code=" + server.issueCode(host)))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // Checks that the manifest routes this https link back to SchrittmeisterActivity, so the
        // test only replays an intent the system would really deliver.
        assertEquals(SchrittmeisterActivity::class.java.name, context.packageManager.resolveActivity(redirect, 0)!!.activityInfo.name)
        val answered = Robolectric.buildActivity(SchrittmeisterActivity::class.java, redirect).setup().get()
        // The code exchange finishes off the main thread. This polls up to 100 times at 50 ms
        // (about 5 s), waits 200 ms more, then idles the looper so the status rows are filled
        // before returning.
        for (i in 0 until 100) if (!SchrittmeisterClient.isAuthorized(context)) Thread.sleep(50)
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        return answered
    }

    @Test
    fun connectFromTheScreen() {
        // Both steps:read and steps:write are granted here, so the status row shows the OK text.
        val screen = connect("steps:read steps:write")
        assertEquals(context.getString(R.string.ok_button_text),
            screen.findViewById<TextView>(R.id.schrittmeister_connection_status).text.toString())
        assertEquals("walker-7", screen.findViewById<TextView>(R.id.schrittmeister_user_id).text.toString())
    }

    @Test
    fun missingScopeShowsItOnTheScreen() {
        // Only the read scope is granted, so the status row shows the scope error instead of OK.
        val screen = connect("steps:read")
        assertEquals(context.getString(R.string.schrittmeister_error_scope_missing),
            screen.findViewById<TextView>(R.id.schrittmeister_connection_status).text.toString())
    }

    @Test
    fun samsungHealthStepsReachSchrittmeisterInASyncPass() = runBlocking {
        connect("steps:read steps:write")
        // yesterday's steps: the first pass goes back a day, whole days
        val dayStart = Utilities.startOfDay(System.currentTimeMillis() - 86_400_000L)
        // Two one-minute records, at minutes 1 and 5 after yesterday's start of day, with 1200 and
        // 800 steps. The day total expected on the server is 1200 + 800 = 2000.
        HealthDataStore.putRecords(context, "com.sec.android.app.shealth", "com.samsung.health.step_count",
            listOf(1 to 1200, 5 to 800).map { (minute, count) ->
                HealthData().apply {
                    putLong("start_time", dayStart + minute * 60_000L)
                    putLong("end_time", dayStart + (minute + 1) * 60_000L)
                    putInt("count", count)
                }
            })
        SyncSettings.prepareSync(context)
        // Steps go from samsung_health as the only source to schrittmeister as the only
        // destination; the direction is saved after prepareSync.
        SyncSettings.saveSyncDirection(context, "steps_sync_direction", listOf("samsung_health"), listOf("schrittmeister"))

        assertTrue(SyncWorker.runSync(context))

        // The server keeps the day total under "steps " followed by yesterday's ISO date from
        // LocalDate.
        assertEquals("2000", server.data(host, "steps " + java.time.LocalDate.now().minusDays(1)))
    }

    @Test
    fun aRefusedTokenStopsTheUploads() {
        connect("steps:read steps:write")
        // While refusal is on, the server rejects the token. The finally block turns it off even
        // if the assertion fails, so the host answers normally afterwards.
        server.refuse(host, true)
        try {
            assertEquals(false, SchrittmeisterClient.syncSteps(context, Utilities.startOfDay(System.currentTimeMillis()), 500))
        } finally {
            server.refuse(host, false)
        }
        // The refused call leaves the connection-error preference set to true.
        assertTrue(androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(context.getString(R.string.schrittmeister_connection_error), false))
        // The server accepts tokens again by now, yet syncSteps still returns false, so the stored
        // error flag alone is enough to stop the upload.
        assertEquals(false, SchrittmeisterClient.syncSteps(context, Utilities.startOfDay(System.currentTimeMillis()), 500))
    }
}
