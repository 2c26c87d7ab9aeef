package nl.tornebex.healthsync.util

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.DestinationConnections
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
        // Entries are keyed by the day's epoch-day number, so the day the client asks for must
        // match the day given here.
        server.put("platform.fatsecret.com", "food_entries " + day.toEpochDay(), entries.toString())
        val token = server.redeem(auth, server.issueCode(auth))
        server.put(auth, "access $token", "account-secret")
        Utilities.getEncryptedPreferences(context).edit().putString(context.getString(R.string.fs_k), server.data(auth, "consumer key"))
            .putString(context.getString(R.string.fatsecret_user_access_token), token)
            .putString(context.getString(R.string.fatsecret_user_access_secret), "account-secret").commit()
        // The flag marks the FatSecret credentials as kept in the encrypted store.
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

        // Returns the day start it synced, which here must equal dayStart.
        val synced = FatSecretClient.syncNutritionForDay(context, dayStart, null, null, null, false, false, false, false, false)

        assertEquals(dayStart, synced)
        val upload = JSONObject(server.requests("intervals.icu").single { it.path == "/api/v1/athlete/i-fs/wellness" }.text())
        assertEquals(day.toString(), upload.getString("id"))
        // The two entries' calories, 350 + 610.4 = 960.4, are read back as the whole number 960.
        assertEquals(960, upload.getInt("ActiveEnergy"))
    }

    @Test
    fun todaysBreakfastAndLaterLunchReachHealthConnectAndFitbitInASyncPass() = runBlocking {
        // the device's clock reads 11:05: breakfast (08:00) lies behind, lunch (12:00) ahead
        val zone = TimeZone.getDefault()
        // The current UTC minute of the day, e.g. 10:00 UTC gives 600.
        val minuteUtc = Instant.now().atOffset(ZoneOffset.UTC).let { it.hour * 60 + it.minute }
        // Picks an offset that puts local time at 665 minutes. With 600, 665 - 600 + 2160 = 2225,
        // mod 1440 gives 785, and minus 720 gives +65 minutes. Adding 2160 keeps the operand
        // positive, and subtracting 720 keeps the offset within twelve hours either side.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(((665 - minuteUtc + 2160) % 1440 - 720) * 60)))
        // The default zone is process-wide, so finally restores it even when an assertion fails.
        try {
            HealthConnectHost.install()
            // Both permissions are needed, because the sync writes meals and the test reads them
            // back.
            HealthConnectHost.grant("android.permission.health.WRITE_NUTRITION", "android.permission.health.READ_NUTRITION")
            putFoodEntries(LocalDate.now(), JSONArray().put(entry("21", "Breakfast", "350", "Oats")).put(entry("22", "Lunch", "540", "Soup")))
            Utilities.getEncryptedPreferences(context).edit().putString(context.getString(R.string.fitbit_user_id), "FB1")
                .putString(context.getString(R.string.fitbit_token), server.redeem("api.fitbit.com", server.issueCode("api.fitbit.com"))).commit()
            SyncSettings.saveSyncDirection(context, "nutrition_sync_direction", listOf("fat_secret"), listOf("health_connect", "fitbit"))

            assertTrue(SyncWorker.runSync(context))

            val meals = HealthConnectClient.getOrCreate(context).readRecords(ReadRecordsRequest(NutritionRecord::class,
                TimeRangeFilter.after(Instant.EPOCH))).records
            // Names are sorted, so the check does not depend on record order; both the past
            // breakfast and the later lunch must appear.
            assertEquals(listOf("Oats", "Soup"), meals.mapNotNull { it.name }.sorted())
            // Each logged meal is one POST to the food log, with its name in the foodName
            // parameter.
            val logged = server.requests("api.fitbit.com").filter { it.method == "POST" && it.path == "/1/user/-/foods/log.json" }
            assertEquals(listOf("Oats", "Soup"), logged.map { it.param("foodName") }.sorted())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun aDaysFoodReachesEachDestinationUnderItsNutrientsNames() = runBlocking {
        DestinationConnections.putAccounts(server)
        DestinationConnections.connectEach(server)
        val day = LocalDate.now().minusDays(1)
        putFoodEntries(day, JSONArray().put(entry("31", "Lunch", "520", "Salad")
            .put("carbohydrate", "40").put("protein", "12").put("fat", "9").put("sugar", "5")))
        SyncSettings.saveSyncDirection(context, "nutrition_sync_direction", listOf("fat_secret"),
            listOf("CoachWatts", "TrainItAll", "SURVONMD", "samsung_health"))
        // A Samsung Health store with empty callbacks, connected so that the sync and the read
        // back below can use it.
        val store = HealthDataStore(context, object : HealthDataStore.ConnectionListener {
            override fun onConnected() {}
            override fun onConnectionFailed(error: HealthConnectionErrorResult) {}
            override fun onDisconnected() {}
        }).apply { connectService(1000) }

        FatSecretClient.syncNutritionForDay(context, day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            store, null, null, true, false, false, false, false)

        // Each destination uses its own names: carbs at CoachWatts, carbTotalG at TrainItAll,
        // carbohydrates at SurvonMD and carbohydrate in Samsung Health, all from the entry's 40.
        val coachWatts = JSONObject(server.requests("coachwatts.com").last { it.path == "/api/nutrition" }.text()).getJSONArray("items").getJSONObject(0)
        assertEquals(listOf(40.0, 12.0, 9.0), listOf("carbs", "protein", "fat").map { coachWatts.getDouble(it) })
        val trainItAll = JSONObject(server.requests("trainitall.com").last { it.path == "/api/external/v1/nutrition-days" }.text())
        assertEquals(listOf(40, 12, 9), listOf("carbTotalG", "proteinTotalG", "fatTotalG").map { trainItAll.getInt(it) })
        // Only the last nutrition-typed post to the vitalbridge path is checked, since other data
        // types may share that path.
        val survon = server.requests("api.survonmd.com").filter { it.path == "/api:i_aac_a7/vitalbridge" }.map { JSONObject(it.text()) }.last { it.optString("data_type") == "nutrition" }.getJSONObject("data")
        assertEquals(listOf(40.0, 12.0, 5.0), listOf("carbohydrates", "protein", "sugar").map { survon.getDouble(it) })
        val samsung = HealthDataResolver(store, null).read(HealthDataResolver.ReadRequest.Builder().setDataType("com.samsung.health.nutrition")
            .setProperties(arrayOf("carbohydrate", "protein", "sugar")).build()).await().resultCursor
        // At least one nutrition row must exist, and the first one is checked.
        assertTrue(samsung.moveToNext())
        assertEquals(listOf(40f, 12f, 5f), listOf("carbohydrate", "protein", "sugar").map { samsung.getFloat(samsung.getColumnIndex(it)) })
        samsung.close()
    }
}
