/*
 * Shows the app's home screen, but only once setup is complete; otherwise it hands off to
 * InitializationActivity and closes. Everything shown comes from observed state. MainViewModel's
 * connection and warning flags all feed one showIssues pass that rebuilds a list of tappable rows.
 * SyncStatusHolder and the last-sync preference feed the status line, and BillingViewModel's
 * licence flow and billing events drive the licence line and purchase flows. Dialogs are tracked
 * in currentDialog, with the subscription warning in pendingDialog, so onDestroy can close them.
 * onResume polls every check again, so coming back from a connection or settings screen refreshes
 * the whole screen.
 */
package nl.tornebex.healthsync

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.billing.data.OneTimePurchasesDatabase
import nl.tornebex.healthsync.billing.ui.BillingViewModel
import nl.tornebex.healthsync.util.HealthConnectWriter
import nl.tornebex.healthsync.util.ResyncDayDialogFragment
import nl.tornebex.healthsync.util.RunningDialog
import nl.tornebex.healthsync.util.SubscribeInterface
import nl.tornebex.healthsync.util.SyncStatusEnum
import nl.tornebex.healthsync.util.SyncStatusHolder
import nl.tornebex.healthsync.util.Utilities
import nl.tornebex.healthsync.util.WithingsSync
import java.text.DateFormat
import viewmodel.HcExportViewModelFactory
import viewmodel.MainViewModel

/**
 * The one Preferences DataStore that holds the purchase and licence state (unlimited_usage,
 * gms_subscription, withings_subscription_present, purchase_pending, prices, ...).
 */
private val Context.statusStore: DataStore<Preferences> by preferencesDataStore(name = "status")

/**
 * The launcher screen: the sync status, the licence, one row per connection that needs the user
 * (tapping it opens that service's screen) and per warning that MainViewModel posts, and the
 * dialogs that it posts. A first start goes through the setup (InitializationActivity) first.
 */
class MainActivity : AppCompatActivity(), SubscribeInterface, RunningDialog {

    // The factory is handed the shared status DataStore, the same instance every companion
    // accessor returns.
    private val viewModel: MainViewModel by viewModels { HcExportViewModelFactory(application, getStatusStore(this)) }
    private val billingViewModel: BillingViewModel by viewModels()

    // a dialog shown on this screen that waits for the purchase state (the Withings subscription)
    private var pendingDialog: AlertDialog? = null
    // the dialog shown now, closed with the screen
    private var currentDialog: Dialog? = null
    // Both launchers are registered in onCreate because the Activity Result API accepts
    // registration only before the screen is started, which is why they are lateinit.
    private lateinit var permissionLauncher: ActivityResultLauncher<Set<String>>
    private lateinit var activityRecognitionLauncher: ActivityResultLauncher<String>
    // the Health Connect permissions the screen asks for
    private var dataTypes: Set<String> = emptySet()

    private lateinit var syncStatus: TextView
    private lateinit var licenceStatus: TextView
    private lateinit var issueRows: LinearLayout

