/*
 * Tests HealthConnectWriter, HealthConnectActivity and the sync pass against the Health Connect
 * service that HealthConnectHost installs before each test, reading results back through the
 * ordinary HealthConnectClient. Permissions are given either by answering the screen's request, as
 * the permission screen would, or directly with HealthConnectHost.grant, which also sets the
 * package's granted flags that the client reads. The tests then check the granted set, which
 * records were written with what counts and origin, and whether a pass exports to Google Drive.
 * HealthConnectStandIn.current() reaches the installed service to inject insert failures or
 * records from another package.
 */
package nl.tornebex.healthsync

import androidx.health.connect.client.HealthConnectClient
import android.accounts.Account
import androidx.health.connect.client.permission.HealthPermission
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.Storage
import nl.tornebex.healthsync.util.ShadowGoogleAuthUtil
import nl.tornebex.healthsync.util.SyncSettings
import org.robolectric.annotation.Config
import standin.GoogleDriveService
import standin.HealthConnectStandIn
import standin.StandInServer
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import android.os.Looper
import androidx.preference.PreferenceManager
import app.health.BodyComposition
import app.health.SleepPeriod
import app.health.SleepStage
import app.health.StepRecord
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.util.HealthConnectWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // install() creates and registers a new service each time, so every test starts with no
        // records and no pending failures.
        HealthConnectHost.install()
    }

    @Test
    fun connectFromItsScreenGrantsThePermissions() {
        // Launching the screen makes it request its permissions, which the next call answers.
        val activity = Robolectric.buildActivity(HealthConnectActivity::class.java).setup().get()
        val requested = HealthConnectWriter(app).buildPermissionSet(true, true, true)
        // Grants every permission that was both requested and in this set, then delivers the
        // result to the screen.
        HealthConnectHost.answerPermissionRequest(activity, requested)

        val granted = runBlocking { HealthConnectClient.getOrCreate(app).permissionController.getGrantedPermissions() }
        // Equality means the screen got exactly the requested set, nothing missing and nothing
        // extra.
        assertEquals(requested, granted)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Connecting also stores the background sync preference as true.
        assertTrue(prefs.getBoolean(app.getString(R.string.sync_hc_in_background), false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deauthorizeRevokesThePermissions() {
        val permissions = HealthConnectWriter(app).buildPermissionSet(true, true, true)
        HealthConnectHost.grant(*permissions.toTypedArray())
        val activity = Robolectric.buildActivity(HealthConnectActivity::class.java).setup().get()

        // deauthorize takes the clicked View, so any view of the screen serves; the decor view is
        // used here.
        activity.deauthorize(activity.window.decorView)
        // Idling the main looper runs the work deauthorize posted, so the revoke reaches the
        // permission controller before the check.
        shadowOf(Looper.getMainLooper()).idle()

        val granted = runBlocking { HealthConnectClient.getOrCreate(app).permissionController.getGrantedPermissions() }
        assertEquals(emptySet<String>(), granted)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sourcesWriteStepsWeightAndSleepIntoHealthConnect() = runBlocking {
        // Grants the set built with the first two flags on and the third off, which must cover
        // steps, weight and sleep writes.
        HealthConnectHost.grant(*HealthConnectWriter(app).buildPermissionSet(true, true, false).toTypedArray())
        val start = Instant.parse("2026-12-16T07:00:00Z").toEpochMilli()
        val client = HealthConnectClient.getOrCreate(app)
        val writer = HealthConnectWriter(app)
        // As Withings writes its intraday steps, Samsung Health its weights and Coros its sleep.
        writer.writeSteps(client, listOf(StepRecord(start, start + 600_000, 1200), StepRecord(start + 600_000,
            start + 1_200_000, 800)), null, true, origin = "withings")
        writer.writeWeights(client, arrayListOf(BodyComposition(start, 81.5f, 0f, 0f)), ZoneOffset.UTC, false)
        // 28_800_000 ms makes eight hours of sleep ending at start, and the stages split it at
        // 14_400_000 ms into four hours of deep and four of rem.
        val sleep = SleepPeriod(start - 28_800_000, start)
        sleep.sleepStages = listOf(SleepStage(start - 28_800_000, start - 14_400_000, "deep"),
            SleepStage(start - 14_400_000, start, "rem"))
        writer.writeSleepSessions(client, arrayListOf(sleep), null, false)

        // 86_400_000 ms on each side of start gives a two-day window that holds every record
        // written above.
        val day = TimeRangeFilter.between(Instant.ofEpochMilli(start - 86_400_000), Instant.ofEpochMilli(start + 86_400_000))
        val steps = client.readRecords(ReadRecordsRequest(StepsRecord::class, day)).records
        // The list comparison also requires the records to come back in time order.
        assertEquals(listOf(1200L, 800L), steps.map { it.count })
        assertEquals(81.5, client.readRecords(ReadRecordsRequest(WeightRecord::class, day)).records.single().weight.inKilograms, 0.001)
        val session = client.readRecords(ReadRecordsRequest(SleepSessionRecord::class, day)).records.single()
        // The writer's stage names deep and rem become Health Connect's deep and REM stage
        // constants.
        assertEquals(listOf(SleepSessionRecord.STAGE_TYPE_DEEP, SleepSessionRecord.STAGE_TYPE_REM), session.stages.map { it.stage })
        // Records are attributed to this app's package.
        assertEquals(app.packageName, session.metadata.dataOrigin.packageName)
    }

    @Test
    fun withoutTheWritePermissionNothingIsWritten() = runBlocking {
        // Reading is granted but writing is not.
        HealthConnectHost.grant("android.permission.health.READ_STEPS")
        val client = HealthConnectClient.getOrCreate(app)
        val start = Instant.parse("2026-12-16T07:00:00Z").toEpochMilli()

        val written = HealthConnectWriter(app).writeSteps(client, listOf(StepRecord(start, start + 600_000, 1200)), null)

        // writeSteps returns the end time of the last record written, here 0 because nothing was
        // written.
        assertEquals(0L, written)
        assertEquals(emptyList<StepsRecord>(), client.readRecords(ReadRecordsRequest(StepsRecord::class,
            TimeRangeFilter.after(Instant.ofEpochMilli(start - 1)))).records)
    }

    @Test
    fun aBatchThatFailsOnTheServicesEndIsWrittenAgain() = runBlocking {
        HealthConnectHost.grant("android.permission.health.READ_STEPS", "android.permission.health.WRITE_STEPS")
        val client = HealthConnectClient.getOrCreate(app)
        val start = Instant.parse("2026-12-16T07:00:00Z").toEpochMilli()
        // The next single insert fails on the service's side.
        HealthConnectStandIn.current().failInserts(1)

        val written = HealthConnectWriter(app).writeSteps(client, listOf(StepRecord(start, start + 600_000, 1200)), null)

        // The retry succeeds, so the returned end is start + 600_000, the end of the one record.
        assertEquals(start + 600_000, written)
        assertEquals(listOf(1200L), client.readRecords(ReadRecordsRequest(StepsRecord::class,
            TimeRangeFilter.after(Instant.ofEpochMilli(start - 1)))).records.map { it.count })
    }

    @Test
    fun overwriteReplacesOnlyTheSameSourcesRecords() = runBlocking {
        HealthConnectHost.grant("android.permission.health.READ_STEPS", "android.permission.health.WRITE_STEPS")
        val client = HealthConnectClient.getOrCreate(app)
        val writer = HealthConnectWriter(app)
        val start = Instant.parse("2026-12-16T07:00:00Z").toEpochMilli()
        // Withings writes 500 steps for the full ten minutes, without overwrite.
        writer.writeSteps(client, listOf(StepRecord(start, start + 600_000, 500)), null, false, origin = "withings")
        // Samsung writes 300 steps for a four-minute span inside those ten minutes.
        writer.writeSteps(client, listOf(StepRecord(start + 60_000, start + 300_000, 300)), null, false, sourceName = "samsung")

        // Samsung Health's new reading of the period replaces its earlier one; the Withings steps stay.
        writer.writeSteps(client, listOf(StepRecord(start, start + 600_000, 700)), null, true, sourceName = "samsung")

        val steps = client.readRecords(ReadRecordsRequest(StepsRecord::class,
            TimeRangeFilter.after(Instant.ofEpochMilli(start - 1)))).records
        // Compared as a set because the read order is not relied on: Samsung's 300 was replaced by
        // 700, and Withings' 500 survived.
        assertEquals(setOf(500L, 700L), steps.map { it.count }.toSet())
    }

    @Test
    @Config(shadows = [ShadowGoogleAuthUtil::class])
    fun aSyncPassExportsHealthConnectsStepsToGoogleDrive() = runBlocking {
        // The !! fails the test at once if no Drive service could be made over the new server.
        val drive = GoogleDriveService.of(StandInServer.start())!!
        // Background reading is granted too; the last test shows that without it a pass exports
        // nothing.
        HealthConnectHost.grant("android.permission.health.READ_STEPS", HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)
        val now = Instant.now()
        // A record from another app: 4321 steps from two hours ago to one hour ago, inserted
        // directly into the service.
        HealthConnectStandIn.current().put("com.example.pedometer", android.health.connect.datatypes.StepsRecord.Builder(
            android.health.connect.datatypes.Metadata.Builder().build(), now.minusSeconds(7200), now.minusSeconds(3600), 4321).build())
        // as the export screen leaves it: steps chosen, background reads granted, the export direction set
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.sync_hc_steps), true)
            .putBoolean(app.getString(R.string.sync_hc_in_background), true).commit()
        SyncSettings.prepareSync(app)
        SyncSettings.putDirection(app, "hc_export_sync_direction", setOf("health_connect"), setOf("google_drive"))
        // Saving a default sign-in account lets the pass find a signed-in Google account.
        Storage.getInstance(app).saveDefaultGoogleSignInAccount(
            GoogleSignInAccount.fromAccount(Account("ann@example.com", "com.google")), GoogleSignInOptions.DEFAULT_SIGN_IN)

        assertTrue(SyncWorker.runSync(app))

        val file = drive.files().single { it.getString("name").endsWith(" Health Connect.csv") }
        // Line index 1 is the first row after the header, and it must end with the step count and
        // the source package.
        assertTrue(drive.content(file.getString("id"))!!.lines()[1].endsWith(",4321,com.example.pedometer"))
    }

    @Test
    fun withoutBackgroundReadsASyncPassExportsNothing() = runBlocking {
        HealthConnectHost.grant("android.permission.health.READ_STEPS")
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.sync_hc_steps), true).commit()

        // Runs the writer's own pass directly.
        HealthConnectWriter(app).runSync(HealthConnectClient.getOrCreate(app), false)

        // The last export time keeps its default of 0, so no export ran.
        assertEquals(0L, PreferenceManager.getDefaultSharedPreferences(app).getLong(app.getString(R.string.last_hc_to_drive_sync), 0L))
    }
}
