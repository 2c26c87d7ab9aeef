package nl.tornebex.healthsync.util

import android.content.Context
import android.database.Cursor
import androidx.preference.PreferenceManager
import app.health.HeartRateData
import app.health.NutritionRecord
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.text.DateFormat
import java.time.Instant
import java.util.Locale
import java.util.TimeZone
import nl.tornebex.healthsync.R

// Reads Samsung Health data and resyncs it to the other services.
data object SamsungHealthSync {
    /**
     * Used only to format times in log messages: short date, long time, English locale, so log
     * lines read the same on every device.
     */
    private var dateFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH)

    /**
     * Returns false without reading anything when listenerResetSteps is false. Otherwise success
     * means readExercisesAsync reported a positive last-synced time.
     */
    suspend fun resyncShExercise(context: Context, uuid: String?, localDeviceUUID: String?, type: String, healthDataStore: HealthDataStore, cycling: Boolean, functionalStrengthTraining: Boolean, multiSport: Boolean, traditionalStrengthTraining: Boolean, walking: Boolean, treadmill: Boolean, otherWorkout: Boolean, alpineSki: Boolean, backCountrySki: Boolean, elliptical: Boolean, smartCycle: Boolean, rowing: Boolean, others: Boolean, startTime: Long, endTime: Long, phoneDeviceIDs: ArrayList<String>, listenerResetSteps: Boolean, checkLastUpdateTime: Boolean): Boolean {
        if (listenerResetSteps) {
            val lastSyncedTime = readExercisesAsync(context, healthDataStore, uuid, localDeviceUUID, type,
                cycling, functionalStrengthTraining, multiSport, traditionalStrengthTraining, walking, treadmill,
                otherWorkout, alpineSki, backCountrySki, elliptical, smartCycle, rowing, others,
                startTime, endTime, checkLastUpdateTime, phoneDeviceIDs, true)
            if (lastSyncedTime > 0L) {
                Utilities.logMessage(context, "resync for SH exercise from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for SH exercise from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
            return (lastSyncedTime > 0L)
        } else {
            return false
        }
    }

    /**
     * The nutrition result is discarded; this only runs syncNutrition when syncingEnabled is true.
     */
    suspend fun syncNutritionSuspend(context: Context, healthDataStore: HealthDataStore, startTime: Long, endTime: Long, syncingEnabled: Boolean): Unit {
        Unit.also {
            if (syncingEnabled) {
                SamsungHealthSync.syncNutrition(context, healthDataStore, startTime, endTime)
            }
        }
    }

    /**
     * Returns the newest sample timestamp, or 0 when samples is null or empty. A non-null empty
     * list is still passed to insertHeartRateList. Sample order does not matter because the
     * maximum is tracked.
     */
    fun insertSamples(context: Context, samples: ArrayList<HeartRateData>?, healthDataStore: HealthDataStore?, sync: Boolean): Long {
        var lastUpdateTime: Long = 0L
        samples?.let {
            val healthDataList = ArrayList<HealthData>()
            for (sample in samples) {
                val data = createHeartRateData(context, sample.timestamp, sample.bpm)
                healthDataList.add(data)
                if (sample.timestamp > lastUpdateTime) lastUpdateTime = sample.timestamp
            }

            SamsungHealthSync.insertHeartRateList(context, healthDataStore, healthDataList)
        }
        return lastUpdateTime
    }

    /**
     * uuid is used as the sample time in epoch millis. The record spans one second (end_time =
     * uuid + 1000).
     */
    fun createSpo2Data(context: Context, uuid: Long, oxygenSaturation: Float): HealthData {
        val healthData = HealthData()
        // The offset is taken at the sample instant, so daylight saving is applied per sample. For
        // example, a zone at UTC+2 on that date gives 7,200,000.
        val timeOffset = TimeZone.getDefault().getOffset(uuid)
        // The source device is whatever sh_local_device_uuid holds, which is null when the
        // preference was never set.
        healthData.setSourceDevice(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.sh_local_device_uuid), null))
        healthData.putFloat("spo2", oxygenSaturation)
        healthData.putLong("start_time", uuid)
        healthData.putLong("end_time", uuid + 1000)
        healthData.putLong("time_offset", timeOffset.toLong())

        return healthData
    }

    /**
     * uuid and localDeviceUUID must be non-null when exercise, steps or weight is selected,
     * because `!!` throws otherwise. Sleep is skipped when either is null, and nutrition accepts
     * null.
     */
    fun resyncSelectedTypesToGf(context: Context, uuid: String?, localDeviceUUID: String?, healthDataStore: HealthDataStore?, startTime: Long, endTime: Long,
                             phoneDeviceIDs: ArrayList<String>, steps: Boolean, weight: Boolean, sleep: Boolean, exercise: Boolean,
                             nutrition: Boolean, water: Boolean): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Each selected type overwrites lastTime, so the Boolean result reflects only the last
        // type that ran (order: exercise, steps, weight, nutrition, water, sleep).
        var lastTime: Long = 0
        if (exercise) {
                val syncResult = DayRecordStore.resyncExercises(context, uuid!!, localDeviceUUID!!, healthDataStore, startTime, endTime,phoneDeviceIDs, true)
                lastTime = syncResult.lastTime
                if (lastTime > 0) {
                    Utilities.logMessage(context, "resync for exercise SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
                } else {
                    Utilities.logMessage(context, "resync for exercise SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
                }
        }
        if (steps) {
            // Cutoff used below to choose between the daily count and the ranged count for the
            // period.
            val lastStepUpdateTime = Instant.ofEpochMilli(Utilities.pastTimeMillis(25))
            val startTimeInstant = Instant.ofEpochMilli(startTime)
            // readStepData is read on every path. Its step and calorie sums are passed to
            // resyncStepCounts even when the period count comes from elsewhere.
            val stepData = readStepData (context, healthDataStore, phoneDeviceIDs, startTime, endTime)
            var stepCount = 0
            for (step in stepData.d()) {
                stepCount += step.steps
            }
            var activeCaloriesBurned = 0.0
            for (calorie in stepData.f()) {
                activeCaloriesBurned += calorie.value.toDouble()
            }
            var dailyStepCount = 0
            var stepPeriodCount = 0
            // More than one selected steps sync direction switches to the summed values from
            // readStepData. Otherwise stepPeriodCount is queried from the store.
            if (SyncSettings.getSelectedOptions(context, "steps_sync_direction").size > 1) {
                dailyStepCount = activeCaloriesBurned.toFloat().toInt()
                stepPeriodCount = stepCount
            } else {
                // A start earlier than the cutoff uses the daily count for startTime. Later starts
                // count steps in [startTime, endTime].
                if (lastStepUpdateTime.isAfter(startTimeInstant)) {
                    stepPeriodCount = getDailyStepCount(context, healthDataStore, startTime, true)
                } else {
                    stepPeriodCount = getStepCount(context, healthDataStore, startTime, endTime)
                }
            }
            lastTime = DayRecordStore.resyncStepCounts(context, uuid!!, localDeviceUUID!!, stepPeriodCount, stepCount, dailyStepCount, startTime, endTime)
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for steps from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for steps from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        if (weight) {
            val syncResult = DayRecordStore.resyncWeight(context, uuid!!, localDeviceUUID!!, healthDataStore, startTime, endTime, true)
            lastTime = syncResult
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for weight SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for weight SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        if (nutrition) {
            val syncResult = SamsungHealthSync.syncNutritionFromSamsungHealth(context, uuid, localDeviceUUID,
                healthDataStore, startTime, endTime, true)
            lastTime = syncResult
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for nutrition SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for nutrition SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        if (water) {
            val syncResult = SamsungHealthSync.syncWaterToFit(context, healthDataStore, startTime, endTime,true)
            lastTime = syncResult
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for water SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for water SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        if (sleep && uuid != null && localDeviceUUID != null) {
            val syncResult = DayRecordStore.resyncSleep(context, uuid, localDeviceUUID, healthDataStore, startTime, endTime, true)
            lastTime = syncResult
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for sleep SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for sleep SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        // True only when the last type processed produced a positive time; earlier successes or
        // failures are not kept.
        if (lastTime > 0) {
            return true
        } else {
            return false
        }
    }

    /**
     * Reads nutrition entries with start_time in [startTime, endTime], inclusive at both ends,
     * oldest first. Other apps' entries are included, but this app's own entries are excluded so
     * they are not sent back. Returns 0 when nothing is read.
     */
    fun syncNutrition(context: Context, healthDataStore: HealthDataStore?,
                      startTime: Long, endTime: Long): Long {
        var lastSyncTime: Long = 0
        val resolver = HealthDataResolver(healthDataStore, null)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val timeFilter = HealthDataResolver.Filter.greaterThanEquals("start_time", startTime)
        val endFilter = HealthDataResolver.Filter.lessThanEquals("start_time", endTime)
        // Own entries are also skipped inside the loop, so a row that gets past this filter is
        // still dropped.
        val localFilter = HealthDataResolver.Filter.not(HealthDataResolver.Filter.eq("pkg_name", "nl.tornebex.healthsync"))
        val filter = HealthDataResolver.Filter.and(timeFilter, endFilter, localFilter)!!
        val request =
            HealthDataResolver.ReadRequest.Builder()
                .setDataType("com.samsung.health.nutrition")
                .setProperties(
                    arrayOf(
                        "deviceuuid",
                        "start_time",
                        "time_offset",
                        "pkg_name",
                        "title",
                        "total_fat",
                        "calorie",
                        "saturated_fat",
                        "polysaturated_fat",
                        "monosaturated_fat",
                        "trans_fat",
                        "carbohydrate",
                        "dietary_fiber",
                        "sugar",
                        "protein",
                        "cholesterol",
                        "sodium",
                        "potassium",
                        "vitamin_a",
                        "vitamin_c",
                        "calcium",
                        "iron",
                        "meal_type"
                    )
                )
                .setFilter(filter)
                .setSort(
                    "start_time",
                    HealthDataResolver.SortOrder.ASC
                )
                .build()
            try {
                var count = 0
                var result: HealthDataResolver.ReadResult? = null
                var cursor: Cursor? = null
                var nutritionList = ArrayList<NutritionRecord>()
                // Waits for the read to finish before the cursor is used.
                result = resolver.read(request).await()
                Utilities.logMessage(context, "nutrition listener invoked")
                try {
                    cursor = result.getResultCursor()
                    // A null cursor leaves lastSyncTime at 0, and nothing is sent.
                    if (cursor == null) {
                        Utilities.logMessage(context, "cursor in nutrition listener is null")
                    } else {
                        count = cursor.getCount()
                        Utilities.logMessage(context, "number of elements for cursor in nutrition listener: " + count)
                    }

                    if (cursor != null) {
                        var prefOther = false
                        // Decided once for the whole cursor, before iterating. When another app
                        // supplies nutrition, or the user has set sh_other_nutrition_source, only
                        // entries from the Samsung Health app itself are kept.
                        if (hasOtherAppSource(cursor)) {
                            prefOther = true
                        } else if (prefs.getBoolean(context.getString(R.string.sh_other_nutrition_source), false)) {
                            prefOther = true
                        }
                        // An empty cursor makes moveToFirst false, so the loop body never runs and
                        // 0 is returned.
                        var moreEntries = cursor.moveToFirst()
                        while (moreEntries) {
                            var startTime: Long = 0
                            if ((cursor.getString(cursor.getColumnIndex("pkg_name")) == "nl.tornebex.healthsync") ||
                                (prefOther && (cursor.getString(cursor.getColumnIndex("pkg_name")) != "com.sec.android.app.shealth"))) {
                                // skip entry
                            } else {
                                startTime = cursor.getLong(cursor.getColumnIndex("start_time"))
                                val cals = cursor.getFloat(cursor.getColumnIndex("calorie"))
                                val name = cursor.getString(cursor.getColumnIndex("title"))
                                val meal_type = cursor.getInt(cursor.getColumnIndex("meal_type"))
                                val calcium = cursor.getFloat(cursor.getColumnIndex("calcium"))
                                val carbohydrate = cursor.getFloat(cursor.getColumnIndex("carbohydrate"))
                                val chlosterol = cursor.getFloat(cursor.getColumnIndex("cholesterol"))
                                val iron = cursor.getFloat(cursor.getColumnIndex("iron"))
                                val potassius = cursor.getFloat(cursor.getColumnIndex("potassium"))
                                val saturated_fat = cursor.getFloat(cursor.getColumnIndex("saturated_fat"))
                                val sodium = cursor.getFloat(cursor.getColumnIndex("sodium"))
                                val sugar = cursor.getFloat(cursor.getColumnIndex("sugar"))
                                val fat = cursor.getFloat(cursor.getColumnIndex("total_fat"))
                                val vit_a = cursor.getFloat(cursor.getColumnIndex("vitamin_a"))
                                val vit_c = cursor.getFloat(cursor.getColumnIndex("vitamin_c"))
                                val protein = cursor.getFloat(cursor.getColumnIndex("protein"))
                                Utilities.logMessage(context, "found sh nutrition with name: " + name + " cals: " + cals + " protein " + protein + " start time " + dateFormat.format(startTime))
                                // The record id is the start time as text, so two entries with the
                                // same start_time millisecond get the same id.
                                val nutritionRecord = NutritionRecord(startTime, startTime.toString(), mapExerciseCategory(meal_type))
                                nutritionRecord.setCalories(cals)
                                nutritionRecord.setFat(fat)
                                nutritionRecord.setTransFat(calcium)
                                nutritionRecord.setProtein(carbohydrate)
                                nutritionRecord.setCarbohydrates(chlosterol)
                                nutritionRecord.setSaturatedFat(iron)
                                nutritionRecord.setPotassium(potassius)
                                nutritionRecord.setCholesterol(saturated_fat)
                                nutritionRecord.setCalcium(sodium)
                                nutritionRecord.setSugar(sugar)
                                nutritionRecord.setVitaminA(vit_a)
                                nutritionRecord.setVitaminD(vit_c)
                                nutritionRecord.setIron(protein)
                                nutritionList.add(nutritionRecord)
                            }
                            moreEntries = cursor.moveToNext()
                            // Skipped rows leave startTime at 0, so only kept entries can advance
                            // lastSyncTime.
                            if (lastSyncTime < startTime) lastSyncTime = startTime
                        }
                    }
                    else lastSyncTime = 0
                } finally {
                    // Closed on every path, including when reading a column throws.
                    cursor?.close()
                }
                // When any record was kept, the result is whatever CoachWattsSync returns, not
                // lastSyncTime. An empty list means every row was skipped, so lastSyncTime is 0
                // here.
                if (!nutritionList.isEmpty()) {
                    return CoachWattsSync.syncNutrition(context, startTime, endTime, nutritionList)
                }
                return lastSyncTime
            } catch (e: Exception) {
                // On failure the time reached so far is returned, which is 0 if the read itself
                // failed.
                Utilities.logMessage(context, "exception sync SH to coachwatts nutrition: " + e.toString())
            }
        return lastSyncTime
    }

    /**
     * Exercise must run before steps: activitiesFromSh is computed there and passed to
     * findEarliestDailyTrendDay. It stays 0 when exercise is not selected.
     */
    fun resyncAllTypesToGf(context: Context, healthDataStore: HealthDataStore?, startTime: Long, endTime: Long,
                           phoneDeviceIDs: ArrayList<String>, steps: Boolean, heartRate: Boolean, ox: Boolean,
                           weight: Boolean, sleep: Boolean, exercise: Boolean, nutrition: Boolean, water: Boolean): Boolean {
        // As in resyncSelectedTypesToGf, each type overwrites lastTime, so the result reflects the
        // last type that set it.
        var lastTime: Long = 0
        var activitiesFromSh = 0
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (exercise) {
            // Passes the stored last exercise sync time, defaulting to 0 when none has been saved.
            lastTime = readExercises(context, healthDataStore, startTime, endTime, phoneDeviceIDs, true,
                prefs.getLong(context.getString(R.string.last_time_exercise_from_sh_to_gf),0),
                true, true)
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for exercise from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for exercise from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
            activitiesFromSh = GoogleFitSync.sumIntervalValues(context, GoogleFitSync.getSyncedActivities(context, startTime, endTime))
        }
        if (steps) {
            if (SyncSettings.getSelectedOptions(context, "steps_sync_direction").size > 1) {
                lastTime = resyncWatchSteps(context, healthDataStore, startTime, endTime, phoneDeviceIDs)
            }
            else {
                // The 20-day window below is computed in Int: 20 * 3600 * 1000 * 24 =
                // 1,728,000,000 ms, which fits. 25 days (2,160,000,000) would exceed Int.MAX_VALUE
                // and wrap negative before being subtracted from this Long.
                val lastStepUpdateTime = Utilities.getTimeMillis()
                val checkDailyTrendStepMode = prefs.getBoolean(context.getString(R.string.pref_sync_steps_to_gf_as_one_block), false)
                if (checkDailyTrendStepMode) {
                    // A 0 from the daily-trend path means it found nothing usable, so the regular
                    // step sync over the same range is tried instead.
                    lastTime = findEarliestDailyTrendDay(context, healthDataStore, startTime, activitiesFromSh, true, true)
                    if (lastTime == 0L) {
                        Utilities.logMessage(context, "resync for daily steps trend failed, try regular")
                        lastTime = syncSteps(context, healthDataStore, startTime, endTime, true)
                    }
                } else {
                    // start lies more than 20 days back
                    if (startTime < lastStepUpdateTime - 20 * 3600 * 1000 * 24) {
                        // Starts older than 20 days use the detailed step trend; only startTime is
                        // passed, so endTime is not applied on this path.
                        lastTime = readDetailedStepTrend(context, healthDataStore, startTime)
                    } else {
                        lastTime = syncSteps(context, healthDataStore, startTime, endTime, true)
                    }
                }
            }
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for steps from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for steps from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        if (heartRate) {
            val syncResult = (SamsungHealthSync.readHeartRates(context, healthDataStore, startTime, endTime, true))
            lastTime = syncResult
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for hr from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for hr from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        // The oxygen result is only logged. It never sets lastTime, so it cannot affect the
        // returned value.
        if (ox) {
            val samples = readOxygenSaturations(context, healthDataStore, startTime, endTime)
            val syncResult = GoogleFitSync.storeOsData(context, samples)
            if (syncResult) {
                Utilities.logMessage(context, "resync for os from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for os from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        if (weight) {
            val syncResult = (SamsungHealthSync.syncWeightFromSamsungHealth(context, healthDataStore, startTime, endTime, true))
            lastTime = syncResult
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for weight from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for weight from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        if (water) {
            val syncResult = SamsungHealthSync.syncWater(context, healthDataStore, startTime, endTime)
            lastTime = syncResult
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for water intake from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for water intake from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        if (sleep) {
            val syncResult = syncSleepInPeriod(context, healthDataStore, startTime, endTime, true)
            lastTime = syncResult
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for sleep from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for sleep from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        // True when the last type that set lastTime returned a positive time.
        if (lastTime > 0) {
            return true
        } else {
            return false
        }
    }

}
