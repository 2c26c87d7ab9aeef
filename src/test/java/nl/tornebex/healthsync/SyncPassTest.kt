/*
 * Runs one full sync pass from a glucose source to Google Fit under Robolectric. Before
 * SyncWorker.runSync is called, the server serves one reading, a working token is stored, the
 * direction and the blood sugar switch are saved, and a default Google account is signed in. The
 * pass is then judged two ways: by reading the Fit history back and by the last-sync time it
 * leaves behind.
 */
package nl.tornebex.healthsync

import androidx.preference.PreferenceManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.Storage
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.HealthDataTypes
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.request.DataReadRequest
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
import org.json.JSONArray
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
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SyncPassTest {
    @Test
    fun aSyncPassCarriesASourcesReadingsToItsDestination() = runBlocking {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        val host = "sandbox-api.dexcom.com"
        // Truncating to whole seconds keeps sub-second digits out of the displayTime strings built
        // from this value.
        val now = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS)
        server.put(host, "egvs", JSONArray()
            .put(JSONObject().put("displayTime", now.minusHours(2).toString()).put("value", 108).put("unit", "mg/dL")).toString())
        Utilities.getDexcomPreferences(context).edit()
            .putString(context.getString(R.string.dexcom_token), server.redeem(host, server.issueCode(host))).commit()
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "blood_sugar_sync_direction", listOf("dexcom"), listOf("google_fit"))
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.sync_blood_sugar), true).commit()
        // Stores a default account, so the pass has a Fit account to write to and the history read
        // below has one to read with.
        Storage.getInstance(context).saveDefaultGoogleSignInAccount(GoogleSignInAccount.createDefault(), GoogleSignInOptions.DEFAULT_SIGN_IN)

        assertTrue(SyncWorker.runSync(context))

        // The window opens an hour before the reading at now minus 2 h, so the one served reading
        // falls inside it.
        val from = now.minusHours(3).toInstant().toEpochMilli()
        val read = Fitness.getHistoryClient(context, GoogleSignIn.getLastSignedInAccount(context)!!)
            .readData(DataReadRequest.Builder().read(HealthDataTypes.TYPE_BLOOD_GLUCOSE)
                .setTimeRange(from, System.currentTimeMillis(), TimeUnit.MILLISECONDS).build())
        // The 108 mg/dL reading is expected back as exactly 6.0, so the pass must store it
        // converted to mmol/L (108 / 18).
        assertEquals(listOf(6.0f), read.result.getDataSet(HealthDataTypes.TYPE_BLOOD_GLUCOSE).dataPoints
            .map { it.getValue(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL).asFloat() })
        // A positive last_time_synced shows that the pass recorded a sync time.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getString(R.string.last_time_synced), 0L) > 0L)
    }
}
