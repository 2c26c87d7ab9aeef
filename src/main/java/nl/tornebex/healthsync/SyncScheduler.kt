/*
 * Decides how health data syncs get started: either at once through the SyncFGService foreground
 * service, or as periodic WorkManager work under one unique name, which isSyncRunning also
 * queries. scheduleOnStartup reads the last start time and last worker time from the default
 * shared preferences and records the new start time. Only if no sync is running does it choose
 * between the service and enqueueSyncWork. scheduleSync makes the same choice from the sync type
 * alone. enqueueSyncWork picks a policy for replacing existing work and then always schedules the
 * reminder worker.
 */
package nl.tornebex.healthsync

import android.annotation.SuppressLint
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import java.util.concurrent.TimeUnit

import unnamed.SyncReminderWorker

import nl.tornebex.healthsync.util.ConnectionChecker
import nl.tornebex.healthsync.util.HuaweiHealthHelper
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.SyncStatusHolder
import nl.tornebex.healthsync.util.Utilities

abstract class SyncScheduler {

    companion object {

        @SuppressLint("NewApi")
        fun logStandbyBucket(context: Context) {
            // App standby buckets exist only from API 28 on, so on older releases nothing is
            // logged or stored and the preference keeps whatever it held before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val usageStatsManager =
                    context.getSystemService("usagestats") as UsageStatsManager
                val bucket: Int = usageStatsManager.appStandbyBucket
                // The label keeps the raw number beside the name so log lines can be matched
                // against the stored int; any value outside the five known constants is shown as
                // UNKNOWN with its number.
                val bucketString: String = when (bucket) {
                    UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "ACTIVE (" + UsageStatsManager.STANDBY_BUCKET_ACTIVE + ")"
                    UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "FREQUENT (" + UsageStatsManager.STANDBY_BUCKET_FREQUENT + ")"
                    UsageStatsManager.STANDBY_BUCKET_RARE -> "RARE (" + UsageStatsManager.STANDBY_BUCKET_RARE + ")"
                    UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> "RESTRICTED (" + UsageStatsManager.STANDBY_BUCKET_RESTRICTED + ")"
                    UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "WORKING_SET (" + UsageStatsManager.STANDBY_BUCKET_WORKING_SET + ")"
                    else -> "UNKNOWN (" + bucket + ")"
                }
                Utilities.logDebugInfo(context, "current standby bucket: " + bucketString)
                // the main screen's battery row and the log header read it
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt(context.getString(R.string.last_standby_bucket), bucket).apply()
            }
        }

