/*
 * Runs full sync passes with Samsung Health as the source. Records are put into HealthDataStore
 * under the Samsung app's package and sync directions are saved. Results are read back from Google
 * Fit's history client, Health Connect, Google Drive, and the requests the StandInServer logged
 * for Intervals.icu and Runalyze. The first test calls SyncWorker.runSync directly. The second
 * goes through MainActivity's sync-now menu item and the SyncFGService it starts, then joins that
 * service's pass.
 */
package nl.tornebex.healthsync

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.Storage
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.request.DataReadRequest
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataStore
import androidx.preference.PreferenceManager
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.util.HealthConnectWriter
import nl.tornebex.healthsync.util.IntervalsIcuSync
import nl.tornebex.healthsync.util.ShadowGoogleAuthUtil
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.GoogleDriveService
import standin.StandInServer
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SamsungHealthSyncPassTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Two records of the Samsung app (from its watch) of a data type, each at a time before now. */
    private fun put(type: String, vararg ago: Long, fill: HealthData.(Long) -> Unit) =
        HealthDataStore.putRecords(context, "com.sec.android.app.shealth", type, ago.map { minutes ->
            HealthData().apply { setSourceDevice("watch-1"); fill(System.currentTimeMillis() - minutes * 60_000L) }
        })

    @Test
    fun aPassCarriesSamsungHealthsStepsWeightSleepAndExercisesToTheirDestinations() = runBlocking {
        val server = StandInServer.start()
        HealthConnectHost.install()
        HealthConnectHost.grant(*HealthConnectWriter(context).buildPermissionSet(true, true, false).toTypedArray())
        // A default Google sign-in account is saved, so getLastSignedInAccount below returns an
        // account for the history client.
        Storage.getInstance(context).saveDefaultGoogleSignInAccount(GoogleSignInAccount.createDefault(), GoogleSignInOptions.DEFAULT_SIGN_IN)
        server.put("intervals.icu", "profile", """{"name":"Ann","id":"i42"}""")
        server.put("intervals.icu", "scope", "ACTIVITY:WRITE,WELLNESS:WRITE")
        // The profile and scope entries are put before authorization runs, so they are on the
        // server when the code is redeemed.
        IntervalsIcuSync.completeAuthorization(context, server.issueCode("intervals.icu"))
        Utilities.getTokenPreferences(context).edit()
            .putString(context.getString(R.string.runalyze_token), server.redeem("runalyze.com", server.issueCode("runalyze.com"))).commit()
        SyncSettings.prepareSync(context)
        // Each type goes to a different mix: steps to Google Fit and Intervals.icu, weight to
        // Google Fit and Health Connect, sleep to Google Fit only, and exercises to Health Connect
        // and Runalyze. The checks below follow these pairings.
        SyncSettings.saveSyncDirection(context, "steps_sync_direction", listOf("samsung_health"), listOf("google_fit", "intervals_icu"))
        SyncSettings.saveSyncDirection(context, "weight_sync_direction", listOf("samsung_health"), listOf("google_fit", "health_connect"))
        SyncSettings.saveSyncDirection(context, "sleep_sync_direction", listOf("samsung_health"), listOf("google_fit"))
        SyncSettings.saveSyncDirection(context, "activities_sync_direction", listOf("samsung_health"), listOf("health_connect", "runalyze"))
        // Each step record spans one minute with 1200 steps, so the wellness uploads should sum to
        // 2400.
        put("com.samsung.health.step_count", 40, 30) { putLong("start_time", it); putLong("end_time", it + 60_000L)
            putInt("count", 1200); putFloat("distance", 800f) }
        put("com.samsung.health.weight", 300, 240) { putLong("start_time", it); putFloat("weight", 80f) }
        // The sleep records start 1200 and 400 minutes ago, that is 20 hours and about 6.7 hours
        // before now. Each lasts three hours, so both fall inside the one-day window read from
        // Google Fit.
        put("com.samsung.health.sleep", 1200, 400) { putLong("start_time", it); putLong("end_time", it + 3 * 3_600_000L) }
        // Each exercise lasts 30 minutes, 1,800,000 ms, matching its duration field, and starts
        // 600 or 480 minutes before now.
        put("com.samsung.health.exercise", 600, 480) { putLong("start_time", it); putLong("end_time", it + 1_800_000L)
            putInt("exercise_type", 1002); putLong("duration", 1_800_000L); putFloat("distance", 6000f); putFloat("calorie", 400f) }

        // the server is the test run's one: the uploads of this pass are those after the ones before it
        val before = server.requests("intervals.icu").size to server.requests("runalyze.com").size
        // The pair holds the intervals.icu request count first and the runalyze.com count second,
        // and the drops below use them to skip earlier requests.
        assertTrue(SyncWorker.runSync(context))

        val history = Fitness.getHistoryClient(context, GoogleSignIn.getLastSignedInAccount(context)!!)
        // This reads a data type's points from Google Fit over the last 24 hours, the window that
        // holds every record put above.
        val fit = { type: DataType -> history.readData(DataReadRequest.Builder().read(type).setTimeRange(System.currentTimeMillis() -
            TimeUnit.DAYS.toMillis(1), System.currentTimeMillis(), TimeUnit.MILLISECONDS).build()).result.getDataSet(type).dataPoints }
        assertEquals(2, fit(DataType.TYPE_STEP_COUNT_DELTA).size)
        assertEquals(2, fit(DataType.TYPE_WEIGHT).size)
        assertEquals(2, fit(DataType.TYPE_SLEEP_SEGMENT).size)
        val wellness = server.requests("intervals.icu").drop(before.first).filter { it.path.endsWith("/wellness") }.map { JSONObject(it.text()) }
        // The sum runs over all wellness uploads of this pass, so the 2400 holds however the steps
        // are split across requests.
        assertEquals(2400, wellness.sumOf { it.optInt("steps") })
        val client = HealthConnectClient.getOrCreate(context)
        // Only records after one day ago are read. The weights at 300 and 240 minutes and the
        // exercises at 600 and 480 minutes all fall inside.
        val day = TimeRangeFilter.after(Instant.now().minusSeconds(86_400))
        assertEquals(2, client.readRecords(ReadRecordsRequest(WeightRecord::class, day)).records.size)
        assertEquals(2, client.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, day)).records.size)
        // There must be one Runalyze upload per exercise.
        assertEquals(2, server.requests("runalyze.com").drop(before.second).count { it.path == "/api/v1/activities/uploads" })
    }

    @Test
    @Config(shadows = [ShadowGoogleAuthUtil::class, ShadowPlayServicesPresent::class])
    fun syncNowCarriesTwoDaysOfStepsToHealthConnectAndDriveDayFilesAndHeartRateToGoogleFitAndItsDriveFolder() {
        // The Drive view is built on the started server, and its files and content are read back
        // at the end.
        val drive = GoogleDriveService.of(StandInServer.start())!!
        HealthConnectHost.install()
        HealthConnectHost.grant(*HealthConnectWriter(context).buildPermissionSet(true, true, false).toTypedArray())
        GoogleSignInScreen.signIn(Robolectric.buildActivity(GoogleDriveActivity::class.java).setup().get(), R.string.google_drive, "ann@example.com")
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "steps_sync_direction", listOf("samsung_health"), listOf("health_connect", "google_drive"))
        SyncSettings.saveSyncDirection(context, "heart_rate_sync_direction", listOf("samsung_health"), listOf("google_fit", "google_drive"))
        // yesterday at noon and today halfway to now: the first pass's period reaches back into yesterday
        val today = Utilities.startOfDay(System.currentTimeMillis())
        val yesterday = today - TimeUnit.DAYS.toMillis(1)
        // The first age lands at yesterday noon, and the second lands halfway between today's
        // midnight and now. For example, at 10:00 the ages are 34×60−720 = 1320 minutes, which is
        // yesterday 12:00, and 600/2 = 300 minutes, which is 05:00 today. The counts come out as
        // 1500 before midnight and 700 after.
        put("com.samsung.health.step_count", (System.currentTimeMillis() - yesterday) / 60_000L - 12 * 60, (System.currentTimeMillis() - today) / 120_000L) {
            putLong("start_time", it); putLong("end_time", it + 60_000L); putInt("count", if (it < today) 1500 else 700) }
        // Dividing by 120,000 and 180,000 puts readings a half and a third of the time since
        // midnight ago. At 10:00 that is 05:00 at 63 bpm and 06:40 at 88 bpm, so 63 comes first in
        // time.
        for ((part, bpm) in listOf(120_000L to 63f, 180_000L to 88f))
            put("com.samsung.health.heart_rate", (System.currentTimeMillis() - today) / part) { putLong("start_time", it); putLong("end_time", it + 60_000L); putFloat("heart_rate", bpm) }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(context.getString(R.string.initialization), 99).commit()

        // The app is started through its own launch intent, as a user opening it would.
        val main = Robolectric.buildActivity(MainActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName)).setup()
        shadowOf(main.get()).clickMenuItem(R.id.action_sync_now)
        // The started service does not run on its own here, so it is built from the recorded
        // intent, created and given a start command. The test then waits for its pass.
        val service = Robolectric.buildService(SyncFGService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1).get()
        runBlocking { service.pass!!.join() }
        // The activity is torn down only after the pass has finished.
        main.pause().stop().destroy()

        val steps = runBlocking { HealthConnectClient.getOrCreate(context).readRecords(ReadRecordsRequest(StepsRecord::class,
            TimeRangeFilter.after(Instant.ofEpochMilli(yesterday)))).records.map { it.count } }
        // This is compared as a list, so yesterday's record must come before today's.
        assertEquals(listOf(1500L, 700L), steps)
        for ((day, count) in listOf(yesterday to 1500, today to 700)) {
            val file = drive.files().single { it.getString("name") == "Steps " + SimpleDateFormat("yyyy.MM.dd").format(day) + " Samsung Health.csv" }
            assertTrue(drive.content(file.getString("id"))!!.lines()[1].endsWith(",$count"))
        }
        val heartRates = Fitness.getHistoryClient(context, GoogleSignIn.getLastSignedInAccount(context)!!).readData(DataReadRequest.Builder()
            .read(DataType.TYPE_HEART_RATE_BPM).setTimeRange(yesterday, System.currentTimeMillis(), TimeUnit.MILLISECONDS).build())
        assertEquals(2, heartRates.result.getDataSet(DataType.TYPE_HEART_RATE_BPM).dataPoints.size)
        // the first heart-rate file lies in the folder that the same pass made for it
        val hrFile = drive.files().single { it.getString("name") == "Heart rate " + SimpleDateFormat("yyyy.MM.dd").format(today) + " Samsung Health.csv" }
        // The file's first parent id must belong to a folder the same Drive holds.
        val folder = drive.files().single { it.getString("id") == hrFile.getJSONArray("parents").getString(0) }
        assertEquals("HealthSync Heart rate", folder.getString("name"))
        // The third column of each non-empty data row carries the bpm, in time order.
        assertEquals(listOf("63", "88"), drive.content(hrFile.getString("id"))!!.lines().drop(1).filter { it.isNotEmpty() }.map { it.split(",")[2] })
    }
}
