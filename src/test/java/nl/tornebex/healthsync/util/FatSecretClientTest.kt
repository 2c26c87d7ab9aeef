package nl.tornebex.healthsync.util

import androidx.preference.PreferenceManager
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
class FatSecretClientTest {
    private val auth = "authentication.fatsecret.com"

    @Test
    fun dayOfFoodEntriesReachesIntervalsAsEnergy() = runBlocking {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        val day = LocalDate.now().minusDays(1)
        server.put("platform.fatsecret.com", "food_entries " + day.toEpochDay(), JSONArray()
            .put(JSONObject().put("food_entry_id", "11").put("meal", "Breakfast").put("calories", "350").put("food_entry_name", "Oats"))
            .put(JSONObject().put("food_entry_id", "12").put("meal", "Dinner").put("calories", "610.4").put("food_entry_name", "Pasta")).toString())
        // the account's access token and secret, as the OAuth exchange left them
        val token = server.redeem(auth, server.issueCode(auth))
        server.put(auth, "access $token", "account-secret")
        Utilities.getEncryptedPreferences(context).edit().putString(context.getString(R.string.fs_k), server.data(auth, "consumer key"))
            .putString(context.getString(R.string.fatsecret_user_access_token), token)
            .putString(context.getString(R.string.fatsecret_user_access_secret), "account-secret").commit()
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.encrypted_fatsecret), true).commit()
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "nutrition_sync_direction", listOf("fat_secret"), listOf("intervals_icu"))
        Utilities.getTokenPreferences(context).edit().putString(context.getString(R.string.intervals_token),
            server.redeem("intervals.icu", server.issueCode("intervals.icu"))).commit()
        // the Intervals.icu athlete the app is connected to
        server.put("intervals.icu", "profile", "{\"id\":\"i-fs\"}")
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.intervals_athlete_id), "i-fs").commit()
        val dayStart = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

        val synced = FatSecretClient.syncNutritionForDay(context, dayStart, null, null, null, false, false, false, false, false)

        assertEquals(dayStart, synced)
        val upload = JSONObject(server.requests("intervals.icu").single { it.path == "/api/v1/athlete/i-fs/wellness" }.text())
        assertEquals(day.toString(), upload.getString("id"))
        assertEquals(960, upload.getInt("ActiveEnergy"))
    }
}
