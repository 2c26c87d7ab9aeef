/*
 * Receives Huawei Mobile Services push messages and push-token changes, and turns each into stored
 * state plus a follow-up action. onMessageReceived checks the keys of the message's data map in a
 * fixed order and runs the first branch that matches. A branch stores an update, registration code
 * or setting in shared preferences, encrypted preferences or the database. It then schedules a
 * synchronization, opens a service's activity below Android 10, or posts a notification that opens
 * it from Android 10 on. onNewToken and the companion's token check both store the current token
 * with the server flag cleared and pass it to the active services. Work wrapped in runBlocking
 * with an IO launch holds the calling thread until it finishes.
 */
package nl.tornebex.healthsync

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.util.GarminSync
import nl.tornebex.healthsync.util.PlatformDetector
import nl.tornebex.healthsync.util.RequestResult
import nl.tornebex.healthsync.util.AppLinkHelper
import nl.tornebex.healthsync.util.SettingsNavigator
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.PartnerServiceClient
import nl.tornebex.healthsync.util.WahooManager
import nl.tornebex.healthsync.util.WithingsSync
import nl.tornebex.healthsync.util.Utilities.Companion.encryptedPrefs
import nl.tornebex.healthsync.util.Utilities.Companion.getCurrentDayNumber
import nl.tornebex.healthsync.util.Utilities.Companion.getInstallTime
import nl.tornebex.healthsync.util.Utilities.Companion.getMaxAge
import nl.tornebex.healthsync.util.Utilities.Companion.getSyncType
import nl.tornebex.healthsync.util.Utilities.Companion.isAutomaticSyncEnabled
import nl.tornebex.healthsync.util.Utilities.Companion.logDebug
import nl.tornebex.healthsync.util.Utilities.Companion.logInfo
import nl.tornebex.healthsync.util.Utilities.Companion.runAutomaticSync
import nl.tornebex.healthsync.util.Utilities.Companion.setAutomaticSync
import nl.tornebex.healthsync.util.Utilities.Companion.setTokenChanged
import nl.tornebex.healthsync.util.Utilities.Companion.shouldShowWarning
import nl.tornebex.healthsync.util.Utilities.Companion.stackTraceString
import app.health.db.StravaUpdate
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * The platform calls onMessageReceived for each incoming data message and onNewToken when the push
 * token changes. The class keeps no fields, so everything that must outlive one call goes through
 * preferences, the encrypted preferences or the database.
 */
