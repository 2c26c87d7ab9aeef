/*
 * Checks the Oura integration: connecting through the authorization redirect, sync passes that
 * carry sleep, heart rate, workouts, steps and blood oxygen into Health Connect and Intervals.icu,
 * and a refused token that must leave the connection-error flag set. Each sync test first calls
 * connect, which stores an issued token pair in the Oura preferences and runs
 * SyncSettings.prepareSync. It then saves sync directions and a last-synced time before
 * SyncWorker.runSync. Results are read back from HealthConnectStandIn.current() and from the
 * requests the server logged.
 */
package nl.tornebex.healthsync

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.OxygenSaturationRecord
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.StepsRecord
import androidx.preference.PreferenceManager
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.util.HealthConnectWriter
import nl.tornebex.healthsync.util.OuraDataFetcher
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
import standin.StandInServer
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class OuraTest {
    private val api = "api.ouraring.com"

    @Test
    fun redirectCodeConnectsTheScreen() {
        val server = StandInServer.start()
        server.put(api, "personal_info", """{"email":"ring@example.org"}""")
        val context = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(OuraActivity::class.java,
            Intent().putExtra(context.getString(R.string.invoked_by_user), true)).setup()
        val activity = controller.get()
        // The icon click must open the authorization page on cloud.ouraring.com with redirect_uri
        // set to the app scheme that the redirect below uses.
        activity.onClickOuraIcon(View(activity))
        val page = shadowOf(activity).nextStartedActivity.data!!
        assertEquals("cloud.ouraring.com", page.host)
        assertEquals("nl.tornebex.healthsync://oura", page.getQueryParameter("redirect_uri"))

        // The redirect carries the freshly issued code plus a scope list joined by encoded spaces.
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("nl.tornebex.healthsync://oura?code=" + server.issueCode(api) +
                "&scope=email%20daily%20heartrate%20workout%20spo2")).addCategory(Intent.CATEGORY_BROWSABLE)
        // This proves the manifest routes a browsable VIEW of this scheme to OuraActivity, so the
        // intent given to newIntent is one the system would deliver there.
        assertEquals(OuraActivity::class.java.name, context.packageManager.resolveActivity(redirect, 0)!!.activityInfo.name)
        controller.pause().newIntent(redirect).resume()
        val userId = activity.findViewById<TextView>(R.id.oura_user_id)
        waitUntil { userId.text.toString() == "ring@example.org" }
        assertEquals(context.getString(R.string.ok_button_text), activity.findViewById<TextView>(R.id.oura_connection_status).text.toString())
        // The token the activity saved must be one the server accepts for the Oura API host.
        assertTrue(server.isValid(api, OuraDataFetcher.getOuraToken(context)))
    }

    @Test
    fun sleepHeartRateAndAWorkoutReachHealthConnectInASyncPass() = runBlocking {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        HealthConnectHost.install()
        // Every permission in the set that HealthConnectWriter builds for these flags is granted,
        // so the pass can write the synced record types.
        HealthConnectHost.grant(*HealthConnectWriter(context).buildPermissionSet(true, true, false).toTypedArray())
        val now = System.currentTimeMillis()
        // This gives the time hoursAgo hours before now, truncated to the minute, as an ISO offset
        // string in the system zone. For example, with now at 14:37:52, iso(6) is 08:37 with the
        // local offset. Each entry's day is the first ten characters, the local date.
        val iso = { hoursAgo: Int -> OffsetDateTime.ofInstant(Instant.ofEpochMilli(now).minus(hoursAgo.toLong(), ChronoUnit.HOURS)
            .truncatedTo(ChronoUnit.MINUTES), ZoneId.systemDefault()).toString() }
        server.put(api, "sleep", JSONArray().put(JSONObject().put("day", iso(12).substring(0, 10))
            .put("bedtime_start", iso(18)).put("bedtime_end", iso(12)).put("sleep_phase_5_min", "1122")).toString())
        server.put(api, "workout", JSONArray().put(JSONObject().put("day", iso(6).substring(0, 10)).put("activity", "walking")
            .put("start_datetime", iso(6)).put("end_datetime", iso(5)).put("distance", 4200).put("calories", 210)
            .put("source", "manual")).toString())
        server.put(api, "heartrate", JSONArray().put(JSONObject().put("bpm", 64).put("source", "awake").put("timestamp", iso(4))).toString())
        connect(context, server)
        for (direction in listOf("sleep_sync_direction", "activities_sync_direction", "heart_rate_sync_direction")) {
            SyncSettings.saveSyncDirection(context, direction, listOf("oura"), listOf("health_connect"))
        }
        // The last sync is placed 20 hours back, earlier than the oldest entry at iso(18), so the
        // sleep, workout and heart-rate entries all lie after it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong(context.getString(R.string.last_time_synced), now - 20 * 3_600_000L).commit()

        assertTrue(SyncWorker.runSync(context))

        val healthConnect = standin.HealthConnectStandIn.current()
        // Parsing the same iso strings back to Instants makes the expected starts match exactly,
        // because the entries were already truncated to the minute.
        val start = { text: String -> OffsetDateTime.parse(text).toInstant() }
        // Sleep is compared as a set, so a repeated session would collapse. The exercise session
        // is compared as a list and must appear exactly once.
        assertEquals(setOf(start(iso(18))), healthConnect.records(SleepSessionRecord::class.java).map { it.startTime }.toSet())
        assertEquals(listOf(start(iso(6))), healthConnect.records(ExerciseSessionRecord::class.java).map { it.startTime })
        // Samples of all HeartRateRecords are flattened, so exactly one 64 bpm sample must exist
        // however the records group them.
        assertEquals(listOf(64L), healthConnect.records(HeartRateRecord::class.java).flatMap { it.samples }.map { it.beatsPerMinute })
    }

    @Test
    fun twoDaysOfStepsAndOxygenReachHealthConnectTheOxygenIntervalsEachOnItsDayAndTheNightOnce() = runBlocking {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        HealthConnectHost.install()
        HealthConnectHost.grant(*HealthConnectWriter(context).buildPermissionSet(true, true, false).toTypedArray())
        // Days come from LocalDate.now() and are written with their ISO form as the day field of
        // each entry.
        val today = LocalDate.now()
        val yesterday = today.minusDays(1)
        // There is one daily_activity entry per day, 4200 steps yesterday and 1300 today, and each
        // must become its own StepsRecord.
        server.put(api, "daily_activity", JSONArray(listOf(yesterday to 4200, today to 1300).map { (day, steps) -> JSONObject()
            .put("day", "$day").put("steps", steps).put("active_calories", 200).put("total_calories", 2100)
            .put("equivalent_walking_distance", 3000) }).toString())
        // Each day's blood-oxygen average sits in a nested spo2_percentage object.
        server.put(api, "daily_spo2", JSONArray(listOf(yesterday to 95.0, today to 97.0).map { (day, average) -> JSONObject()
            .put("day", "$day").put("spo2_percentage", JSONObject().put("average", average)) }).toString())
        // the night that ends yesterday morning: Oura's requests for yesterday and for today both answer it
        server.put(api, "sleep", JSONArray().put(JSONObject().put("day", "$yesterday").put("bedtime_start", "${yesterday.minusDays(1)}T23:00:00Z")
            .put("bedtime_end", "${yesterday}T07:00:00Z")).toString())
        connect(context, server)
        SyncSettings.saveSyncDirection(context, "steps_sync_direction", listOf("oura"), listOf("health_connect"))
        // Oxygen goes to Health Connect and Intervals.icu, while sleep goes to Intervals.icu only,
        // so the sleep uploads counted below come only from that direction.
        SyncSettings.saveSyncDirection(context, "oxygen_saturation_sync_direction", listOf("oura"), listOf("health_connect", "intervals_icu"))
        SyncSettings.saveSyncDirection(context, "sleep_sync_direction", listOf("oura"), listOf("intervals_icu"))
        // An issued code is redeemed at once, so the stored Intervals.icu token is one the server
        // accepts.
        Utilities.getTokenPreferences(context).edit().putString(context.getString(R.string.intervals_token),
            server.redeem("intervals.icu", server.issueCode("intervals.icu"))).commit()
        server.put("intervals.icu", "profile", "{\"id\":\"i-oura\"}")
        // The last sync is set to what Utilities.startOfDay returns for the time 24 hours ago, so
        // the pass reaches back over both yesterday and today.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.intervals_athlete_id), "i-oura")
            .putLong(context.getString(R.string.last_time_synced), Utilities.startOfDay(System.currentTimeMillis() - 86_400_000L)).commit()

        assertTrue(SyncWorker.runSync(context))

        val healthConnect = standin.HealthConnectStandIn.current()
        assertEquals(setOf(4200L, 1300L), healthConnect.records(StepsRecord::class.java).map { it.count }.toSet())
        assertEquals(setOf(95.0, 97.0), healthConnect.records(OxygenSaturationRecord::class.java).map { it.percentage.value }.toSet())
        // each day's reading on its own day at Intervals.icu
        val oxygen = server.requests("intervals.icu").filter { it.path == "/api/v1/athlete/i-oura/wellness" && it.text().contains("spO2") }
            .map { JSONObject(it.text()) }.takeLast(2)
        assertEquals(listOf("$yesterday" to 95, "$today" to 97), oxygen.map { it.getString("id") to it.getInt("spO2") })
        // Sleep reaches Intervals.icu once even though the requests for both days return the same
        // night.
        assertEquals(1, server.requests("intervals.icu").count { it.path == "/api/v1/athlete/i-oura/wellness" && it.text().contains("sleepSecs") })
        // the next pass asks for today, which answers the night too: it goes no second time
        assertTrue(SyncWorker.runSync(context))
        // The count covers every request the server has logged, so it still being one after the
        // second pass means nothing new was sent.
        assertEquals(1, server.requests("intervals.icu").count { it.path == "/api/v1/athlete/i-oura/wellness" && it.text().contains("sleepSecs") })
    }

    @Test
    fun refusedTokenSetsTheConnectionError() = runBlocking {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        connect(context, server)
        SyncSettings.saveSyncDirection(context, "sleep_sync_direction", listOf("oura"), listOf("health_connect"))
        // The flag is read through a lambda, so calling it after the pass sees the value the pass
        // left.
        val error = { PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.oura_connection_error), false) }
        // The server refuses Oura calls until the finally block turns this off, even if the
        // assertion inside fails. runSync is still expected to return true, so the refusal shows
        // only through the connection-error flag.
        server.refuse(api, true)
        try {
            assertTrue(SyncWorker.runSync(context))
        } finally {
            server.refuse(api, false)
        }
        assertTrue(error())
    }

    /** Tokens as a connection leaves them (in the encrypted preferences). */
    private fun connect(context: Context, server: StandInServer) {
        // The code is issued and redeemed right away, and the refresh token is the one the server
        // ties to this access token.
        val token = server.redeem(api, server.issueCode(api))
        Utilities.getOuraPreferences(context).edit().putString(context.getString(R.string.oura_token), token)
            .putString(context.getString(R.string.oura_refresh_token), server.refreshTokenFor(api, token)).commit()
        // encrypted_oura is set to true to match the Oura preferences where the tokens were just
        // written, and prepareSync runs only after both are stored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.encrypted_oura), true).commit()
        SyncSettings.prepareSync(context)
    }
}