    /** The connection error flags and the screen that mends each. */
    private val connectionErrors: List<Triple<LiveData<Boolean>, Int, Class<out Activity>>> by lazy {
        // Built lazily on first use in onCreate. Some screens appear under two flags, so both
        // flags can add a row that leads to the same screen.
        listOf(
            Triple(viewModel.getGoogleFitError(), R.string.google_fit, GoogleFitActivity::class.java),
            Triple(viewModel.getHealthConnectError(), R.string.health_connect, HealthConnectActivity::class.java),
            Triple(viewModel.getFitbitError(), R.string.fitbit, FitbitActivity::class.java),
            Triple(viewModel.getMoveMeError(), R.string.moveme, MoveMeActivity::class.java),
            Triple(viewModel.getMedmError(), R.string.medM, MedMActivity::class.java),
            Triple(viewModel.getIntervalsError(), R.string.intervals, IntervalsActivity::class.java),
            Triple(viewModel.getSelfloopsError(), R.string.selfloops, SelfloopsActivity::class.java),
            Triple(viewModel.getCoachWattsError(), R.string.coachwatts, CoachWattsActivity::class.java),
            Triple(viewModel.getTrainItAllError(), R.string.trainitall, TrainItAllActivity::class.java),
            Triple(viewModel.getSurvonError(), R.string.survon, SurvonActivity::class.java),
            Triple(viewModel.getDexcomError(), R.string.dexcom, DexcomActivity::class.java),
            Triple(viewModel.getGdriveError(), R.string.google_drive, GoogleDriveActivity::class.java),
            Triple(viewModel.getFatSecretError(), R.string.fatsecret, FatSecretActivity::class.java),
            Triple(viewModel.getDiabetesMError(), R.string.diabetesm, DiabetesMActivity::class.java),
            Triple(viewModel.getSmashrunError(), R.string.smashrun, SmashrunActivity::class.java),
            Triple(viewModel.getRunalyzeError(), R.string.runalyze, RunalyzeActivity::class.java),
            Triple(viewModel.getUnderArmourError(), R.string.map_my_fitness, UAActivity::class.java),
            Triple(viewModel.getHuaweiHealthError(), R.string.huawei_health, HuaweiHealthCloudActivity::class.java),
            Triple(viewModel.getHuaweiHealthScopeError(), R.string.huawei_health, HuaweiHealthCloudActivity::class.java),
            Triple(viewModel.getWahooError(), R.string.wahoo, WahooActivity::class.java),
            Triple(viewModel.getPolarError(), R.string.polar, PolarActivity::class.java),
            Triple(viewModel.getGarminError(), R.string.garmin, GarminActivity::class.java),
            Triple(viewModel.getGarminHistoryError(), R.string.garmin, GarminActivity::class.java),
            Triple(viewModel.getCorosError(), R.string.coros, CorosActivity::class.java),
            Triple(viewModel.getSchrittmeisterError(), R.string.schrittmeister, SchrittmeisterActivity::class.java),
            Triple(viewModel.getSuuntoError(), R.string.suunto, SuuntoActivity::class.java),
            Triple(viewModel.getInBodyError(), R.string.inbody, InBodyActivity::class.java),
            Triple(viewModel.getWithingsError(), R.string.withings, WithingsActivity::class.java),
            Triple(viewModel.getOuraError(), R.string.oura, OuraActivity::class.java),
        )
    }

