package nl.tornebex.healthsync.util

import androidx.preference.PreferenceManager
import com.garmin.fit.Sport
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.SyncWorker
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class CorosSyncTest {
    private val host = "open.coros.com"

    @Test
    fun corosActivitiesAndDailyDataReachIntervalsInASyncPass() = runBlocking {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        // Three hours ago, cut to whole seconds so it equals the startTime the listing gives in
        // seconds (runStart / 1000).
        val runStart = (System.currentTimeMillis() - 3 * 3_600_000) / 1000 * 1000
        val fit = FitExporter.createActivityFit(context, runStart, runStart + 2_400_000, Sport.CYCLING, null, null, "coros", 0, 0,
            2_400_000, 2_400_000, 0, 130, 160, 500f, 20000f, 8.3f, 12f, 85f, 95f, 0f, 0f, 0f, 0f, null, null, "coros-ride")!!.readBytes()
        val yesterday = LocalDate.now().minusDays(1)
        // labelId c1 ties this listing entry to the "fit c1" file stored below.
        server.put(host, "sports", JSONArray().put(JSONObject().put("labelId", "c1").put("mode", 9).put("subMode", 1)
            .put("startTime", runStart / 1000).put("step", 0)).toString())
        server.put(host, "fit c1", Base64.getEncoder().encodeToString(fit))
        // happenDay uses the compact yyyyMMdd form, while the assertion below expects the upload
        // id as yyyy-MM-dd.
        server.put(host, "dailyList", JSONArray().put(JSONObject()
            .put("happenDay", yesterday.format(DateTimeFormatter.BASIC_ISO_DATE)).put("step", 4321)).toString())
        Utilities.getSecuredPreferences(context).edit()
            .putString(context.getString(R.string.coros_token), server.redeem(host, server.issueCode(host))).commit()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putString(context.getString(R.string.coros_user_id), "coros-walker")
            .putBoolean(context.getString(R.string.sync_steps_phone), true).commit()
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "activities_sync_direction", listOf("coros"), listOf("intervals_icu"))
        SyncSettings.saveSyncDirection(context, "steps_sync_direction", listOf("coros"), listOf("intervals_icu"))
        Utilities.getTokenPreferences(context).edit().putString(context.getString(R.string.intervals_token),
            server.redeem("intervals.icu", server.issueCode("intervals.icu"))).commit()
        server.put("intervals.icu", "profile", "{\"id\":\"i-coros\"}")
        prefs.edit().putString(context.getString(R.string.intervals_athlete_id), "i-coros").commit()

        assertTrue(SyncWorker.runSync(context))

        val requests = server.requests("intervals.icu")
        val upload = requests.single { it.method == "POST" && it.path == "/api/v1/athlete/i-coros/activities" }
        // ISO-8859-1 maps each byte to one char, so this checks that the FIT bytes appear
        // unchanged inside the upload body.
        assertTrue(String(upload.body, Charsets.ISO_8859_1).contains(String(fit, Charsets.ISO_8859_1)))
        // Several wellness requests may be sent, but exactly one must carry steps.
        val steps = requests.filter { it.path == "/api/v1/athlete/i-coros/wellness" }.map { JSONObject(it.text()) }.single { it.has("steps") }
        assertEquals(yesterday.toString(), steps.getString("id"))
        assertEquals(4321, steps.getInt("steps"))
    }
}
