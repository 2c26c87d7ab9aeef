/*
 * Holds the state behind the app's main screen: LiveData flags for connection, permission and
 * setup problems of each linked service, plus triggers for the battery and automatic-sync dialogs.
 * Most flags are computed on the IO dispatcher from the default SharedPreferences, a private
 * preference file and per-data-type directions from SyncSettings, then published with postValue
 * and read through the getters. The init block loads two subscription flags from DataStore,
 * refreshes the GMS status and scans stored activities. Samsung Health access runs separately: key
 * sets are built, the SDK store is connected and the missing permissions are posted.
 */
package viewmodel

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import nl.tornebex.healthsync.HSDatabase
import nl.tornebex.healthsync.MessageWorker
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.util.AppAccessChecker
import nl.tornebex.healthsync.util.CoachWattsSync
import nl.tornebex.healthsync.util.DexcomManager
import nl.tornebex.healthsync.util.DiabetesMSync
import nl.tornebex.healthsync.util.DayRecordStore
import nl.tornebex.healthsync.util.HealthConnectWriter
import nl.tornebex.healthsync.util.ConnectionChecker
import nl.tornebex.healthsync.util.HuaweiHealthHelper
import nl.tornebex.healthsync.util.InstallationRegistrar
import nl.tornebex.healthsync.util.IntervalsIcuSync
import nl.tornebex.healthsync.util.LicenseManager
import nl.tornebex.healthsync.util.BuildFlavor
import nl.tornebex.healthsync.util.MedmSync
import nl.tornebex.healthsync.util.PartnerServiceClient
import nl.tornebex.healthsync.util.OuraDataFetcher
import nl.tornebex.healthsync.util.RequestResult
import nl.tornebex.healthsync.util.SamsungHealthSync
import nl.tornebex.healthsync.util.SchrittmeisterClient
import nl.tornebex.healthsync.util.SelfloopsSync
import nl.tornebex.healthsync.util.SurvonSync
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.ActivityWriter
import nl.tornebex.healthsync.util.Utilities
import nl.tornebex.healthsync.util.WahooManager
import nl.tornebex.healthsync.util.WithingsSync
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The DataStore is a plain constructor parameter, not a property, so it is read only inside the
 * init block.
 */
