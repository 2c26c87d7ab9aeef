package nl.tornebex.healthsync.util

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.Storage
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.HealthDataTypes
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.request.DataReadRequest
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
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
class DexcomManagerTest {
    private val host = "sandbox-api.dexcom.com"

    @Test
    fun dexcomReadingsReachGoogleFitInMmol() = runBlocking {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        val now = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS)
        // 108 and 126 mg/dL divided by 18 give 6.0 and 7.0 mmol/L, the values asserted at the end.
        server.put(host, "egvs", JSONArray()
            .put(JSONObject().put("displayTime", now.minusHours(2).toString()).put("value", 108).put("unit", "mg/dL"))
            .put(JSONObject().put("displayTime", now.minusHours(1).toString()).put("value", 126).put("unit", "mg/dL")).toString())
        Utilities.getDexcomPreferences(context).edit().putString(context.getString(R.string.dexcom_token), server.redeem(host, server.issueCode(host))).commit()
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "blood_sugar_sync_direction", listOf("dexcom"), listOf("google_fit"))
        // Without a stored default account, getLastSignedInAccount below would return null and the
        // !! would throw.
        Storage.getInstance(context).saveDefaultGoogleSignInAccount(GoogleSignInAccount.createDefault(), GoogleSignInOptions.DEFAULT_SIGN_IN)
        // The window runs from three hours back to now, enclosing both readings at minus two and
        // minus one hour.
        val from = now.minusHours(3).toInstant().toEpochMilli()
        val to = now.toInstant().toEpochMilli()

        DexcomManager.syncBloodSugar(context, HealthDataStore(context, null), from, to)

        val read = Fitness.getHistoryClient(context, GoogleSignIn.getLastSignedInAccount(context)!!)
            .readData(DataReadRequest.Builder().read(HealthDataTypes.TYPE_BLOOD_GLUCOSE).setTimeRange(from, to, TimeUnit.MILLISECONDS).build())
        val points = read.result.getDataSet(HealthDataTypes.TYPE_BLOOD_GLUCOSE).dataPoints
        // The expected list follows the readings' times, with the earlier 108 reading as 6.0
        // first.
        assertEquals(listOf(6.0f, 7.0f), points.map { it.getValue(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL).asFloat() })
    }
}
