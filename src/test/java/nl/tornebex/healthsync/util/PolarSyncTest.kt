/*
 * Runs full SyncWorker passes with Polar as the source, against StandInServer entries for the
 * Polar host. The connect helper stores a Polar token in the secure preferences, marks the account
 * encrypted and error-free, seeds the sync settings and saves a polar-to-intervals_icu direction
 * for each data type key it is given. The first test checks that an exercise FIT file, sleep,
 * daily steps and weight each reach Intervals.icu, and that the Polar exercise and
 * physical-information lists read back empty afterwards. The second checks that continuous heart
 * rate samples become Health Connect records. The third checks that a refused token, with the
 * retry count already high, raises the error flag.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import android.health.connect.datatypes.HeartRateRecord
import androidx.preference.PreferenceManager
import com.garmin.fit.Sport
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.HealthConnectHost
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.SyncWorker
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class PolarSyncTest {
    private val host = "www.polaraccesslink.com"

    /**
     * The variadic directions let a test connect with no direction at all, as the heart rate test
     * does before saving its own health_connect direction.
     */
    private fun connect(server: StandInServer, context: Context, vararg directions: String) {
        Utilities.getSecurePreferences(context).edit()
            .putString(context.getString(R.string.polar_token), server.redeem(host, server.issueCode(host))).commit()
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.polar_user_id), "1001")
            .putBoolean(context.getString(R.string.polar_connection_error), false)
            .putBoolean(context.getString(R.string.encrypted_polar), true).commit()
        // Sync settings are seeded before the loop, because each direction saved names the polar
        // and intervals_icu entries.
        SyncSettings.prepareSync(context)
        for (direction in directions) SyncSettings.saveSyncDirection(context, direction, listOf("polar"), listOf("intervals_icu"))
    }

    @Test
    fun polarExerciseSleepDailyActivityAndWeightReachIntervalsInASyncPass() = runBlocking {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        val today = LocalDate.now()
        val yesterday = today.minusDays(1)
        val runStart = yesterday.atTime(17, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The app's own exporter builds the FIT bytes for a 30-minute run, 1,800,000 ms from 17:00
        // yesterday, so the upload can be compared byte for byte.
        val fit = FitExporter.createActivityFit(context, runStart, runStart + 1_800_000, Sport.RUNNING, null, null, "polar", 0, 0,
            1_800_000, 1_800_000, 0, 140, 170, 320f, 5000f, 2.8f, 3.6f, 80f, 90f, 0f, 0f, 0f, 0f, null, null, "polar-run")!!.readBytes()
        // The exercise list names one exercise, e1, and the FIT data for it is served
        // base64-encoded under the key fit e1.
        server.put(host, "exercises", JSONArray().put(JSONObject().put("id", "e1").put("detailed-sport-info", "RUNNING")).toString())
        server.put(host, "fit e1", Base64.getEncoder().encodeToString(fit))
        // Sleep from 23:00 yesterday to 06:30 today lasts 7.5 hours, checked below as 27,000
        // sleepSecs.
        server.put(host, "sleep $today", JSONObject().put("sleep_start_time", "${yesterday}T23:00:00")
            .put("sleep_end_time", "${today}T06:30:00").toString())
        // The day total of 80 steps matches the per-minute samples, 50 + 30 + 0.
        server.put(host, "activities $yesterday", JSONObject().put("steps", 80).put("distance_from_steps", 60.0)
            .put("samples", JSONObject().put("steps", JSONObject().put("interval_ms", 60000).put("total_steps", 80)
                .put("samples", JSONArray().put(JSONObject().put("steps", 50).put("timestamp", "${yesterday}T10:00"))
                    .put(JSONObject().put("steps", 30).put("timestamp", "${yesterday}T10:01"))
                    .put(JSONObject().put("steps", 0).put("timestamp", "${yesterday}T10:02"))))).toString())
        server.put(host, "physical-informations", JSONArray().put(JSONObject().put("id", "p1")
            .put("created", "${yesterday}T07:15:00").put("weight", 72.5)).toString())
        connect(server, context, "activities_sync_direction", "sleep_sync_direction", "steps_sync_direction", "weight_sync_direction")
        Utilities.getTokenPreferences(context).edit().putString(context.getString(R.string.intervals_token),
            server.redeem("intervals.icu", server.issueCode("intervals.icu"))).commit()
        server.put("intervals.icu", "profile", "{\"id\":\"i-polar\"}")
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.intervals_athlete_id), "i-polar").commit()

        assertTrue(SyncWorker.runSync(context))

        val requests = server.requests("intervals.icu")
        val upload = requests.single { it.method == "POST" && it.path == "/api/v1/athlete/i-polar/activities" }
        // ISO-8859-1 maps each byte to exactly one char, so finding the decoded FIT bytes in the
        // decoded body shows the raw file is inside the POST body unchanged.
        assertTrue(String(upload.body, Charsets.ISO_8859_1).contains(String(fit, Charsets.ISO_8859_1)))
        // After the pass the exercise entry reads back as an empty JSON array;
        // physical-informations is checked the same way below.
        assertEquals("[]", server.data(host, "exercises"))
        val wellness = requests.filter { it.path == "/api/v1/athlete/i-polar/wellness" }.map { JSONObject(it.text()) }
        assertEquals(7.5 * 3600, wellness.single { it.has("sleepSecs") }.getDouble("sleepSecs"), 0.1)
        // Steps are posted under yesterday's date, the day of the samples, not under the day of
        // the pass.
        assertEquals(yesterday.toString(), wellness.single { it.has("steps") }.getString("id"))
        assertEquals(80, wellness.single { it.has("steps") }.getInt("steps"))
        assertEquals(72.5, wellness.single { it.has("weight") }.getDouble("weight"), 0.01)
        assertEquals("[]", server.data(host, "physical-informations"))
    }

    @Test
    fun polarContinuousHeartRateReachesHealthConnectInASyncPass() = runBlocking {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        HealthConnectHost.install()
        // Health Connect is installed and given the permission set that HealthConnectWriter builds
        // for these flags before any sync writes.
        HealthConnectHost.grant(*HealthConnectWriter(context).buildPermissionSet(true, true, false).toTypedArray())
        val yesterday = LocalDate.now().minusDays(1)
        // Two samples at 10:00 and 10:05 yesterday, with 58 and 71 bpm.
        server.put(host, "continuous-heart-rate $yesterday", JSONObject().put("date", "$yesterday").put("heart_rate_samples", JSONArray()
            .put(JSONObject().put("heart_rate", 58).put("sample_time", "10:00:00"))
            .put(JSONObject().put("heart_rate", 71).put("sample_time", "10:05:00"))).toString())
        connect(server, context)
        SyncSettings.saveSyncDirection(context, "heart_rate_sync_direction", listOf("polar"), listOf("health_connect"))

        assertTrue(SyncWorker.runSync(context))

        // Samples from all stored HeartRateRecords are flattened and sorted by time, so the check
        // holds however the samples are split over records.
        assertEquals(listOf(58L, 71L), standin.HealthConnectStandIn.current().records(HeartRateRecord::class.java)
            .flatMap { it.samples }.sortedBy { it.time }.map { it.beatsPerMinute })
    }

    @Test
    fun aRefusedTokenSetsPolarsErrorFlagAfterTheRetriesAreSpent() = runBlocking {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        connect(server, context, "activities_sync_direction")
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // fifteen requests failed before this pass
        prefs.edit().putInt(context.getString(R.string.polar_connection_retry_count), 16).commit()
        // The finally block turns refusal off again even if runSync throws.
        server.refuse(host, true)
        try {
            // The return value is not checked; only the stored flags matter.
            SyncWorker.runSync(context)
        } finally {
            server.refuse(host, false)
        }
        assertTrue(prefs.getBoolean(context.getString(R.string.polar_connection_error), false))
        // With the flag raised, isPolarConnected must report false.
        assertFalse(PolarSync.isPolarConnected(context))
    }
}
