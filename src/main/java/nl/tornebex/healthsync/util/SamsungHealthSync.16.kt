package nl.tornebex.healthsync.util

import android.content.Context
import android.database.Cursor
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataResolver.Filter
import com.samsung.android.sdk.healthdata.HealthDataStore
import app.health.NutritionRecord
import java.text.DateFormat
import java.util.Locale
import nl.tornebex.healthsync.R

object SamsungHealthSync {

    /**
     * The fixed English locale keeps logged timestamps the same regardless of device language. The
     * format is used only in log messages.
     */
    private var dateFormat: DateFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.LONG, Locale.ENGLISH
    )

    /**
     * Reads the record store id and device UUID from DayRecordStore instead of taking them as
     * arguments.
     */
    fun syncNutritionFromSamsungHealthDefault(context: Context,
                                              store: HealthDataStore?, startTime: Long,
                                              endTime: Long, enableLogging: Boolean
    ): Long {
        val recordStoreId = DayRecordStore.getRecordStoreId(context)
        val deviceUuid = DayRecordStore.getDeviceUuid(context)
        return syncNutritionFromSamsungHealth(context, recordStoreId, deviceUuid, store,
                                              startTime, endTime, enableLogging)
    }

    suspend fun syncNutritionTotals(context: Context, store:HealthDataStore, startTime:
    Long, endTime: Long, clearNutritionFirst: Boolean, enableSync: Boolean ) {
        if (clearNutritionFirst) {
            // This runs before the enableSync check, so clearing and forwarding to Intervals
            // happens even when enableSync is false.
            syncNutritionToIntervals(context, store, startTime, endTime)
        }
        // check whether sync is enabled
        if (!enableSync) return
        val quantityList = SamsungHealthSync.readWaterIntake(context, store, startTime, endTime)
        var waterAmount = 0.0
        for (element in quantityList) {
            waterAmount += element.value
        }
        // The sum is truncated, not rounded, and stored once at startTime rather than at each
        // entry's own time. For example, 250.7 + 300.6 = 551.3 is stored as 551. With no entries,
        // 0 is stored.
        IntervalsIcuSync.storeWaterIntake(context, amount = waterAmount.toInt(), time = startTime)
    }

    fun syncNutritionFromSamsungHealth(context: Context, recordStoreId: String?,
        deviceUuid: String?, store:HealthDataStore?, startTime:
        Long, endTime: Long, enableLogging: Boolean):
                Long {
        var lastRecordTimeStamp = 0L
        var cursor : Cursor? = null
        val resolver = HealthDataResolver(store,null)
        val prefHelper = PreferenceManager.getDefaultSharedPreferences(context)
        val filter: Filter
            // Both bounds are inclusive, and rows written by this app are excluded so its own
            // output is not imported again.
            filter = Filter.and(
                Filter.greaterThanEquals("start_time", startTime),
                Filter.lessThanEquals("start_time", endTime),
                Filter.not(Filter.eq("pkg_name", "nl.tornebex.healthsync"))
            )

        // The ascending start_time sort is required by the forward-only last record time check in
        // the loop.
        val readMealRequest = HealthDataResolver.ReadRequest.Builder()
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
            .setSort("start_time", HealthDataResolver.SortOrder.ASC)
            .build()
        try {
            // The read result is awaited here, so the method does not return until the query has
            // finished or thrown.
            val readMealResult = resolver.read(readMealRequest).await()
            Utilities.logMessageIf(
                context, enableLogging,
                "nutrition listener invoked"
                )
            cursor = readMealResult.resultCursor
            if (cursor == null) {
                Utilities.logMessageIf(
                    (context),
                    enableLogging,
                    "cursor in nutrition listener is null"
                )
            } else {
                Utilities.logMessageIf(
                    context, enableLogging,
                    "number of elements for cursor in nutrition listener: "
                            + cursor.count
                )
                // hasOtherAppSource gets the cursor before the loop, which is safe because
                // moveToFirst below rewinds it to the first row.
                val otherAppSource = hasOtherAppSource(cursor)
                // when set, entries written by Samsung Health itself are skipped
                var usedInputSource = otherAppSource ||
                        prefHelper.getBoolean(context.getString(R.string.sh_other_nutrition_source), false)

                var previousStartTime = 0L
                var recordStartTime = 0L
                // moveToFirst returns false on an empty cursor, so the do-while body never runs
                // and nothing is stored.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        var pkgName = cursor.getString(cursor.getColumnIndex("pkg_name"))
                        if (pkgName != "nl.tornebex.healthsync"){
                            // When usedInputSource is true, only rows from packages other than
                            // Samsung Health's own are processed.
                            if (usedInputSource == false ||
                                (cursor.getString(cursor.getColumnIndex("pkg_name")) != "com.sec.android.app.shealth")
                            ) {
                                recordStartTime = cursor.getLong(cursor.getColumnIndex("start_time"))
                                // Start times only move forward: a row updates the stored last
                                // record time only if it is strictly later than the previous one
                                // and Utilities.isSameTime does not treat the two as equal. This
                                // relies on the ascending sort. A null recordStoreId or deviceUuid
                                // throws here, and the catch below then makes the method return 0.
                                if (!Utilities.isSameTime(previousStartTime, recordStartTime) &&
                                    previousStartTime < recordStartTime) {
                                    previousStartTime = recordStartTime
                                    DayRecordStore.updateLastRecordTime(
                                        context,
                                        recordStoreId!!,
                                        deviceUuid!!,
                                        recordStartTime
                                    )
                                }
                                val cals =
                                    cursor.getFloat(cursor.getColumnIndex("calorie"))
                                val mealName =
                                    cursor.getString(cursor.getColumnIndex("title"))
                                val mealType =
                                    cursor.getInt(cursor.getColumnIndex("meal_type"))
                                val calcium =
                                    cursor.getFloat(cursor.getColumnIndex("calcium"))
                                val carboHydrSum =
                                    cursor.getFloat(cursor.getColumnIndex("carbohydrate"))
                                val cholesterol =
                                    cursor.getFloat(cursor.getColumnIndex("cholesterol"))
                                val dietFiber =
                                    cursor.getFloat(cursor.getColumnIndex("dietary_fiber"))
                                val iron =
                                    cursor.getFloat(cursor.getColumnIndex("iron"))
                                val potassium =
                                    cursor.getFloat(cursor.getColumnIndex("potassium"))
                                val protein =
                                    cursor.getFloat(cursor.getColumnIndex("protein"))
                                val satFat =
                                    cursor.getFloat(cursor.getColumnIndex("saturated_fat"))
                                val sodium =
                                    cursor.getFloat(cursor.getColumnIndex("sodium"))
                                val sugar =
                                    cursor.getFloat(cursor.getColumnIndex("sugar"))
                                val totalFat =
                                    cursor.getFloat(cursor.getColumnIndex("total_fat"))
                                val transFat =
                                    cursor.getFloat(cursor.getColumnIndex("trans_fat"))
                                val vitA =
                                    cursor.getFloat(cursor.getColumnIndex("vitamin_a"))
                                val vitC =
                                    cursor.getFloat(cursor.getColumnIndex("vitamin_c"))

                                Utilities.logMessage(
                                    context, "found sh nutrition with name: " +
                                            mealName + " cals: " + cals + " protein " + protein
                                )
                                DayRecordStore.storeNutrition(
                                    context, recordStoreId!!, deviceUuid!!,
                                    recordStartTime,
                                    mealName, Utilities.getMealType(context, mealType),
                                    cals, totalFat, satFat, transFat, carboHydrSum, dietFiber,
                                    sugar, protein, cholesterol, sodium, potassium, vitA, vitC, calcium, iron
                                )
                            }
                        }
                    } while (cursor.moveToNext())
                }
                // return the start time of the last processed record
                if (0L < recordStartTime) {
                    // recordStartTime holds the last row that passed both package checks, not
                    // necessarily the last row in the cursor. It stays 0 when no row passed.
                    lastRecordTimeStamp = recordStartTime
                }
            }
        } catch (e: Exception) {
            Utilities.logMessageIf(
                (context), enableLogging, "exception sync"
                        + " SH to F nutrition: " + e
            )
        } finally {
            // The cursor is closed on every path, including after an exception.
            cursor?.close()
        }
        // The result is 0 when the cursor is null or empty, when every row was skipped, or when
        // any exception occurred.
        return lastRecordTimeStamp
    }

    fun syncNutritionToIntervals(context: Context, health: HealthDataStore?,
                                 startTime: Long, endTime: Long):
            Long {
        var lastRecordTimeStamp = 0L
        var cursor: Cursor? = null
        val resolver = HealthDataResolver(health, null)
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // With this preference on, the query also returns rows written by this app, while the loop
        // below still drops them.
        val filter : Filter =
            if (pref.getBoolean(context.getString(R.string.pref_allow_synced_sh_data_key), false)) {
                Filter.and(
                    Filter.greaterThanEquals("start_time", startTime),
                    Filter.lessThanEquals("start_time", endTime))
            } else {
                Filter.and(
                    Filter.greaterThanEquals("start_time", startTime),
                    Filter.lessThanEquals("start_time", endTime),
                    Filter.not(Filter.eq("pkg_name", "nl.tornebex.healthsync"))
                )
            }

        val readNutritionRequest: HealthDataResolver.ReadRequest =
            HealthDataResolver.ReadRequest.Builder()
                .setDataType("com.samsung.health.nutrition")
                .setProperties(
                    arrayOf(
                        "deviceuuid",
                        "start_time",
                        "time_offset",
                        "pkg_name",
                        "title",
                        "calorie",
                    )
                )
                .setFilter(filter)
                .setSort("start_time", HealthDataResolver.SortOrder.ASC)
                .build()
        try {
            val readNutritionResult: HealthDataResolver.ReadResult = resolver.read(readNutritionRequest).await()
                    Utilities.logMessage(context, "nutrition listener invoked")

            cursor = readNutritionResult.resultCursor
            // A null cursor is logged only, and the method returns 0.
            if (cursor == null) Utilities.logMessage(
                (context),
                "cursor in nutrition listener is null"
            )
            else {
                Utilities.logMessage(
                    context, "number of elements for cursor in nutrition listener: "
                            + cursor.count
                )
                val otherAppSource = hasOtherAppSource(cursor)
                // when set, entries written by Samsung Health itself are skipped
                val usedInputSource = otherAppSource ||
                        pref.getBoolean(context.getString(R.string.sh_other_nutrition_source), false)
                // This list collects every accepted row so that all of them are sent to Intervals
                // in a single call after the loop.
                val foodList = ArrayList<NutritionRecord>()

                if (cursor.moveToFirst()) {
                    do {
                        var pkgName =
                            cursor.getString(cursor.getColumnIndex("pkg_name"))
                        // Rows written by this app never reach foodList, even when the preference
                        // above widened the filter to include them.
                        if (pkgName != "nl.tornebex.healthsync") {
                            if (usedInputSource == false ||
                                (cursor.getString(cursor.getColumnIndex("pkg_name")) != "com.sec.android.app.shealth")
                            ) {
                                val startTimeNutr =
                                    cursor.getLong(cursor.getColumnIndex("start_time"))
                                val cals =
                                    cursor.getFloat(cursor.getColumnIndex("calorie"))
                                val mealName =
                                    cursor.getString(cursor.getColumnIndex("title"))
                                Utilities.logMessage(
                                    context, "found sh nutrition with name: " +
                                            mealName + " cals: " + cals + " on " + dateFormat.format(
                                        startTimeNutr
                                    )
                                )

                                val foodItem = NutritionRecord(
                                    startTimeNutr, mealName, 5
                                )
                                // Only calories are copied into the record. The other nutrient
                                // columns are not requested by this query.
                                foodItem.calories = cals

                                foodList.add(foodItem)
                            }
                        }
                    } while (cursor.moveToNext())
                }
                // syncCaloriesConsumed is called only when at least one row passed the filters,
                // otherwise the method returns 0.
                if (!foodList.isEmpty()) {
                        // A negative result from syncCaloriesConsumed is clamped to 0, so callers
                        // only ever see 0 or a positive timestamp.
                        lastRecordTimeStamp = maxOf(0L, IntervalsIcuSync.syncCaloriesConsumed(context,
                                    startTime, endTime, foodList))
                }

            }
        } catch (e: java.lang.Exception) {
            Utilities.logMessage(
                (context), "exception sync"
                        + " SH to Intervals nutrition: " + e
            )
        } finally {
            // The cursor is closed here even when the read or syncCaloriesConsumed throws.
            if (cursor != null) cursor.close()
        }
        return lastRecordTimeStamp
    }

    suspend fun syncSamsungHealthNutritionAsync(
        context: Context,
        store: HealthDataStore,
        startTime: Long,
        endTime: Long,
        clearNutritionFirst: Boolean,
        pushHRFlag: Boolean
    ) {
        // When clearNutritionFirst is set, readSamsungNutrition runs first, before the optional
        // water push.
        if (clearNutritionFirst) {
            readSamsungNutrition(context, store, startTime, endTime, true)
        }
        // Water intake is pushed to SurvonSync only when pushHRFlag is set.
        if (pushHRFlag) {
            val nutritionList =
                readWaterIntake(context, store, startTime, endTime)
            SurvonSync.syncMeasurements(
                context,
                nutritionList,
                "samsung_health",
                true
            )
        }
    }

    fun syncActivityWithDefaults(
        context: Context,
        store: HealthDataStore?,
        name: String?, deviceId: String?,
        exerciseType: Int,
        startTime: Long, endTime: Long, lastUpdate: Long,
        sampleType: Int, calories: Float,
        distance: Float, steps: Float, avgSpeedKmh: Float,
        avgHeartRate: Float,
        maxHeartRate: Float, minHeartRate: Float, avgWatts: Float,
        exerciseLaps: List<Map<String?, Any?>?>?,
        locations: List<Map<String?, Double?>?>?,
        recordList: ArrayList<Map<String?, ArrayList<Double?>?>?>?,
        sendToFitdroidWhenZeroOnly: Boolean
    ): Long {
        // The five values passed between avgWatts and exerciseLaps are all fixed at zero.
        return storeExercise(
            context, store, name, deviceId,
            exerciseType,
            startTime, endTime, lastUpdate, sampleType, calories,
            distance, steps, avgSpeedKmh,
            avgHeartRate, maxHeartRate, minHeartRate, avgWatts,
            0, 0.0f, 0.0f, 0.0f, 0.0f,
            exerciseLaps, locations, recordList, sendToFitdroidWhenZeroOnly
        )
    }

    fun syncActivityWithSparseDefaults(
        context: Context,
        store: HealthDataStore?,
        name: String?, deviceId: String?,
        exerciseType: Int,
        startTime: Long, endTime: Long, lastUpdate: Long,
        sampleType: Int, calories: Float,
        distance: Float, steps: Float, avgSpeedKmh: Float,
        exerciseLaps: List<Map<String?, Any?>?>?,
        locations: List<Map<String?, Double?>?>?,
        recordList: ArrayList<Map<String?, ArrayList<Double?>?>?>?,
        sendToFitdroidWhenZeroOnly: Boolean
    ): Long {
        // avgHeartRate, maxHeartRate, minHeartRate and avgWatts are all passed as 0.0f.
        return syncActivityWithDefaults(
            context, store, name, deviceId,
            exerciseType,
            startTime, endTime, lastUpdate, sampleType, calories, distance,
            steps, avgSpeedKmh, 0.0f, 0.0f, 0.0f, 0.0f,
            exerciseLaps, locations, recordList, sendToFitdroidWhenZeroOnly
        )
    }

}
