/*
 * Exercises Wahoo three ways against a server object: connecting from its screen, acting as a sync
 * source, and acting as an upload destination. putRide stores a ride, its FIT file and a working
 * token and prepares the sync; the test that calls it then picks the destination and runs a pass.
 * The connect test drives the dialog to the authorize page, hands the code over in an intent and
 * polls the screen. The last test forces a token refresh through the backend.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.health.SessionSummary
import com.garmin.fit.Sport
import kotlinx.coroutines.runBlocking
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.FitExporter
import nl.tornebex.healthsync.util.ShadowGoogleAuthUtil
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
import nl.tornebex.healthsync.util.WahooManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.GoogleDriveService
import standin.StandInServer
import java.time.Instant
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class WahooTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test starts its own server.
     */
    private val server = StandInServer.start()
    private val api = "api.wahooligan.com"

    @Test
    fun connectFromTheScreenShowsTheAccount() {
        // Stored before connecting, so the profile read after the token exchange has names to
        // show.
        server.put(api, "profile", """{"id":61,"first":"Ann","last":"Walker","email":"ann@example.org"}""")
        val screen = Robolectric.buildActivity(WahooActivity::class.java).setup().get()
        // Opens the confirm dialog. Its positive button starts the browser sign-in, and the looper
        // must run before that started activity can be seen.
        screen.onClickIcon(null)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("/oauth/authorize", shadowOf(screen).nextStartedActivity.data!!.path)

        // the backend hands the code on by push message
        val push = Intent(context, WahooActivity::class.java).putExtra(context.getString(R.string.wahoo_registration_key), server.issueCode(api))
        val answered = Robolectric.buildActivity(WahooActivity::class.java, push).setup().get()
        val status = answered.findViewById<TextView>(R.id.wahoo_connection_status)
        // Polls up to 200 times 25 ms (about 5 s) while the status still shows the processing
        // text, and stops as soon as it changes.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (status.text != context.getString(R.string.processing_oauth_authorization)) break
            Thread.sleep(25)
        }
        // If the status never left the processing text, the test fails here.
        assertEquals(context.getString(R.string.ok_button_text), status.text.toString())
        // The shown name is the profile's first and last name joined by a space.
        assertEquals("Ann Walker", answered.findViewById<TextView>(R.id.wahoo_user_id).text.toString())
    }

    /** A ride of an hour ago at the connected Wahoo account, its FIT file on Wahoo's file host. */
    private fun putRide() {
        val start = System.currentTimeMillis() - 3600000L
        val ride = SessionSummary(Sport.CYCLING).apply {
            // A 30 minute (1,800,000 ms) ride of 12,000 m that started one hour ago.
            startTime = start; endTime = start + 1800000L; activeTime = 1800000L; elapsedTime = 1800000L; distance = 12000f
        }
        val fit = FitExporter.createFitFromActivity(context, ride, "ride")!!
        // Base64 because server.put takes text; the path matches the workout's file URL below.
        server.put("cdn.wahooligan.com", "/files/ride.fit", Base64.getEncoder().encodeToString(fit.readBytes()))
        server.put(api, "workouts", JSONArray().put(JSONObject().put("id", 9).put("starts", Instant.ofEpochMilli(start).toString())
            .put("workout_summary", JSONObject().put("file", JSONObject().put("url", "https://cdn.wahooligan.com/files/ride.fit")))).toString())
        Utilities.getCredentialPreferences(context).edit()
            .putString(context.getString(R.string.wahoo_token), server.redeem(api, server.issueCode(api))).commit()
        // The sync direction is left for the caller to save.
        SyncSettings.prepareSync(context)
    }

    @Test
    fun aWahooWorkoutReachesRunalyzeInASyncPass() = runBlocking {
        putRide()
        Utilities.getTokenPreferences(context).edit()
            .putString(context.getString(R.string.runalyze_token), server.redeem("runalyze.com", server.issueCode("runalyze.com"))).commit()
        SyncSettings.saveSyncDirection(context, "activities_sync_direction", listOf("wahoo"), listOf("runalyze"))

        // The request count before the pass lets drop skip older requests, so only this pass's
        // uploads are counted.
        val before = server.requests("runalyze.com").size

        assertTrue(SyncWorker.runSync(context))

        val uploads = server.requests("runalyze.com").drop(before).filter { it.path == "/api/v1/activities/uploads" }
        // Exactly one upload, so the ride is sent once.
        assertEquals(1, uploads.size)
        assertTrue(String(uploads[0].body, Charsets.ISO_8859_1).contains(".FIT"))
        // After the pass, Wahoo counts as in use.
        assertTrue(WahooManager.isUsed(context))
    }

    @Test
    @Config(shadows = [ShadowGoogleAuthUtil::class, ShadowPlayServicesPresent::class])
    fun aWahooRideReachesGoogleDriveAsAFileInASyncPass() = runBlocking {
        // The Drive service is tied to this server; the !! fails the test if none is available.
        val drive = GoogleDriveService.of(server)!!
        GoogleSignInScreen.signIn(Robolectric.buildActivity(GoogleDriveActivity::class.java).setup().get(), R.string.google_drive, "ann@example.com")
        putRide()
        SyncSettings.saveSyncDirection(context, "activities_sync_direction", listOf("wahoo"), listOf("google_drive"))

        assertTrue(SyncWorker.runSync(context))

        // The folder id the pass saved in preferences; the ride file must have it as its first
        // parent.
        val folderId = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.gdrive_activities_folder_id), null)
        // single fails on zero or several matches, so exactly one file ending in -CYCLING.fit must
        // sit in that folder.
        val file = drive.files().single { it.optJSONArray("parents")?.optString(0) == folderId && it.getString("name").endsWith("-CYCLING.fit") }
        assertTrue(drive.content(file.getString("id"))!!.contains(".FIT"))
    }

    @Test
    fun anExpiredTokenIsRefreshedThroughTheBackendAndTheUploadGoesThrough() {
        // This working token serves only to derive the refresh token; the stored access token is
        // the text "expired".
        val token = server.redeem(api, server.issueCode(api))
        Utilities.getCredentialPreferences(context).edit().putString(context.getString(R.string.wahoo_token), "expired")
            .putString(context.getString(R.string.wahoo_refresh_token), server.refreshTokenFor(api, token)).commit()
        // A 10 minute ride at a fixed start time.
        val ride = SessionSummary(Sport.CYCLING).apply { startTime = 1_700_000_000_000L; endTime = startTime + 600000L; activeTime = 600000L }

        assertTrue(WahooManager.uploadActivity(context, ride))
        // The refresh must go through the backend path, not straight to the API.
        assertTrue(server.requests("backend.example").any { it.path == "/wahoo-refresh-token/" })
        // The token stored after the upload must be one the API accepts.
        assertTrue(server.isValid(api, WahooManager.getToken(context)))
    }
}