class HSMessagingService : HmsMessageService() {
    /**
     * A null message is logged and ignored. Both preference stores are opened once per message.
     * The shared editor is used by several branches, and each of those branches commits or applies
     * its own writes.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        if (remoteMessage == null){
            logInfo(this, "received null hms message")
            return
        }
        // The default preferences hold the sync timestamps, flags, registration codes and the
        // stored push token that the branches below read and write.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // The encrypted store is used only by the Garmin update branch here, for the k value.
        // Move-me opens its own editor on a fresh encryptedPrefs call.
        val securePrefs = encryptedPrefs(this)
        val editor = prefs.edit()

        // Only the key set is logged here, not the values, so registration codes and tokens stay
        // out of this log line.
        logInfo(this, "hms message received: " + remoteMessage.dataOfMap.keys)


        // An empty data map does nothing. The when is tested top to bottom and only the first
        // branch whose key is present runs. A message carrying both a Garmin update key and a
        // Strava key, for example, is handled only as Garmin. Mind the order when adding keys.
        if (remoteMessage.dataOfMap.isNotEmpty()) {
            when {
                remoteMessage.dataOfMap.containsKey(getString(R.string.check_automatic_sync_message_key))-> {
                    // check if the last sync is older than the maximum age
                    val today = Calendar.getInstance()
                    val currentTime = today.timeInMillis
                    // The default of 0 stands for no recorded sync, and the test below uses it to
                    // skip the automatic run.
                    val lastTimeSynced = prefs.getLong(getString(R.string.last_time_synced), 0L)
                    val unlimitedUsage = prefs.getBoolean(getString(R.string.unlimited_usage), false)
                    // The install time is subtracted from the same Calendar reading as
                    // currentTime, so the trial age and the max-age test share one clock instant.
                    val installTime = getInstallTime(this)
                    val currentTimeMillis = today.timeInMillis
                    val installAge = currentTimeMillis - installTime
                    val installAgeDays = TimeUnit.MILLISECONDS.toDays(installAge)
                    // toDays truncates. An install 7.9 days old gives 7 days and leaves 1 trial
                    // day, so the check can pass. One exactly 8 days old leaves 0, and the sync is
                    // skipped unless unlimited_usage is true.
                    val trialDaysRemaining = 8 - installAgeDays.toInt()
                    // maxAge is compared against a difference of millisecond timestamps below, so
                    // the value from getMaxAge is used as milliseconds.
                    val maxAge = getMaxAge(this)

                    // All four conditions must hold. Example: now is 1,000,000,000 ms, maxAge is
                    // 86,400,000 and the last sync was at 900,000,000. Then 900,000,000 <
                    // 913,600,000, so the sync runs. A last sync at 950,000,000 is recent enough
                    // and nothing happens.
                    if ((unlimitedUsage || trialDaysRemaining > 0) && isAutomaticSyncEnabled(this) && lastTimeSynced > 0
                        && lastTimeSynced < (currentTime - maxAge)) {
                        // runAutomaticSync is called before setAutomaticSync(this, true). The
                        // warning branch further down uses the same pair with false.
                        runAutomaticSync(this)
                        setAutomaticSync(this, true)
                    }

                }
                remoteMessage.dataOfMap.containsKey(getString(R.string.garmin_update_type_key))-> {
                    logDebug(this, "garmin firebase message received: " + remoteMessage.dataOfMap.keys)
                    // updateType and updateBody may be null when their keys are absent. Only the
                    // type key is guaranteed, because it selected this branch.
                    val updateType = remoteMessage.dataOfMap[getString(R.string.garmin_update_type_key)]
                    val updateBody = remoteMessage.dataOfMap[getString(R.string.garmin_update_message_key)]
                    val k = remoteMessage.dataOfMap[getString(R.string.garmin_k)]
                    //store a received k value
                    if (k != null && k.isNotBlank()){
                        // The k value is written before the deregistration check, so it is stored
                        // even when the message turns out to be a deregistration. commit writes
                        // before returning, unlike apply.
                        val securePrefsEditor = securePrefs.edit()
                        securePrefsEditor.putString(getString(R.string.garmin_k), k)
                        securePrefsEditor.commit()
                    }

                    // A deregistration only sets garmin_connection_error to true and returns from
                    // onMessageReceived. No update is stored and no sync is scheduled.
                    if ("deregistration" == updateType){
                        logInfo(this, "Garmin deregistration message received")
                        val prefsEditor = prefs.edit()
                        prefsEditor.putBoolean(getString(R.string.garmin_connection_error),true)
                        prefsEditor.apply()
                        return
                    }
                    if (SyncSettings.isSyncActive(this,"garmin")) {
                        // runBlocking waits for its launched IO child, so the service thread stays
                        // here until the update is stored and the sync is scheduled.
                        runBlocking {
                            launch(Dispatchers.IO) {
                                logInfo(this@HSMessagingService, "store g update to db")
                                // The update type and body are passed to GarminSync exactly as
                                // they arrived in the message.
                                GarminSync.storeUpdate(this@HSMessagingService, updateType!!, updateBody!!)
                                // schedule synchronization
                                if (!SyncScheduler.isSyncRunning(this@HSMessagingService))
                                    // A sync is scheduled only when none is running, as a host
                                    // sync that is not final, delayed by 10,000 ms. The same call
                                    // and delay are used by every branch that schedules.
                                    SyncScheduler.scheduleSync(this@HSMessagingService, getSyncType(this@HSMessagingService),
                                        host = true, finalSync = false, delay = 10000L)
                            }
                        }
                    } else {
                        // With Garmin sync not active, the registration is removed instead of the
                        // update being stored, and no sync is scheduled.
                        logInfo(this, "garmin update received but no Garmin sync involved: delete registration")
                        runBlocking {
                            launch(Dispatchers.IO) {
                                GarminSync.removeRegistration(this@HSMessagingService)
                            }
                        }
                    }
                }
                remoteMessage.dataOfMap.containsKey(getString(R.string.garmin_new_data_message))->{
                    logDebug(this, "garmin new data available - message received")
                    // a firebase message is received by Health Sync indicating that new data is available at Garmin Health API
                    // => the retrieval can be scheduled by setting do_garmin_request_retrieval to true
                    editor.putBoolean(getString(R.string.do_garmin_request_retrieval), true)
                    // Both flags are committed before any retrieval starts, so they stay set even
                    // when retrieval fails or Garmin sync turns out to be off.
                    editor.putBoolean(getString(R.string.garmin_request_retrieval_runs_automatically), true)
                    editor.commit()

                    // schedule task to retrieve data from Garmin Health API
                    if (SyncSettings.isSyncActive(this,"garmin")) {
                        runBlocking {
                            launch(Dispatchers.IO) {
                                // retrieveData runs on the IO dispatcher inside runBlocking. Only
                                // a true result leads to a scheduled sync; on false nothing
                                // further happens here.
                                val success = GarminSync.retrieveData(this@HSMessagingService)
                                if (success) {
                                    if (!SyncScheduler.isSyncRunning(this@HSMessagingService))
                                        SyncScheduler.scheduleSync(
                                            this@HSMessagingService, getSyncType(this@HSMessagingService),
                                            host = true, finalSync = false, delay = 10000L
                                        )
                                }
                            }
                        }
                    } else {
                        runBlocking {
                            launch(Dispatchers.IO) {
                                logInfo(this@HSMessagingService,
                                    "garmin data available message received but no Garmin sync involved: delete registration"
                                )
                                // This is the same registration removal as the update branch uses
                                // when Garmin sync is off.
                                GarminSync.removeRegistration(this@HSMessagingService)
                            }
                        }
                    }
                }
                remoteMessage.dataOfMap.containsKey(getString(R.string.strava_new_data_message))-> {
                    logDebug(this, "strava new data available - message received")
                    // a firebase message is received by Health Sync indicating that new data is available at Strava API
                    // => the retrieval can be scheduled by setting do_strava_request_retrieval to true
                    editor.putBoolean(getString(R.string.do_strava_request_retrieval), true)
                    // As in the Garmin branch, both flags are committed first, whatever the
                    // outcome of the retrieval below.
                    editor.putBoolean(getString(R.string.strava_request_retrieval_runs_automatically), true)
                    editor.commit()

                    // schedule task to retrieve data from Strava API
                    if (SyncSettings.hasDirection(this,"activities_sync_direction", "strava")) {
                        runBlocking {
                            launch(Dispatchers.IO) {
                                // The sync is scheduled only when retrieveActivities returns true.
                                val success = AppLinkHelper.retrieveActivities(this@HSMessagingService)
                                if (success) {
                                    // schedule synchronization
                                    if (!SyncScheduler.isSyncRunning(this@HSMessagingService)) SyncScheduler.scheduleSync(
                                        this@HSMessagingService, getSyncType(this@HSMessagingService),
                                        host = true, finalSync = false, delay = 10000L
                                    )
                                }
                            }
                        }
                    } else {
                        runBlocking {
                            launch(Dispatchers.IO) {
                                logInfo(this@HSMessagingService,
                                    "Strava data available message received but no Strava sync involved: delete registration"
                                )
                                // clearData always runs on this path. deauthorize runs only when
                                // isSyncActive also reports Strava as off, so a Strava sync still
                                // active for other data keeps its authorization.
                                AppLinkHelper.clearData(this@HSMessagingService)
                                if (!SyncSettings.isSyncActive(this@HSMessagingService,"strava")) {
                                    AppLinkHelper.deauthorize(this@HSMessagingService)
                                }
                            }
                        }
                    }
                }
                // The file upload branch follows the same active-or-remove split as the Garmin
                // update branch.
                remoteMessage.dataOfMap.containsKey(getString(R.string.garmin_file_update_type_key))-> {
                    logDebug(this, "garmin file hms message received: " + remoteMessage.dataOfMap.keys)
                    val uploadType = remoteMessage.dataOfMap[getString(R.string.garmin_file_update_type_key)]
                    val uploadUrl = remoteMessage.dataOfMap[getString(R.string.garmin_update_message_key)]
                    // The file type and activity name fall back to empty strings when their keys
                    // are absent. Only the upload type and URL are required.
                    val fileType = remoteMessage.dataOfMap[getString(R.string.garmin_file_type)] ?: ""
                    val activityName = remoteMessage.dataOfMap[getString(R.string.garmin_activity_name)] ?: ""
                    val k = remoteMessage.dataOfMap[getString(R.string.garmin_k)]

                    if (SyncSettings.isSyncActive(this,"garmin")) {
                        runBlocking {
                            launch(Dispatchers.IO) {
                                // The stored file update is followed by the same conditional
                                // 10,000 ms sync scheduling as the other Garmin branches.
                                GarminSync.storeFileUpdate(this@HSMessagingService, uploadType!!, uploadUrl!!, fileType, activityName)
                                // schedule synchronization
                                if (!SyncScheduler.isSyncRunning(this@HSMessagingService))
                                    SyncScheduler.scheduleSync(this@HSMessagingService, getSyncType(this@HSMessagingService),
                                        host = true, finalSync = false, delay = 10000L)
                            }
                        }
                    } else {
                        logInfo(this, "garmin file update received but no Garmin sync involved: delete registration")
                        runBlocking {
                            launch(Dispatchers.IO) {
                                // When Garmin sync is inactive, the file update is dropped and the
                                // registration removed.
                                GarminSync.removeRegistration(this@HSMessagingService)
                            }
                        }
                    }
                }
                remoteMessage.dataOfMap.containsKey(getString(R.string.suunto_update_type_key))-> {
                    // This logs the full data map, values included, through remoteMessage.data,
                    // unlike most branches, which log only the keys.
                    logDebug(this, "suunto firebase message received: " + remoteMessage.data)
                    val suuntoUpdateType = remoteMessage.dataOfMap[getString(R.string.suunto_update_type_key)]
                    val updateUrl = remoteMessage.dataOfMap[getString(R.string.suunto_update_message_key)]

                    // Only an update type equal to activity is handled. Any other Suunto type is
                    // logged above and dropped. This branch runs on the service thread without
                    // runBlocking.
                    if ("activity" == suuntoUpdateType){
                        // The type and URL are handed to SettingsNavigator before the sync is
                        // scheduled, so the stored message exists when the delayed sync starts.
                        SettingsNavigator.handleMessage(this, suuntoUpdateType!!, updateUrl!!)
                        // schedule synchronization
                        if (!SyncScheduler.isSyncRunning(this)) SyncScheduler.scheduleSync(this, getSyncType(this),
                            host = true, finalSync = false, delay = 10000L)
                    }

                }
                remoteMessage.dataOfMap.containsKey(getString(R.string.withings_registration_key))-> {
                    logDebug(this, "withings registration message received: " + remoteMessage.dataOfMap.keys)
                    // The registration code is committed under process_withings_registration_key
                    // before the screen opens or the notification appears, so it is stored
                    // whichever way WithingsActivity is reached.
                    val data = remoteMessage.dataOfMap[getString(R.string.withings_registration_key)]
                    val editor = prefs.edit()
                    editor.putString(getString(R.string.process_withings_registration_key),data)
                    editor.commit()

                    // Below Android 10 (API 29), the activity is started straight from the
                    // service. From Android 10 on, a notification is posted instead, because the
                    // platform restricts activity starts from the background there.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // build intent to open WithingsActivity
                        val qualifyAppIntent = Intent(this, WithingsActivity::class.java)
                        qualifyAppIntent.putExtra(getString(R.string.withings_registration_key), data)
                        // NEW_TASK is required to start an activity from a service context.
                        // CLEAR_TOP drops any activities above an existing instance of the screen,
                        // so the screen comes to the front.
                        qualifyAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        qualifyAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(qualifyAppIntent)

                    } else {
                        //prepare notification
                        val builder = NotificationCompat.Builder(this, "notfication_messages_channel_id")
                            .setSmallIcon(R.drawable.ic_notification_modern)
                            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                            .setAutoCancel(true)

                        builder.setContentTitle(getString(R.string.withings_notification_title))
                        builder.setContentText(getString(R.string.withings_notification_content))
                        // The notification path also sets invoked_by_user to false, which the
                        // direct start above does not.
                        val continueIntent = Intent(this, WithingsActivity::class.java)
                        continueIntent.putExtra(getString(R.string.withings_registration_key), data)
                        continueIntent.putExtra(getString(R.string.invoked_by_user), false)
                        // TaskStackBuilder builds the back stack for the target activity, so
                        // leaving it from the notification returns into the app's task.
                        val continuePendingIntent = TaskStackBuilder.create(this)
                        continuePendingIntent.addNextIntent(continueIntent)
                        // FLAG_IMMUTABLE is required for pending intents on Android 12 and later.
                        // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an
                        // earlier matching pending intent, so a newer registration code overrides
                        // one still waiting in the shade.
                        builder.setContentIntent(continuePendingIntent.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

                        val notificationManager = NotificationManagerCompat.from(this)

                        // Without the notification permission nothing is shown, but the
                        // registration code stays committed in preferences.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                            // Withings, both Huawei Health branches and the iHealth call all post
                            // with id 9999, so a later one replaces an earlier one that is still
                            // shown.
                            notificationManager.notify(9999, builder.build())
                    }
                }

                remoteMessage.dataOfMap.containsKey(getString(R.string.withings_update_key))-> {
                    logDebug(this, "withings hms message received: " + remoteMessage.data)
                    // With Withings sync off, handleDisabled runs and the method returns before
                    // any field of the message is parsed.
                    if (!SyncSettings.isSyncActive(this, "withings")) {
                        // no Withings sync active: don't continue
                        WithingsSync.handleDisabled(this)
                        return
                    }

                    // withings_update is a message received by Health Sync containing a date range for which withings data should be retrieved
                    val type = remoteMessage.dataOfMap[getString(R.string.withings_update_key)]
                    val startDate = remoteMessage.dataOfMap[getString(R.string.withings_update_start_time)]
                    val endDate = if(remoteMessage.dataOfMap.containsKey(getString(R.string.withings_update_end_time)))
                        // A missing end time falls back to the start time, so the range collapses
                        // to a single instant.
                        remoteMessage.dataOfMap[getString(R.string.withings_update_end_time)] else startDate
                    try{
                        // All three values must be present and decimal. A missing value throws at
                        // the !!, a non-numeric one at toInt or toLong, and both land in the catch
                        // below.
                        val typeInt = type!!.toInt()
                        val startTimeLong = startDate!!.toLong()
                        val endTimeLong = endDate!!.toLong()
                        // update the range and schedule synchronization
                        val success = WithingsSync.updateRange(this, typeInt, startTimeLong * 1000L,
                            endTimeLong * 1000L)
                        // A sync is scheduled only when updateRange reports success. A failure
                        // leaves nothing scheduled and logs nothing.
                        if (success) {
                            if (!SyncScheduler.isSyncRunning(this))
                                SyncScheduler.scheduleSync(this, getSyncType(this), host = true, finalSync = false, delay = 10000L)
                        }
                    } catch (e: Exception){
                        // Any exception from parsing, updateRange or scheduling is logged at debug
                        // level and swallowed, so a bad message never escapes the handler.
                        logDebug(this, "withings update exception for update type: " + type + " exception: " + e)
                    }
                }
                remoteMessage.dataOfMap.containsKey(getString(R.string.coros_registration_key))-> {
                    logDebug(this, "coros registration message received: " + remoteMessage.dataOfMap.keys)
                    // Coros follows the Withings flow: the code is committed first, then the
                    // screen is started or a notification posted.
                    val data = remoteMessage.dataOfMap[getString(R.string.coros_registration_key)]
                    val editor = prefs.edit()
                    editor.putString(getString(R.string.process_coros_registration_key),data)
                    editor.commit()

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // build intent to open CorosActivity
                        val qualifyAppIntent = Intent(this, CorosActivity::class.java)
                        qualifyAppIntent.putExtra(getString(R.string.coros_registration_key), data)
                        qualifyAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        qualifyAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(qualifyAppIntent)

                    } else {
                        //prepare notification
                        val builder = NotificationCompat.Builder(this, "notfication_messages_channel_id")
                            .setSmallIcon(R.drawable.ic_notification_modern)
                            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                            .setAutoCancel(true)

                        builder.setContentTitle(getString(R.string.coros_notification_title))
                        // Coros uses the generic finalization text, while its title comes from its
                        // own resource, and it posts with id 9994.
                        builder.setContentText(getString(R.string.generic_authorization_finalization_notification_content))
                        val continueIntent = Intent(this, CorosActivity::class.java)
                        continueIntent.putExtra(getString(R.string.coros_registration_key), data)
                        continueIntent.putExtra(getString(R.string.invoked_by_user), false)
                        val continuePendingIntent = TaskStackBuilder.create(this)
                        continuePendingIntent.addNextIntent(continueIntent)
                        builder.setContentIntent(continuePendingIntent.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

                        val notificationManager = NotificationManagerCompat.from(this)

                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                            notificationManager.notify(9994, builder.build())
                    }
                }
                remoteMessage.dataOfMap.containsKey(getString(R.string.medm_registration_key))-> {
                    logDebug(this, "medm registration message received: " + remoteMessage.dataOfMap.keys)
                    // MedM keeps its code under process_medm_registration_key, committed before
                    // either path opens MedMActivity.
                    val data = remoteMessage.dataOfMap[getString(R.string.medm_registration_key)]
                    val editor = prefs.edit()
                    editor.putString(getString(R.string.process_medm_registration_key), data)
                    editor.commit()

                    // Same persist-then-open flow as the other registrations. Here the
                    // notification id comes from MedMActivity.notificationId.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        val qualifyAppIntent = Intent(this, MedMActivity::class.java)
                        qualifyAppIntent.putExtra(getString(R.string.medm_registration_key), data)
                        qualifyAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        qualifyAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(qualifyAppIntent)
                    } else {
                        val builder = NotificationCompat.Builder(this, "notfication_messages_channel_id")
                            .setSmallIcon(R.drawable.ic_notification_modern)
                            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                            .setAutoCancel(true)

                        // generic_notification_title is a format string, filled here with the
                        // service's display name. Later branches and handOnRegistration reuse it
                        // the same way.
                        builder.setContentTitle(getString(R.string.generic_notification_title, getString(R.string.medM)))
                        builder.setContentText(getString(R.string.generic_authorization_finalization_notification_content))
                        val continueIntent = Intent(this, MedMActivity::class.java)
                        continueIntent.putExtra(getString(R.string.medm_registration_key), data)
                        continueIntent.putExtra(getString(R.string.invoked_by_user), false)
                        val continuePendingIntent = TaskStackBuilder.create(this)
                        continuePendingIntent.addNextIntent(continueIntent)
                        builder.setContentIntent(continuePendingIntent.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

                        val notificationManager = NotificationManagerCompat.from(this)

                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                            notificationManager.notify(MedMActivity.notificationId, builder.build())
                    }
                }

                remoteMessage.dataOfMap.containsKey(getString(R.string.schrittmeister_registration_key))-> {
                    logDebug(this, "schrittmeister registration message received: " + remoteMessage.dataOfMap.keys)
                    // Schrittmeister stores its code under its own process key, with the same
                    // commit-before-open order.
                    val data = remoteMessage.dataOfMap[getString(R.string.schrittmeister_registration_key)]
                    val editor = prefs.edit()
                    editor.putString(getString(R.string.process_schrittmeister_registration_key), data)
                    editor.commit()

                    // Same persist-then-open flow. Here the notification id comes from
                    // SchrittmeisterActivity.SCHRITTMEISTER_NOTIFICATION_ID.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        val qualifyAppIntent = Intent(this, SchrittmeisterActivity::class.java)
                        qualifyAppIntent.putExtra(getString(R.string.schrittmeister_registration_key), data)
                        qualifyAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        qualifyAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(qualifyAppIntent)
                    } else {
                        val builder = NotificationCompat.Builder(this, "notfication_messages_channel_id")
                            .setSmallIcon(R.drawable.ic_notification_modern)
                            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                            .setAutoCancel(true)

                        // The title is built from the generic format with the Schrittmeister
                        // display name.
                        builder.setContentTitle(getString(R.string.generic_notification_title, getString(R.string.schrittmeister)))
                        builder.setContentText(getString(R.string.generic_authorization_finalization_notification_content))
                        val continueIntent = Intent(this, SchrittmeisterActivity::class.java)
                        continueIntent.putExtra(getString(R.string.schrittmeister_registration_key), data)
                        continueIntent.putExtra(getString(R.string.invoked_by_user), false)
                        val continuePendingIntent = TaskStackBuilder.create(this)
                        continuePendingIntent.addNextIntent(continueIntent)
                        builder.setContentIntent(continuePendingIntent.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

                        val notificationManager = NotificationManagerCompat.from(this)

                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                            notificationManager.notify(SchrittmeisterActivity.SCHRITTMEISTER_NOTIFICATION_ID, builder.build())
                    }
                }

                remoteMessage.dataOfMap.containsKey(getString(R.string.hh_registration_key))-> {
                    logDebug(this, "huawei health registration message received: " + remoteMessage.dataOfMap.keys)
                    // Huawei Health keeps its code under hh_authorization_code_to_be_processed.
                    // Both version paths commit it before the activity can be opened.
                    val data = remoteMessage.dataOfMap[getString(R.string.hh_registration_key)]
                    val editor = prefs.edit()
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // store data to be processed
                        editor.putString(getString(R.string.hh_authorization_code_to_be_processed), data)
                        editor.commit()
                        // build intent to open HuaweiHealthCloudActivity
                        val qualifyAppIntent = Intent(this, HuaweiHealthCloudActivity::class.java)
                        qualifyAppIntent.putExtra(getString(R.string.hh_registration_key), data)
                        qualifyAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        qualifyAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(qualifyAppIntent)
                    } else {
                        //prepare notification
                        val builder = NotificationCompat.Builder(this, "notfication_messages_channel_id")
                            .setSmallIcon(R.drawable.ic_notification_modern)
                            .setLargeIcon(
                                BitmapFactory.decodeResource(
                                    resources,
                                    R.mipmap.ic_launcher
                                )
                            )
                            .setAutoCancel(true)

                        builder.setContentTitle(getString(R.string.hh_notification_title))
                        builder.setContentText(getString(R.string.hh_notification_content))
                        val continueIntent = Intent(this, HuaweiHealthCloudActivity::class.java)
                        continueIntent.putExtra(getString(R.string.hh_registration_key), data)
                        continueIntent.putExtra(getString(R.string.invoked_by_user), false)
                        // On the notification path, the same key is written after the intent is
                        // built but still before the notification is posted.
                        editor.putString(
                            getString(R.string.hh_authorization_code_to_be_processed),
                            data
                        )
                        editor.commit()

                        val continuePendingIntent = TaskStackBuilder.create(this)
                        continuePendingIntent.addNextIntent(continueIntent)
                        builder.setContentIntent(
                            continuePendingIntent.getPendingIntent(
                                0,
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                            )
                        )

                        val notificationManager = NotificationManagerCompat.from(this)

                        if (ContextCompat.checkSelfPermission(
                                this,
                                Manifest.permission.POST_NOTIFICATIONS
                            ) == PackageManager.PERMISSION_GRANTED
                        )
                            notificationManager.notify(9999, builder.build())
                    }
                }
                // No data value is read from the message. Only a boolean switch-user flag is set,
                // both as an intent extra and in preferences.
                remoteMessage.dataOfMap.containsKey(getString(R.string.hh_switch_user_key))-> {
                    logDebug(this, "hh switch user message received: " + remoteMessage.data)
                    val editor = prefs.edit()
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // build intent to open HuaweiHealthCloudActivity
                        val qualifyAppIntent = Intent(this, HuaweiHealthCloudActivity::class.java)
                        qualifyAppIntent.putExtra(getString(R.string.hh_switch_user_to_be_processed), true)
                        qualifyAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        qualifyAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // The flag is committed before startActivity, so preferences already hold
                        // it when the screen starts.
                        editor.putBoolean(getString(R.string.hh_switch_user_to_be_processed), true)
                        editor.commit()

                        startActivity(qualifyAppIntent)
                    } else {
                        //prepare notification
                        val builder = NotificationCompat.Builder(this, "notfication_messages_channel_id")
                            .setSmallIcon(R.drawable.ic_notification_modern)
                            .setLargeIcon(
                                BitmapFactory.decodeResource(
                                    resources,
                                    R.mipmap.ic_launcher
                                )
                            )
                            .setAutoCancel(true)

                        builder.setContentTitle(getString(R.string.hh_proceed_with_authorization_notification_title))
                        builder.setContentText(getString(R.string.hh_proceed_with_authorization_notification_message))
                        val continueIntent = Intent(this, HuaweiHealthCloudActivity::class.java)
                        continueIntent.putExtra(getString(R.string.hh_switch_user_to_be_processed), true)
                        continueIntent.putExtra(getString(R.string.invoked_by_user), false)
                        // On Android 10 and later, the flag is committed before the notification
                        // is posted, matching the order on the direct path.
                        editor.putBoolean(getString(R.string.hh_switch_user_to_be_processed), true)
                        editor.commit()
                        val continuePendingIntent = TaskStackBuilder.create(this)
                        continuePendingIntent.addNextIntent(continueIntent)
                        builder.setContentIntent(
                            continuePendingIntent.getPendingIntent(
                                0,
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                            )
                        )

                        val notificationManager = NotificationManagerCompat.from(this)

                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                            // This also posts with id 9999 and so replaces a pending Huawei Health
                            // registration notification.
                            notificationManager.notify(9999, builder.build())
                    }
                }

                remoteMessage.dataOfMap.containsKey(getString(R.string.intervals_registration_key))-> {
                    logDebug(this, "intervals registration message received: " + remoteMessage.dataOfMap.keys)
                    // Intervals uses the shared editor opened at the top instead of a new one. The
                    // commit still happens in each path before the screen can open.
                    val data = remoteMessage.dataOfMap[getString(R.string.intervals_registration_key)]
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        editor.putString(getString(R.string.intervals_authorization_code_to_be_processed), data)
                        editor.commit()

                        // build intent to open IntervalsActivity
                        val qualifyAppIntent = Intent(this, IntervalsActivity::class.java)
                        qualifyAppIntent.putExtra(getString(R.string.intervals_registration_key), data)
                        qualifyAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        qualifyAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(qualifyAppIntent)
                    } else {
                        val builder = NotificationCompat.Builder(this, "notfication_messages_channel_id")
                            .setSmallIcon(R.drawable.ic_notification_modern)
                            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                            .setAutoCancel(true)

                        // The title uses the generic format with the Intervals name, and the id
                        // comes from IntervalsActivity.notificationId.
                        builder.setContentTitle(getString(R.string.generic_notification_title, getString(R.string.intervals)))
                        builder.setContentText(getString(R.string.generic_authorization_finalization_notification_content))
                        val continueIntent = Intent(this, IntervalsActivity::class.java)
                        continueIntent.putExtra(getString(R.string.intervals_registration_key), data)
                        continueIntent.putExtra(getString(R.string.invoked_by_user), false)
                        editor.putString(getString(R.string.intervals_authorization_code_to_be_processed), data)
                        editor.commit()
                        val continuePendingIntent = TaskStackBuilder.create(this)
                        continuePendingIntent.addNextIntent(continueIntent)
                        builder.setContentIntent(continuePendingIntent.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

                        val notificationManager = NotificationManagerCompat.from(this)

                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                            notificationManager.notify(IntervalsActivity.notificationId, builder.build())
                    }
                }
                // The other services' registration results, handed on as Coros's: the code is kept
                // under the key the screen reads, and the screen opens with it.
                remoteMessage.dataOfMap.containsKey(getString(R.string.wahoo_registration_key))->
                    handOnRegistration(remoteMessage, R.string.wahoo_registration_key, R.string.process_wahoo_registration_key,
                        WahooActivity::class.java, R.string.wahoo, 9984)
                // Concept2 goes through handOnRegistration with its own process key and id 9985.
                remoteMessage.dataOfMap.containsKey(getString(R.string.concept2_registration_key))->
                    handOnRegistration(remoteMessage, R.string.concept2_registration_key, R.string.process_concept2_registration_key,
                        Concept2Activity::class.java, R.string.concept2, 9985)
                // Decathlon posts with id 9981. Dexcom below posts with the same id, so a later
                // one replaces the earlier one if both are pending.
                remoteMessage.dataOfMap.containsKey(getString(R.string.decathlon_registration_key))->
                    handOnRegistration(remoteMessage, R.string.decathlon_registration_key, R.string.process_decathlon_registration_key,
                        DecathlonActivity::class.java, R.string.decathlon, 9981)
                // Dexcom shares id 9981 with Decathlon.
                remoteMessage.dataOfMap.containsKey(getString(R.string.dexcom_registration_key))->
                    handOnRegistration(remoteMessage, R.string.dexcom_registration_key, R.string.process_dexcom_registration_key,
                        DexcomActivity::class.java, R.string.dexcom, 9981)
                // IHealthActivity reads its code from the extra only.
                remoteMessage.dataOfMap.containsKey(getString(R.string.ih_registration_key))->
                    handOnRegistration(remoteMessage, R.string.ih_registration_key, null,
                        IHealthActivity::class.java, R.string.ihealth, 9999)
                // MyFitnessPal keeps its code under process_mfp_registration_key and posts with id
                // 9993.
                remoteMessage.dataOfMap.containsKey(getString(R.string.mfp_registration_key))->
                    handOnRegistration(remoteMessage, R.string.mfp_registration_key, R.string.process_mfp_registration_key,
                        MFPActivity::class.java, R.string.myfitnesspal, 9993)
                // These screens, like Intervals.icu's, take the extra only with the code kept as the
                // authorization code to be processed.
                remoteMessage.dataOfMap.containsKey(getString(R.string.selfloops_registration_key))->
                    handOnRegistration(remoteMessage, R.string.selfloops_registration_key, R.string.selfloops_authorization_code_to_be_processed,
                        SelfloopsActivity::class.java, R.string.selfloops, 9989)
                // CoachWatts stores its code as the authorization code to be processed, with id
                // 9990.
                remoteMessage.dataOfMap.containsKey(getString(R.string.coachwatts_registration_key))->
                    handOnRegistration(remoteMessage, R.string.coachwatts_registration_key, R.string.coachwatts_authorization_code_to_be_processed,
                        CoachWattsActivity::class.java, R.string.coachwatts, 9990)
                // TrainItAll posts with id 9989, the same as Selfloops, so their pending
                // notifications replace each other.
                remoteMessage.dataOfMap.containsKey(getString(R.string.trainitall_registration_key))->
                    handOnRegistration(remoteMessage, R.string.trainitall_registration_key, R.string.trainitall_authorization_code_to_be_processed,
                        TrainItAllActivity::class.java, R.string.trainitall, 9989)
                // Survon stores its code as the authorization code to be processed, with id 9988.
                remoteMessage.dataOfMap.containsKey(getString(R.string.survon_registration_key))->
                    handOnRegistration(remoteMessage, R.string.survon_registration_key, R.string.survon_authorization_code_to_be_processed,
                        SurvonActivity::class.java, R.string.survon, 9988)

                // A check message has no effect beyond the log line.
                remoteMessage.dataOfMap.containsKey(getString(R.string.fcm_check))-> {
                    logInfo(this, "received fcm message for fcm valid check")
                }
                remoteMessage.dataOfMap.containsKey(getString(R.string.store_gpa))-> {
                    logInfo(this, "received fcm message for store order")
                    // The three store values are read as nullable strings. An absent key yields
                    // null.
                    val sku = remoteMessage.dataOfMap[getString(R.string.store_sku)] as String?
                    val purchaseToken = remoteMessage.dataOfMap[getString(R.string.store_token)] as String?
                    val gpa = remoteMessage.dataOfMap[getString(R.string.store_gpa)] as String?
                    val editor = prefs.edit()
                    // putString with a null value removes the key, so a missing field in the
                    // message clears any value stored earlier. apply writes asynchronously.
                    editor.putString(getString(R.string.purchase_token), purchaseToken)
                    editor.putString(getString(R.string.purchase_sku), sku)
                    editor.putString(getString(R.string.gms_order_id), gpa)
                    editor.apply()
                }
                remoteMessage.dataOfMap.containsKey(getString(R.string.app_warning_type))->{
                    // The warning type must be present and a decimal integer, or the !! or toInt
                    // throws out of onMessageReceived.
                    val typeString = remoteMessage.dataOfMap[getString(R.string.app_warning_type)]!!
                    val type = typeString.toInt()
                    val editor = prefs.edit()
                    // Type 0 clears only the app_warning flag. The type, message and title stored
                    // by an earlier warning stay in place.
                    if (type == 0) {
                        // turn off current warning
                        editor.putBoolean(getString(R.string.app_warning), false)
                        editor.apply()
                    } else {
                        // prepare warning message
                        editor.putBoolean(getString(R.string.app_warning), true)
                        editor.putInt(getString(R.string.app_warning_type), type)
                        // Message and title are written as received. A missing key removes the
                        // stored value, because putString with null acts as remove.
                        editor.putString(getString(R.string.app_warning_message), remoteMessage.dataOfMap[getString(R.string.app_warning_message)])
                        editor.putString(getString(R.string.app_warning_title), remoteMessage.dataOfMap[getString(R.string.app_warning_title)])
                        editor.apply()

                        // When shouldShowWarning is true for the new type, an automatic sync is
                        // run and automatic sync is then set to false. This is the reverse of the
                        // true setting in the max-age branch.
                        if( shouldShowWarning(applicationContext, type)) {
                            runAutomaticSync(this)
                            setAutomaticSync(this, false)
                        }
                    }
                }
                remoteMessage.dataOfMap.containsKey(getString(R.string.strava_sub_action)) -> {
                    val action = remoteMessage.dataOfMap[getString(R.string.strava_sub_action)]
                    val activityId = remoteMessage.dataOfMap[getString(R.string.strava_activity_id)]
                    // The action value is only logged. Every action that carries an activity id is
                    // treated alike.
                    logInfo(applicationContext, "received strava update, action: $action activity id: $activityId")
                    // Store the strava activity id together with the current time
                    val stravaDao = HSDatabase.getDatabase(this).stravaActivityDao()
                    if (activityId != null) {
                        // Each update is stored with the time of receipt in milliseconds. A
                        // message without an activity id stores nothing and schedules nothing.
                        stravaDao.insert(StravaUpdate(activityId, System.currentTimeMillis()))
                        // schedule synchronization
                        if (!SyncScheduler.isSyncRunning(this)) SyncScheduler.scheduleSync(this, getSyncType(this),
                            host = true, finalSync = false, delay = 10000L)
                    }
                }
                // Move-me
                remoteMessage.dataOfMap.containsKey("movemetoken") -> {
                    // Move-me uses literal data keys instead of string resources, both to select
                    // this branch and to read its values.
                    logInfo(applicationContext, "received move-me auth response: " + remoteMessage.dataOfMap.keys)
                    // Store tokens in encryptedPrefs
                    val editor = encryptedPrefs(this).edit()
                    // The token, refresh token and user id go into the encrypted preferences. A
                    // missing key removes the stored value there, because putString with null acts
                    // as remove.
                    editor.putString(getString(R.string.moveme_token), remoteMessage.dataOfMap["movemetoken"])
                    editor.putString(getString(R.string.moveme_refresh_token), remoteMessage.dataOfMap["movemerefreshtoken"])
                    editor.putString(getString(R.string.moveme_uid), remoteMessage.dataOfMap["movemeuid"])
                    // The expiry is read in seconds and defaults to 3600 when the key is absent. A
                    // non-numeric value throws at toInt. Example: 3600 at a current time of
                    // 1,000,000 ms gives a refresh time of 4,600,000 ms.
                    val expiresIn = remoteMessage.dataOfMap["movemeexpiresin"]?.toInt() ?: 3600
                    val current = System.currentTimeMillis()
                    editor.putLong(getString(R.string.moveme_refresh_time), current + expiresIn * 1000L)
                    // The tokens are committed before the status request below, so
                    // PartnerServiceClient finds them when it runs.
                    editor.commit()

                    logInfo(applicationContext, "check, wrote movemeuid: " + remoteMessage.dataOfMap["movemeuid"].toString())

                    // runBlocking holds the service thread until the status fetch and registration
                    // finish, so the notification or screen start below happens only afterwards.
                    runBlocking {
                        launch(Dispatchers.IO) {
                            val registerResult = PartnerServiceClient.fetchUserStatus(applicationContext)
                            logInfo(applicationContext, "received moveme status $registerResult")
                            // An ERROR result is only logged. Any other result is passed on to
                            // register.
                            if (registerResult != RequestResult.ERROR) {
                                // The registration time is written only when register succeeds. It
                                // is a second commit on the same editor, adding just that key.
                                val success = PartnerServiceClient.register(applicationContext, registerResult)
                                if (success) {
                                    editor.putLong(getString(R.string.moveme_last_registration_time), System.currentTimeMillis())
                                    editor.commit()
                                }
                            }
                        }
                    }
                    // The version split is reversed here, but the result is the same: a
                    // notification from Android 10 on and a direct start below it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val notificationManager = NotificationManagerCompat.from(this)

                        //prepare notification
                        val builder = NotificationCompat.Builder(this, "notfication_messages_channel_id")
                            .setSmallIcon(R.drawable.ic_notification_modern)
                            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                            .setAutoCancel(true)
                        builder.setContentTitle(getString(R.string.generic_notification_title, getString(R.string.moveme)))
                        builder.setContentText(getString(R.string.generic_authorization_finalization_notification_content))

                        // Unlike the other registrations, no code is put in the intent.
                        // MoveMeActivity receives only invoked_by_user set to false, and the
                        // tokens are already in encrypted preferences.
                        val continueIntent = Intent(this, MoveMeActivity::class.java)
                        continueIntent.putExtra(getString(R.string.invoked_by_user), false)
                        val continuePendingIntent = TaskStackBuilder.create(this)
                        continuePendingIntent.addNextIntent(continueIntent)
                        builder.setContentIntent(continuePendingIntent.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

                        // The notification id comes from MoveMeActivity.NOTIFICATION_ID.
                        notificationManager.notify(MoveMeActivity.NOTIFICATION_ID, builder.build())
                    } else {
                        val qualifyAppIntent = Intent(this, MoveMeActivity::class.java)
                        qualifyAppIntent.putExtra(getString(R.string.invoked_by_user), false)
                        qualifyAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        qualifyAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(qualifyAppIntent)
                    }
                }
            }
        }

    }

    /**
     * A registration result as the Coros branch handles it: the code is committed under the key the
     * screen reads (if it has one), then the screen is started below Android 10, or a notification
     * whose tap opens it with the code is posted.
     */
    private fun handOnRegistration(remoteMessage: RemoteMessage, key: Int, storedKey: Int?, screen: Class<*>, service: Int, notificationId: Int) {
        logDebug(this, getString(service) + " registration message received: " + remoteMessage.dataOfMap.keys)
        // data is null when the key is absent, though the caller selects this method only when the
        // key is present.
        val data = remoteMessage.dataOfMap[getString(key)]
        // A null storedKey, as for iHealth, writes nothing, so the code reaches the screen only
        // through the intent extra. commit writes before returning, so the value is stored before
        // the screen starts or the notification is posted.
        if (storedKey != null) PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(storedKey), data).commit()

