/*
 * Runs one sync pass from MedM to Huawei Health's REST API and checks the single sampleSets
 * request it sends. A weight measured an hour ago is put on the server, both tokens are stored,
 * the weight direction and sync_weight are set, and runSync has to succeed. The request body is
 * then parsed as JSON, and its first sample point is compared field by field with the measurement.
 */
package nl.tornebex.healthsync

import androidx.preference.PreferenceManager
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class HuaweiHealthSyncTest {
    private val medm = "health.medm.com"
    private val huawei = "health-api.cloud.huawei.com"

    @Test
    fun aSourcesWeightIsWrittenToHuaweiHealth() = runBlocking {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        // Truncated to whole seconds so that the XML timestamp and the expected start time agree
        // exactly.
        val measured = OffsetDateTime.now().minusHours(1).truncatedTo(ChronoUnit.SECONDS)
        server.put(medm, "weights", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><measurements-weights><measurements-weight>" +
            "<measured-at-local>$measured</measured-at-local><measured-at-utc-offset>${measured.offset.totalSeconds}</measured-at-utc-offset>" +
            "<value-in-metric>81.5</value-in-metric></measurements-weight></measurements-weights>")
        // The MedM token's refresh time is one day (86,400,000 ms) from now.
        Utilities.getPrefs(context).edit().putString(context.getString(R.string.medm_token), server.redeem(medm, server.issueCode(medm)))
            .putLong(context.getString(R.string.medm_token_refresh_time), System.currentTimeMillis() + 86_400_000L).commit()
        // Huawei Health connected through its REST API
        Utilities.getTokenPreferences(context).edit()
            .putString(context.getString(R.string.hh_access_token), server.redeem(huawei, server.issueCode(huawei))).commit()
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "weight_sync_direction", listOf("med_m"), listOf("huawei_health"))
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.sync_weight), true).commit()

        assertTrue(SyncWorker.runSync(context))

        // single fails unless exactly one request went to the sampleSets path.
        val point = JSONObject(server.requests(huawei).single { it.path == "/healthkit/v2/sampleSets" }.text())
            .getJSONArray("samplePoints").getJSONObject(0)
        assertEquals("com.huawei.health.record.body_weight", point.getString("dataTypeName"))
        // startTime is in nanoseconds: epoch milliseconds times 1,000,000.
        assertEquals(measured.toInstant().toEpochMilli() * 1_000_000L, point.getLong("startTime"))
        // floatValue is read as a double and compared within 0.001.
        assertEquals(81.5, point.getJSONArray("value").getJSONObject(0).getDouble("floatValue"), 0.001)
    }
}