        @SuppressLint("NewApi")
        fun scheduleOnStartup(context: Context) {
            val sharedPreferencesHelper = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPreferencesHelper.edit()
            val triedWorkManager =
                sharedPreferencesHelper.getBoolean(
                    context.getString(R.string.tried_workmanager),
                    false
                )
            val lastTimeRunAsap =
                sharedPreferencesHelper.getLong(
                    context.getString(R.string.last_time_run_asap),
                    0L
                )
            val lastTimeWorkManager =
                sharedPreferencesHelper.getLong(
                    context.getString(R.string.sync_worker_last_time_invoked),
                    0L
                )
            // The value is in milliseconds, not minutes: a 60 minute interval gives 60 * 60,000 =
            // 3,600,000.
            val maxNoRunTimeInMinutes: Long =
                Utilities.getSyncIntervalMinutes(context).times(60 * 1000).toLong()

            val huaweiHealthRestApiUsed =
                sharedPreferencesHelper.getBoolean(
                    context.getString(R.string.huawei_health_rest_api),
                    true
                )

            // Both old times were read above, before this write, so the checks further down
            // compare against the previous start and not this one; commit writes synchronously, so
            // the new time is stored before any sync is started.
            editor.putBoolean(context.getString(R.string.tried_workmanager), true)
            editor.putLong(
                context.getString(R.string.last_time_run_asap),
                System.currentTimeMillis()
            )
            editor.commit()
            // Either time is 0 until it has been stored once, for example on the very first start;
            // the raw numbers are then logged instead of formatted dates.
            if ((lastTimeRunAsap != 0L) && (lastTimeWorkManager != 0L)) {
                val lastTimeRun =
                    Instant.ofEpochMilli(lastTimeRunAsap).atZone(ZoneId.systemDefault())
                        .toLocalDateTime()
                val lastTimeRunWM =
                    Instant.ofEpochMilli(lastTimeWorkManager).atZone(ZoneId.systemDefault())
                        .toLocalDateTime()
                try {
                    val dateTime = LocalDateTime.now()
                    // The LONG localized style includes a time zone, which a LocalDateTime lacks,
                    // so withZone supplies the system zone; if formatting still throws, the catch
                    // logs a line without the two old times.
                    val formatterOldFormat =
                        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG)
                            .withZone(ZoneId.systemDefault())
                    val dateTimeStringOld = lastTimeRun.format(formatterOldFormat)
                    val dateTimeStringOldWM = lastTimeRunWM.format(formatterOldFormat)
                    Utilities.logDebugInfo(
                        context,
                        "scheduled to run asap: " + dateTime + " last asap: " + dateTimeStringOld + " last workm: " + dateTimeStringOldWM
                    )
                } catch (e: Exception) {
                    Utilities.logDebugInfo(
                        context,
                        "scheduled to run asap: " + LocalDateTime.now() + " failure to add last asap and last workm"
                    )
                }
            } else {
                Utilities.logDebugInfo(
                    context,
                    "scheduled to run asap: " + LocalDateTime.now() + " last asap: " + lastTimeRunAsap + " last workm: " + lastTimeWorkManager
                )
            }