        // The version split matches the inline branches: a direct start below Android 10 and a
        // notification from Android 10 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val qualifyAppIntent = Intent(this, screen)
            // The code is carried under the same resource key that selected the branch, so the
            // screen reads the extra by that key.
            qualifyAppIntent.putExtra(getString(key), data)
            qualifyAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            qualifyAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(qualifyAppIntent)
        } else {
            val builder = NotificationCompat.Builder(this, "notfication_messages_channel_id")
                .setSmallIcon(R.drawable.ic_notification_modern)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                .setAutoCancel(true)

            // The title fills the generic format with the service's display-name resource. The
            // text is the generic finalization message.
            builder.setContentTitle(getString(R.string.generic_notification_title, getString(service)))
            builder.setContentText(getString(R.string.generic_authorization_finalization_notification_content))
            val continueIntent = Intent(this, screen)
            continueIntent.putExtra(getString(key), data)
            // Only the notification path marks invoked_by_user as false.
            continueIntent.putExtra(getString(R.string.invoked_by_user), false)
            val continuePendingIntent = TaskStackBuilder.create(this)
            continuePendingIntent.addNextIntent(continueIntent)
            // Request code 0 with FLAG_UPDATE_CURRENT means a newer code for the same screen
            // overwrites the extras of a pending one.
            builder.setContentIntent(continuePendingIntent.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                // The id is supplied by the caller, so callers that pass the same id replace each
                // other's notifications.
                NotificationManagerCompat.from(this).notify(notificationId, builder.build())
        }
    }

    /**
     * super is called first. An unchanged token returns before anything is written, so receiving
     * the same token again does not re-register services. A null stored token counts as changed.
     */
    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        logDebug(this, "refreshed hms token in messaging service: $newToken")
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val storedToken = prefs.getString(getString(R.string.firebase_token), null)
        if (storedToken != null) {
            if (storedToken == newToken) {
                logInfo(this, "received identical hms token")
                return
            }
        }

        // Store the new token
        val editor = prefs.edit()
        editor.putString(getString(R.string.firebase_token), newToken)
        // fcm_token_received_by_server is reset to false for every new token.
        editor.putBoolean(getString(R.string.fcm_token_received_by_server), false)
        editor.apply()

        // The token-changed flag is set before any service call, so it is set even when every
        // registration below fails.
        setTokenChanged(this, true)

        // Give the new token to services to be able to identify the HS user for messages from the service

        // Garmin
        if (SyncSettings.isSyncActive(this, "garmin")){
            // The Garmin access token is read from the encrypted preferences only when
            // encrypted_garmin is true, and otherwise from the plain preferences.
            val accessToken: String? = if (prefs.getBoolean(getString(R.string.encrypted_garmin), false))
                encryptedPrefs(this).getString(getString(R.string.garmin_user_access_token), null)
            else prefs.getString(getString(R.string.garmin_user_access_token), null)
            if (accessToken != null) {
                // The platform label comes from the first check that holds, in the order gms, hms,
                // other. If none holds, the label is unknown.
                val platformType = if (PlatformDetector.isGms()) "gms" else if (PlatformDetector.isHms()) "hms"
                else if (PlatformDetector.isOther()) "other" else "unknown"
                // garmin_china set to true selects the china API. Anything else, including
                // absence, selects international.
                val apiType = if (prefs.getBoolean(getString(R.string.garmin_china), false)) "china" else "international"
                // registerToken runs synchronously on the calling thread. Its result sets
                // garmin_connection_error to the inverse, and a missing access token also sets the
                // error to true.
                val success = GarminSync.registerToken(this, accessToken, newToken, apiType, platformType)
                if (success) {
                    editor.putBoolean(getString(R.string.garmin_connection_error), false)
                    editor.apply()
                } else {
                    editor.putBoolean(getString(R.string.garmin_connection_error), true)
                    editor.apply()
                }
            } else {
                editor.putBoolean(getString(R.string.garmin_connection_error), true)
                editor.apply()
            }
        }

        // Withings
        if (SyncSettings.isSyncActive(this, "withings")){
            val accessToken = WithingsSync.getAccessToken(this)
            if (accessToken != null) {
                // The Withings call's result is not read here. Only a missing access token sets
                // withings_connection_error.
                WithingsSync.updateToken(this, accessToken, "H MS$newToken")
            } else {
                editor.putBoolean(getString(R.string.withings_connection_error), true)
                editor.apply()
            }
        }

        // Suunto
        if (SyncSettings.isSyncActive(this,"suunto")){
            val accessToken = SettingsNavigator.getToken(this)
            if (accessToken != null) {
                // Suunto follows the Withings pattern: the token is handed over when an access
                // token exists, and the error flag is set only when none does.
                SettingsNavigator.updateToken(this, accessToken, "H MS$newToken")
            } else {
                editor.putBoolean(getString(R.string.suunto_connection_error), true)
                editor.apply()
            }
        }

        // Strava
        if (SyncSettings.hasDirection(this,"activities_sync_direction", "strava")){
            AppLinkHelper.refreshToken(this)
        }

        // Wahoo
        if (SyncSettings.hasDirection(this,"activities_sync_direction", "wahoo")){
            WahooManager.refresh(this)
        }
    }

    /**
     * The companion code runs without a service instance and uses only the context passed in, so
     * it can be triggered from anywhere in the app.
     */
    companion object {

        fun startTokenCheck(context: Context){
            val checkThread = TokenCheckThread(context)
            // Each call starts a separate thread, so calls in quick succession can run overlapping
            // checks.
            checkThread.start()
        }

        /**
         * getToken blocks until the token arrives, so the check runs on its own thread instead of
         * the caller's.
         */
        private class TokenCheckThread(private val context: Context): Thread(){
            override fun run(){
                try {
                    // The app id is read from the AppGallery Connect configuration under
                    // client/app_id and used for the HCM token request.
                    val appId = AGConnectServicesConfig.fromContext(context).getString("client/app_id")
                    logInfo(context, "request hms token with app id $appId")
                    // Any exception thrown here, including a failed token request, is caught by
                    // the outer handler and logged as a failed check.
                    val currentToken = HmsInstanceId.getInstance(context).getToken(appId, "HCM")

                    logInfo(context, "requested token hms, result: $currentToken")
                    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                    try {
                        // if there is a token stored, compare it with the result of this request
                        val editor = prefs.edit()
                        val storedToken = prefs.getString(context.getString(R.string.firebase_token), null)
                        // A null stored token, or any difference, counts as unregistered. The
                        // token is committed with the server flag cleared, the active services are
                        // updated, and the thread ends before the daily record below.
                        if (currentToken != storedToken) {
                            // the stored token differs: store and register the new token
                            logInfo(context, "Stored HMS token is not registered, new token will be registered")
                            logDebug(context, "stored HMS token: $storedToken new token: $currentToken")

                            editor.putString(context.getString(R.string.firebase_token), currentToken)
                            editor.putBoolean(context.getString(R.string.fcm_token_received_by_server), false)
                            editor.commit()

                            // updateServiceConnections runs on this check thread, so the service
                            // registrations block only this thread.
                            updateServiceConnections(context, currentToken!!)

                            return
                        }

                        logDebug(context, "HMS token stored is registered: $currentToken")
                        // The day number is recorded only when the stored token matches, so
                        // day_number_last_fcm_check marks the last day a matching token was seen.
                        val currentDay = getCurrentDayNumber()
                        editor.putInt(context.getString(R.string.day_number_last_fcm_check), currentDay)
                        editor.apply()

                        // verify the Garmin registration of the token
                        if (SyncSettings.isSyncActive(context,"garmin")) startVerificationThread(context, currentToken!!)
                    } catch (e: Exception) {
                        // Failures after the token request are logged separately from failures of
                        // the request itself.
                        logInfo(context, "exception when requesting existing registered token: $e")
                    }
                } catch (e:Exception){
                    logInfo(context, "check hms token failed: $e")
                }
            }
        }

        private class TokenVerifyThread(private val context: Context, private val token: String): Thread(){
            override fun run() {
                // This runs the Garmin registration check on its own thread, apart from the token
                // check that started it.
                updateIfNeeded(context, token)
            }
        }

        /**
         * Services are updated only when GarminSync reports no registration. In that case Withings
         * and Suunto are updated too, if they are active.
         */
        private fun updateIfNeeded(context: Context, token: String) {
            if (!GarminSync.isGarminRegistered(context))
                updateServiceConnections(context, token)
        }

        /**
         * This starts the check at once on a new thread. Nothing is deferred.
         */
        fun scheduleTokenCheck(context: Context) {
            startTokenCheck(context)
        }

        /**
         * Unlike onNewToken, this covers only Garmin, Withings and Suunto. setTokenChanged runs
         * first, even when no service is active.
         */
        private fun updateServiceConnections(context: Context, token: String) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            setTokenChanged(context, true)

            // Garmin
            if (SyncSettings.isSyncActive(context, "garmin")) {
                // The access token is chosen the same way as in onNewToken: the encrypted store
                // when encrypted_garmin is true, otherwise the plain store.
                val accessToken: String? =
                    if (prefs.getBoolean(context.getString(R.string.encrypted_garmin), false))
                        encryptedPrefs(context).getString(
                            context.getString(R.string.garmin_user_access_token),
                            null
                        )
                    else prefs.getString(context.getString(R.string.garmin_user_access_token), null)
                if (accessToken != null) {
                    val platformType =
                        if (PlatformDetector.isGms()) "gms" else if (PlatformDetector.isHms()) "hms"
                        else if (PlatformDetector.isOther()) "other" else "unknown"
                    val apiType = if (prefs.getBoolean(
                            context.getString(R.string.garmin_china),
                            false
                        )
                    ) "china" else "international"
                    // The registration result sets garmin_connection_error both ways, exactly as
                    // in onNewToken.
                    val success =
                        GarminSync.registerToken(context, accessToken, token, apiType, platformType)
                    if (success) {
                        editor.putBoolean(context.getString(R.string.garmin_connection_error), false)
                        editor.apply()
                    } else {
                        editor.putBoolean(context.getString(R.string.garmin_connection_error), true)
                        editor.apply()
                    }
                } else {
                    editor.putBoolean(context.getString(R.string.garmin_connection_error), true)
                    editor.apply()
                }
            }

            // Withings
            if (SyncSettings.isSyncActive(context, "withings")) {
                val accessToken = WithingsSync.getAccessToken(context)
                if (accessToken != null) {
                    // Here the Withings result sets withings_connection_error both ways, and a
                    // missing access token sets it to true.
                    if (WithingsSync.updateToken(context, accessToken, "H MS$token")) {
                        editor.putBoolean(context.getString(R.string.withings_connection_error), false)
                        editor.apply()
                    } else {
                        editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                        editor.apply()
                    }
                } else {
                    editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                    editor.apply()
                }
            }

            // Suunto
            if (SyncSettings.isSyncActive(context, "suunto")) {
                val accessToken = SettingsNavigator.getToken(context)
                if (accessToken != null)
                    // The Suunto result is not read. Only a missing access token sets
                    // suunto_connection_error.
                    SettingsNavigator.updateToken(context, accessToken, "H MS$token")
                else {
                    editor.putBoolean(context.getString(R.string.suunto_connection_error), true)
                    editor.apply()
                }

            }
        }

        private fun startVerificationThread(context: Context, token: String) {
            val verificationThread = TokenVerifyThread(context, token)
            // The handler logs anything thrown on the verification thread. Without it, such an
            // exception would go to the default handler, which on Android ends the process.
            verificationThread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler {
                    th, t -> logVerificationError(context, th, t)
            }
            verificationThread.start()
        }

        private fun logVerificationError(context: Context, th: Thread, t: Throwable){
            // The full stack trace of the throwable is logged through stackTraceString.
            logInfo(context, "exception while verifying G token registration: " + stackTraceString(t))
        }

        fun prepareCoroutineScope(context: Context, coroutineScope: CoroutineScope) {
        }

    }

    
}
