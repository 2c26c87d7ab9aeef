/*
 * Checks that DiabetesMSync.syncBloodSugar takes a reading from the DiabetesM add-on preferences
 * and posts it to Intervals.icu wellness for the reading's local day. It also checks the
 * last-synced mark the sync leaves in default preferences.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class DiabetesMSyncTest {
    @Test
    fun latestDiabetesMReadingReachesIntervals() = runBlocking {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        // One hour ago; the assertion works out the reading's day in the same zone, so the test
        // holds even just after midnight.
        val time = System.currentTimeMillis() - 3_600_000
        // DiabetesM's side: access granted, one reading in its log
        context.getSharedPreferences("diabetesm_addon", Context.MODE_PRIVATE).edit().putBoolean("granted", true)
            .putString("log", JSONArray().put(JSONObject().put("dateTime", time).put("glucose", 6.4)).toString()).commit()
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "blood_sugar_sync_direction", listOf("diabetesm"), listOf("intervals_icu"))
        Utilities.getTokenPreferences(context).edit().putString(context.getString(R.string.intervals_token),
            server.redeem("intervals.icu", server.issueCode("intervals.icu"))).commit()
        // the Intervals.icu athlete the app is connected to
        server.put("intervals.icu", "profile", "{\"id\":\"i-dm\"}")
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.intervals_athlete_id), "i-dm").commit()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        DiabetesMSync.syncBloodSugar(context, HealthDataStore(context, null))

        // The wellness id is the reading's calendar date in the system default zone.
        val day = LocalDate.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault())
        val upload = JSONObject(server.requests("intervals.icu").single { it.path == "/api/v1/athlete/i-dm/wellness" }.text())
        assertEquals(day.toString(), upload.getString("id"))
        // The value 6.4 is expected to arrive unchanged, within a 0.001 tolerance.
        assertEquals(6.4, upload.getDouble("bloodGlucose"), 0.001)
        // The stored mark is one second past the reading's dateTime: a reading at time t leaves t
        // + 1000.
        assertEquals(time + 1000, prefs.getLong(context.getString(R.string.last_time_bs_from_diabetesm_synced), 0))
    }
}