class MainViewModel(
    application: Application,
    dataStore: DataStore<Preferences>
) : AndroidViewModel(application) {

    /**
     * Set from DataStore by the init coroutine, so getGmsSubscriptionPresent returns false until
     * that read finishes; setGmsSubscriptionFlag can overwrite it at any time.
     */
    private var gmsSubscriptionPresent = false
    /**
     * Filled the same way as gmsSubscriptionPresent, from the withings_subscription_present key;
     * it reads false until init has run.
     */
    private var withingsSubscriptionPresent = false

    /**
     * Samsung Health permission keys that storeSync found missing. It is posted only for a
     * non-empty result, so when no permission is required the previous value stays.
     * checkSamsungHealthConnection reads it to decide whether to keep the store connected.
     */
    private val shPermissions = MutableLiveData<Set<HealthPermissionManager.PermissionKey>>()
    /**
     * The store built by connectHealthStore. It is posted before connectService is called, so it
     * is set even if the connection later fails, and onCleared disconnects whatever store it
     * holds.
     */
    private val healthStoreLive = MutableLiveData<HealthDataStore>()
    /**
     * Posted by refreshAllConnectionStatus only while no activity-recognition request is already
     * marked as running, so a pending request is not overwritten.
     */
    private val activityRecognitionNeeded = MutableLiveData(false)
    private val googleFitSyncActive = MutableLiveData(false)
    private val googleFitError = MutableLiveData(false)
    private val healthConnectError = MutableLiveData(false)
    /**
     * Text from the third element of HealthConnectWriter.checkPermissions, posted on every status
     * refresh whether or not an error is flagged.
     */
    private val healthConnectMessage = MutableLiveData("")
    /**
     * True only when Health Connect is used, the first element of checkPermissions is true and its
     * second is false, so it can never be true together with healthConnectError.
     */
    private val healthConnectPermissionMissing = MutableLiveData(false)
    /**
     * This and the other service error flags are recomputed on each refreshAllConnectionStatus
     * run; each is true only when its service is in use and its own check fails.
     */
    private val fitbitError = MutableLiveData(false)
    private val huaweiHealthError = MutableLiveData(false)
    private val moveMeError = MutableLiveData(false)
    private val medmError = MutableLiveData(false)
    private val intervalsError = MutableLiveData(false)
    private val selfloopsError = MutableLiveData(false)
    private val coachWattsError = MutableLiveData(false)
    private val trainItAllError = MutableLiveData(false)
    private val survonError = MutableLiveData(false)
    private val dexcomError = MutableLiveData(false)
    private val wahooError = MutableLiveData(false)
    /**
     * Only ever posted true, from the cloud branch of refreshAllConnectionStatus; nothing in this
     * class posts false to it.
     */
    private val huaweiCloudUnavailable = MutableLiveData(false)
    private val huaweiHealthWarning = MutableLiveData(false)
    /**
     * Like huaweiCloudUnavailable, this flag is only posted true and never reset inside this
     * class.
     */
    private val huaweiNoForegroundSync = MutableLiveData(false)
    /**
     * Posted true when HealthKit is used and the stored screen-off-during-weight-sync flag is set;
     * never reset here.
     */
    private val huaweiWeightScreen = MutableLiveData(false)
    /**
     * Computed two ways: from per-data-type scope checks when the REST API pref is false, or from
     * the cloud scope check when it is true and the cloud is connected without error.
     */
    private val huaweiHealthScopeError = MutableLiveData(false)
    private val gdriveError = MutableLiveData(false)
    private val withingsError = MutableLiveData(false)
    private val withingsSubscriptionWarning = MutableLiveData(false)
    private val fatSecretError = MutableLiveData(false)
    private val diabetesMNotInstalled = MutableLiveData(false)
    private val diabetesMWarning = MutableLiveData(false)
    private val diabetesMError = MutableLiveData(false)
    private val smashrunError = MutableLiveData(false)
    private val runalyzeError = MutableLiveData(false)
    private val polarError = MutableLiveData(false)
    private val garminError = MutableLiveData(false)
    /**
     * Only posted true, when the historical-data permission is missing; the surrounding code never
     * posts false to it.
     */
    private val garminHistoryError = MutableLiveData(false)
    private val corosError = MutableLiveData(false)
    private val schrittmeisterError = MutableLiveData(false)
    private val underArmourError = MutableLiveData(false)
    private val suuntoError = MutableLiveData(false)
    private val inBodyError = MutableLiveData(false)
    private val ouraError = MutableLiveData(false)
    /**
     * Written twice: initSettings posts true on a background-restricted device above API 31, and
     * each refreshAllConnectionStatus run overwrites it from the stored standby bucket, so a later
     * refresh can clear it.
     */
    private val batteryRestriction = MutableLiveData(false)
    private val appNotAllowedToRun = MutableLiveData(false)
    private val installedFromXiaomiStore = MutableLiveData(false)
    /**
     * Posted true by showHistoricalOnlyWarning; never reset inside this class.
     */
    private val historicalDataOnly = MutableLiveData(false)
    private val historicalDataWarning = MutableLiveData(false)
    /**
     * Activity entries that have an ID but no stored locations, as found by
     * loadUnprocessedActivities; exposed read-only through unprocessedActivitiesLive.
     */
    private val unprocessedActivities = MutableLiveData<List<Any>>(emptyList())
    private val unprocessedActivitiesLive: LiveData<List<Any>> = unprocessedActivities
    private val warningDialog = MutableLiveData(false)
    private val infoDialog = MutableLiveData(false)
    /**
     * Set true by showBatteryOptimizationDialog and false by hideBatteryOptimizationDialog;
     * getBatteryDialogFlag also hands out this same mutable instance.
     */
    private val batteryDialogLive = MutableLiveData(false)
    private val batteryDialogLiveView: LiveData<Boolean> = batteryDialogLive
    /**
     * Set true only through showAutomaticSyncDialog and false through hideAutomaticSyncDialog;
     * observers get the read-only view.
     */
    private val automaticSyncDialogLive = MutableLiveData(false)
    private val automaticSyncDialogLiveView: LiveData<Boolean> = automaticSyncDialogLive
    /**
     * The default preferences hold the sync toggles and the per-service connection-error flags;
     * syncPrefs holds partner registration state and serves as a fallback source for some tokens.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(application)
    private val syncPrefs = Utilities.getPrivatePreferences(application)
    /**
     * One Editor shared by every method and by callers of getPrefsEditor. An Editor keeps its puts
     * until commit or apply, so a commit in one method also writes any puts left pending by
     * another.
     */
    private val prefsEditor = prefs.edit()
    private val appContext: Context = application
    /**
     * The Read sets hold only READ keys for a data type; the matching All sets hold READ and WRITE
     * keys. initHealthPermissions fills them, and storeSync adds the Read set when Samsung Health
     * is a source for that type and the All set when it is a destination.
     */
    private val shBloodPressureReadPerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shBloodSugarReadPerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shBloodPressureAllPerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shBloodSugarAllPerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shOxygenReadPerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shOxygenAllPerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shHeartRateReadPerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shHeartRateAllPerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shWeightReadPerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shNutritionReadPerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shWaterReadPerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shStepsPerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shSleepPerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shExercisePerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shWeightAllPerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shNutritionAllPerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shWaterAllPerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shSleepAllPerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shExerciseAllPerms = HashSet<HealthPermissionManager.PermissionKey>()
    private val shStepsAllPerms = HashSet<HealthPermissionManager.PermissionKey>()
    /**
     * Built on first access with no initial value, so observers get nothing until
     * refreshGmsUpToDate posts a result.
     */
    private val gmsUpToDateLazy by lazy {
        newLiveData()
    }

    init {
        // Each first() takes one snapshot of the stored preferences instead of collecting updates;
        // a missing key falls back to false.
        viewModelScope.launch(Dispatchers.IO) {
            val gmsKey = booleanPreferencesKey(appContext.getString(R.string.gms_subscription))
            val gmsSubscription = dataStore.data.first()[gmsKey] ?: false
            setGmsSubscriptionFlag(gmsSubscription)
            val withingsKey =
                booleanPreferencesKey(appContext.getString(R.string.withings_subscription_present))
            val withingsSubscription = dataStore.data.first()[withingsKey] ?: false
            setWithingsSubscriptionPresent(withingsSubscription)
            // Both steps below run in this IO coroutine, after the subscription flags are set;
            // loadUnprocessedActivities queries the database, so it must stay off the main thread.
            Utilities.writeLog(application.applicationContext, "invoking refresh gms up to date in init viewmodel")
            refreshGmsUpToDate()
            loadUnprocessedActivities(appContext)
        }
    }

    /**
     * Turns the listener-based connection into a suspend call. The coroutine waits until
     * onConnected resumes it with the store, onConnectionFailed resumes it with an exception, or
     * construction or connecting throws, which resumes it with null. The isActive checks keep an
     * already finished or cancelled continuation from being resumed again.
     */
    private suspend fun connectHealthStore(activity: Activity): HealthDataStore? =
        suspendCancellableCoroutine { cont ->
            lateinit var tempStore: HealthDataStore
            val connectionListener = object : HealthDataStore.ConnectionListener {
                override fun onConnected() {
                    Utilities.writeLog(appContext, "connected sh store")
                    // A successful connection clears the stored error count, explanation and error
                    // flag before the permission check runs.
                    prefsEditor.putInt(appContext.getString(R.string.samsung_health_connection_error_count), 0)
                    prefsEditor.putString(appContext.getString(R.string.samsung_health_connection_error_explanation), "")
                    prefsEditor.putBoolean(appContext.getString(R.string.samsung_health_connection_error), false)
                    prefsEditor.commit()
                    // storeSync computes and posts missing permissions inside the callback, before
                    // the continuation is resumed and the caller goes on.
                    storeSync(tempStore)
                    // The permission-check-running flag is cleared only after storeSync has
                    // finished its check.
                    prefsEditor.putBoolean(appContext.getString(R.string.sh_permission_check_running), false)
                    prefsEditor.commit()
                    if (cont.isActive) {
                        cont.resume(tempStore)
                    }
                }

                override fun onConnectionFailed(error: HealthConnectionErrorResult) {
                    Utilities.writeLog(appContext, "SH data service is not available, error code: " + error.errorCode + " resolution: " + error.hasResolution())
                    if (cont.isActive) {
                        // The exception reaches the catch in checkSamsungHealthConnection, which
                        // logs it; the resolution UI is then shown with the passed activity only
                        // when the error reports one.
                        cont.resumeWithException(Exception("SH on connection failed in main viewmodel"))
                    }
                    if (error.hasResolution()) {
                        Utilities.showConnectionErrorResolution(error, activity)
                    }
                }

                // Only logs; it never touches the continuation, so a disconnect after a connection
                // has no effect on the caller.
                override fun onDisconnected() {
                    Utilities.writeLog(getApplication<Application>(), "SH data service is disconnected in main viewmodel")
                }
            }
            // When the waiting coroutine is cancelled, the store is disconnected so it does not
            // stay bound.
            cont.invokeOnCancellation { tempStore.disconnectService() }
            try {
                Utilities.writeLog(appContext, "connect with sh service in main viewmodel")
                tempStore = HealthDataStore(getApplication<Application>(), connectionListener)
                // Posting before connecting lets onCleared disconnect this store even when the
                // connection never completes.
                healthStoreLive.postValue(tempStore)
                tempStore.connectService(30000L)
            } catch (e: Exception) {
                Utilities.writeLog(getApplication<Application>(), "sh store connect exception in main viewmodel: $e")
                // Returns null instead of throwing, so the caller's safe call skips disconnecting
                // a store that was never created.
                cont.resume(null)
            }
        }

    /**
     * Returns a MutableLiveData with no initial value; gmsUpToDateLazy is its only user.
     */
    private fun newLiveData(): MutableLiveData<Boolean> {
        return MutableLiveData<Boolean>()
    }

    /**
     * Builds Samsung Health PermissionKey entries for each data type. The steps read set holds
     * step_count and step_daily_trend, while the steps All set holds only step_count, read and
     * write. The sleep and exercise sets also carry heart_rate keys, and the weight sets carry
     * body_fat. It runs on each checkSamsungHealthConnection call and adds to the existing sets
     * without clearing them.
     */
    private fun initHealthPermissions() {
        val perm = HealthPermissionManager.PermissionType.READ
        val desiredPermissionKeys = HealthPermissionManager.PermissionKey("com.samsung.health.heart_rate", perm)
        shHeartRateReadPerms.add(desiredPermissionKeys)
        val desiredPermissionKeys2 = HealthPermissionManager.PermissionKey("com.samsung.health.blood_pressure", perm)
        shBloodPressureReadPerms.add(desiredPermissionKeys2)
        val desiredPermissionKeys3 = HealthPermissionManager.PermissionKey("com.samsung.health.blood_glucose", perm)
        shBloodSugarReadPerms.add(desiredPermissionKeys3)
        val desiredPermissionKeys4 = HealthPermissionManager.PermissionKey("com.samsung.health.oxygen_saturation", perm)
        shOxygenReadPerms.add(desiredPermissionKeys4)
        val desiredPermissionKeys5 = HealthPermissionManager.PermissionKey("com.samsung.health.weight", perm)
        shWeightReadPerms.add(desiredPermissionKeys5)
        val desiredPermissionKeys6 = HealthPermissionManager.PermissionKey("com.samsung.health.body_fat", perm)
        shWeightReadPerms.add(desiredPermissionKeys6)
        val desiredPermissionKeys7 = HealthPermissionManager.PermissionKey("com.samsung.health.nutrition", perm)
        shNutritionReadPerms.add(desiredPermissionKeys7)
        val desiredPermissionKeys8 = HealthPermissionManager.PermissionKey("com.samsung.health.water_intake", perm)
        shWaterReadPerms.add(desiredPermissionKeys8)
        val desiredPermissionKeys9 = HealthPermissionManager.PermissionKey("com.samsung.health.sleep", perm)
        shSleepPerms.add(desiredPermissionKeys9)
        val desiredPermissionKeys10 = HealthPermissionManager.PermissionKey("com.samsung.health.sleep_stage", perm)
        shSleepPerms.add(desiredPermissionKeys10)
        val desiredPermissionKeys11 = HealthPermissionManager.PermissionKey("com.samsung.health.heart_rate", perm)
        shSleepPerms.add(desiredPermissionKeys11)
        val desiredPermissionKeys12 = HealthPermissionManager.PermissionKey("com.samsung.health.exercise", perm)
        shExercisePerms.add(desiredPermissionKeys12)
        val desiredPermissionKeys13 = HealthPermissionManager.PermissionKey("com.samsung.health.heart_rate", perm)
        shExercisePerms.add(desiredPermissionKeys13)
        val desiredPermissionKeys14 = HealthPermissionManager.PermissionKey("com.samsung.health.step_count", perm)
        shStepsPerms.add(desiredPermissionKeys14)
        val desiredPermissionKeys15 = HealthPermissionManager.PermissionKey("com.samsung.shealth.step_daily_trend", perm)
        shStepsPerms.add(desiredPermissionKeys15)
        val desiredPermissionKeys16 = HealthPermissionManager.PermissionKey("com.samsung.health.heart_rate", perm)
        shHeartRateAllPerms.add(desiredPermissionKeys16)
        val desiredPermissionKeys17 = HealthPermissionManager.PermissionKey("com.samsung.health.blood_pressure", perm)
        shBloodPressureAllPerms.add(desiredPermissionKeys17)
        val desiredPermissionKeys18 = HealthPermissionManager.PermissionKey("com.samsung.health.blood_glucose", perm)
        shBloodSugarAllPerms.add(desiredPermissionKeys18)
        val desiredPermissionKeys19 = HealthPermissionManager.PermissionKey("com.samsung.health.oxygen_saturation", perm)
        shOxygenAllPerms.add(desiredPermissionKeys19)
        val desiredPermissionKeys20 = HealthPermissionManager.PermissionKey("com.samsung.health.weight", perm)
        shWeightAllPerms.add(desiredPermissionKeys20)
        val desiredPermissionKeys21 = HealthPermissionManager.PermissionKey("com.samsung.health.body_fat", perm)
        shWeightAllPerms.add(desiredPermissionKeys21)
        val desiredPermissionKeys22 = HealthPermissionManager.PermissionKey("com.samsung.health.nutrition", perm)
        shNutritionAllPerms.add(desiredPermissionKeys22)
        val desiredPermissionKeys23 = HealthPermissionManager.PermissionKey("com.samsung.health.water_intake", perm)
        shWaterAllPerms.add(desiredPermissionKeys23)
        val desiredPermissionKeys24 = HealthPermissionManager.PermissionKey("com.samsung.health.sleep", perm)
        shSleepAllPerms.add(desiredPermissionKeys24)
        val desiredPermissionKeys25 = HealthPermissionManager.PermissionKey("com.samsung.health.sleep_stage", perm)
        shSleepAllPerms.add(desiredPermissionKeys25)
        val desiredPermissionKeys26 = HealthPermissionManager.PermissionKey("com.samsung.health.heart_rate", perm)
        shSleepAllPerms.add(desiredPermissionKeys26)
        val desiredPermissionKeys27 = HealthPermissionManager.PermissionKey("com.samsung.health.exercise", perm)
        shExerciseAllPerms.add(desiredPermissionKeys27)
        val desiredPermissionKeys28 = HealthPermissionManager.PermissionKey("com.samsung.health.heart_rate", perm)
        shExerciseAllPerms.add(desiredPermissionKeys28)
        val desiredPermissionKeys29 = HealthPermissionManager.PermissionKey("com.samsung.health.step_count", perm)
        shStepsAllPerms.add(desiredPermissionKeys29)
        // WRITE keys go only into the All sets, each next to the READ key for the same data type
        // added above.
        val perm2 = HealthPermissionManager.PermissionType.WRITE
        val desiredPermissionKeys30 = HealthPermissionManager.PermissionKey("com.samsung.health.heart_rate", perm2)
        shHeartRateAllPerms.add(desiredPermissionKeys30)
        val desiredPermissionKeys31 = HealthPermissionManager.PermissionKey("com.samsung.health.blood_pressure", perm2)
        shBloodPressureAllPerms.add(desiredPermissionKeys31)
        val desiredPermissionKeys32 = HealthPermissionManager.PermissionKey("com.samsung.health.blood_glucose", perm2)
        shBloodSugarAllPerms.add(desiredPermissionKeys32)
        val desiredPermissionKeys33 = HealthPermissionManager.PermissionKey("com.samsung.health.oxygen_saturation", perm2)
        shOxygenAllPerms.add(desiredPermissionKeys33)
        val desiredPermissionKeys34 = HealthPermissionManager.PermissionKey("com.samsung.health.weight", perm2)
        shWeightAllPerms.add(desiredPermissionKeys34)
        val desiredPermissionKeys35 = HealthPermissionManager.PermissionKey("com.samsung.health.body_fat", perm2)
        shWeightAllPerms.add(desiredPermissionKeys35)
        val desiredPermissionKeys36 = HealthPermissionManager.PermissionKey("com.samsung.health.nutrition", perm2)
        shNutritionAllPerms.add(desiredPermissionKeys36)
        val desiredPermissionKeys37 = HealthPermissionManager.PermissionKey("com.samsung.health.water_intake", perm2)
        shWaterAllPerms.add(desiredPermissionKeys37)
        val desiredPermissionKeys38 = HealthPermissionManager.PermissionKey("com.samsung.health.sleep", perm2)
        shSleepAllPerms.add(desiredPermissionKeys38)
        val desiredPermissionKeys39 = HealthPermissionManager.PermissionKey("com.samsung.health.sleep_stage", perm2)
        shSleepAllPerms.add(desiredPermissionKeys39)
        val desiredPermissionKeys40 = HealthPermissionManager.PermissionKey("com.samsung.health.heart_rate", perm2)
        shSleepAllPerms.add(desiredPermissionKeys40)
        val desiredPermissionKeys41 = HealthPermissionManager.PermissionKey("com.samsung.health.exercise", perm2)
        shExerciseAllPerms.add(desiredPermissionKeys41)
        val desiredPermissionKeys42 = HealthPermissionManager.PermissionKey("com.samsung.health.heart_rate", perm2)
        shExerciseAllPerms.add(desiredPermissionKeys42)
        val desiredPermissionKeys43 = HealthPermissionManager.PermissionKey("com.samsung.health.step_count", perm2)
        shStepsAllPerms.add(desiredPermissionKeys43)
    }

    /**
     * Decides whether to ask PartnerServiceClient for the user status and register again, and
     * stores the time of a successful registration. Missing values default to a last time of 0
     * (always old enough), a status of 2 (not OK) and a check flag of false.
     */
    private fun checkMoveMeRegistration() {
        val lastCheckTime =
            syncPrefs.getLong(appContext.getString(R.string.moveme_last_registration_time), 0)
        val registrationStatus =
            syncPrefs.getInt(appContext.getString(R.string.moveme_user_status), 2)
        val moveMeCheck = syncPrefs.getBoolean(appContext.getString(R.string.moveme_check), false)
        // a registration is repeated at most every 12 hours
        val checkAndResend = lastCheckTime < System.currentTimeMillis() - 43200000L
        val lastStatusOK = registrationStatus == 0
        val firstCheck = moveMeCheck && lastStatusOK
        // Example: sync enabled, check flag true, status 0 and registered one hour ago gives
        // firstCheck true and checkAndResend false, so it is skipped. If the check flag is false,
        // firstCheck is false and the right-hand side is true, so registration runs on every call
        // regardless of time.
        if ((firstCheck || PartnerServiceClient.isPartnerSyncEnabled(appContext)) && (checkAndResend || !firstCheck)) {
            Utilities.writeLog(
                appContext,
                "viewmodel mm current check: $moveMeCheck  current status: $registrationStatus"
            )
            // A status of ERROR skips registration. The time is stored only after register returns
            // true, so a failed attempt is tried again on the next call.
            PartnerServiceClient.fetchUserStatus(appContext).let { moveMeState ->
                if (moveMeState != RequestResult.ERROR) {
                    if (PartnerServiceClient.register(appContext, moveMeState)) {
                        val moveMeEditor = syncPrefs.edit()
                        moveMeEditor.putLong(
                            appContext.getString(R.string.moveme_last_registration_time),
                            System.currentTimeMillis()
                        )
                        moveMeEditor.commit()
                    }
                }
            }
        }
    }

    /**
     * Only a true argument has an effect; false does nothing, and the dialog is hidden through
     * hideBatteryOptimizationDialog instead.
     */
    private fun showBatteryOptimizationDialog(z: Boolean) {
        if (z) {
            Utilities.writeLog(appContext, "_showBatteryOptimizationDialog set to true")
            batteryDialogLive.postValue(true)
        }
    }

    /**
     * As with the battery dialog, false is a no-op; hideAutomaticSyncDialog posts false.
     */
    private fun showAutomaticSyncDialog(z: Boolean) {
        if (z) {
            automaticSyncDialogLive.postValue(true)
        }
    }

    /**
     * Called from initializeSettings on the IO dispatcher. Utilities.initialize runs first, before
     * any logging or preference migration below.
     */
    private fun initSettings(context: Context) {
        Utilities.initialize(context)
        val logEncryptionInitialized = prefs.getBoolean(context.getString(R.string.log_encryption_initialized), false)
        // Log encryption is set up whenever the stored initialized flag is false.
        if (!logEncryptionInitialized) {
            Utilities.initLogEncryption(context)
        }
        Utilities.writeLog(context, "locale: " + Locale.getDefault().language)
        val syncBloodData = prefs.getBoolean(context.getString(R.string.sync_blood_data), false)
        // One-time migration: while no sync_blood_sugar key exists, both blood sugar and blood
        // pressure copy the older sync_blood_data value. With sync_blood_data true and no sugar
        // key, both become true; once the key exists this is skipped.
        if (!prefs.contains(context.getString(R.string.sync_blood_sugar))) {
            prefsEditor.putBoolean(context.getString(R.string.sync_blood_sugar), syncBloodData)
            prefsEditor.putBoolean(context.getString(R.string.sync_blood_pressure), syncBloodData)
            prefsEditor.commit()
        }
        val doNotSyncShortSleep = prefs.getBoolean(context.getString(R.string.pref_do_not_sync_short_day_sleep_key), false)
        val shortSleepPeriods = prefs.getString(context.getString(R.string.pref_short_sleep_periods_key), "1")!!
        // A stored "0" is replaced: "2" when short day sleep should not be synced, "1" otherwise.
        // Example: "0" with doNotSyncShortSleep true becomes "2". Any other number is left as is;
        // the value is parsed as an integer.
        if (shortSleepPeriods.toInt() == 0) {
            if (doNotSyncShortSleep) {
                prefsEditor.putString(context.getString(R.string.pref_short_sleep_periods_key), "2")
            } else {
                prefsEditor.putString(context.getString(R.string.pref_short_sleep_periods_key), "1")
            }
            prefsEditor.apply()
        }
        // ActivityManager.isBackgroundRestricted exists from API 28, hence the version check; the
        // restriction flag is only posted on versions above S.
        if (Utilities.isAndroidPOrHigher()) {
            val am = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val isBackGroundRestricted = am.isBackgroundRestricted
            Utilities.writeLog(context, "Health Sync is background restricted: $isBackGroundRestricted")
            if (isBackGroundRestricted && Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
                batteryRestriction.postValue(true)
            }
        }
    }

    /**
     * Works out which Samsung Health permissions the enabled sync settings need, then asks
     * SamsungHealthSync for the ones not yet granted. Each data type needs its toggle on plus
     * Samsung Health as destination (All set) or source (Read set). Steps are only checked as a
     * source. Example: weight on with Samsung Health as source adds the weight and body_fat READ
     * keys.
     */
    private fun storeSync(store: HealthDataStore) {
        val syncStepsPhone =
            prefs.getBoolean(appContext.getString(R.string.sync_steps_phone), false)
        val syncHeartRate = prefs.getBoolean(appContext.getString(R.string.sync_hr), false)
        val syncBloodPressure =
            prefs.getBoolean(appContext.getString(R.string.sync_blood_pressure), false)
        val syncBloodSugar = prefs.getBoolean(appContext.getString(R.string.sync_blood_sugar), false)
        val syncOxygenSaturation =
            prefs.getBoolean(appContext.getString(R.string.sync_oxygen_saturation), false)
        val syncWeight = prefs.getBoolean(appContext.getString(R.string.sync_weight), false)
        val syncNutrition = prefs.getBoolean(appContext.getString(R.string.sync_nutrition), false)
        val syncWater = prefs.getBoolean(appContext.getString(R.string.sync_water), false)
        val syncSleep = prefs.getBoolean(appContext.getString(R.string.sync_sleep), false)
        val syncExercise = prefs.getBoolean(appContext.getString(R.string.sync_exercise), false)
        val shDestinationActivities =
            SyncSettings.isDestination(appContext, "activities_sync_direction", "samsung_health")
        val shDestinationWeight = SyncSettings.isDestination(appContext, "weight_sync_direction", "samsung_health")
        val shDestinationHeartRate =
            SyncSettings.isDestination(appContext, "heart_rate_sync_direction", "samsung_health")
        val shDestinationBloodPressure =
            SyncSettings.isDestination(appContext, "blood_pressure_sync_direction", "samsung_health")
        val shDestinationBloodSugar =
            SyncSettings.isDestination(appContext, "blood_sugar_sync_direction", "samsung_health")
        val shDestinationOxygenSaturation =
            SyncSettings.isDestination(appContext, "oxygen_saturation_sync_direction", "samsung_health")
        val shDestinationSleep = SyncSettings.isDestination(appContext, "sleep_sync_direction", "samsung_health")
        val shDestinationNutrition = SyncSettings.isDestination(appContext, "nutrition_sync_direction", "samsung_health")
        val shDestinationWater = SyncSettings.isDestination(appContext, "water_sync_direction", "samsung_health")
        val shSourceStepCount = SyncSettings.isSource(appContext, "steps_sync_direction", "samsung_health")
        val shSourceActivities =
            SyncSettings.isSource(appContext, "activities_sync_direction", "samsung_health")
        val shSourceWeight = SyncSettings.isSource(appContext, "weight_sync_direction", "samsung_health")
        val shSourceHeartRate = SyncSettings.isSource(appContext, "heart_rate_sync_direction", "samsung_health")
        val shSourceBloodPressure =
            SyncSettings.isSource(appContext, "blood_pressure_sync_direction", "samsung_health")
        val shSourceBloodSugar =
            SyncSettings.isSource(appContext, "blood_sugar_sync_direction", "samsung_health")
        val shSourceOxygenSaturation =
            SyncSettings.isSource(appContext, "oxygen_saturation_sync_direction", "samsung_health")
        val shSourceSleep = SyncSettings.isSource(appContext, "sleep_sync_direction", "samsung_health")
        val shSourceNutrition =
            SyncSettings.isSource(appContext, "nutrition_sync_direction", "samsung_health")
        val shSourceWater = SyncSettings.isSource(appContext, "water_sync_direction", "samsung_health")
        val requiredPermissions = HashSet<HealthPermissionManager.PermissionKey>()
        if (syncNutrition && shDestinationNutrition) {
            requiredPermissions.addAll(shNutritionAllPerms)
        }
        if (syncNutrition && shSourceNutrition) {
            requiredPermissions.addAll(shNutritionReadPerms)
        }
        if (syncWater && shDestinationWater) {
            requiredPermissions.addAll(shWaterAllPerms)
        }
        if (syncWater && shSourceWater) {
            requiredPermissions.addAll(shWaterReadPerms)
        }
        if (syncStepsPhone && shSourceStepCount) {
            requiredPermissions.addAll(shStepsPerms)
        }
        if (syncBloodPressure && shDestinationBloodPressure) {
            requiredPermissions.addAll(shBloodPressureAllPerms)
        }
        if (syncBloodSugar && shDestinationBloodSugar) {
            requiredPermissions.addAll(shBloodSugarAllPerms)
        }
        if (syncOxygenSaturation && shDestinationOxygenSaturation) {
            requiredPermissions.addAll(shOxygenAllPerms)
        }
        if (syncHeartRate && shDestinationHeartRate) {
            requiredPermissions.addAll(shHeartRateAllPerms)
        }
        if (syncBloodPressure && shSourceBloodPressure) {
            requiredPermissions.addAll(shBloodPressureReadPerms)
        }
        if (syncBloodSugar && shSourceBloodSugar) {
            requiredPermissions.addAll(shBloodSugarReadPerms)
        }
        if (syncOxygenSaturation && shSourceOxygenSaturation) {
            requiredPermissions.addAll(shOxygenReadPerms)
        }
        if (syncHeartRate && shSourceHeartRate) {
            requiredPermissions.addAll(shHeartRateReadPerms)
        }
        if (syncWeight && shDestinationWeight) {
            requiredPermissions.addAll(shWeightAllPerms)
        }
        if (syncWeight && shSourceWeight) {
            requiredPermissions.addAll(shWeightReadPerms)
        }
        if (syncSleep && shDestinationSleep) {
            requiredPermissions.addAll(shSleepAllPerms)
        }
        if (syncSleep && shSourceSleep) {
            requiredPermissions.addAll(shSleepPerms)
        }
        if (syncExercise && shDestinationActivities) {
            requiredPermissions.addAll(shExerciseAllPerms)
        }
        if (syncExercise && shSourceActivities) {
            requiredPermissions.addAll(shExercisePerms)
        }
        // Nothing is checked or posted when no permission is required, so the version pref and the
        // error pref stay unchanged in that case.
        if (requiredPermissions.isNotEmpty()) {
            // Stores whether the installed Samsung Health package is at least version 6.2.
            val activeShPackage = Utilities.isAppVersionAtLeast(appContext, "com.sec.android.app.shealth", 6, 2)
            prefsEditor.putBoolean(appContext.getString(R.string.samsung_health_correct_version), activeShPackage)
            prefsEditor.commit()
            Utilities.writeLog(appContext, "check sh permissions in MainViewModel")
            val missingPermissions = SamsungHealthSync.getMissingPermissions(appContext, store, requiredPermissions)
            // No missing permission clears the stored permission error; otherwise each missing key
            // is logged with its data type and permission type, and the set is posted.
            if (missingPermissions.isEmpty()) {
                prefsEditor.putBoolean(appContext.getString(R.string.shealth_permissions_error), false)
                prefsEditor.commit()
            } else {
                Utilities.writeLog(appContext, "SH permissions missing: ")
                missingPermissions.forEach {
                    Utilities.writeLog(appContext, "SH missing permission: ${it.dataType} and type ${it.permissionType.name}")
                }
                shPermissions.postValue(missingPermissions)
            }
        }
    }

    /**
     * Runs only when the retry flag is set, and hands the token change to InstallationRegistrar
     * only if both the old and the new token are non-blank; otherwise nothing happens and the
     * retry flag stays as it is.
     */
    fun retryFirebaseToken(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            val retryToken = getPrefs().getBoolean(context.getString(R.string.token_update_retry_needed), false)
            if (retryToken) {
                val oldToken = getPrefs().getString(context.getString(R.string.retry_old_token), null)
                val newToken = getPrefs().getString(context.getString(R.string.firebase_token), null)
                if (!oldToken.isNullOrBlank() && !newToken.isNullOrBlank()) {
                    InstallationRegistrar(context).onTokenChanged(context, oldToken, newToken)
                }
            }
        }
    }

    fun getPrefs(): SharedPreferences {
        return prefs
    }

    fun getBatteryDialogLiveView(): LiveData<Boolean> {
        return batteryDialogLiveView
    }

    // The Health Connect export screen shows its export running while this is true and sets it itself.
    fun getBatteryDialogFlag(): MutableLiveData<Boolean> = batteryDialogLive

    fun hideBatteryOptimizationDialog() {
        Utilities.writeLog(appContext, "_showBatteryOptimizationDialog set to false")
        batteryDialogLive.postValue(false)
    }

    fun getAutomaticSyncDialogLiveView(): LiveData<Boolean> {
        return automaticSyncDialogLiveView
    }

    fun hideAutomaticSyncDialog() {
        automaticSyncDialogLive.postValue(false)
    }

    fun getSmashrunError(): MutableLiveData<Boolean> {
        return smashrunError
    }

    fun getBatteryRestriction(): MutableLiveData<Boolean> {
        return batteryRestriction
    }

    /**
     * Returns false until the init coroutine has read the DataStore value.
     */
    fun getGmsSubscriptionPresent(): Boolean {
        return gmsSubscriptionPresent
    }

    fun getActivityRecognitionNeeded(): MutableLiveData<Boolean> {
        return activityRecognitionNeeded
    }

    fun getSurvonError(): MutableLiveData<Boolean> {
        return survonError
    }

    fun getCorosError(): MutableLiveData<Boolean> {
        return corosError
    }

    fun getTrainItAllError(): MutableLiveData<Boolean> {
        return trainItAllError
    }

    fun getUnderArmourError(): MutableLiveData<Boolean> {
        return underArmourError
    }

    fun getCoachWattsError(): MutableLiveData<Boolean> {
        return coachWattsError
    }

    fun getWithingsError(): MutableLiveData<Boolean> {
        return withingsError
    }

    fun getAppContext(): Context {
        return appContext
    }

    fun getWithingsSubscriptionWarning(): MutableLiveData<Boolean> {
        return withingsSubscriptionWarning
    }

    fun getDexcomError(): MutableLiveData<Boolean> {
        return dexcomError
    }

    fun getWahooError(): MutableLiveData<Boolean> {
        return wahooError
    }

    fun getDiabetesMError(): MutableLiveData<Boolean> {
        return diabetesMError
    }

    fun getWithingsSubscriptionPresent(): Boolean {
        return withingsSubscriptionPresent
    }

    fun getDiabetesMNotInstalled(): MutableLiveData<Boolean> {
        return diabetesMNotInstalled
    }

    /**
     * Returns the shared Editor; puts made through it are written by the next commit or apply
     * anywhere in this class.
     */
    fun getPrefsEditor(): SharedPreferences.Editor {
        return prefsEditor
    }

    /**
     * The order matters: initSettings migrates and normalizes preferences before SyncSettings
     * recomputes sync directions and then the sync apps from them.
     */
    fun initializeSettings() {
        viewModelScope.launch(Dispatchers.IO) {
            initSettings(getAppContext())
            SyncSettings.updateSyncDirections(getAppContext())
            SyncSettings.updateSyncApps(getAppContext())
        }
    }

    fun getSyncPrefs(): SharedPreferences {
        return syncPrefs
    }

    fun getFitbitError(): MutableLiveData<Boolean> {
        return fitbitError
    }

    /**
     * Runs on the main dispatcher of viewModelScope. Posts true when any data type has its toggle
     * on and google_fit is involved in that type's direction; respiration and temperature are not
     * part of this check.
     */
    fun refreshGoogleFitSyncActive() {
        viewModelScope.launch {
            val syncSteps = prefs.getBoolean(appContext.getString(R.string.sync_steps_phone), false)
            val syncHeartRate = prefs.getBoolean(appContext.getString(R.string.sync_hr), false)
            val syncBloodPressure = prefs.getBoolean(appContext.getString(R.string.sync_blood_pressure), false)
            val syncBloodSugar = prefs.getBoolean(appContext.getString(R.string.sync_blood_sugar), false)
            val syncOxygenSaturation = prefs.getBoolean(appContext.getString(R.string.sync_oxygen_saturation), false)
            val syncWeight = prefs.getBoolean(appContext.getString(R.string.sync_weight), false)
            val syncNutrition = prefs.getBoolean(appContext.getString(R.string.sync_nutrition), false)
            val syncWater = prefs.getBoolean(appContext.getString(R.string.sync_water), false)
            val syncSleep = prefs.getBoolean(appContext.getString(R.string.sync_sleep), false)
            val syncExercise = prefs.getBoolean(appContext.getString(R.string.sync_exercise), false)
            googleFitSyncActive.postValue(
                SyncSettings.isInvolved(appContext, "steps_sync_direction", "google_fit") && syncSteps
                        || SyncSettings.isInvolved(appContext, "activities_sync_direction", "google_fit") && syncExercise
                        || SyncSettings.isInvolved(appContext, "sleep_sync_direction", "google_fit") && syncSleep
                        || SyncSettings.isInvolved(appContext, "weight_sync_direction", "google_fit") && syncWeight
                        || SyncSettings.isInvolved(appContext, "heart_rate_sync_direction", "google_fit") && syncHeartRate
                        || SyncSettings.isInvolved(appContext, "blood_pressure_sync_direction", "google_fit") && syncBloodPressure
                        || SyncSettings.isInvolved(appContext, "blood_sugar_sync_direction", "google_fit") && syncBloodSugar
                        || SyncSettings.isInvolved(appContext, "oxygen_saturation_sync_direction", "google_fit") && syncOxygenSaturation
                        || SyncSettings.isInvolved(appContext, "nutrition_sync_direction", "google_fit") && syncNutrition
                        || SyncSettings.isInvolved(appContext, "water_sync_direction", "google_fit") && syncWater
            )
        }
    }

    fun getFatSecretError(): MutableLiveData<Boolean> {
        return fatSecretError
    }

    /**
     * postValue makes it callable from the init IO coroutine. The registrar is created only so its
     * status can be written to the log.
     */
    fun refreshGmsUpToDate() {
        getGmsUpToDate().postValue(Utilities.isGmsUpToDate(appContext))
        val installationRegistrar = InstallationRegistrar(appContext)
        Utilities.writeLog(appContext, "check integrity status: " + installationRegistrar.getStatus())
    }

    fun getGarminError(): MutableLiveData<Boolean> {
        return garminError
    }

    /**
     * Reruns the activity scan on IO, where the database can be queried.
     */
    fun refreshUnprocessedActivities() {
        viewModelScope.launch(Dispatchers.IO) {
            loadUnprocessedActivities(getAppContext())
        }
    }

    fun getGarminHistoryError(): MutableLiveData<Boolean> {
        return garminHistoryError
    }

    /**
     * Recomputes every connection and warning flag on IO from the sync toggles read once at the
     * start. Most checks follow one pattern: the service counts as used when its key is involved
     * in an enabled data type's direction, and the flag is true when it is used and its stored
     * error flag or a scope or token check fails. Many error prefs default to true, so a service
     * that never stored a result counts as failing.
     */
    fun refreshAllConnectionStatus() {
        viewModelScope.launch(Dispatchers.IO) {
            val syncSteps = prefs.getBoolean(appContext.getString(R.string.sync_steps_phone), false)
            val syncHeartRate = prefs.getBoolean(appContext.getString(R.string.sync_hr), false)
            val syncBloodPressure = prefs.getBoolean(appContext.getString(R.string.sync_blood_pressure), false)
            val syncBloodSugar = prefs.getBoolean(appContext.getString(R.string.sync_blood_sugar), false)
            val syncOxygenSaturation = prefs.getBoolean(appContext.getString(R.string.sync_oxygen_saturation), false)
            val syncRespiration = prefs.getBoolean(appContext.getString(R.string.sync_respiration), false)
            val syncTemperature = prefs.getBoolean(appContext.getString(R.string.sync_temperature), false)
            val syncWeight = prefs.getBoolean(appContext.getString(R.string.sync_weight), false)
            val syncNutrition = prefs.getBoolean(appContext.getString(R.string.sync_nutrition), false)
            val syncWater = prefs.getBoolean(appContext.getString(R.string.sync_water), false)
            val syncSleep = prefs.getBoolean(appContext.getString(R.string.sync_sleep), false)
            val syncExercise = prefs.getBoolean(appContext.getString(R.string.sync_exercise), false)
            // AppAccessChecker runs first so the app_not_allowed_to_run value read next reflects
            // this check.
            AppAccessChecker.check(appContext)
            val notAllowedToRun = prefs.getBoolean(appContext.getString(R.string.app_not_allowed_to_run), false)
            appNotAllowedToRun.postValue(notAllowedToRun)
            // True only when the installer package name equals the Xiaomi store package.
            installedFromXiaomiStore.postValue("com.xiaomi.mipicks" == Utilities.getInstallerPackageName(appContext))
            val alreadyAskingActivityRecognition =
                prefs.getBoolean(appContext.getString(R.string.already_asking_activity_recognition_permission), false)
            // Needed only when google_fit takes part in activities or steps, steps or exercise
            // sync is on and the permission is not granted.
            val activityRecognitionMissing =
                (SyncSettings.isInvolved(appContext, "activities_sync_direction", "google_fit")
                        || SyncSettings.isInvolved(appContext, "steps_sync_direction", "google_fit"))
                        && (syncSteps || syncExercise)
                        && !Utilities.hasActivityRecognitionPermission(appContext)
            if (!alreadyAskingActivityRecognition) {
                activityRecognitionNeeded.postValue(activityRecognitionMissing)
            }
            // Either a Google Fit or a Google Drive authorization counts as an initialized
            // account; this value is reused for the Drive check further down.
            val accountInitialized = prefs.getBoolean(appContext.getString(R.string.google_fit_authorized), false)
                    || prefs.getBoolean(appContext.getString(R.string.google_drive_authorized), false)
            // The parenthesized OR of all data types must be true and then either the account is
            // not initialized or Google Fit permissions are missing. Example: weight on with
            // google_fit involved and the account authorized but permissions missing gives true.
            val googleFitConnectionError =
                (SyncSettings.isInvolved(appContext, "steps_sync_direction", "google_fit") && syncSteps
                        || SyncSettings.isInvolved(appContext, "activities_sync_direction", "google_fit") && syncExercise
                        || SyncSettings.isInvolved(appContext, "weight_sync_direction", "google_fit") && syncWeight
                        || SyncSettings.isInvolved(appContext, "sleep_sync_direction", "google_fit") && syncSleep
                        || SyncSettings.isInvolved(appContext, "heart_rate_sync_direction", "google_fit") && syncHeartRate
                        || SyncSettings.isInvolved(appContext, "blood_pressure_sync_direction", "google_fit") && syncBloodPressure
                        || SyncSettings.isInvolved(appContext, "blood_sugar_sync_direction", "google_fit") && syncBloodSugar
                        || SyncSettings.isInvolved(appContext, "oxygen_saturation_sync_direction", "google_fit") && syncOxygenSaturation
                        || SyncSettings.isInvolved(appContext, "water_sync_direction", "google_fit") && syncWater
                        || SyncSettings.isInvolved(appContext, "nutrition_sync_direction", "google_fit") && syncNutrition)
                        && (!accountInitialized || !Utilities.hasGoogleFitPermissions(appContext))
            if (googleFitConnectionError) {
                Utilities.writeLog(appContext, "gf connection initialization error, account initialized: $accountInitialized")
            }
            googleFitError.postValue(googleFitConnectionError)

            // checkPermissions returns a triple: a false first element means a connection error, a
            // false second element alone means a permission is missing, and the third is the text
            // shown to the user.
            val hcWriter = HealthConnectWriter(appContext)
            val hcStatus = hcWriter.checkPermissions()
            // Besides the per-type checks, Health Connect counts as used whenever it is a source
            // in the hc_export direction, even with every toggle off.
            val healthConnectUsed =
                SyncSettings.isInvolved(appContext, "steps_sync_direction", "health_connect") && syncSteps
                        || SyncSettings.isInvolved(appContext, "activities_sync_direction", "health_connect") && syncExercise
                        || SyncSettings.isInvolved(appContext, "weight_sync_direction", "health_connect") && syncWeight
                        || SyncSettings.isInvolved(appContext, "sleep_sync_direction", "health_connect") && syncSleep
                        || SyncSettings.isInvolved(appContext, "heart_rate_sync_direction", "health_connect") && syncHeartRate
                        || SyncSettings.isInvolved(appContext, "blood_pressure_sync_direction", "health_connect") && syncBloodPressure
                        || SyncSettings.isInvolved(appContext, "blood_sugar_sync_direction", "health_connect") && syncBloodSugar
                        || SyncSettings.isInvolved(appContext, "oxygen_saturation_sync_direction", "health_connect") && syncOxygenSaturation
                        || SyncSettings.isInvolved(appContext, "respiration_sync_direction", "health_connect") && syncRespiration
                        || SyncSettings.isInvolved(appContext, "temperature_sync_direction", "health_connect") && syncTemperature
                        || SyncSettings.isInvolved(appContext, "water_sync_direction", "health_connect") && syncWater
                        || SyncSettings.isInvolved(appContext, "nutrition_sync_direction", "health_connect") && syncNutrition
                        || SyncSettings.isInvolved(appContext, "blood_pressure_sync_direction", "health_connect") && syncBloodPressure
                        || SyncSettings.isSource(appContext, "hc_export_sync_direction", "health_connect")
            val hcConnectionError = healthConnectUsed && !hcStatus.first
            if (hcConnectionError) {
                Utilities.writeLog(
                    appContext,
                    "hc connection initialization error, missing permissions description: ${hcStatus.third}"
                )
            }
            healthConnectMessage.postValue(hcStatus.third)
            healthConnectError.postValue(hcConnectionError)
            healthConnectPermissionMissing.postValue(healthConnectUsed && !hcConnectionError && !hcStatus.second)

            // A missing fitbit_connection_error pref defaults to true, so an unconfigured but used
            // service shows an error; a missing required scope also triggers it.
            val fitbitConnectionError =
                (SyncSettings.isInvolved(appContext, "steps_sync_direction", "fitbit") && syncSteps
                        || SyncSettings.isInvolved(appContext, "activities_sync_direction", "fitbit") && syncExercise
                        || SyncSettings.isInvolved(appContext, "weight_sync_direction", "fitbit") && syncWeight
                        || SyncSettings.isInvolved(appContext, "sleep_sync_direction", "fitbit") && syncSleep
                        || SyncSettings.isInvolved(appContext, "heart_rate_sync_direction", "fitbit") && syncHeartRate
                        || SyncSettings.isInvolved(appContext, "blood_pressure_sync_direction", "fitbit") && syncBloodPressure
                        || SyncSettings.isInvolved(appContext, "blood_sugar_sync_direction", "fitbit") && syncBloodSugar
                        || SyncSettings.isInvolved(appContext, "oxygen_saturation_sync_direction", "fitbit") && syncOxygenSaturation
                        || SyncSettings.isInvolved(appContext, "respiration_sync_direction", "fitbit") && syncRespiration
                        || SyncSettings.isInvolved(appContext, "nutrition_sync_direction", "fitbit") && syncNutrition
                        || SyncSettings.isInvolved(appContext, "water_sync_direction", "fitbit") && syncWater)
                        && (!DayRecordStore.hasRequiredScope(appContext)
                        || prefs.getBoolean(appContext.getString(R.string.fitbit_connection_error), true))
            if (fitbitConnectionError) {
                Utilities.writeLog(appContext, "f connection initialization error")
            }
            fitbitError.postValue(fitbitConnectionError)

            // Unlike the other services, activities are not part of the inbody check; only the
            // stored error flag decides, defaulting to true.
            val inBodyConnectionError =
                (SyncSettings.isInvolved(appContext, "steps_sync_direction", "inbody") && syncSteps
                        || SyncSettings.isInvolved(appContext, "weight_sync_direction", "inbody") && syncWeight
                        || SyncSettings.isInvolved(appContext, "sleep_sync_direction", "inbody") && syncSleep
                        || SyncSettings.isInvolved(appContext, "heart_rate_sync_direction", "inbody") && syncHeartRate
                        || SyncSettings.isInvolved(appContext, "blood_pressure_sync_direction", "inbody") && syncBloodPressure
                        || SyncSettings.isInvolved(appContext, "blood_sugar_sync_direction", "inbody") && syncBloodSugar
                        || SyncSettings.isInvolved(appContext, "oxygen_saturation_sync_direction", "inbody") && syncOxygenSaturation
                        || SyncSettings.isInvolved(appContext, "nutrition_sync_direction", "inbody") && syncNutrition
                        || SyncSettings.isInvolved(appContext, "water_sync_direction", "inbody") && syncWater)
                        && prefs.getBoolean(appContext.getString(R.string.inbody_connection_error), true)
            if (inBodyConnectionError) {
                Utilities.writeLog(appContext, "ib connection initialization error")
            }
            inBodyError.postValue(inBodyConnectionError)

            // Either a missing Oura scope or a set (or never written) error flag makes the flag
            // true when the service is used.
            val ouraConnectionError =
                (SyncSettings.isInvolved(appContext, "steps_sync_direction", "oura") && syncSteps
                        || SyncSettings.isInvolved(appContext, "activities_sync_direction", "oura") && syncExercise
                        || SyncSettings.isInvolved(appContext, "weight_sync_direction", "oura") && syncWeight
                        || SyncSettings.isInvolved(appContext, "sleep_sync_direction", "oura") && syncSleep
                        || SyncSettings.isInvolved(appContext, "heart_rate_sync_direction", "oura") && syncHeartRate
                        || SyncSettings.isInvolved(appContext, "blood_pressure_sync_direction", "oura") && syncBloodPressure
                        || SyncSettings.isInvolved(appContext, "blood_sugar_sync_direction", "oura") && syncBloodSugar
                        || SyncSettings.isInvolved(appContext, "oxygen_saturation_sync_direction", "oura") && syncOxygenSaturation
                        || SyncSettings.isInvolved(appContext, "nutrition_sync_direction", "oura") && syncNutrition
                        || SyncSettings.isInvolved(appContext, "water_sync_direction", "oura") && syncWater)
                        && (!OuraDataFetcher.hasRequiredScopes(appContext)
                        || prefs.getBoolean(appContext.getString(R.string.oura_connection_error), true))
            if (ouraConnectionError) {
                Utilities.writeLog(appContext, "o connection initialization error")
            }
            ouraError.postValue(ouraConnectionError)

            // Same pattern as inbody, including activities; only the stored error flag, defaulting
            // to true, decides.
            val suuntoConnectionError =
                (SyncSettings.isInvolved(appContext, "steps_sync_direction", "suunto") && syncSteps
                        || SyncSettings.isInvolved(appContext, "activities_sync_direction", "suunto") && syncExercise
                        || SyncSettings.isInvolved(appContext, "weight_sync_direction", "suunto") && syncWeight
                        || SyncSettings.isInvolved(appContext, "sleep_sync_direction", "suunto") && syncSleep
                        || SyncSettings.isInvolved(appContext, "heart_rate_sync_direction", "suunto") && syncHeartRate
                        || SyncSettings.isInvolved(appContext, "blood_pressure_sync_direction", "suunto") && syncBloodPressure
                        || SyncSettings.isInvolved(appContext, "blood_sugar_sync_direction", "suunto") && syncBloodSugar
                        || SyncSettings.isInvolved(appContext, "oxygen_saturation_sync_direction", "suunto") && syncOxygenSaturation
                        || SyncSettings.isInvolved(appContext, "nutrition_sync_direction", "suunto") && syncNutrition
                        || SyncSettings.isInvolved(appContext, "water_sync_direction", "suunto") && syncWater)
                        && prefs.getBoolean(appContext.getString(R.string.suunto_connection_error), true)
            if (suuntoConnectionError) {
                Utilities.writeLog(appContext, "s connection initialization error")
            }
            suuntoError.postValue(suuntoConnectionError)

            // Restricted only when the stored bucket value is 30 or more and the device runs API
            // 31 or later; otherwise false is posted, clearing any earlier value.
            val restrictedStandbyBucket =
                prefs.getInt(appContext.getString(R.string.last_standby_bucket), 0) >= 30
                        && Build.VERSION.SDK_INT >= 31
            batteryRestriction.postValue(restrictedStandbyBucket)

            val currentTimeMillis = System.currentTimeMillis()
            val syncDeadline = currentTimeMillis - Utilities.getSyncInterval(appContext)
            val lastTimeSynced = prefs.getLong(appContext.getString(R.string.last_time_synced), 0L)
            // Overdue means a sync happened (0 means never) but not within the interval. Example:
            // now 10,000,000 ms and interval 3,600,000 ms give a deadline of 6,400,000; a last
            // sync at 5,000,000 is overdue, one at 7,000,000 or at 0 is not.
            val syncOverdue = lastTimeSynced in 1L..syncDeadline
            val firstSyncDay = prefs.getLong(appContext.getString(R.string.first_sync_day), 0L)
            // An overdue sync counts as an issue only while the screen-locked flag is false and
            // automatic sync is enabled.
            val hasAutomaticSyncIssue = !prefs.getBoolean(appContext.getString(R.string.hh_screen_locked), false)
                    && syncOverdue && Utilities.isAutomaticSyncEnabled(appContext)
            val ignoringBatteryOptimizations = Utilities.isIgnoringBatteryOptimizations(appContext)
            val dontShowSetUndefinedAutomaticSyncError =
                prefs.getBoolean(appContext.getString(R.string.dont_show_set_undefined_automatic_sync_error), false)
            Utilities.writeLog(
                appContext,
                "hasAutomaticSyncIssue: $hasAutomaticSyncIssue, isNotIgnoringBatteryOptimization: ${!ignoringBatteryOptimizations}" +
                        ", dontShowSetUndefinedAutomaticSyncError: $dontShowSetUndefinedAutomaticSyncError first sync day: $firstSyncDay" +
                        " start time today: ${Utilities.getStartOfToday()}"
            )
            // Parsed as (no issue and first sync day unset or today or later) or ignoring battery
            // optimizations. Example: not ignoring, no issue, first sync day yesterday goes to the
            // else branch and shows the battery dialog. The automatic-sync dialog can only appear
            // when battery optimization is already ignored and an issue exists.
            if (!hasAutomaticSyncIssue && (1L > firstSyncDay || firstSyncDay >= Utilities.getStartOfToday())
                || ignoringBatteryOptimizations
            ) {
                if (hasAutomaticSyncIssue && !dontShowSetUndefinedAutomaticSyncError) {
                    showAutomaticSyncDialog(true)
                }
            } else {
                // The battery branch also sets the do-not-show flag, so the automatic-sync dialog
                // is suppressed on later runs.
                prefsEditor.putBoolean(appContext.getString(R.string.dont_show_set_undefined_automatic_sync_error), true)
                    .commit()
                showBatteryOptimizationDialog(true)
            }

            // These services count as used through SyncSettings.isAppUsed; the error flag,
            // defaulting to true, decides, and schrittmeister also fails when not authorized.
            val underArmourConnectionError = SyncSettings.isAppUsed(appContext, "underarmour")
                    && prefs.getBoolean(appContext.getString(R.string.ua_connection_error), true)
            if (underArmourConnectionError) {
                Utilities.writeLog(appContext, "ua connection initialization")
            }
            underArmourError.postValue(underArmourConnectionError)

            val schrittmeisterConnectionError = SyncSettings.isAppUsed(appContext, "schrittmeister")
                    && (!SchrittmeisterClient.isAuthorized(appContext)
                    || prefs.getBoolean(appContext.getString(R.string.schrittmeister_connection_error), true))
            if (schrittmeisterConnectionError) {
                Utilities.writeLog(appContext, "schritt connection initialization")
            }
            schrittmeisterError.postValue(schrittmeisterConnectionError)

            val corosConnectionError = SyncSettings.isAppUsed(appContext, "coros")
                    && prefs.getBoolean(appContext.getString(R.string.coros_connection_error), true)
            if (corosConnectionError) {
                Utilities.writeLog(appContext, "coros connection initialization")
            }
            corosError.postValue(corosConnectionError)

            // Uses WithingsSync's own check of whether any sync is enabled instead of the per-type
            // direction checks.
            val withingsConnectionError = WithingsSync.isAnySyncEnabled(appContext)
                    && prefs.getBoolean(appContext.getString(R.string.withings_connection_error), true)
            if (withingsConnectionError) {
                Utilities.writeLog(appContext, "w connection error")
            }
            withingsError.postValue(withingsConnectionError)

            // Shown only when withings is used, the warning check is requested, usage is not
            // unlimited, neither warning has been shown before and no subscription is stored.
            val showWithingsSubscriptionWarning = SyncSettings.isAppUsed(appContext, "withings")
                    && prefs.getBoolean(appContext.getString(R.string.check_withings_subscription_warning), false)
                    && !prefs.getBoolean(appContext.getString(R.string.unlimited_usage), false)
                    && !prefs.getBoolean(appContext.getString(R.string.warning_withings_subscription_shown_during_initialization), false)
                    && !prefs.getBoolean(appContext.getString(R.string.warning_withings_subscription_shown_after_initialization), false)
                    && !prefs.getBoolean(appContext.getString(R.string.withings_subscription_present), false)
            withingsSubscriptionWarning.postValue(showWithingsSubscriptionWarning)

            // The token is read from the default preferences first, with the private preferences'
            // value as the fallback default; null in both counts as missing.
            val garminToken = prefs.getString(
                appContext.getString(R.string.garmin_user_access_token),
                syncPrefs.getString(appContext.getString(R.string.garmin_user_access_token), null)
            )
            val garminConnectionError = prefs.getBoolean(appContext.getString(R.string.garmin_connection_error), true)
            // Garmin counts as used only where it is a source, unlike the involved checks used for
            // most other services.
            val garminUsed =
                SyncSettings.isSource(appContext, "steps_sync_direction", "garmin") && syncSteps
                        || SyncSettings.isSource(appContext, "activities_sync_direction", "garmin") && syncExercise
                        || SyncSettings.isSource(appContext, "weight_sync_direction", "garmin") && syncWeight
                        || SyncSettings.isSource(appContext, "sleep_sync_direction", "garmin") && syncSleep
                        || SyncSettings.isSource(appContext, "heart_rate_sync_direction", "garmin") && syncHeartRate
                        || SyncSettings.isSource(appContext, "blood_pressure_sync_direction", "garmin") && syncBloodPressure
                        || SyncSettings.isSource(appContext, "blood_sugar_sync_direction", "garmin") && syncBloodSugar
                        || SyncSettings.isSource(appContext, "oxygen_saturation_sync_direction", "garmin") && syncOxygenSaturation
                        || SyncSettings.isSource(appContext, "temperature_sync_direction", "garmin") && syncTemperature
                        || SyncSettings.isSource(appContext, "nutrition_sync_direction", "garmin") && syncNutrition
                        || SyncSettings.isSource(appContext, "water_sync_direction", "garmin") && syncWater
            val garminInitializationError = garminUsed
                    && (garminToken == null || garminConnectionError || !Utilities.hasGarminPermissions(appContext))
            if (garminInitializationError) {
                Utilities.writeLog(appContext, "g connection initialization")
            }
            garminError.postValue(garminInitializationError)
            // Reported when garmin is used, historical sync is active or an earlier resync failed
            // for this reason, and the history permission is not stored. Clearing the
            // resync-failed flag afterwards means that cause is reported once; an active
            // historical sync keeps triggering it.
            if (garminUsed
                && (prefs.getBoolean(appContext.getString(R.string.active_historical_data_sync), false)
                        || prefs.getBoolean(appContext.getString(R.string.garmin_resync_failed_due_to_missing_historical_permission), false))
                && !prefs.getBoolean(appContext.getString(R.string.garmin_permission_history), false)
            ) {
                Utilities.writeLog(appContext, "garmin historical data permission is missing, while historical data sync enabled")
                garminHistoryError.postValue(true)
                prefsEditor.putBoolean(appContext.getString(R.string.garmin_resync_failed_due_to_missing_historical_permission), false)
                prefsEditor.commit()
            }

            // Same token lookup as for garmin: a null token in both preference files, or a set or
            // missing error flag, marks the error.
            val polarConnectionError =
                (SyncSettings.isInvolved(appContext, "steps_sync_direction", "polar") && syncSteps
                        || SyncSettings.isInvolved(appContext, "activities_sync_direction", "polar") && syncExercise
                        || SyncSettings.isInvolved(appContext, "weight_sync_direction", "polar") && syncWeight
                        || SyncSettings.isInvolved(appContext, "sleep_sync_direction", "polar") && syncSleep
                        || SyncSettings.isInvolved(appContext, "heart_rate_sync_direction", "polar") && syncHeartRate
                        || SyncSettings.isInvolved(appContext, "blood_pressure_sync_direction", "polar") && syncBloodPressure
                        || SyncSettings.isInvolved(appContext, "blood_sugar_sync_direction", "polar") && syncBloodSugar
                        || SyncSettings.isInvolved(appContext, "oxygen_saturation_sync_direction", "polar") && syncOxygenSaturation
                        || SyncSettings.isInvolved(appContext, "nutrition_sync_direction", "polar") && syncNutrition
                        || SyncSettings.isInvolved(appContext, "water_sync_direction", "polar") && syncWater)
                        && (prefs.getString(
                    appContext.getString(R.string.polar_token),
                    syncPrefs.getString(appContext.getString(R.string.polar_token), null)
                ) == null
                        || prefs.getBoolean(appContext.getString(R.string.polar_connection_error), true))
            if (polarConnectionError) {
                Utilities.writeLog(appContext, "p connection initialization")
            }
            polarError.postValue(polarConnectionError)

            val runalyzeConnectionError = SyncSettings.isAppUsed(appContext, "runalyze")
                    && prefs.getBoolean(appContext.getString(R.string.runalyze_connection_error), true)
            if (runalyzeConnectionError) {
                Utilities.writeLog(appContext, "R connection initialization")
            }
            runalyzeError.postValue(runalyzeConnectionError)

            val smashrunConnectionError = SyncSettings.isAppUsed(appContext, "smashrun")
                    && prefs.getBoolean(appContext.getString(R.string.smashrun_connection_error), true)
            if (smashrunConnectionError) {
                Utilities.writeLog(appContext, "Smash connection initialization")
            }
            smashrunError.postValue(smashrunConnectionError)

            // Flagged only when diabetesm is used together with blood sugar sync and its app is
            // not available on the device.
            val diabetesMMissing = SyncSettings.isAppUsed(appContext, "diabetesm") && syncBloodSugar
                    && !DiabetesMSync.isDiabetesMAppAvailable(appContext)
            if (diabetesMMissing) {
                Utilities.writeLog(appContext, "dm not installed")
            }
            diabetesMNotInstalled.postValue(diabetesMMissing)

            // Separate from the install check: both flags can be true at once, since this one
            // depends only on the stored error flag, defaulting to true.
            val diabetesMConnectionError = SyncSettings.isAppUsed(appContext, "diabetesm") && syncBloodSugar
                    && prefs.getBoolean(appContext.getString(R.string.diabetesm_connection_error), true)
            if (diabetesMConnectionError) {
                Utilities.writeLog(appContext, "dm connection initialization")
            }
            diabetesMError.postValue(diabetesMConnectionError)

            // Tied to weight sync; without the weight toggle fat_secret never reports an error
            // here.
            val fatSecretConnectionError = SyncSettings.isAppUsed(appContext, "fat_secret") && syncWeight
                    && prefs.getBoolean(appContext.getString(R.string.fatsecret_connection_error), true)
            if (fatSecretConnectionError) {
                Utilities.writeLog(appContext, "fs connection initialization")
            }
            fatSecretError.postValue(fatSecretConnectionError)

            // Parsed as not initialized, or (Drive used and access missing); so a used Drive with
            // no authorized account always reports an error.
            val gdriveConnectionError = SyncSettings.isAppUsed(appContext, "google_drive")
                    && (!accountInitialized || Utilities.isGoogleDriveUsed(appContext, false)
                    && !Utilities.hasGoogleDriveAccess(appContext))
            if (gdriveConnectionError) {
                Utilities.writeLog(appContext, "gdrive connection initialization, account initialized: $accountInitialized")
            }
            gdriveError.postValue(gdriveConnectionError)

            // A missing REST API pref defaults to true, which selects the cloud branch below.
            val huaweiRestApi = prefs.getBoolean(appContext.getString(R.string.huawei_health_rest_api), true)
            val huaweiCloudConnected = ConnectionChecker.isConnected(appContext)
            if (!huaweiRestApi) {
                // Each term pairs a direction, a toggle and a missing scope. Nutrition and water
                // have no scope term, so involving either with its toggle on sets the scope error
                // by itself.
                val huaweiScopeError =
                    SyncSettings.isInvolved(appContext, "steps_sync_direction", "huawei_health") && syncSteps
                            && !HuaweiHealthHelper.hasStepsScope(appContext)
                            || SyncSettings.isInvolved(appContext, "activities_sync_direction", "huawei_health") && syncExercise
                            && !HuaweiHealthHelper.hasActivitiesScope(appContext)
                            || SyncSettings.isSource(appContext, "weight_sync_direction", "huawei_health") && syncWeight
                            && !HuaweiHealthHelper.hasWeightReadScope(appContext)
                            || SyncSettings.isInvolved(appContext, "sleep_sync_direction", "huawei_health") && syncSleep
                            && !HuaweiHealthHelper.hasSleepScope(appContext)
                            || SyncSettings.isInvolved(appContext, "heart_rate_sync_direction", "huawei_health") && syncHeartRate
                            && !HuaweiHealthHelper.hasHeartRateScope(appContext)
                            || SyncSettings.isSource(appContext, "blood_pressure_sync_direction", "huawei_health") && syncBloodPressure
                            && !HuaweiHealthHelper.hasBloodPressureReadScope(appContext)
                            || SyncSettings.isSource(appContext, "blood_sugar_sync_direction", "huawei_health") && syncBloodSugar
                            && !HuaweiHealthHelper.hasBloodSugarReadScope(appContext)
                            || SyncSettings.isInvolved(appContext, "oxygen_saturation_sync_direction", "huawei_health") && syncOxygenSaturation
                            && !HuaweiHealthHelper.hasOxygenSaturationScope(appContext)
                            || SyncSettings.isDestination(appContext, "blood_pressure_sync_direction", "huawei_health") && syncBloodPressure
                            && !HuaweiHealthHelper.hasBloodPressureWriteScope(appContext)
                            || SyncSettings.isDestination(appContext, "blood_sugar_sync_direction", "huawei_health") && syncBloodSugar
                            && !HuaweiHealthHelper.hasBloodSugarWriteScope(appContext)
                            || SyncSettings.isDestination(appContext, "weight_sync_direction", "huawei_health") && syncWeight
                            && !HuaweiHealthHelper.hasWeightWriteScope(appContext)
                            || SyncSettings.isInvolved(appContext, "nutrition_sync_direction", "huawei_health") && syncNutrition
                            || SyncSettings.isInvolved(appContext, "water_sync_direction", "huawei_health") && syncWater
                if (huaweiScopeError) {
                    Utilities.writeLog(appContext, "hh scope connection initialization")
                }
                huaweiHealthScopeError.postValue(huaweiScopeError)
            } else {
                // In the cloud branch the token is refreshed and scopes checked only when the
                // cloud is connected and the stored error flag is false; otherwise the scope flag
                // keeps its last value.
                if (huaweiCloudConnected
                    && !prefs.getBoolean(appContext.getString(R.string.huawei_health_connection_error), true)
                ) {
                    ConnectionChecker.refreshToken(appContext)
                    val scopesAvailable = ConnectionChecker.hasRequiredScopes(appContext, true)
                    val cloudScopeError = !scopesAvailable
                    if (!scopesAvailable) {
                        Utilities.writeLog(appContext, "hh cloud scope error")
                    }
                    huaweiHealthScopeError.postValue(cloudScopeError)
                }
                if (huaweiCloudConnected
                    && prefs.getBoolean(appContext.getString(R.string.huawei_health_cloud_not_available_region), false)
                ) {
                    huaweiCloudUnavailable.postValue(true)
                }
            }
            // Posted only when the cloud is connected, the stored no-foreground flag is set and
            // either the REST API is off or HealthKit is used.
            if (huaweiCloudConnected
                && prefs.getBoolean(appContext.getString(R.string.no_hh_sync_due_to_no_fg_or_screen_lock), false)
                && (!huaweiRestApi || HuaweiHealthHelper.usesHealthKit(appContext))
            ) {
                huaweiNoForegroundSync.postValue(true)
            }
            if (HuaweiHealthHelper.usesHealthKit(appContext)
                && prefs.getBoolean(appContext.getString(R.string.hh_weight_screen_turned_off_while_syncing), false)
            ) {
                huaweiWeightScreen.postValue(true)
            }
            // The general connection flag is independent of the branch above and only uses the
            // stored error flag, defaulting to true.
            val huaweiConnectionError =
                (SyncSettings.isInvolved(appContext, "steps_sync_direction", "huawei_health") && syncSteps
                        || SyncSettings.isInvolved(appContext, "activities_sync_direction", "huawei_health") && syncExercise
                        || SyncSettings.isInvolved(appContext, "weight_sync_direction", "huawei_health") && syncWeight
                        || SyncSettings.isInvolved(appContext, "sleep_sync_direction", "huawei_health") && syncSleep
                        || SyncSettings.isInvolved(appContext, "heart_rate_sync_direction", "huawei_health") && syncHeartRate
                        || SyncSettings.isInvolved(appContext, "blood_pressure_sync_direction", "huawei_health") && syncBloodPressure
                        || SyncSettings.isInvolved(appContext, "blood_sugar_sync_direction", "huawei_health") && syncBloodSugar
                        || SyncSettings.isInvolved(appContext, "oxygen_saturation_sync_direction", "huawei_health") && syncOxygenSaturation
                        || SyncSettings.isInvolved(appContext, "nutrition_sync_direction", "huawei_health") && syncNutrition
                        || SyncSettings.isInvolved(appContext, "water_sync_direction", "huawei_health") && syncWater)
                        && prefs.getBoolean(appContext.getString(R.string.huawei_health_connection_error), true)
            if (huaweiConnectionError) {
                Utilities.writeLog(appContext, "hh connection initialization due to error (in mainviewmodel)")
            }
            huaweiHealthError.postValue(huaweiConnectionError)

            // Unlike most services, the stored error flag defaults to false here; an expired token
            // alone also triggers the error.
            val moveMeConnectionError = PartnerServiceClient.isPartnerSyncEnabled(appContext)
                    && (prefs.getBoolean(appContext.getString(R.string.moveme_connection_error), false)
                    || PartnerServiceClient.isTokenExpired(appContext))
            moveMeError.postValue(moveMeConnectionError)

            val medmConnectionError = MedmSync.isMedmSyncEnabled(appContext)
                    && prefs.getBoolean(appContext.getString(R.string.medm_connection_error), true)
            medmError.postValue(medmConnectionError)

            // These four services follow one pattern: enabled, and either not available or
            // supported, or a stored error flag that defaults to true.
            val intervalsConnectionError = IntervalsIcuSync.hasAnySyncDirection(appContext)
                    && (!IntervalsIcuSync.hasRequiredScopes(appContext)
                    || prefs.getBoolean(appContext.getString(R.string.intervals_connection_error), true))
            intervalsError.postValue(intervalsConnectionError)

            val selfloopsConnectionError = SelfloopsSync.isSyncEnabled(appContext)
                    && (!SelfloopsSync.isAvailable(appContext)
                    || prefs.getBoolean(appContext.getString(R.string.selfloops_connection_error), true))
            selfloopsError.postValue(selfloopsConnectionError)

            val coachWattsConnectionError = CoachWattsSync.isAnySyncToCoachWatts(appContext)
                    && (!CoachWattsSync.isSupported(appContext)
                    || prefs.getBoolean(appContext.getString(R.string.coachwatts_connection_error), true))
            coachWattsError.postValue(coachWattsConnectionError)

            val trainItAllConnectionError = ActivityWriter.isSyncEnabled(appContext)
                    && (!ActivityWriter.isAvailable(appContext)
                    || prefs.getBoolean(appContext.getString(R.string.trainitall_connection_error), true))
            trainItAllError.postValue(trainItAllConnectionError)

            val survonConnectionError = SurvonSync.isAnySyncDirectionSurvon(appContext)
                    && prefs.getBoolean(appContext.getString(R.string.survon_connection_error), true)
            survonError.postValue(survonConnectionError)

            // For wahoo and dexcom the stored error flag defaults to false, so an unwritten flag
            // shows no error.
            val wahooConnectionError = WahooManager.isUsed(appContext)
                    && prefs.getBoolean(appContext.getString(R.string.wahoo_connection_error), false)
            wahooError.postValue(wahooConnectionError)

            val dexcomConnectionError = DexcomManager.isSyncEnabled(appContext)
                    && prefs.getBoolean(appContext.getString(R.string.dexcom_connection_error), false)
            dexcomError.postValue(dexcomConnectionError)

            // Registration checks run last, after all flags are posted; they may do network calls,
            // which is why they stay on this IO coroutine.
            checkMoveMeRegistration()
            // When this app key is unused, the check flag in the private preferences is cleared
            // instead of refreshing registration.
            if (SyncSettings.isAppUsed(appContext, "SURVONMD")) {
                SurvonSync.refreshSurvonRegistration(appContext)
            } else {
                syncPrefs.edit().putBoolean(appContext.getString(R.string.survon_check), false).commit()
            }
        }
    }

    fun getGdriveError(): MutableLiveData<Boolean> {
        return gdriveError
    }

    /**
     * Does nothing outside the HMS flavor. Checks when onlyOncePerDay is false, the day changed or
     * a purchase is pending. Example: last day 100, today 100 and nothing pending skips the check.
     * Today's number is stored before checking, so a failed check is not repeated that day unless
     * a purchase is pending.
     */
    fun checkLicense(context: Context, onlyOncePerDay: Boolean) {
        if (BuildFlavor.isHMS) {
            viewModelScope.launch(Dispatchers.IO) {
                val lastDayChecked = getPrefs().getInt(context.getString(R.string.purchase_last_day_checked), 0)
                val today = Utilities.getDayNumber()
                val purchasePending = getPrefs().getBoolean(context.getString(R.string.purchase_pending), false)
                if (!onlyOncePerDay || lastDayChecked != today || purchasePending) {
                    Utilities.writeLog(context, "do h lic check for day: $today")
                    getPrefsEditor().putInt(context.getString(R.string.purchase_last_day_checked), Utilities.getDayNumber())
                    getPrefsEditor().commit()
                    val licenseManager = LicenseManager(context)
                    if (BuildFlavor.isHMS) {
                        licenseManager.checkPurchases()
                    }
                }
            }
        }
    }

    fun getGoogleFitError(): MutableLiveData<Boolean> {
        return googleFitError
    }

    /**
     * Warns only when not limited to historical data, phone steps come from huawei_health, the
     * REST API pref is true, no step data was found and the connection error flag is false; a
     * missing error flag counts as an error and blocks the warning.
     */
    fun showHistoricalDataWarning() {
        val onlyHistoricalData = prefs.getBoolean(
            appContext.getString(R.string.pref_only_sync_historical_data_key),
            false
        )
        val stepCountForHH = prefs.getBoolean(appContext.getString(R.string.sync_steps_phone), false)
                && SyncSettings.isSource(appContext, "steps_sync_direction", "huawei_health")
        val allowHH = prefs.getBoolean(appContext.getString(R.string.huawei_health_rest_api), true)
        val hhConnectionError =
            prefs.getBoolean(appContext.getString(R.string.huawei_health_connection_error), true)
        val noStepCountData =
            prefs.getBoolean(appContext.getString(R.string.no_step_count_data_from_huawei_health), false)
        if (!onlyHistoricalData && stepCountForHH && allowHH && noStepCountData && !hhConnectionError) {
            Utilities.writeLog(
                appContext,
                "no hh step count data found for the last few days, show warning"
            )
            historicalDataWarning.postValue(true)
        }
    }

    fun getGmsUpToDate(): MutableLiveData<Boolean> {
        return gmsUpToDateLazy
    }

    fun getGoogleFitSyncActive(): MutableLiveData<Boolean> {
        return googleFitSyncActive
    }

    /**
     * Posts true only when historical-only sync is chosen and no historical sync is running;
     * nothing here posts false.
     */
    fun showHistoricalOnlyWarning() {
        val onlyHistoricalData = prefs.getBoolean(
            appContext.getString(R.string.pref_only_sync_historical_data_key),
            false
        )
        val historicalDataSyncRunning = prefs.getBoolean(
            appContext.getString(R.string.active_historical_data_sync),
            false
        )
        if (onlyHistoricalData && !historicalDataSyncRunning) {
            historicalDataOnly.postValue(true)
        }
    }

    fun getUnprocessedActivitiesLive(): LiveData<List<Any>> {
        return unprocessedActivitiesLive
    }

    /**
     * Does nothing unless samsung_health is used. Permission keys are built before connecting
     * because storeSync, run from onConnected, reads them.
     */
    fun checkSamsungHealthConnection(activity: Activity) {
        if (SyncSettings.isAppUsed(appContext, "samsung_health")) {
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    initHealthPermissions()
                    val store = connectHealthStore(activity)
                    // With no missing permissions posted, the store is disconnected at once;
                    // otherwise it stays connected and reachable through getHealthStoreLive until
                    // onCleared. A null store from a failed setup is skipped by the safe call.
                    if (getShPermissions().value.isNullOrEmpty()) {
                        Utilities.writeLog(appContext, "disconnection sh service in main viewmodel")
                        store?.disconnectService()
                    }
                } catch (e: Exception) {
                    Utilities.writeLog(appContext, "run sh permission check exception in main viewmodel: $e")
                }
            }
        }
    }

    fun getHealthConnectError(): MutableLiveData<Boolean> {
        return healthConnectError
    }

    /**
     * Enqueues a single MessageWorker run carrying the text under its key; WorkManager holds it
     * until a network connection is available.
     */
    fun enqueueMessageWork(text: String) {
        val inputData = workDataOf(MessageWorker.messageTextKey to text)

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<MessageWorker>()
            .setInputData(inputData)
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(appContext).enqueue(request)
    }

    fun getWarningDialog(): MutableLiveData<Boolean> {
        return warningDialog
    }

    fun getHealthConnectMessage(): MutableLiveData<String> {
        return healthConnectMessage
    }

    /**
     * Overwrites the value loaded in init; the flag is not written back to DataStore here.
     */
    fun setGmsSubscriptionFlag(z: Boolean) {
        gmsSubscriptionPresent = z
    }

    fun getHealthConnectPermissionMissing(): MutableLiveData<Boolean> {
        return healthConnectPermissionMissing
    }

    fun getHuaweiHealthWarning(): MutableLiveData<Boolean> {
        return huaweiHealthWarning
    }

    fun setWithingsSubscriptionPresent(z: Boolean) {
        withingsSubscriptionPresent = z
    }

    fun getHuaweiCloudUnavailable(): MutableLiveData<Boolean> {
        return huaweiCloudUnavailable
    }

    fun getHuaweiHealthError(): MutableLiveData<Boolean> {
        return huaweiHealthError
    }

    fun getDiabetesMWarning(): MutableLiveData<Boolean> {
        return diabetesMWarning
    }

    fun getHuaweiHealthScopeError(): MutableLiveData<Boolean> {
        return huaweiHealthScopeError
    }

    fun getHistoricalDataWarning(): MutableLiveData<Boolean> {
        return historicalDataWarning
    }

    fun getHuaweiNoForegroundSync(): MutableLiveData<Boolean> {
        return huaweiNoForegroundSync
    }

    fun getHuaweiWeightScreen(): MutableLiveData<Boolean> {
        return huaweiWeightScreen
    }

    /**
     * Disconnects the store last posted to healthStoreLive, if there is one.
     */
    override fun onCleared() {
        super.onCleared()
        val store = healthStoreLive.value
        store?.disconnectService()
    }

    fun getInBodyError(): MutableLiveData<Boolean> {
        return inBodyError
    }

    fun getAppNotAllowedToRun(): MutableLiveData<Boolean> {
        return appNotAllowedToRun
    }

    fun getIntervalsError(): MutableLiveData<Boolean> {
        return intervalsError
    }

    fun getMedmError(): MutableLiveData<Boolean> {
        return medmError
    }

    fun getShPermissions(): MutableLiveData<Set<HealthPermissionManager.PermissionKey>> {
        return shPermissions
    }

    fun getMoveMeError(): MutableLiveData<Boolean> {
        return moveMeError
    }

    fun getOuraError(): MutableLiveData<Boolean> {
        return ouraError
    }

    fun getHistoricalDataOnly(): MutableLiveData<Boolean> {
        return historicalDataOnly
    }

    fun getPolarError(): MutableLiveData<Boolean> {
        return polarError
    }

    fun getInstalledFromXiaomiStore(): MutableLiveData<Boolean> {
        return installedFromXiaomiStore
    }

    /**
     * Must run off the main thread since it queries the database directly. Entries without an ID
     * are skipped, entries with no stored locations count as unprocessed, and those with locations
     * are only logged. The list is always posted, empty when nothing qualifies.
     */
    fun loadUnprocessedActivities(context: Context) {
        val db = HSDatabase.getInstance(context)
        val activityDao = db.activityDao()
        val locationDao = db.activityLocationDao()
        val allActivities = activityDao.getAll()

        val unprocessed = mutableListOf<Any>()

        for (entry in allActivities) {
            val activityId = entry.activityID
            if (activityId != null) {
                val locations = locationDao.getLocations(activityId)
                if (locations.isEmpty()) {
                    Utilities.writeLog(context, "found unprocessed activity: $activityId")
                    unprocessed.add(entry)
                } else {
                    Utilities.writeLog(context, "found processed but not yet synced activity with locations: $activityId")
                }
            }
        }

        unprocessedActivities.postValue(unprocessed)
    }

    fun getRunalyzeError(): MutableLiveData<Boolean> {
        return runalyzeError
    }

    fun sendFcmToken() {
        // Only the GMS and HMS flavors send a token; other flavors return at once.
        if (!BuildFlavor.isGMS && !BuildFlavor.isHMS) {
            return
        }
        try {
            viewModelScope.launch(Dispatchers.IO) {
                Utilities.sendFirebaseToken(getApplication<Application>())
            }
        } catch (e: Exception) {
            Utilities.writeLog(appContext, "fcm token couldn't be sent: $e")
        }
    }

    fun getSuuntoError(): MutableLiveData<Boolean> {
        return suuntoError
    }

    fun getSchrittmeisterError(): MutableLiveData<Boolean> {
        return schrittmeisterError
    }

    fun getSelfloopsError(): MutableLiveData<Boolean> {
        return selfloopsError
    }

    /**
     * Exposes the mutable store holder that connectHealthStore fills and onCleared disconnects.
     */
    fun getHealthStoreLive(): MutableLiveData<HealthDataStore> {
        return healthStoreLive
    }
}
