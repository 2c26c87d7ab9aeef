/*
 * Drives the Suunto connection, workout import and token renewal against the server object.
 * connect stores a push token in preferences, taps the Suunto icon to reach the OAuth page, and
 * delivers the custom-scheme redirect with a server-issued code to a new SuuntoActivity. It then
 * waits until SettingsNavigator reports a connection. The tests check the status row, the user row
 * and the registered push token. They also check that a workout announced by a push message is
 * uploaded to Strava once in a sync pass, and that an expired token is replaced through
 * getSuuntoKey.
 */
package nl.tornebex.healthsync

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.health.SessionSummary
import com.garmin.fit.Sport
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.util.AppLinkHelper
import nl.tornebex.healthsync.util.FitExporter
import nl.tornebex.healthsync.util.SettingsNavigator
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
import standin.StandInServer
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SuuntoTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StandInServer.start()
    private val host = "cloudapi.suunto.com"

    /** Connects from the screen: icon, authorize page, then the redirect with a code the stand-in issued. */
    private fun connect(): SuuntoActivity {
        server.put(host, "user", "anna.runs")
        // The push token is saved before connecting; connectFromTheScreen expects the server to
        // have it under push_token.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.firebase_token), "push-1").commit()
        val screen = Robolectric.buildActivity(SuuntoActivity::class.java).setup().get()
        screen.onClickSuuntoIcon(null)
        assertEquals("cloudapi-oauth.suunto.com", shadowOf(screen).nextStartedActivity.data!!.host)
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("nl.tornebex.healthsync://suunto?code=" + server.issueCode(host)))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // Confirms that the manifest sends this custom-scheme link to SuuntoActivity.
        assertEquals(SuuntoActivity::class.java.name, context.packageManager.resolveActivity(redirect, 0)!!.activityInfo.name)
        val answered = Robolectric.buildActivity(SuuntoActivity::class.java, redirect).setup().get()
        // Polls up to 100 × 50 ms for the connection, then waits 300 ms more and idles the looper
        // so the screen shows the result.
        for (i in 0 until 100) if (!SettingsNavigator.isConnected(context)) Thread.sleep(50)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        return answered
    }

    @Test
    fun connectFromTheScreen() {
        val screen = connect()
        assertEquals(context.getString(R.string.ok_button_text),
            screen.findViewById<TextView>(R.id.suunto_connection_status).text.toString())
        assertEquals("anna.runs", screen.findViewById<TextView>(R.id.suunto_user_id).text.toString())
        assertEquals("push-1", server.data(host, "push_token"))
    }

    @Test
    fun aPushedWorkoutReachesStravaInASyncPass() = runBlocking {
        connect()
        AppLinkHelper.requestAccessToken(context, server.issueCode("www.strava.com"))
        // The Strava upload needs its own token. This polls about 5 s for it after redeeming a
        // Strava code.
        for (i in 0 until 100) if (AppLinkHelper.getAccessToken(context) == null) Thread.sleep(50)
        val start = System.currentTimeMillis() - 7200000L
        val run = SessionSummary(Sport.RUNNING).apply { startTime = start; endTime = start + 1800000L; activeTime = 1800000L; distance = 5000f }
        // The server serves the workout's FIT bytes as Base64 under "workout w1", matching the w1
        // at the end of the export URL passed next.
        server.put(host, "workout w1", Base64.getEncoder().encodeToString(FitExporter.createFitFromActivity(context, run, "w1")!!.readBytes()))
        // as the push message handler passes Suunto's notification on
        SettingsNavigator.handleMessage(context, "activity", "https://cloudapi.suunto.com/v2/workout/exportFit/w1")
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "activities_sync_direction", listOf("suunto"), listOf("strava"))

        // Counts POSTs to Strava's uploads path. The count is read before and after the pass, so
        // earlier requests on the shared server are excluded.
        val uploads = { server.requests("www.strava.com").count { it.method == "POST" && it.path == "/api/v3/uploads" } }
        val before = uploads()

        assertTrue(SyncWorker.runSync(context))

        assertEquals(before + 1, uploads())
    }

    @Test
    fun anExpiredTokenIsRenewedThroughTheBackend() {
        connect()
        val old = SettingsNavigator.getToken(context)!!
        // Setting token_end_time to 0 marks the stored token as expired, so getSuuntoKey has to
        // return a new, server-valid token that is also stored.
        Utilities.getDatabaseHelper(context).writableDatabase.execSQL("UPDATE SuuntoConnectionSettings SET token_end_time = 0")
        val renewed = SettingsNavigator.getSuuntoKey(context)!!
        assertTrue(renewed != old && server.isValid(host, renewed))
        assertEquals(renewed, SettingsNavigator.getToken(context))
    }
}
