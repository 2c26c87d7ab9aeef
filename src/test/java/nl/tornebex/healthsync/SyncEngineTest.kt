/*
 * Covers the sync engine's entry points: the foreground service behind a manual sync, the
 * scheduled WorkManager job, boot and package-replaced broadcasts, the home-screen widget, the
 * shortcut activity and the trial limit. Each test gets a WorkManager with inline executors.
 * Afterwards the database singleton is closed and its static instance cleared, so the next test
 * opens a fresh one. runStartedService takes the service intent the app asked to start, runs it
 * and joins its pass. The Coros helper seeds the server with two FIT files and links Coros to
 * Intervals.icu for the upload tests.
 */
package nl.tornebex.healthsync

import android.appwidget.AppWidgetManager
import android.content.ContentValues
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.text.DateFormat
import com.garmin.fit.Sport
import java.util.Base64
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.util.FitExporter
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.SyncStatusHolder
import nl.tornebex.healthsync.util.Utilities
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.json.JSONArray
import org.json.JSONObject
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    /**
     * These are getters, so each access reads the current application and main-looper shadow
     * instead of values captured at construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    /** WorkManager on this thread, as its test helper sets it up. */
    @Before
    fun workManager() {
        val configuration = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
        WorkManagerImpl.setDelegate(TestWorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor)))
    }

    @After
    fun closeDatabase() {
        HSDatabase.getDatabase(app).close()
        // The private static instance field is cleared by reflection, so the closed database is
        // not handed to the next test.
        HSDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Runs the foreground service that the app asked to start, until its pass is done; then the main
     * thread takes what the pass posted (status holder, widget), unless the test steps through it.
     */
    private fun runStartedService(idle: Boolean = true): SyncFGService {
        val intent = shadowOf(app).nextStartedService
        assertEquals(SyncFGService::class.java.name, intent.component!!.className)
        // Creates the service and delivers one start command with flags 0 and start id 1. The pass
        // job must exist by then, or the join below throws on null.
        val service = Robolectric.buildService(SyncFGService::class.java, intent).create().startCommand(0, 1).get()
        runBlocking { service.pass!!.join() }
        // When idle is false, posted main-thread tasks stay queued so the caller can run them one
        // at a time.
        if (idle) mainLooper.idle()
        return service
    }

    private fun syncWork(): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("health_sync_start_worker_unique_01").get()

    @Test
    fun syncNowRunsOnePassInTheForeground() {
        SyncSettings.prepareSync(app)
        SyncSettings.saveSyncDirection(app, "steps_sync_direction", listOf("samsung_health"), listOf("health_connect"))

        // The service intent this sync start queues is what runStartedService reads and checks.
        Utilities.startSync(app, true)
        val service = runStartedService()

        assertTrue(prefs.getLong(app.getString(R.string.last_time_synced), 0L) > 0L)
        assertEquals(SyncFGService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
        assertTrue(SyncStatusHolder.INSTANCE.isPassive() && !SyncStatusHolder.INSTANCE.isForeground())
        // the widgets were told that a sync runs, then that it ended
        val widgetUpdates = shadowOf(app).broadcastIntents.filter { it.component?.className == HealthSyncWidget::class.java.name }
        val running = app.getString(R.string.sync_service_is_running_widget_message)
        // Two widget broadcasts are expected in order: the first carries the running extra and the
        // second does not.
        assertEquals(listOf(true, false), widgetUpdates.map { it.hasExtra(running) })
    }

    @Test
    fun theScheduledWorkRunsThePassAndTheReminderIsScheduled() {
        // The work waits on a network constraint, so scheduling alone does not run it.
        SyncScheduler.scheduleOnStartup(app)
        // the network that the work waits for is there
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The active network gets INTERNET and VALIDATED, and every registered callback is told.
        // toList copies the callbacks before they are called.
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        for (callback in shadowOf(connectivity).networkCallbacks.toList()) {
            callback.onCapabilitiesChanged(network, capabilities)
        }
        // the worker's coroutine runs off this thread
        val end = System.currentTimeMillis() + 5000
        // Waits up to 5 s until the pass has stored a sync time and the periodic work is back in
        // ENQUEUED after running.
        while ((prefs.getLong(app.getString(R.string.last_time_synced), 0L) == 0L || syncWork().single().state != WorkInfo.State.ENQUEUED)
            && System.currentTimeMillis() < end) Thread.sleep(20)
        mainLooper.idle()

        assertTrue(prefs.getLong(app.getString(R.string.sync_worker_last_time_invoked), 0L) > 0L)
        assertTrue(prefs.getLong(app.getString(R.string.last_time_synced), 0L) > 0L)
        assertEquals(WorkInfo.State.ENQUEUED, syncWork().single().state)
        assertTrue(SyncStatusHolder.INSTANCE.isPassive())
        // A second unique work, the reminder, must also be enqueued after the pass.
        val reminder = WorkManager.getInstance(app).getWorkInfosForUniqueWork("health_sync_reminder_worker_unique_01").get()
        assertEquals(WorkInfo.State.ENQUEUED, reminder.single().state)
    }

    @Test
    fun bootStoresTheBootTimeAndSchedulesTheSync() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        mainLooper.idle()

        assertTrue(prefs.getLong(app.getString(R.string.last_boot_time), 0L) > 0L)
        // The boot broadcast leaves exactly one entry under the sync work's unique name.
        assertEquals(1, syncWork().size)
    }

    @Test
    fun widgetButtonStartsASyncAndTheWidgetShowsItRunningThenTheTime() {
        // A known old time of 1 000 000 ms since the epoch, so a larger stored value proves the
        // pass wrote a new one.
        prefs.edit().putLong(app.getString(R.string.last_time_synced), 1_000_000L).commit()
        val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(HealthSyncWidget::class.java, R.layout.health_sync_widget)
        val widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
        val text = { widget.findViewById<TextView>(R.id.widget_time_text).text.toString() }

        widget.findViewById<android.view.View>(R.id.button_sync_now_widget).performClick()
        mainLooper.idle()
        runStartedService(idle = false)
        val shown = mutableListOf<String>()
        // Runs the posted tasks one at a time and records the widget text after each, so the
        // short-lived running text is caught before the final time replaces it.
        while (!mainLooper.isIdle) {
            mainLooper.runOneTask()
            shown.add(text())
        }

        val synced = prefs.getLong(app.getString(R.string.last_time_synced), 0L)
        assertTrue(synced > 1_000_000L)
        assertTrue(shown.contains(app.getString(R.string.widget_sync_is_running)))
        // The widget ends on the new sync time in the default locale's short time format; trim
        // drops surrounding whitespace in the view text.
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(synced), text().trim())
    }

    @Test
    fun packageReplacedRunsTheMigrations() {
        // An old stored frequency of "6"; after the package-replaced broadcast it must equal the
        // default value.
        prefs.edit().putString(app.getString(R.string.pref_sync_frequency_key), "6").commit()

        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        mainLooper.idle()

        assertEquals(app.getString(R.string.pref_sync_frequency_default), prefs.getString(app.getString(R.string.pref_sync_frequency_key), null))
        assertTrue(prefs.getBoolean(app.getString(R.string.suunto_activity_read_write), false))
        // The migration also enables Suunto activity read/write and sets the suunto entity's
        // supportedActivityMode to 2.
        assertEquals(2, HSDatabase.getInstance(app).dataEntityDao().findByName("suunto")!!.supportedActivityMode)
    }

    @Test
    fun afterAnUpdateTheSyncLeavesOutTheActivitiesTheOldFilterSwitchedOff() = runBlocking {
        // Biking is switched off in the old filter before the update broadcast. Afterwards only
        // the walk should reach Intervals.icu.
        prefs.edit().putBoolean(app.getString(R.string.filter_sync_biking_activities), false).commit()
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        mainLooper.idle()
        val server = StandInServer.start()
        val fits = corosRideAndWalkToIntervals(server, "i-filter")

        assertTrue(SyncWorker.runSync(app))

        val uploads = server.requests("intervals.icu").filter { it.method == "POST" && it.path == "/api/v1/athlete/i-filter/activities" }
        // Exactly one upload is expected, containing the walk's FIT bytes. Bodies are decoded as
        // ISO-8859-1, which maps each byte to one char, so the file text matches as a substring.
        assertEquals(listOf(true), uploads.map { String(it.body, Charsets.ISO_8859_1).contains(fits["walk"]!!) })
    }

    @Test
    fun eachCorosActivityReachesIntervalsWithItsOwnFile() = runBlocking {
        val server = StandInServer.start()
        val fits = corosRideAndWalkToIntervals(server, "i-each")

        assertTrue(SyncWorker.runSync(app))

        val uploads = server.requests("intervals.icu").filter { it.method == "POST" && it.path == "/api/v1/athlete/i-each/activities" }
            .map { String(it.body, Charsets.ISO_8859_1) }
        assertEquals(2, uploads.size)
        // The sorted labels are filtered to those whose FIT text appears in some upload body. Both
        // must be found, so each activity went in its own upload.
        assertEquals(listOf("ride", "walk"), fits.keys.sorted().filter { label -> uploads.any { it.contains(fits[label]!!) } })
    }

    /** A Coros ride and a walk, to Intervals.icu; the result is each one's FIT file by its label. */
    private fun corosRideAndWalkToIntervals(server: StandInServer, athlete: String): Map<String, String> {
        val sports = JSONArray()
        val fits = HashMap<String, String>()
        for ((label, sport) in listOf("ride" to Sport.CYCLING, "walk" to Sport.WALKING)) {
            // The ride starts 5 h ago and the walk 3 h ago. Dividing by 1000 and multiplying back
            // drops the milliseconds, for example 123 456 becomes 123 000, to match the seconds
            // listed below.
            val start = (System.currentTimeMillis() - (if (sport == Sport.CYCLING) 5 else 3) * 3_600_000L) / 1000 * 1000
            // Each activity lasts 2 400 000 ms, which is 40 minutes; the label "coros-ride" or
            // "coros-walk" is the last argument.
            val fit = FitExporter.createActivityFit(app, start, start + 2_400_000, sport, null, null, "coros", 0, 0, 2_400_000,
                2_400_000, 0, 130, 160, 500f, 5000f, 3f, 8f, 85f, 95f, 0f, 0f, 0f, 0f, null, null, "coros-$label")!!.readBytes()
            fits[label] = String(fit, Charsets.ISO_8859_1)
            server.put("open.coros.com", "fit $label", Base64.getEncoder().encodeToString(fit))
            // The activity list entry gives the label, mode 9, sub-mode 1 and the start in
            // seconds.
            sports.put(JSONObject().put("labelId", label).put("mode", 9).put("subMode", 1).put("startTime", start / 1000))
        }
        server.put("open.coros.com", "sports", sports.toString())
        // The Coros token is the server's redemption of a code it issued, stored in the secured
        // preferences.
        Utilities.getSecuredPreferences(app).edit().putString(app.getString(R.string.coros_token),
            server.redeem("open.coros.com", server.issueCode("open.coros.com"))).commit()
        SyncSettings.prepareSync(app)
        SyncSettings.saveSyncDirection(app, "activities_sync_direction", listOf("coros"), listOf("intervals_icu"))
        // The Intervals.icu token goes to the token preferences, and the athlete id is set both in
        // the server profile and in the preference that picks the upload path.
        Utilities.getTokenPreferences(app).edit().putString(app.getString(R.string.intervals_token),
            server.redeem("intervals.icu", server.issueCode("intervals.icu"))).commit()
        server.put("intervals.icu", "profile", "{\"id\":\"$athlete\"}")
        prefs.edit().putString(app.getString(R.string.intervals_athlete_id), athlete).commit()
        return fits
    }

    @Test
    fun syncShortcutStartsASyncAndFinishes() {
        // Building the activity alone starts the sync: it finishes at once, enqueues the unique
        // work and stores the run-asap time.
        val activity = Robolectric.buildActivity(SyncStartActivity::class.java).setup().get()

        assertTrue(activity.isFinishing)
        assertEquals(1, syncWork().size)
        assertTrue(prefs.getLong(app.getString(R.string.last_time_run_asap), 0L) > 0L)
    }

    @Test
    fun afterTheTrialOnlyAPurchaseSyncs() {
        // The first sync day is ten days ago: 10 × 24 × 3600 × 1000 = 864 000 000 ms. Without a
        // purchase, the pass stores no sync time.
        prefs.edit().putLong(app.getString(R.string.first_sync_day), System.currentTimeMillis() - 10 * 24 * 3600 * 1000L).commit()
        Utilities.startSync(app, true)
        runStartedService()
        assertEquals(0L, prefs.getLong(app.getString(R.string.last_time_synced), 0L))

        // With unlimited_usage set, the same start does store a sync time.
        prefs.edit().putBoolean(app.getString(R.string.unlimited_usage), true).commit()
        Utilities.startSync(app, true)
        runStartedService()
        assertTrue(prefs.getLong(app.getString(R.string.last_time_synced), 0L) > 0L)
    }

    @Test
    fun packageReplacedDropsQueuedGarminActivitiesAndDailiesAndAsksForThemAgain() {
        SyncSettings.prepareSync(app)
        SyncSettings.saveSyncDirection(app, "steps_sync_direction", listOf("garmin"), listOf("google_fit"))
        val queue = Utilities.getDatabaseHelper(app).writableDatabase
        // Queues one Garmin update of each type: activities, dailies and sleeps.
        for (type in listOf("activities", "dailies", "sleeps")) {
            queue.insert("GarminUpdatesToBeProcessed", null, ContentValues().apply { put("data_type", type); put("url", "https://garmin.example/$type") })
        }

        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        mainLooper.idle()
        // Reads every data_type still queued; generateSequence stops when the cursor has no next
        // row.
        val left = {
            queue.rawQuery("SELECT data_type FROM GarminUpdatesToBeProcessed", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        }
        val end = System.currentTimeMillis() + 5000
        // The removal finishes off the main thread, so this waits up to 5 s for at most one row to
        // remain.
        while (left().size > 1 && System.currentTimeMillis() < end) Thread.sleep(20)

        // Only sleeps remain. The dropped activities and dailies go with the retrieval flag, which
        // is set to ask for them again.
        assertEquals(listOf("sleeps"), left())
        assertTrue(prefs.getBoolean(app.getString(R.string.do_garmin_request_retrieval), false))
    }
}