            // only schedule when no sync is running
            if (!isSyncRunning(context)) {

                // Garmin retrieval is flagged for the next sync only when the last finished
                // retrieval lies more than 60,000 ms back; a missing timestamp reads as 0 and so
                // always qualifies.
                if (SyncSettings.isServiceSelected(context, "garmin") &&
                    sharedPreferencesHelper.getLong(
                        context.getString(R.string.last_time_garmin_request_retrieval_done),
                        0L
                    ) < System.currentTimeMillis() - 60 * 1000
                )
                {
                    editor.putBoolean(context.getString(R.string.do_garmin_request_retrieval), true)
                    editor.commit()
                }

                // If the previous start came more than two intervals after the last worker
                // invocation, the worker is taken as stalled. With a 60 minute interval the limit
                // is 7,200,000 ms, so a start at 10:00 after a worker run at 07:30 (2.5 h) goes to
                // the service, if the device is offline or the REST API flag is set (default
                // true). triedWorkManager is false only on the first call ever, which skips this
                // branch.
                if (triedWorkManager && (lastTimeRunAsap > (lastTimeWorkManager + 2*maxNoRunTimeInMinutes))
                    &&
                    (!ConnectionChecker.isConnected(context) || huaweiHealthRestApiUsed)) {
                    Utilities.logDebugInfo(
                        context,"run with fg because workmanager didn't run for a long time"
                    )
                    startSyncService(context)
                } else
                    if (!ConnectionChecker.isConnected(context) || (huaweiHealthRestApiUsed && !HuaweiHealthHelper.requiresForegroundSync(context))) {
                        // With changed and update false and a zero delay, enqueueSyncWork ends up
                        // with CANCEL_AND_REENQUEUE, so any existing work is replaced and the
                        // first run is not delayed.
                        enqueueSyncWork(context, Utilities.getSyncIntervalMinutes(context), false,false, 0L)
                    } else {
                        startSyncService(context)
                    }
            }
        }

        fun startSyncService(context: Context) {
            // ContextCompat calls startForegroundService from API 26 on, which requires the
            // service to call startForeground soon after it starts.
            val intent = Intent(context.applicationContext, SyncFGService::class.java)
            ContextCompat.startForegroundService(context, intent)
        }

        @SuppressLint("NewApi")
        fun enqueueSyncWork(context: Context, minutes: Int, changed: Boolean, update: Boolean, initialDelay: Long) {

            Utilities.logDebugInfo(context, "scheduled with interval: " + minutes + "  init delay: " + initialDelay + "  changed: "+changed+" update: "+update)
            // Only a network connection is required; the battery level and charging state are left
            // unconstrained.
            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).setRequiresBatteryNotLow(false)
                    .setRequiresCharging(false)
                    .build()

            var manualInput: Data
            // The worker gets immediateExecution = true exactly when no initial delay is given.
            if (initialDelay == 0L) {
                manualInput = Data.Builder().put("immediateExecution", true).build()
            } else {
                manualInput = Data.Builder().put("immediateExecution", false).build()
            }
            // A periodic request repeating every given number of minutes; WorkManager raises
            // intervals below its 15 minute minimum to 15 minutes.
            val oneTimeRequestBuilder = PeriodicWorkRequest.Builder(
                SyncWorker::class.java,
                minutes.toLong(),
                TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .setInputData(manualInput)
                .addTag("health_sync_worker_1")

            if (initialDelay != 0L) {
                oneTimeRequestBuilder.setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
            }

            val uploadWorkRequest = oneTimeRequestBuilder.build()

            Utilities.logDebugInfo(
                context,
                "run workmanager changed: " + changed+" update: "+update+" immediate "+(initialDelay== 0L) + " initial delay: " +  uploadWorkRequest.workSpec.initialDelay
            )
            // Policy order: update swaps the new request into the existing schedule (UPDATE);
            // changed or a zero delay cancel the existing work and enqueue anew; only an unchanged
            // call with a delay uses KEEP, which leaves existing work alone and drops this
            // request. The unique name must match the one isSyncRunning queries.
            if (update) {
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    "health_sync_start_worker_unique_01",
                    ExistingPeriodicWorkPolicy.UPDATE,
                    uploadWorkRequest
                )
            }
            else if (changed) {
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    "health_sync_start_worker_unique_01",
                    ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                    uploadWorkRequest
                )
            } else if (initialDelay == 0L) {
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    "health_sync_start_worker_unique_01",
                    ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                    uploadWorkRequest
                )
            } else {
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    "health_sync_start_worker_unique_01",
                    ExistingPeriodicWorkPolicy.KEEP,
                    uploadWorkRequest
                )
            }

            // also schedule the reminder worker
            SyncReminderWorker.schedule(context)
        }

        /**
         * A sync that new data at a source asks for (push messages). The foreground type runs it in
         * the service at once; otherwise the periodic work starts anew, its first run after the
         * delay in milliseconds.
         */
        fun scheduleSync(context: Context, syncType: Int, host: Boolean, finalSync: Boolean, delay: Long) {
            Utilities.logDebugInfo(context, "schedule sync type: " + syncType + " host: " + host + " final: " + finalSync + " delay: " + delay)
            // host and finalSync are only logged; every non-foreground call passes changed = true,
            // so existing periodic work is always cancelled and re-enqueued.
            if (syncType == Utilities.SYNC_TYPE_FOREGROUND) {
                startSyncService(context)
            } else {
                enqueueSyncWork(context, Utilities.getSyncIntervalMinutes(context), true, false, delay)
            }
        }

        /**
         * Returns true when any work under the shared unique name is RUNNING, or when
         * SyncStatusHolder reports an active foreground sync; work that is only enqueued or
         * blocked does not count.
         */
        fun isSyncRunning(context: Context): Boolean {

            val futureInfos =
                WorkManager.getInstance(context)
                    .getWorkInfosForUniqueWork("health_sync_start_worker_unique_01")
            try {
                // get() blocks the calling thread until WorkManager answers; any exception,
                // interruption included, is printed and the method falls through to false.
                val infos: List<WorkInfo> = futureInfos.get()
                for (workInfo in infos) {
                    if (workInfo.state == WorkInfo.State.RUNNING) {
                        return true
                    }
                }
                if (SyncStatusHolder.INSTANCE.isForeground() &&
                    SyncStatusHolder.INSTANCE.isActive()) {
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }
    }
}
