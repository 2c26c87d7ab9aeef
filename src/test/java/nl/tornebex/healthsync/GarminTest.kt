/*
 * Covers the Garmin connection and sync paths against StandInServer. The first test chooses the
 * mainland China region and follows the OAuth redirect into a second activity instance. It expects
 * the token exchange and the permission check to use the China hosts. The second seeds a connected
 * account, a Wahoo destination and a pending activity-file notice from the backend, then runs one
 * sync pass and expects exactly one upload to Wahoo. The third stores a signing key that differs
 * from the server's and expects the pull to be refused, the error flag set and the queued update
 * kept.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.health.SessionSummary
import com.garmin.fit.Sport
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.util.FitExporter
import nl.tornebex.healthsync.util.GarminSync
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class GarminTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StandInServer.start()
    private val api = "apis.garmin.com"
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Polls up to 400 times, 25 ms apart (about 10 seconds), idling the main looper before each
     * check so posted UI work runs. It returns without failing on timeout and leaves that to the
     * caller's assertions.
     */
    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
    }

    @Test
    fun connectFromTheScreenInMainlandChina() {
        prefs.edit().putString(context.getString(R.string.firebase_token), "push-1").commit()
        // The permission list the server reports for the user, which hasGarminPermissions is later
        // expected to accept.
        server.put(api, "permissions", """["ACTIVITY_EXPORT","HEALTH_EXPORT","HISTORICAL_DATA_EXPORT"]""")
        val screen = Robolectric.buildActivity(GarminActivity::class.java,
            Intent().putExtra(context.getString(R.string.invoked_by_user), true)).setup().get()
        screen.onClickRegion(null)
        // Item 1 of the region dialog is the choice that leads to the connect.garmin.cn host and
        // the mainland China label asserted below.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        screen.onClickGarminIcon(null)
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        val page = shadowOf(screen).nextStartedActivity.data!!
        assertEquals("connect.garmin.cn", page.host)

        // Garmin's confirmation page sends the user back with the verifier
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("nl.tornebex.healthsync://garmin?oauth_token=" +
                page.getQueryParameter("oauth_token") + "&oauth_verifier=" + server.issueCode(api)))
        // The redirect opens a new instance, so the region chosen on the first screen must have
        // been persisted for it to show here and to steer the calls to the China host.
        val answered = Robolectric.buildActivity(GarminActivity::class.java, redirect).setup().get()
        val status = answered.findViewById<TextView>(R.id.garmin_connection_status)
        // Waits until the status leaves the processing text, whatever it ends as, and only then
        // compares it.
        waitFor { status.text != context.getString(R.string.processing_oauth_authorization) }
        assertEquals(context.getString(R.string.ok_button_text), status.text.toString())
        assertEquals(context.getString(R.string.garmin_mainland_china), answered.findViewById<TextView>(R.id.garmin_region).text.toString())
        // The permission check must have gone to the China API host rather than the host held in
        // api.
        assertTrue(server.requests("apis.garmin.cn").any { it.path == "/wellness-api/rest/user/permissions" })
        assertTrue(Utilities.hasGarminPermissions(context))
        assertTrue(GarminSync.isGarminRegistered(context))
    }

    @Test
    fun aGarminActivityFileReachesWahooInASyncPass() = runBlocking {
        // connected: the user's token and signing key, and a Wahoo account as destination
        val token = server.redeem(api, server.issueCode(api))
        // Registers key-1 on the server as the signing key for this token; the app stores the same
        // value under garmin_k, so the signatures match.
        server.put(api, "k $token", "key-1")
        Utilities.encryptedPrefs(context).edit().putString(context.getString(R.string.garmin_user_access_token), token)
            .putString(context.getString(R.string.garmin_k), "key-1")
            .putString(context.getString(R.string.wahoo_token), server.redeem("api.wahooligan.com", server.issueCode("api.wahooligan.com"))).commit()
        prefs.edit().putBoolean(context.getString(R.string.encrypted_garmin), true)
            .putBoolean(context.getString(R.string.do_garmin_request_retrieval), true).commit()
        // Garmin pinged the backend about a run's FIT file
        val start = System.currentTimeMillis() - 7200000L
        // A 40 minute, 7 km run two hours back, turned below into the FIT file the server returns
        // for id 7.
        val run = SessionSummary(Sport.RUNNING).apply { startTime = start; endTime = start + 2400000L; activeTime = 2400000L; distance = 7000f }
        // The key "file 7" pairs with id=7 in the update URL posted to the backend.
        server.put(api, "file 7", Base64.getEncoder().encodeToString(FitExporter.createFitFromActivity(context, run, "run")!!.readBytes()))
        server.put("backend.example", "garmin updates", JSONArray().put(JSONObject().put("data_type", "activityFiles")
            .put("url", "https://apis.garmin.com/wellness-api/rest/activityFile?id=7&token=cb-7")
            .put("file_type", "FIT").put("activity_name", "Lunch run")).toString())
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "activities_sync_direction", listOf("garmin"), listOf("wahoo"))

        // Only requests made after this count are examined, so earlier traffic to the Wahoo host
        // is left out.
        val before = server.requests("api.wahooligan.com").size

        assertTrue(SyncWorker.runSync(context))

        val uploads = server.requests("api.wahooligan.com").drop(before).filter { it.path == "/v1/workout_file_uploads" }
        assertEquals(1, uploads.size)
        // ISO-8859-1 maps each byte to one char, so the binary upload body can be searched for the
        // ".FIT" file name.
        assertTrue(String(uploads[0].body, Charsets.ISO_8859_1).contains(".FIT"))
        // The default of true means this passes only if the pass explicitly stored false.
        assertEquals(false, prefs.getBoolean(context.getString(R.string.do_garmin_request_retrieval), true))
    }

    @Test
    fun aPullSignedWithAnotherKeyIsRefusedAndStaysQueued() = runBlocking {
        val token = server.redeem(api, server.issueCode(api))
        // The server expects key-2 while the app holds old-key, so signatures made with the stored
        // key do not match.
        server.put(api, "k $token", "key-2")
        Utilities.encryptedPrefs(context).edit().putString(context.getString(R.string.garmin_user_access_token), token)
            .putString(context.getString(R.string.garmin_k), "old-key").commit()
        prefs.edit().putBoolean(context.getString(R.string.encrypted_garmin), true).commit()
        // Queues one activity-file update, which must survive the refused pull.
        GarminSync.storeFileUpdate(context, "activityFiles", "https://apis.garmin.com/wellness-api/rest/activityFile?id=8", "FIT", "")

        GarminSync.syncGarmin(context)

        assertTrue(prefs.getBoolean(context.getString(R.string.garmin_connection_error), false))
        // Counts the queued rows for that URL; one row means the update stays for a later attempt.
        assertEquals(1L, android.database.DatabaseUtils.queryNumEntries(Utilities.getDatabaseHelper(context).readableDatabase,
            "GarminUpdatesToBeProcessed", "url = ?", arrayOf("https://apis.garmin.com/wellness-api/rest/activityFile?id=8")))
    }
}
