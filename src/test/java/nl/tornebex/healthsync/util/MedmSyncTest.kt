/*
 * Runs MedmSync end to end against the StandInServer. XML weight and blood pressure feeds are put
 * under the health.medm.com host, directions from med_m to intervals_icu are saved, and the
 * wellness JSON bodies posted to the Intervals.icu athlete endpoint are decoded and checked. The
 * first test calls MedmSync.syncAll directly for one day. The second goes through
 * SyncWorker.runSync and relies on the stored last sync time so the pass covers both yesterday and
 * today. In both tests prepareSync runs before any direction is saved, and both service tokens are
 * stored before the sync starts.
 */
package nl.tornebex.healthsync.util

import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.SyncWorker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class MedmSyncTest {
    private val host = "health.medm.com"

    @Test
    fun medmWeightAndBloodPressureReachIntervals() = runBlocking {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        // One hour back keeps the measurement in the past. The expected day is derived from this
        // same value further down, so a run just after midnight still matches.
        val measured = OffsetDateTime.now().minusHours(1).truncatedTo(ChronoUnit.SECONDS)
        // Each entry carries the local time text plus its UTC offset in seconds; in a UTC+2 zone
        // the offset element reads 7200.
        val at = "<measured-at-local>$measured</measured-at-local><measured-at-utc-offset>${measured.offset.totalSeconds}</measured-at-utc-offset>"
        server.put(host, "weights", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><measurements-weights><measurements-weight>" +
            "$at<value-in-metric>81.5</value-in-metric></measurements-weight></measurements-weights>")
        server.put(host, "bloodpressures", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><measurements-bloodpressures><measurements-bloodpressure>" +
            "$at<systolic>128</systolic><diastolic>84</diastolic><pulse>66</pulse></measurements-bloodpressure></measurements-bloodpressures>")
        // The token comes from the server's own issue-and-redeem pair and is kept under medm_token
        // in Utilities.getPrefs.
        Utilities.getPrefs(context).edit().putString(context.getString(R.string.medm_token), server.redeem(host, server.issueCode(host))).commit()
        // prepareSync seeds the services first, so the directions naming med_m and intervals_icu
        // have entries to refer to.
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "weight_sync_direction", listOf("med_m"), listOf("intervals_icu"))
        SyncSettings.saveSyncDirection(context, "blood_pressure_sync_direction", listOf("med_m"), listOf("intervals_icu"))
        Utilities.getTokenPreferences(context).edit().putString(context.getString(R.string.intervals_token),
            server.redeem("intervals.icu", server.issueCode("intervals.icu"))).commit()
        // the Intervals.icu athlete the app is connected to
        server.put("intervals.icu", "profile", "{\"id\":\"i-medm\"}")
        // The athlete id is stored directly as well, and the assertions filter uploads on i-medm
        // in the request path.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.intervals_athlete_id), "i-medm").commit()
        
        // syncAll takes one day from its start: the day of the measurement
        MedmSync.syncAll(context, Utilities.startOfDay(measured.toInstant().toEpochMilli()), HealthDataStore(context, null), true, false, false,
            syncHR = false, syncWeight = true, syncBP = true, syncBS = false, syncOS = false, syncRespiration = false)

        // The expected id is the measurement's local calendar date. A reading at 00:30 in a UTC+2
        // zone keeps its local date, though its UTC date is a day earlier.
        val day = LocalDate.ofInstant(Instant.ofEpochMilli(measured.toInstant().toEpochMilli()), ZoneId.systemDefault())
        val uploads = server.requests("intervals.icu").filter { it.path == "/api/v1/athlete/i-medm/wellness" }.map { JSONObject(it.text()) }
        // Two wellness posts are expected for the same day, not one merged post; exactly one of
        // them carries weight and exactly one carries systolic.
        assertEquals(listOf(day.toString(), day.toString()), uploads.map { it.getString("id") })
        assertEquals(81.5, uploads.single { it.has("weight") }.getDouble("weight"), 0.001)
        assertEquals(128, uploads.single { it.has("systolic") }.getInt("systolic"))
        assertEquals(84, uploads.single { it.has("diastolic") }.getInt("diastolic"))
    }

    @Test
    fun medmWeightsOfBothDaysOfTheSyncPeriodReachIntervals() = runBlocking {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        val today = LocalDate.now()
        val yesterday = today.minusDays(1)
        // one weight the evening after the last pass, one after midnight
        val weights = listOf(yesterday.atTime(20, 0) to 81.5, today.atTime(0, 30) to 81.25).joinToString("") { (time, kg) ->
            val at = time.atZone(ZoneId.systemDefault()).toOffsetDateTime()
            "<measurements-weight><measured-at-local>$at</measured-at-local><measured-at-utc-offset>${at.offset.totalSeconds}" +
                "</measured-at-utc-offset><value-in-metric>$kg</value-in-metric></measurements-weight>" }
        // The entries were built in the system zone, so each measured-at-local carries that zone's
        // offset. 20:00 yesterday and 00:30 today fall on different local days.
        server.put(host, "weights", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><measurements-weights>$weights</measurements-weights>")
        // medm_token_refresh_time is put one day, 86,400,000 ms, after the current time.
        Utilities.getPrefs(context).edit().putString(context.getString(R.string.medm_token), server.redeem(host, server.issueCode(host)))
            .putLong(context.getString(R.string.medm_token_refresh_time), System.currentTimeMillis() + 86_400_000L).commit()
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "weight_sync_direction", listOf("med_m"), listOf("intervals_icu"))
        Utilities.getTokenPreferences(context).edit().putString(context.getString(R.string.intervals_token),
            server.redeem("intervals.icu", server.issueCode("intervals.icu"))).commit()
        server.put("intervals.icu", "profile", "{\"id\":\"i-period\"}")
        // sync_weight is switched on and last_time_synced is set to 08:00 yesterday, so both
        // weights, at 20:00 yesterday and 00:30 today, lie after the last pass.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.intervals_athlete_id), "i-period")
            .putBoolean(context.getString(R.string.sync_weight), true)
            .putLong(context.getString(R.string.last_time_synced), yesterday.atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
            .commit()

        // The full worker pass must report true.
        assertTrue(SyncWorker.runSync(context))

        val uploads = server.requests("intervals.icu").filter { it.path == "/api/v1/athlete/i-period/wellness" }.map { JSONObject(it.text()) }
        val uploaded = uploads.filter { it.has("weight") }.map { it.getString("id") to it.getDouble("weight") }
        // The order matters: yesterday's weight must be posted before today's, each under its own
        // local date as id.
        assertEquals(listOf("$yesterday" to 81.5, "$today" to 81.25), uploaded)
    }
}
