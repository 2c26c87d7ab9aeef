package nl.tornebex.healthsync.util

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.preference.PreferenceManager
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.HealthConnectHost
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
class FatSecretClientTest {
    private val auth = "authentication.fatsecret.com"
    private val server = StandInServer.start()
    private val context = RuntimeEnvironment.getApplication()

    /** The day's food entries at FatSecret, and the account's access token and secret as the OAuth exchange left them. */
    private fun putFoodEntries(day: LocalDate, entries: JSONArray) {
        server.put("platform.fatsecret.com", "food_entries " + day.toEpochDay(), entries.toString())
        val token = server.redeem(auth, server.issueCode(auth))
        server.put(auth, "access $token", "account-secret")
        Utilities.getEncryptedPreferences(context).edit().putString(context.getString(R.string.fs_k), server.data(auth, "consumer key"))
            .putString(context.getString(R.string.fatsecret_user_access_token), token)
            .putString(context.getString(R.string.fatsecret_user_access_secret), "account-secret").commit()
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.encrypted_fatsecret), true).commit()
        SyncSettings.prepareSync(context)
    }

    private fun entry(id: String, meal: String, calories: String, name: String) =
        JSONObject().put("food_entry_id", id).put("meal", meal).put("calories", calories).put("food_entry_name", name)

    @Test
    fun dayOfFoodEntriesReachesIntervalsAsEnergy() = runBlocking {
        val day = LocalDate.now().minusDays(1)
        putFoodEntries(day, JSONArray().put(entry("11", "Breakfast", "350", "Oats")).put(entry("12", "Dinner", "610.4", "Pasta")))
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

    @Test
    fun todaysBreakfastAndLaterLunchReachHealthConnectAndFitbitInASyncPass() = runBlocking {
        // the device's clock reads 11:05: breakfast (08:00) lies behind, lunch (12:00) ahead
        val zone = TimeZone.getDefault()
        val minuteUtc = Instant.now().atOffset(ZoneOffset.UTC).let { it.hour * 60 + it.minute }
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(((665 - minuteUtc + 2160) % 1440 - 720) * 60)))
        try {
            HealthConnectHost.install()
            HealthConnectHost.grant("android.permission.health.WRITE_NUTRITION", "android.permission.health.READ_NUTRITION")
            putFoodEntries(LocalDate.now(), JSONArray().put(entry("21", "Breakfast", "350", "Oats")).put(entry("22", "Lunch", "540", "Soup")))
            Utilities.getEncryptedPreferences(context).edit().putString(context.getString(R.string.fitbit_user_id), "FB1")
                .putString(context.getString(R.string.fitbit_token), server.redeem("api.fitbit.com", server.issueCode("api.fitbit.com"))).commit()
            SyncSettings.saveSyncDirection(context, "nutrition_sync_direction", listOf("fat_secret"), listOf("health_connect", "fitbit"))

            assertTrue(SyncWorker.runSync(context))

            val meals = HealthConnectClient.getOrCreate(context).readRecords(ReadRecordsRequest(NutritionRecord::class,
                TimeRangeFilter.after(Instant.EPOCH))).records
            assertEquals(listOf("Oats", "Soup"), meals.mapNotNull { it.name }.sorted())
            val logged = server.requests("api.fitbit.com").filter { it.method == "POST" && it.path == "/1/user/-/foods/log.json" }
            assertEquals(listOf("Oats", "Soup"), logged.map { it.param("foodName") }.sorted())
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