    /** The warnings the view model posts and what a tap on each does (nothing where no action is named). */
    private val warnings: List<Triple<LiveData<Boolean>, Int, () -> Unit>> by lazy {
        // Same shape as connectionErrors, but each entry carries its own tap action; an empty
        // lambda leaves the row without an action.
        listOf(
            Triple(viewModel.getActivityRecognitionNeeded(), R.string.main_activity_recognition_needed) {
                // The asking flag stays true while the system request is open;
                // activityRecognitionLauncher's result sets it to false again.
                viewModel.getPrefsEditor().putBoolean(getString(R.string.already_asking_activity_recognition_permission), true).commit()
                activityRecognitionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
            },
            Triple(viewModel.getBatteryRestriction(), R.string.main_battery_restriction) {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            },
            Triple(viewModel.getDiabetesMNotInstalled(), R.string.main_diabetesm_not_installed) {
                // When no app can open the store link, startActivity throws
                // ActivityNotFoundException; this is logged and the tap does nothing else.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mydiabetes")))
                } catch (e: ActivityNotFoundException) {
                    Utilities.writeLog(this, "no store to install diabetes:m from")
                }
            },
            Triple(viewModel.getDiabetesMWarning(), R.string.main_diabetesm_warning) {},
            Triple(viewModel.getHistoricalDataOnly(), R.string.main_historical_data_only) {},
            Triple(viewModel.getHistoricalDataWarning(), R.string.main_historical_data_warning) {},
            Triple(viewModel.getInstalledFromXiaomiStore(), R.string.main_installed_from_xiaomi_store) {},
            Triple(viewModel.getHuaweiHealthWarning(), R.string.main_huawei_health_warning) {},
            Triple(viewModel.getHuaweiCloudUnavailable(), R.string.main_huawei_cloud_unavailable) {},
            Triple(viewModel.getHuaweiNoForegroundSync(), R.string.main_huawei_no_foreground_sync) {},
            Triple(viewModel.getHuaweiWeightScreen(), R.string.main_huawei_weight_screen) {},
        )
    }

    fun getPendingDialog(): AlertDialog? = pendingDialog

    fun setPendingDialog(dialog: AlertDialog?) {
        pendingDialog = dialog
    }

    fun setCurrentDialog(dialog: Dialog?) {
        currentDialog = dialog
    }

    fun getHealthConnectClient(): HealthConnectClient = HealthConnectClient.getOrCreate(this)

    // Returns the Health Connect permission set last built by askHealthConnectPermissions or
    // passed to setDataTypes, and is empty until then.
    fun getSelectedSources(): Set<String> = dataTypes

    fun setDataTypes(types: Set<String>) {
        dataTypes = types
    }

    fun getPermissionLauncher(): ActivityResultLauncher<Set<String>> = permissionLauncher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // -1 stands for no stored value. Any value but 99 reroutes to setup, and the return skips
        // all view and launcher setup, leaving those lateinit fields unset.
        if (prefs.getInt(getString(R.string.initialization), -1) != 99) {
            startActivity(Intent(this, InitializationActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        syncStatus = findViewById(R.id.main_sync_status)
        licenceStatus = findViewById(R.id.main_licence_status)
        issueRows = findViewById(R.id.main_issue_rows)
        findViewById<Button>(R.id.main_buy_licence).setOnClickListener { billingViewModel.purchase() }

        // Whatever the user grants, the result only triggers a refresh of all connection flags.
        permissionLauncher = registerForActivityResult(PermissionController.createRequestPermissionResultContract()) {
            viewModel.refreshAllConnectionStatus()
        }
        activityRecognitionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            viewModel.getPrefsEditor().putBoolean(getString(R.string.already_asking_activity_recognition_permission), false).commit()
            viewModel.refreshAllConnectionStatus()
        }
        // settingsStore follows this screen's lifecycle; the same object launches billing flows in
        // launchBillingFlow.
        lifecycle.addObserver((application as HealthSyncApp).settingsStore)
        // Purchase and subscription events share one handler.
        billingViewModel.purchaseEvents().observe(this) { launchBillingFlow(it) }
        billingViewModel.subscriptionEvents().observe(this) { launchBillingFlow(it) }
        // lifecycleScope cancels these collectors when the screen is destroyed. Until then they
        // keep running while the screen is stopped, because collect is not tied to the started
        // state.
        lifecycleScope.launch { billingViewModel.licenseStatusFlow.collect { showLicence() } }
        lifecycleScope.launch { billingViewModel.withingsState.collect { invokeWithValue(this@MainActivity, it) } }

        // Every flag observer leads to showIssues, which rebuilds the full list, so a change in
        // any one flag redraws all rows.
        SyncStatusHolder.INSTANCE.syncStatus.observe(this) { showSyncStatus() }
        for ((flag, _, _) in connectionErrors) flag.observe(this) { showIssues() }
        viewModel.getAppNotAllowedToRun().observe(this) { showIssues() }
        for ((flag, _, _) in warnings) flag.observe(this) { showIssues() }
        viewModel.getUnprocessedActivitiesLive().observe(this) { showIssues() }
        viewModel.getGmsUpToDate().observe(this) { showIssues() }
        viewModel.getGoogleFitSyncActive().observe(this) { showIssues() }
        // A true value both shows the row and opens the permission request at once; tapping the
        // row opens the same request again later.
        viewModel.getHealthConnectPermissionMissing().observe(this) { missing ->
            showIssues()
            if (missing == true) askHealthConnectPermissions()
        }
        // A non-empty set of missing permission keys opens Samsung Health's request immediately,
        // as well as showing the row.
        viewModel.getShPermissions().observe(this) { missing ->
            showIssues()
            if (!missing.isNullOrEmpty()) askSamsungPermissions(missing)
        }
        viewModel.getBatteryDialogLiveView().observe(this) { show ->
            if (show == true) showDialog(R.string.main_battery_title, R.string.main_battery_message) {
                viewModel.hideBatteryOptimizationDialog()
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
        }
        viewModel.getAutomaticSyncDialogLiveView().observe(this) { show ->
            if (show == true) showDialog(R.string.main_automatic_sync_title, R.string.main_automatic_sync_message) {
                viewModel.hideAutomaticSyncDialog()
            }
        }
        viewModel.getWithingsSubscriptionWarning().observe(this) { show ->
            // kept as the pending dialog: it closes once a Withings subscription is present (invokeWithValue)
            if (show == true && pendingDialog == null) {
                pendingDialog = WithingsSync.showSubscriptionWarning(this, false)
                currentDialog = pendingDialog
            }
        }
        viewModel.getWarningDialog().observe(this) { show ->
            if (show == true) showAppWarning()
        }

        // Called after all observers are attached, once per creation of the screen.
        viewModel.initializeSettings()
        viewModel.sendFcmToken()
        viewModel.retryFirebaseToken(this)
    }

    override fun onResume() {
        super.onResume()
        // No refresh work is started for a screen that is already closing.
        if (isFinishing) return
        showSyncStatus()
        showLicence()
        viewModel.refreshAllConnectionStatus()
        viewModel.refreshGoogleFitSyncActive()
        viewModel.refreshUnprocessedActivities()
        viewModel.checkSamsungHealthConnection(this)
        viewModel.checkLicense(this, true)
        viewModel.showHistoricalDataWarning()
        viewModel.showHistoricalOnlyWarning()
        // The stored app_warning flag is not changed here or by the OK button, so the dialog is
        // posted again on each resume while the preference is true.
        if (viewModel.getPrefs().getBoolean(getString(R.string.app_warning), false)) {
            viewModel.getWarningDialog().value = true
        }
    }

    override fun onDestroy() {
        currentDialog?.dismiss()
        pendingDialog?.dismiss()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_sync_now -> SyncScheduler.startSyncService(this)
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.action_filter -> startActivity(Intent(this, FilterActivity::class.java))
            R.id.action_history -> startActivity(Intent(this, HistoryActivity::class.java))
            R.id.action_hc_export -> startActivity(Intent(this, HCExportActivity::class.java))
            R.id.action_resync_day -> ResyncDayDialogFragment().show(supportFragmentManager, "resync_specific_day")
            R.id.action_send_log -> {
                // The log is queued as background work, so the toast confirms the queuing, not the
                // sending.
                viewModel.enqueueMessageWork(getString(R.string.main_send_log))
                Toast.makeText(this, R.string.main_log_queued, Toast.LENGTH_LONG).show()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Every matched item is reported as handled; anything else goes to the superclass.
        return true
    }

    override fun onDialogShown(dialog: Dialog) {
        currentDialog = dialog
    }

    // Success and error both only refresh the connection flags; onError ignores the service name.
    override fun onSuccess() {
        viewModel.refreshAllConnectionStatus()
    }

    override fun onError(service: String) {
        viewModel.refreshAllConnectionStatus()
    }

    /** The last sync's time, or that a sync runs now. */
    private fun showSyncStatus() {
        // A running sync comes before the stored time: with status ACTIVE_HISTORICAL and
        // last_time_synced 5000, the running text is still shown. With nothing stored, the default
        // 0 gives the never-synced text.
        val status = SyncStatusHolder.INSTANCE.syncStatus.value
        val lastSync = viewModel.getPrefs().getLong(getString(R.string.last_time_synced), 0L)
        syncStatus.text = when {
            status == SyncStatusEnum.ACTIVE || status == SyncStatusEnum.ACTIVE_HISTORICAL -> getString(R.string.widget_sync_is_running)
            lastSync > 0L -> getString(R.string.main_last_sync, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(lastSync))
            else -> getString(R.string.main_never_synced)
        }
    }

    private fun showLicence() {
        // Counts as licensed when BillingViewModel reports any status other than NONE or when
        // unlimited_usage is true; either one is enough.
        val purchased = billingViewModel.licenseStatusFlow.value != BillingViewModel.CurrentLicenseStatus.NONE
                || viewModel.getPrefs().getBoolean(getString(R.string.unlimited_usage), false)
        licenceStatus.setText(if (purchased) R.string.main_licence_purchased else R.string.main_licence_unpaid)
    }

    /** One row per true flag. */
    private fun showIssues() {
        // Cleared first, so each call rebuilds from the current flag values. Row order follows the
        // order of the checks below, not the order in which flags changed.
        issueRows.removeAllViews()
        if (viewModel.getAppNotAllowedToRun().value == true) addIssue(getString(R.string.main_app_not_allowed)) {}
        for ((flag, name, screen) in connectionErrors) {
            // Each row opens its connection screen with the invoked_by_user extra set to true.
            if (flag.value == true) addIssue(getString(R.string.main_connection_error, getString(name))) {
                startActivity(Intent(this, screen).putExtra(getString(R.string.invoked_by_user), true))
            }
        }
        if (viewModel.getHealthConnectPermissionMissing().value == true) {
            addIssue(getString(R.string.main_permissions_missing, getString(R.string.health_connect))) { askHealthConnectPermissions() }
        }
        if (!viewModel.getShPermissions().value.isNullOrEmpty()) {
            addIssue(getString(R.string.main_permissions_missing, getString(R.string.samsung_health))) {
                viewModel.checkSamsungHealthConnection(this)
            }
        }
        for ((flag, text, onClick) in warnings) if (flag.value == true) addIssue(getString(text), onClick)
        // A null list counts as zero, so no row is added.
        val unprocessed = viewModel.getUnprocessedActivitiesLive().value.orEmpty().size
        if (unprocessed > 0) addIssue(getString(R.string.main_unprocessed_activities, unprocessed)) {}
        // Both checks are needed. While the up-to-date flag is still null, comparing it with false
        // fails and no row is shown.
        if (viewModel.getGoogleFitSyncActive().value == true && viewModel.getGmsUpToDate().value == false) {
            addIssue(getString(R.string.main_gms_not_up_to_date)) {}
        }
    }

    private fun addIssue(text: String, onClick: () -> Unit) {
        val row = TextView(this)
        row.text = text
        // setPadding takes pixels, so the row's spacing changes with screen density.
        row.setPadding(0, 16, 0, 16)
        row.setOnClickListener { onClick() }
        issueRows.addView(row)
    }

    private fun askHealthConnectPermissions() {
        // Without an available Health Connect SDK no request is made, and dataTypes keeps its
        // previous value.
        if (HealthConnectClient.getSdkStatus(this) != HealthConnectClient.SDK_AVAILABLE) return
        val writer = HealthConnectWriter(this)
        // Stored in dataTypes before the coroutine starts, so getSelectedSources already returns
        // it during the permission check.
        dataTypes = writer.buildPermissionSet(true, true, true)
        lifecycleScope.launch { permissionCheckCoroutine(this@MainActivity, writer) }
    }

    /**
     * Samsung Health's permission screen, over a connection of this screen's own (the view model
     * lets its store go once the check is done); when all are granted, the warning clears.
     */
    private fun askSamsungPermissions(missing: Set<HealthPermissionManager.PermissionKey>) {
        // lateinit lets the listener refer to store while the object is still being built in the
        // same expression; the callbacks run only after connectService, when store is already
        // assigned.
        lateinit var store: HealthDataStore
        store = HealthDataStore(this, object : HealthDataStore.ConnectionListener {
            override fun onConnected() {
                try {
                    HealthPermissionManager(store).requestPermissions(missing, this@MainActivity).setResultListener { result ->
                        if (!result.resultMap.containsValue(false)) {
                            // Reached only when no key in the result map was refused; only then is
                            // the missing set cleared and the connection checked again.
                            viewModel.getShPermissions().value = emptySet()
                            viewModel.checkSamsungHealthConnection(this@MainActivity)
                        }
                        // The connection is released after any result, whether granted or not.
                        store.disconnectService()
                    }
                } catch (e: Exception) {
                    Utilities.writeLog(this@MainActivity, "sh permission request failed: $e")
                }
            }

            override fun onConnectionFailed(error: HealthConnectionErrorResult) {
                Utilities.writeLog(this@MainActivity, "sh permission request: no connection, error ${error.errorCode}")
            }

            override fun onDisconnected() {}
        })
        // Starts the connection; onConnected or onConnectionFailed reports back later.
        store.connectService(30000L)
    }

    private fun launchBillingFlow(params: com.android.billingclient.api.BillingFlowParams) {
        (application as HealthSyncApp).settingsStore.launchBillingFlow(this, params)
    }

    private fun showDialog(title: Int, message: Int, onOk: () -> Unit) {
        // Replaces currentDialog. An earlier dialog shown this way is no longer referenced, so
        // onDestroy dismisses only the latest one.
        currentDialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok_button_text) { _, _ -> onOk() }
            .show()
    }

    /** The warning that the app's server sent (a push message), as it was stored. */
    private fun showAppWarning() {
        // A missing title or message falls back to empty text. OK sets the LiveData to false, so
        // the observer does not reopen the dialog.
        val prefs = viewModel.getPrefs()
        currentDialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle)
            .setTitle(prefs.getString(getString(R.string.app_warning_title), ""))
            .setMessage(prefs.getString(getString(R.string.app_warning_message), ""))
            .setPositiveButton(R.string.ok_button_text) { _, _ -> viewModel.getWarningDialog().value = false }
            .show()
    }

    companion object {
        /**
         * Uses the application context, so every accessor below returns the one status store of
         * the process, whichever context calls it.
         */
        fun dataStore(context: Context): DataStore<Preferences> = context.applicationContext.statusStore

        /**
         * This and the three accessors after it are aliases of dataStore and all resolve to the
         * same instance.
         */
        fun getDataStore(context: Context): DataStore<Preferences> = dataStore(context)

        fun healthDataStore(context: Context): DataStore<Preferences> = dataStore(context)

        fun getDataStore2(context: Context): DataStore<Preferences> = dataStore(context)

        fun getStatusStore(context: Context): DataStore<Preferences> = dataStore(context)

        /**
         * The one-time purchases database, where a purchase that is no longer pending is written.
         */
        fun getDatabase(context: Context): OneTimePurchasesDatabase = OneTimePurchasesDatabase.getInstance(context)
    }
}
