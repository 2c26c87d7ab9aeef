/*
 * Exercises the Huawei Drive connection screen and a sync pass that writes to Drive, under
 * Robolectric. The first test puts MedM weights and a Wahoo ride on the StandInServer and stores
 * both tokens. It then points weight and activities at huawei_drive, connects through the private
 * signIn helper, runs SyncWorker.runSync and lists what Drive holds. The second test connects,
 * reopens the screen to see the OK status and checks that deauthorize clears the authorized flag
 * and removes huawei_drive from the sync settings. signIn first asserts the error status, so it
 * has to run before Drive is connected in a test.
 */
package nl.tornebex.healthsync

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.health.SessionSummary
import com.garmin.fit.Sport
import com.huawei.cloud.services.drive.Drive
import com.huawei.hms.support.account.AccountAuthManager
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.util.CredentialHolder
import nl.tornebex.healthsync.util.FitExporter
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import org.json.JSONArray
import org.json.JSONObject
import java.text.DateFormat
import java.time.Instant
import java.util.Base64
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class HuaweiDriveActivityTest {
    /**
     * Hosts under which the server keeps the MedM weights, the Wahoo workouts and their codes and
     * tokens.
     */
    private val medm = "health.medm.com"
    private val wahoo = "api.wahooligan.com"

    @Test
    fun signedInDriveReceivesTheSyncPassWeightFile() = runBlocking {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        // MedM holds a weight of yesterday, of last week and of last month, which the pass exports as the weight files
        val noon = 43_200_000L
        // Three start-of-day times: yesterday, six days (6 × 86,400,000 ms) before the week's
        // start, and the start of the previous month. Each becomes a local OffsetDateTime so that
        // its offset can be written beside it.
        val measured = listOf(Utilities.yesterdayStart(), Utilities.weekStart() - 6 * 86_400_000L, Utilities.previousMonthStart(Utilities.monthStart()))
            .map { Instant.ofEpochMilli(it + noon).atZone(ZoneId.systemDefault()).toOffsetDateTime() }
        // One measurements-weight element per time, each 80.4 kg, with the UTC offset given in
        // seconds, e.g. 7200 for +02:00.
        server.put(medm, "weights", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><measurements-weights>" + measured.joinToString("") {
            "<measurements-weight><measured-at-local>$it</measured-at-local><measured-at-utc-offset>${it.offset.totalSeconds}</measured-at-utc-offset>" +
            "<value-in-metric>80.4</value-in-metric></measurements-weight>" } + "</measurements-weights>")
        // The MedM token, redeemed from a freshly issued code, goes into getPrefs together with a
        // refresh time one day (86,400,000 ms) from now.
        Utilities.getPrefs(context).edit().putString(context.getString(R.string.medm_token), server.redeem(medm, server.issueCode(medm)))
            .putLong(context.getString(R.string.medm_token_refresh_time), System.currentTimeMillis() + 86_400_000L).commit()
        // and Wahoo a ride of an hour ago, its FIT file on Wahoo's file host
        val start = System.currentTimeMillis() - 3600000L
        // The ride starts an hour (3,600,000 ms) ago and lasts 30 minutes (1,800,000 ms), covering
        // 12,000 m and 410 kcal. The 410 is what the summary check at the end reads back.
        val ride = SessionSummary(Sport.CYCLING).apply {
            startTime = start; endTime = start + 1800000L; activeTime = 1800000L; elapsedTime = 1800000L; distance = 12000f; calories = 410f
        }
        // The FIT bytes that FitExporter builds from the ride are stored as Base64 text under the
        // path that the workout's file URL names.
        server.put("cdn.wahooligan.com", "/files/ride.fit",
            Base64.getEncoder().encodeToString(FitExporter.createFitFromActivity(context, ride, "ride")!!.readBytes()))
        // A single workout with id 9 and its start in ISO-8601 form, whose file URL leads to the
        // stored FIT file.
        server.put(wahoo, "workouts", JSONArray().put(JSONObject().put("id", 9).put("starts", Instant.ofEpochMilli(start).toString())
            .put("workout_summary", JSONObject().put("file", JSONObject().put("url", "https://cdn.wahooligan.com/files/ride.fit")))).toString())
        // Wahoo's token lives in the credential preferences, a different store from the one that
        // holds MedM's.
        Utilities.getCredentialPreferences(context).edit()
            .putString(context.getString(R.string.wahoo_token), server.redeem(wahoo, server.issueCode(wahoo))).commit()
        // prepareSync comes before the directions are saved, as in every test of this program
        // shown here.
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "weight_sync_direction", listOf("med_m"), listOf("huawei_drive"))
        SyncSettings.saveSyncDirection(context, "activities_sync_direction", listOf("wahoo"), listOf("huawei_drive"))
        // sync_weight turns the weight data type on for the pass.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.sync_weight), true).commit()

        signIn()

        // The pass has to report true before Drive is inspected.
        assertTrue(SyncWorker.runSync(context))

        // A Drive client built from the credential that signIn left in CredentialHolder lists the
        // files that are not folders, by name.
        val files = Drive.Builder(CredentialHolder.getInstance().credential, context).build().files().list()
            .setQueryParam("mimeType != 'application/vnd.huawei-apps.folder'").execute().files.map { it.fileName }
        // yesterday's weight file, and the week's and month's that a first export writes too
        val day = context.getString(R.string.label_weight_only_checkbox) + " " +
            DateFormat.getDateInstance(DateFormat.SHORT).format(Utilities.yesterdayStart()).replace('/', '-')
        // Yesterday's file name is the weight label, a space, and the short locale date with its
        // slashes turned into dashes.
        assertTrue(files.toString(), files.any { it.startsWith(day) })
        // Exactly three names start with the weight label, one per exported period.
        assertEquals(3, files.count { it.startsWith(context.getString(R.string.label_weight_only_checkbox)) })
        // the ride's FIT file
        assertTrue(files.toString(), files.any { it.startsWith("CYCLING-") && it.endsWith(".fit") })
        // and the ride's summary file, its calories under their column
        val summary = java.io.File(context.cacheDir, "activity-csv-data").readLines().map { it.split(",") }
        // The summary CSV in the cache has column titles in row 0 and the ride in row 1. The
        // calories column is found by its title, and the plain split on commas assumes that no
        // field holds a comma.
        assertEquals("410.0", summary[1][summary[0].indexOf(context.getString(R.string.calories_title))])
    }

    @Test
    fun deauthorizeTakesHuaweiDriveOutOfTheSync() {
        val context = RuntimeEnvironment.getApplication()
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "weight_sync_direction", listOf("med_m"), listOf("huawei_drive"))
        signIn()
        // A fresh screen after signIn reads the stored connection and shows OK.
        val activity = Robolectric.buildActivity(HuaweiDriveActivity::class.java).setup().get()
        assertEquals(context.getString(R.string.ok_button_text), activity.findViewById<TextView>(R.id.huawei_drive_connection_status).text.toString())

        // deauthorize accepts any View, and the screen finishes after it.
        activity.deauthorize(View(activity))
        assertTrue(activity.isFinishing)
        // With a default of true, this passes only if the flag was written as false, not merely
        // removed.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.huawei_drive_authorized), true))
        assertFalse(SyncSettings.isEnabled(context, "huawei_drive"))
    }

    /** Connects Huawei Drive from its screen: the HMS sign-in asks for the Drive scope and answers with the account. */
    private fun signIn() {
        val context = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(HuaweiDriveActivity::class.java).setup().get()
        // Before sign-in the screen shows the error status.
        assertEquals(context.getString(R.string.error_status), activity.findViewById<TextView>(R.id.huawei_drive_connection_status).text.toString())
        // Tapping the icon starts the HMS sign-in for a result. The shadow records that intent
        // instead of launching it.
        activity.onClickIcon(View(activity))
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AccountAuthManager.SIGN_IN_ACTION, signIn.intent.action)
        // The scopes extra has to include the Drive file scope.
        assertTrue(signIn.intent.getStringArrayExtra("scopes")!!.contains("https://www.huawei.com/auth/drive.file"))
        // RESULT_OK with an open id, an access token and a display name answers the sign-in. The
        // screen then finishes, and the later tests find Drive connected.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
            Intent().putExtra("openId", "hd-open-id").putExtra("accessToken", "hd-access-token").putExtra("displayName", "Walker"))
        assertTrue(activity.isFinishing)
    }
}
