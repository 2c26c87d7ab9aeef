package nl.tornebex.healthsync.util

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import ci.j_2
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthResultHolder
import java.io.FileNotFoundException
import java.text.DateFormat
import java.time.Instant
import java.util.Locale
import nl.tornebex.healthsync.R

object SamsungHealthSync {
    const val DATATYPE_NUTRITION = "com.samsung.health.nutrition"

    /**
     * An English locale keeps log timestamps the same on every device.
     */
    private val dateFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH)

    fun deleteNutrition(
        context: Context,
        mHealthDataStore: HealthDataStore?,
        startTime: Long,
        endTime: Long
    ): Boolean {
        var deleteSucceeded = false

        val resolver = HealthDataResolver(mHealthDataStore, null)

        // Both bounds test start_time, so the range is half-open: an entry starting exactly at
        // endTime is kept.
        val startFilter =
            HealthDataResolver.Filter.greaterThanEquals("start_time", startTime)
        val endFilter =
            HealthDataResolver.Filter.lessThan("start_time", endTime)
        val filter =
            HealthDataResolver.Filter.and(startFilter, endFilter)

        val request = HealthDataResolver.DeleteRequest.Builder()
            .setFilter(filter)
            .setDataType(DATATYPE_NUTRITION)
            .build()

        try {
            // Blocks until Samsung Health answers, so this must not run on the main thread.
            val deleteResult = resolver.delete(request).await()

            when (deleteResult.status) {
                HealthResultHolder.BaseResult.STATUS_SUCCESSFUL -> {
                    deleteSucceeded = true
                    Utilities.log(
                        context,
                        "delete nutrition in S Health succeeded"
                    )
                }
                else -> Utilities.log(
                    context,
                    "error while deleting nutrition in S Health: " + deleteResult.status
                )
            }
        } catch (e: Exception) {
            // Exceptions are logged and swallowed; the caller only sees false.
            Utilities.log(
                context,
                "exception when deleting nutrition in s health: $e"
            )
        }
        return deleteSucceeded
    }

    /**
     * Declared for Java callers, since Kotlin does not force handling of checked exceptions.
     */
    @Throws(FileNotFoundException::class)
    fun resyncStepsToDrive(
        context: Context,
        mHealthDataStore: HealthDataStore?,
        startTime: Long,
        endTime: Long
    ) {

        if (SyncSettings.hasValue(context, "steps_sync_direction", "google_drive") ||
            SyncSettings.hasValue(context, "steps_sync_direction", "huawei_drive")) {
           val sleepData = readStepData(context, mHealthDataStore, startTime, endTime)
            val stepData = sleepData.first

            if (SyncSettings.hasValue(context, "steps_sync_direction", "google_drive")) {
                // The day export is keyed by startTime only; endTime limits just the read.
                DriveExportHelper().exportDaySteps(context, startTime, stepData, "samsung_health")
            }

            if (SyncSettings.hasValue(context, "steps_sync_direction", "huawei_drive")) {
                HealthCsvExporter().exportDaySteps(context, startTime, stepData, "samsung_health")
            }

            var periodStartTime = Utilities.getStartOfWeek( startTime)

            Utilities.log(context, "resync step from sh to drive, start week: ${dateFormat.format(periodStartTime)}")

            // on the first day of a week, the previous week is exported too
            if (Utilities.isSameDay(periodStartTime, startTime)) {

                // one week in milliseconds
                val startLastWeek = periodStartTime - 604800000L

                // The previous week is read as the half-open range up to this week's start.
                val lastWeekData = readStepData(context, mHealthDataStore, startLastWeek, periodStartTime)
                val lastWeekStepData = lastWeekData.first

                if (SyncSettings.hasValue(context, "steps_sync_direction", "google_drive")) {
                    DriveExportHelper().exportWeekSteps(context, startLastWeek, lastWeekStepData, "samsung_health")
                }

                if (SyncSettings.hasValue(context, "steps_sync_direction", "huawei_drive")) {
                    HealthCsvExporter().exportWeekSteps(context, startLastWeek, lastWeekStepData, "samsung_health")
                }
            }

            periodStartTime = Utilities.getStartOfMonth( startTime)

            Utilities.log(context, "resync step from sh to drive, start month: ${dateFormat.format(periodStartTime)}")

            // on the first day of a month, the previous month is exported too
            if (Utilities.isSameDay(periodStartTime, startTime)) {

                // The previous month runs up to, not including, the start of the current month.
                val startLastMonth = Utilities.getStartOfPreviousMonth(periodStartTime)

                Utilities.log(context, "step from sh to drive, start last month: ${dateFormat.format(startLastMonth)}")

                val lastMonthData =
                    readStepData(context, mHealthDataStore, startLastMonth, periodStartTime)
                val lastMonthStepData = lastMonthData.first

                if (SyncSettings.hasValue(context, "steps_sync_direction", "google_drive")) {
                    DriveExportHelper().exportMonthSteps(context, startLastMonth, lastMonthStepData, "samsung_health")
                }

                if (SyncSettings.hasValue(context, "steps_sync_direction", "huawei_drive")) {
                    HealthCsvExporter().exportMonthSteps(context, startLastMonth, lastMonthStepData, "samsung_health")
                }
            }
        }
    }

    suspend fun resyncStepsToHealthConnect(
        context: Context,
        mHealthDataStore: HealthDataStore?,
        phoneDeviceIDs: ArrayList<String>?,
        startTime: Long,
        endTime: Long
    ) {
        // Instant prints in UTC, whatever the device's zone.
        Utilities.log(context, "resync steps from sh to hc for (utc): ${Instant.ofEpochMilli(startTime)}")

        val healthConnectClient = HealthConnectClient.getOrCreate(context)

        val writer = HealthConnectWriter(context)

        val numberOfStepControllers = SyncSettings.getValues(context, "steps_sync_direction").size

        // With more than one sync direction, data is read per device using phoneDeviceIDs;
        // otherwise the trend totals are read.
        val readData = if (numberOfStepControllers > 1) {
            readStepDataForDevices(context, mHealthDataStore, phoneDeviceIDs, startTime, endTime)
        } else {
            readStepTrends(context, mHealthDataStore, startTime, endTime)
        }

        // The triple holds steps first, distance second and calories third.
        writer.writeSteps(healthConnectClient, readData.first, null, true, sourceName = context.getString(R.string.samsung_health))
        writer.writeCalories(healthConnectClient, readData.third, null, true)
        writer.writeDistance(healthConnectClient, readData.second, null, true)
    }

    fun syncWater(
        context: Context,
        mHealthDataStore: HealthDataStore?,
        startTime: Long,
        endTime: Long
    ): Long {

        val start =  Utilities.getStartOfDay(startTime)

        val startInstant = Instant.ofEpochMilli(start)
        val endInstant = Instant.ofEpochMilli(endTime)

        Utilities.log(context, "invoke sync water for start day: $startInstant and end time: $endInstant")

        // Each call covers at most one calendar day, beginning at that day's start. Example: start
        // 14:00 on day 1 with endTime 10:00 on day 2 syncs day 1 here and recurses once for day 2.
        if ((start < endTime) && (Utilities.isSameDay(start, endTime))) {
            return syncWaterFromSamsungHealth(context, mHealthDataStore, start)
        } else if (start < endTime) {
            // Recursion adds one call level per day, so long ranges mean deep stacks.
            val nextDay = Utilities.getNextDay(start)
            return j_2.f(
                syncWaterFromSamsungHealth(context, mHealthDataStore, start),
                syncWater(
                    context,
                    mHealthDataStore,
                    nextDay,
                    endTime
                )
            )
        }
        // Reached only when start is not before endTime, so an empty or reversed range yields 0.
        return 0L
    }

}
