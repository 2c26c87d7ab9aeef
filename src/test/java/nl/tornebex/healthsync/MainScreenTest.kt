/*
 * Tests the main screen under Robolectric: its issue rows and their actions, its menu, the
 * purchase state, sync now, the day resync and the setup of a first start. start brings up a
 * StandInServer and HealthConnectHost before each test. The main screens built by startSetUp, and
 * the second one in connectingGoogleFitClearsItsErrorRow, go into screens so that closeScreens can
 * pause, stop and destroy them afterwards. startSetUp stores one sync direction and a finished
 * initialization before building the screen, and waitFor idles the main looper until the view
 * model's results show. Tests that depend on WorkManager start their enqueued work themselves
 * through startOnline.
 */
package nl.tornebex.healthsync

import android.Manifest
import android.accounts.Account
import android.app.Activity
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncherImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.HealthDataTypes
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.request.DataReadRequest
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.util.ResyncDayDialogFragment
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Getters, so each access fetches the current application and its default preferences.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Controllers to close after each test. The list belongs to a single test instance.
     */
    private val screens = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
    }

    @Before
    fun start() {
        StandInServer.start()
        HealthConnectHost.install()
    }

    @Test
    fun theAppStartsOnTheMainScreenWithItsStatusAndErrorRows() {
        val main = startSetUp("steps_sync_direction", "google_fit", "fitbit", R.string.sync_steps_phone)
        // The list is compared only once it has all four entries, so the order check never runs on
        // a partly filled list.
        waitFor { rows(main).size == 4 }
        assertEquals(listOf("Google Fit: connection problem. Tap to connect again.", "Fitbit: connection problem. Tap to connect again.",
            "Google Fit: the physical activity permission is missing. Tap to grant it.",
            "Google Play services is missing or out of date; Google Fit sync needs it. Please update Google Play services."), rows(main))
        // No pass has run, so the sync status holds no time.
        assertEquals("Not synced yet", text(main, R.id.main_sync_status))
    }

    @Test
    fun aFirstStartGoesThroughTheSetup() {
        // Nothing has stored an initialization value, so the launcher screen starts the setup, and
        // the setup screen is built from that intent.
        val launcher = Robolectric.buildActivity(MainActivity::class.java, launchIntent()).setup().get()
        val setupIntent = shadowOf(launcher).nextStartedActivity
        // visible() attaches the views, so the lists and buttons can be clicked.
        val setup = Robolectric.buildActivity(InitializationActivity::class.java, setupIntent).setup().visible().get()
        clickRow(setup.findViewById(R.id.init_source_list), 0) // Samsung Health
        setup.findViewById<Button>(R.id.init_choose_destinations).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Idled so the dialog's list is filled before clickRow.
        idle()
        clickRow(dialog.findViewById(R.id.selection_list), 1) // Health Connect
        dialog.findViewById<Button>(R.id.select_destination_confirm_action).performClick()
        assertEquals(SamsungHealthActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        setup.findViewById<Button>(R.id.init_finish).performClick()

        assertEquals(MainActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        // 99 is the same value startSetUp writes for a finished setup.
        assertEquals(99, prefs.getInt(app.getString(R.string.initialization), -1))
        assertTrue(SyncSettings.isSource(app, "steps_sync_direction", "samsung_health"))
        assertTrue(SyncSettings.isDestination(app, "steps_sync_direction", "health_connect"))
        // The setup also turns phone steps on.
        assertTrue(prefs.getBoolean(app.getString(R.string.sync_steps_phone), false))
    }

    @Test
    fun anErrorRowOpensItsScreenAndTheMenuTheOthers() {
        val main = startSetUp("steps_sync_direction", "google_fit", "fitbit", R.string.sync_steps_phone)
        waitFor { rows(main).isNotEmpty() }
        (main.findViewById<ViewGroup>(R.id.main_issue_rows).getChildAt(0)).performClick()
        // The first row is the Google Fit connection row. Tapping it opens that screen, flagged as
        // invoked by the user.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(GoogleFitActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra(app.getString(R.string.invoked_by_user), false))

        // nextStartedActivity takes each intent as it checks it, so every menu item is matched
        // against its own screen only.
        for ((item, screen) in listOf(R.id.action_settings to SettingsActivity::class.java,
                R.id.action_filter to FilterActivity::class.java, R.id.action_history to HistoryActivity::class.java,
                R.id.action_hc_export to HCExportActivity::class.java)) {
            shadowOf(main).clickMenuItem(item)
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        // The resync item shows the date dialog fragment under the tag resync_specific_day once
        // the looper idles.
        shadowOf(main).clickMenuItem(R.id.action_resync_day)
        idle()
        assertTrue(main.supportFragmentManager.findFragmentByTag("resync_specific_day") is ResyncDayDialogFragment)
    }

    @Test
    fun thePurchaseStateShowsUnpaidAndAPurchaseFindsNoStore() {
        val main = startSetUp("steps_sync_direction", "google_fit", "fitbit", R.string.sync_steps_phone)
        // The purchase is tried only after the billing setup result has been logged.
        waitFor { Utilities.getLogHeader(app).contains("onBillingSetupFinished") }
        main.findViewById<Button>(R.id.main_buy_licence).performClick()
        idle()

        assertEquals("Licence: not purchased", text(main, R.id.main_licence_status))
        // Play Billing answered BILLING_UNAVAILABLE (3): no product to buy, no purchase screen
        assertTrue(Utilities.getLogHeader(app).contains("onBillingSetupFinished: 3"))
        assertNull(shadowOf(main).nextStartedActivity)
        // unlimited_usage stays false.
        assertFalse(prefs.getBoolean(app.getString(R.string.unlimited_usage), false))
    }

    @Test
    fun syncNowCarriesASourcesDataToItsDestinationAndShowsTheSyncTime() {
        val server = StandInServer.start()
        // Dexcom sandbox host whose egvs list holds one reading of 108 mg/dL, taken two hours ago.
        val host = "sandbox-api.dexcom.com"
        val now = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS)
        server.put(host, "egvs", JSONArray()
            .put(JSONObject().put("displayTime", now.minusHours(2).toString()).put("value", 108).put("unit", "mg/dL")).toString())
        // The Dexcom token lives in the Dexcom preferences.
        Utilities.getDexcomPreferences(app).edit()
            .putString(app.getString(R.string.dexcom_token), server.redeem(host, server.issueCode(host))).commit()
        signInToGoogle()
        val main = startSetUp("blood_sugar_sync_direction", "dexcom", "google_fit", R.string.sync_blood_sugar)

        shadowOf(main).clickMenuItem(R.id.action_sync_now)
        // Sync now starts SyncFGService. The test builds the service from that intent and starts
        // it with flags 0 and start id 1.
        val service = Robolectric.buildService(SyncFGService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // pass is the job of the sync run, and joining it waits for the pass to end.
        runBlocking { service.pass!!.join() }
        // back on the screen after the pass (the status holder is shared by every test in this process)
        screens.last().pause().resume()
        // The screen is paused and resumed above so that it reads the new status.
        waitFor { text(main, R.id.main_sync_status).startsWith("Last sync: ") }

        val read = Fitness.getHistoryClient(app, GoogleSignIn.getLastSignedInAccount(app)!!)
            .readData(DataReadRequest.Builder().read(HealthDataTypes.TYPE_BLOOD_GLUCOSE)
                .setTimeRange(now.minusHours(3).toInstant().toEpochMilli(), System.currentTimeMillis(), TimeUnit.MILLISECONDS).build())
        // 108 mg/dL is expected back as 6.0, that is 108 / 18 in mmol/L.
        assertEquals(listOf(6.0f), read.result.getDataSet(HealthDataTypes.TYPE_BLOOD_GLUCOSE).dataPoints
            .map { it.getValue(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL).asFloat() })
    }

    @Test
    fun aDayChosenToResyncIsSyncedAgainInTheNextPassAndADayBeforeTheLimitCantBeChosen() {
        val server = StandInServer.start()
        val host = "sandbox-api.dexcom.com"
        // Midnight three days back at the current offset. Readings of 108 and 126 mg/dL fall 9 and
        // 15 hours after it.
        val day = OffsetDateTime.now().minusDays(3).truncatedTo(ChronoUnit.DAYS)
        server.put(host, "egvs", JSONArray()
            .put(JSONObject().put("displayTime", day.plusHours(9).toString()).put("value", 108).put("unit", "mg/dL"))
            .put(JSONObject().put("displayTime", day.plusHours(15).toString()).put("value", 126).put("unit", "mg/dL")).toString())
        Utilities.getDexcomPreferences(app).edit()
            .putString(app.getString(R.string.dexcom_token), server.redeem(host, server.issueCode(host))).commit()
        signInToGoogle()
        DestinationConnections.startWorkManager(app)
        val main = startSetUp("blood_sugar_sync_direction", "dexcom", "google_fit", R.string.sync_blood_sugar)

        // Before any sync the chosen day is on or after the earliest date the picker allows. The
        // positive button then confirms the dialog that follows the date choice.
        assertTrue(chooseResyncDay(main, day).minDate <= day.toInstant().toEpochMilli())
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(main).clickMenuItem(R.id.action_sync_now)
        val service = Robolectric.buildService(SyncFGService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        runBlocking { service.pass!!.join() }

        val read = Fitness.getHistoryClient(app, GoogleSignIn.getLastSignedInAccount(app)!!)
            .readData(DataReadRequest.Builder().read(HealthDataTypes.TYPE_BLOOD_GLUCOSE)
                .setTimeRange(day.toInstant().toEpochMilli(), day.plusDays(1).toInstant().toEpochMilli(), TimeUnit.MILLISECONDS).build())
        // Both of the day's readings are back: 108 / 18 = 6.0 and 126 / 18 = 7.0.
        assertEquals(listOf(6.0f, 7.0f), read.result.getDataSet(HealthDataTypes.TYPE_BLOOD_GLUCOSE).dataPoints
            .map { it.getValue(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL).asFloat() })
        // The pass used up the chosen day, so its key is removed.
        assertFalse(prefs.contains(app.getString(R.string.resync_for_day_in_millis)))
        // unpaid, the earliest day is two days before the first sync, which the pass has just stored
        assertEquals(day.plusDays(1).toInstant().toEpochMilli(), chooseResyncDay(main, day).minDate)
    }

    /** Resync a day from the menu: the date picker set to the day, then its OK. */
    private fun chooseResyncDay(main: MainActivity, day: OffsetDateTime): android.widget.DatePicker {
        shadowOf(main).clickMenuItem(R.id.action_resync_day)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        // DatePicker months count from 0, so monthValue is lowered by one.
        dialog.datePicker.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Returned so callers can read minDate after the choice.
        return dialog.datePicker
    }

    @Test
    fun connectingGoogleFitClearsItsErrorRow() {
        val main = startSetUp("steps_sync_direction", "google_fit", "fitbit", R.string.sync_steps_phone)
        waitFor { rows(main).size == 4 }
        main.findViewById<ViewGroup>(R.id.main_issue_rows).getChildAt(0).performClick()
        val screen = Robolectric.buildActivity(GoogleFitActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Google's sign-in screen keeps the account, which grants what the app asks for, and answers OK
        signInToGoogle()
        // Google is signed in before the result arrives, so the screen finds the account when it
        // handles RESULT_OK and finishes.
        shadowOf(screen).callOnActivityResult(1, Activity.RESULT_OK, Intent())
        assertTrue(screen.isFinishing)

        // A new main screen from the launcher rebuilds the rows. It is added to screens so that it
        // is closed too.
        val again = Robolectric.buildActivity(MainActivity::class.java, launchIntent()).setup().also { screens.add(it) }.get()
        // Waiting for the Fitbit row shows that the rows have loaded, so the none check below
        // cannot pass on an empty list.
        waitFor { "Fitbit: connection problem. Tap to connect again." in rows(again) }
        assertTrue(rows(again).none { it.startsWith("Google Fit: connection problem") })
    }

    @Test
    fun sendLogFromTheMenuReachesTheBackend() {
        val server = StandInServer.start()
        // WorkManager is started before the menu enqueues the log message work.
        DestinationConnections.startWorkManager(app)
        val main = startSetUp("steps_sync_direction", "google_fit", "fitbit", R.string.sync_steps_phone)
        shadowOf(main).clickMenuItem(R.id.action_send_log)
        // the enqueued log waits for a network
        assertEquals(NetworkType.CONNECTED, startOnline(MessageWorker::class.java).constraints.requiredNetworkType)
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), DestinationConnections.finishedWork(app, MessageWorker::class.java))
        // The last request to the backend log path carries the subject and the log text.
        val log = server.requests("backend.example").last { it.path == "/log-message/" }
        assertTrue(log.param("subject")!!.endsWith(" - Send log"))
        assertTrue(log.text().contains("app version: "))
    }

    @Test
    fun aSyncOfTheAppRestrictedInTheBackgroundShowsTheBatteryRow() {
        DestinationConnections.startWorkManager(app)
        // The app is placed in the restricted standby bucket before the screen opens.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RESTRICTED)
        val main = startSetUp("steps_sync_direction", "google_fit", "fitbit", R.string.sync_steps_phone)
        // the sync shortcut enqueues the periodic work
        Robolectric.buildActivity(SyncStartActivity::class.java).setup()
        // Runs the enqueued SyncWorker. The wait below ends when the pass has stored
        // last_time_synced.
        startOnline(SyncWorker::class.java)
        waitFor { prefs.contains(app.getString(R.string.last_time_synced)) }
        // Pausing and resuming makes the screen read the new state, after which the battery row
        // shows.
        screens.last().pause().resume()
        waitFor { app.getString(R.string.main_battery_restriction) in rows(main) }
    }

    @Test
    fun aMissingSamsungPermissionIsAskedForAndItsWarningClears() {
        // Samsung Health's step count read permission is revoked before the screen opens.
        val stepsRead = PermissionKey("com.samsung.health.step_count", HealthPermissionManager.PermissionType.READ)
        HealthPermissionManager.revokePermissions(app, setOf(stepsRead))
        val main = startSetUp("steps_sync_direction", "samsung_health", "google_fit", R.string.sync_steps_phone)

        // The screen's request has to leave the key acquired.
        waitFor { acquired(stepsRead) }
        // checked again with the permission granted: the error is cleared and the row goes
        waitFor { !prefs.getBoolean(app.getString(R.string.shealth_permissions_error), true) }
        assertTrue(rows(main).none { it.startsWith("Samsung Health") })
    }

    @Test
    fun theViewModelsWarningsShowAsRowsAndATapTakesItsAction() {
        // DiabetesM chosen as blood sugar source on a phone without it; Google Fit's steps without the activity permission
        SyncSettings.prepareSync(app)
        // A DiabetesM blood sugar direction to Google Fit, with blood sugar sync on, next to the
        // steps direction of startSetUp.
        SyncSettings.saveSyncDirection(app, "blood_sugar_sync_direction", listOf("diabetesm"), listOf("google_fit"))
        prefs.edit().putBoolean(app.getString(R.string.sync_blood_sugar), true).commit()
        val main = startSetUp("steps_sync_direction", "google_fit", "fitbit", R.string.sync_steps_phone)
        val recognition = "Google Fit: the physical activity permission is missing. Tap to grant it."
        val diabetesM = "Diabetes:M is not installed. Tap to install it."
        waitFor { rows(main).containsAll(listOf(recognition, diabetesM)) }

        // The DiabetesM row opens its store page.
        row(main, diabetesM).performClick()
        assertEquals("market://details?id=com.mydiabetes", shadowOf(main).nextStartedActivity.dataString)
        row(main, recognition).performClick()
        // The activity recognition row requests that one permission and no other.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACTIVITY_RECOGNITION), request.requestedPermissions.toList())
        // the user allows it: the row goes
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { recognition !in rows(main) }
    }

    /** A finished setup with one direction, its data type on; the main screen from the launcher. */
    private fun startSetUp(direction: String, source: String, destination: String, syncKey: Int): MainActivity {
        // Writes one direction, the initialization value 99 and the data type's sync flag, then
        // builds MainActivity from the launcher intent and idles the looper once.
        SyncSettings.prepareSync(app)
        SyncSettings.saveSyncDirection(app, direction, listOf(source), listOf(destination))
        prefs.edit().putInt(app.getString(R.string.initialization), 99).putBoolean(app.getString(syncKey), true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java, launchIntent()).setup().also { screens.add(it) }.get()
        idle()
        return main
    }

    private fun signInToGoogle() {
        // Five fitness write scopes. fromAccountAndScopes takes one Scope and then a vararg, hence
        // scopes[0] and the spread of the rest.
        val scopes = listOf("activity", "body", "location", "nutrition", "sleep").map { Scope("https://www.googleapis.com/auth/fitness.$it.write") }
        // as Google's sign-in screen keeps it: in the process's signed-in account store (play-services-auth's
        // internal zbn, which caches the account Storage held when it was first asked) and in Storage
        zbn.zba(app).zbc(GoogleSignInOptions.DEFAULT_SIGN_IN,
            GoogleSignInAccount.fromAccountAndScopes(Account("ann@example.com", "com.google"), scopes[0], *scopes.drop(1).toTypedArray()))
    }

    private fun acquired(key: PermissionKey): Boolean {
        // A HealthDataStore with empty listeners, connected with connectService(0), used only to
        // reach its permission manager.
        val store = HealthDataStore(app, object : HealthDataStore.ConnectionListener {
            override fun onConnected() {}
            override fun onConnectionFailed(error: com.samsung.android.sdk.healthdata.HealthConnectionErrorResult) {}
            override fun onDisconnected() {}
        })
        store.connectService(0)
        // A key missing from the result counts as not acquired, since null == true is false.
        return HealthPermissionManager(store).isPermissionAcquired(setOf(key))[key] == true
    }

    /**
     * !! fails the test if the package has no launcher activity.
     */
    private fun launchIntent() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    private fun rows(main: Activity): List<String> {
        val rows = main.findViewById<ViewGroup>(R.id.main_issue_rows)
        // Each child is cast to TextView, so a row of another view type would throw.
        return (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() }
    }

    private fun row(main: Activity, text: String): View {
        val rows = main.findViewById<ViewGroup>(R.id.main_issue_rows)
        // first throws if no row has exactly this text.
        return (0 until rows.childCount).map { rows.getChildAt(it) }.first { (it as TextView).text == text }
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun clickRow(list: RecyclerView, position: Int) {
        // Measured and laid out at 1080 × 2400 so the RecyclerView binds its view holders; without
        // a layout, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 2400)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** The phone comes online and WorkManager starts a worker class's enqueued work (as its test driver does); that work. */
    private fun startOnline(worker: Class<*>): WorkInfo {
        // single requires exactly one WorkInfo tagged with the worker's class name.
        val work = WorkManager.getInstance(app).getWorkInfosByTag(worker.name).get().single()
        val workManager = WorkManagerImpl.getInstance(app)
        // The work is handed to WorkLauncherImpl under generation 0, the id of work as first
        // enqueued.
        WorkLauncherImpl(workManager.processor, workManager.workTaskExecutor).startWork(StartStopToken(WorkGenerationalId(work.id.toString(), 0)))
        return work
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the view model's background work post its results, for at most 10 s. */
    private fun waitFor(done: () -> Boolean) {
        // Deadline 10,000 ms ahead. Each round idles the looper, checks, then sleeps 50 ms.
        val deadline = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
        // After the deadline the looper is idled once more and checked a last time, failing with
        // the message if the condition is still unmet.
        idle()
        assertTrue("condition not met in 10 s", done())
    }
}
