package nl.tornebex.healthsync.util

import android.content.Context
import android.database.Cursor
import androidx.preference.PreferenceManager
import app.health.NutritionRecord
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.text.DateFormat
import java.util.Locale
import nl.tornebex.healthsync.R

// Syncs Samsung Health nutrition and heart rate data, and deletes all Samsung Health data synced by this app.
// Declared elsewhere in this object:
//   suspend fun readWaterIntake(context: Context, store: HealthDataStore, startTime: Long, endTime: Long): List
//   fun hasOtherAppSource(cursor: Cursor): Boolean
//   fun mapExerciseCategory(code: Int): Int
//   fun readHeartRates(context: Context, store: HealthDataStore, startTime: Long, endTime: Long): List
//   fun syncNutrition(context: Context, store: HealthDataStore, startTime: Long, endTime: Long, clearFirst: Boolean): Long
object SamsungHealthSync {

    private var dateFormat: DateFormat =
        DateFormat.getDateTimeInstance(
            DateFormat.SHORT,
            DateFormat.LONG,
            Locale.ENGLISH
        )

    // Optionally syncs nutrition first, then writes the summed water intake
    suspend fun syncNutritionSummary(
        context: Context,
        mHealthDataStore: HealthDataStore,
        startTime: Long,
        endTime: Long,
        hadlePartialData: Boolean,
        samsungHealthSyncNutrition: Boolean
    ) {
        // The nutrition sync with `clearFirst` set runs whenever partial data is handled, even if
        // nutrition syncing is off. Its returned time is not used.
        if (hadlePartialData)
            syncNutrition(context, mHealthDataStore, startTime, endTime, true)
        // When nutrition sync is off, no water intake is written.
        if (!samsungHealthSyncNutrition)
            return

        // Water entries are summed into one value for the whole `startTime`..`endTime` range.
        val waters = readWaterIntake(context, mHealthDataStore, startTime, endTime)
        var count = 0.0
        for (w in waters)
            count += w.value
        // The sum is truncated, not rounded. For example, 250.5 + 300.7 = 551.2 is written as 551.
        // With no water entries, 0 is written for `startTime`.
        ActivityWriter.writeWaterIntake(context, startTime, count.toInt())
    }

    /**
     * Reads nutrition records in the range and writes each eligible one through `SurvonSync`.
     * Returns the start time of the last written record, or 0.
     */
    fun readSamsungNutrition(
        context: Context,
        mHealthDataStore: HealthDataStore,
        startTime: Long,
        endTime: Long,
        samsungHealthSyncNutrition: Boolean
    ): Long {
        // A return value of 0 means no record was written, or the read failed before any row was
        // written.
        var lastSyncTime: Long = 0
        // Only rows with `start_time` between `startTime` and `endTime` (both inclusive) that were
        // not created by this package are read.
        var createdByMe = HealthDataResolver.Filter.eq("pkg_name", "nl.tornebex.healthsync")
        val notFromMe = HealthDataResolver.Filter.not(createdByMe)
        val startFilter = HealthDataResolver.Filter.greaterThanEquals("start_time", startTime)
        val endFilter = HealthDataResolver.Filter.lessThanEquals("start_time", endTime)
        val filter = HealthDataResolver.Filter.and(startFilter, endFilter, notFromMe)
        // The resolver is created with a null handler.
        val mResolver = HealthDataResolver(mHealthDataStore, null)

        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(context)
        // Create a HealthDataResolver.ReadRequest that queries nutrition records.
        val readRequest =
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
            // Waits for the read result. A failure here or while walking the cursor is caught
            // below, logged, and the method then returns normally.
            val readResult = mResolver.read(readRequest).await()
            Utilities.logMessage(context, "nutrition listener invoked")
            var resultCursor: Cursor? = null
            try {
                resultCursor = readResult.resultCursor
                if (resultCursor == null) {
                    Utilities.logMessage(context, "cursor in nutrition listener is null")
                } else {
                    Utilities.logMessage(
                        context,
                        "number of elements for cursor in nutrition listener: " + resultCursor.count
                    )

                    // when another nutrition source is active, records written by Samsung Health itself are skipped
                    val possibleCircular = hasOtherAppSource(resultCursor) ||
                        sharedPref.getBoolean(context.getString(R.string.sh_other_nutrition_source), false)
                    // Holds the start time of the most recently written row. It is not reset for
                    // skipped rows.
                    var recordStartTime: Long = 0
                    var hasRecord = resultCursor.moveToFirst()
                    while (hasRecord) {
                        // Rows from this app's own package are never written back, so its own
                        // output is not re-imported. This holds even if the query filter changes.
                        if (resultCursor.getString(resultCursor.getColumnIndex("pkg_name")) != "nl.tornebex.healthsync") {
                            // When another nutrition source is active (`possibleCircular`), rows
                            // whose package is the Samsung Health app are skipped, so only
                            // third-party rows pass.
                            if (!possibleCircular || resultCursor.getString(resultCursor.getColumnIndex("pkg_name")) != "com.sec.android.app.shealth") {
                                recordStartTime = resultCursor.getLong(resultCursor.getColumnIndex("start_time"))
                                val nutritionName = resultCursor.getString(resultCursor.getColumnIndex("title"))
                                val mealType = resultCursor.getInt(resultCursor.getColumnIndex("meal_type"))
                                val sugar = resultCursor.getFloat(resultCursor.getColumnIndex("sugar"))
                                val cholest = resultCursor.getFloat(resultCursor.getColumnIndex("cholesterol"))
                                val cals = resultCursor.getFloat(resultCursor.getColumnIndex("calorie"))
                                val protein = resultCursor.getFloat(resultCursor.getColumnIndex("protein"))
                                val fat = resultCursor.getFloat(resultCursor.getColumnIndex("total_fat"))
                                val saturatedFat = resultCursor.getFloat(resultCursor.getColumnIndex("saturated_fat"))
                                val carbs = resultCursor.getFloat(resultCursor.getColumnIndex("carbohydrate"))
                                val sodium = resultCursor.getFloat(resultCursor.getColumnIndex("sodium"))
                                val potassium = resultCursor.getFloat(resultCursor.getColumnIndex("potassium"))
                                val vitA = resultCursor.getFloat(resultCursor.getColumnIndex("vitamin_a"))
                                val vitC = resultCursor.getFloat(resultCursor.getColumnIndex("vitamin_c"))
                                val ca = resultCursor.getFloat(resultCursor.getColumnIndex("calcium"))
                                val iron = resultCursor.getFloat(resultCursor.getColumnIndex("iron"))
                                Utilities.logMessage(
                                    context,
                                    "found sh nutrition with name: $nutritionName cals: $cals protein $protein"
                                )
                                // The record id is the start time as text, so two meals with the
                                // same start time get the same id.
                                val mealRecord = NutritionRecord(
                                    recordStartTime,
                                    recordStartTime.toString(),
                                    mapExerciseCategory(mealType)
                                )
                                mealRecord.setFat(fat)
                                mealRecord.setProtein(protein)
                                mealRecord.setCarbohydrates(carbs)
                                mealRecord.setSaturatedFat(saturatedFat)
                                mealRecord.setPotassium(potassium)
                                mealRecord.setCholesterol(cholest)
                                mealRecord.setCalcium(ca)
                                mealRecord.setSodium(sodium)
                                mealRecord.setSugar(sugar)
                                mealRecord.setVitaminA(vitA)
                                mealRecord.setVitaminD(vitC)
                                mealRecord.setIron(iron)

                                SurvonSync.writeNutrition(
                                    context,
                                    mealRecord,
                                    "samsung_health",
                                    samsungHealthSyncNutrition
                                )
                            }
                        }
                        // Advancing happens before the time update, so the last row's start time
                        // is still recorded after `moveToNext` returns false.
                        hasRecord = resultCursor.moveToNext()
                        // `recordStartTime` is only updated for rows that are written, so skipped
                        // rows keep the previous value. Rows are sorted by `start_time` ascending,
                        // so `lastSyncTime` ends as the start time of the latest written row. It
                        // stays 0 when nothing was written.
                        if (lastSyncTime < recordStartTime)
                            lastSyncTime = recordStartTime
                    }
                }
            } finally {
                // The cursor is closed even when reading a column throws. It may be null when the
                // result had no cursor.
                resultCursor?.close()
            }
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception sync SH to F nutrition: $e")
        }
        // On an exception the loop stops and the time reached so far is returned, not 0. With rows
        // at 1000, 2000 and a failure at the third, the result is 2000.
        return lastSyncTime
    }

    /**
     * Deletes weight, steps, exercise, sleep stages, sleep, heart rate, nutrition, blood glucose,
     * blood pressure, oxygen saturation and water intake, in that order. No request carries a
     * filter, so every record of each type the resolver allows is removed. Returns true only if
     * every step either succeeded or hit a `SecurityException`.
     */
    fun deleteAllSamsungHealthData(context: Context, mHealthDataStore: HealthDataStore): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        with(sharedPref.edit()) {
            // The delete-all flag is cleared and committed before any deletion runs. It stays
            // false whether or not the deletions below succeed.
            putBoolean(context.getString(R.string.samsung_health_delete_all_synced_data), false)
            commit()
        }
        val mResolver = HealthDataResolver(mHealthDataStore, null)

        // delete weights
        var request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.weight")
                .build()
        try {
            // `deleteResult.count` is logged only on success. On failure the whole result object
            // is logged instead.
            var deleteResult = mResolver.delete(request).await()
            // Only status 1 counts as success. Any other status or a general exception returns
            // false at once, and the types after this one are left untouched.
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted weights, number of weights: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete weights, number of weights:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            // A missing permission for one type is logged and does not stop deletion of the
            // remaining types.
            Utilities.logMessage(context, "security exception when deleting weights: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting weights: $e")
            return false
        }

        // delete steps
        HealthDataResolver.Filter.eq("pkg_name", context.packageName)
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.step_count")
                .build()
        try {
            // This request has no package filter, so step records from every source that the
            // resolver permits are deleted.
            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted steps, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete steps, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            // As with weights, a `SecurityException` here is logged and deletion continues with
            // exercise.
            Utilities.logMessage(context, "security exception when deleting steps: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting steps: $e")
            return false
        }

        // delete exercise
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.exercise")
                .build()
        try {
            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted exercise, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete exercise, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            Utilities.logMessage(context, "security exception when deleting exercise: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting exercise: $e")
            return false
        }

        // delete sleep stages
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.sleep_stage")
                .build()
        try {
            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted sleep stage, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete sleep stage, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            Utilities.logMessage(context, "security exception when deleting sleep stage: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting sleep stage: $e")
            return false
        }

        // delete sleep entries
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.sleep")
                .build()
        try {
            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted sleep, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete sleep, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            Utilities.logMessage(context, "security exception when deleting sleep: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting sleep: $e")
            return false
        }

        // delete hr
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.heart_rate")
                .build()
        try {
            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted hr, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete hr, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            Utilities.logMessage(context, "security exception when deleting hr: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting hr: $e")
            return false
        }
        // delete food
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.nutrition")
                .build()
        try {

            // Deletes all nutrition records the resolver allows, including ones
            // `readSamsungNutrition` would import.
            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted food, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete food, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            Utilities.logMessage(context, "security exception when deleting food: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting food: $e")
            return false
        }

        // delete blood glucose
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.blood_glucose")
                .build()
        try {
            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted blood glucose, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete blood glucose, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            Utilities.logMessage(context, "security exception when deleting blood glucose: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting blood glucose: $e")
            return false
        }

        // delete blood pressure
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.blood_pressure")
                .build()
        try {

            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted blood pressure, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete blood pressure, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            Utilities.logMessage(context, "security exception when deleting blood pressure: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting blood pressure: $e")
            return false
        }

        // delete oxygen saturation
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.oxygen_saturation")
                .build()
        try {

            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted ox, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete ox, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            Utilities.logMessage(context, "security exception when deleting ox: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting ox: $e")
            return false
        }

        // delete water intake
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.water_intake")
                .build()
        try {
            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted water, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete water, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            Utilities.logMessage(context, "security exception when deleting water: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting water: $e")
            return false
        }

        // Reached only when no step returned false.
        return true
    }

    /**
     * Heart rates are read and written only when the sync direction setting for heart rate equals
     * "SURVONMD". Otherwise nothing is read.
     */
    fun syncHeartRateData(context: Context, mHealthDataStore: HealthDataStore, startTime: Long, endTime: Long) {
        if (SyncSettings.hasSyncDirection(
                context,
                "heart_rate_sync_direction",
                "SURVONMD"
            )
        ) {
            // Both ends of the range are passed through unchanged to `readHeartRates`.
            val hrs = readHeartRates(context, mHealthDataStore, startTime, endTime)
            SurvonSync.writeHeartRates(
                context,
                hrs,
                "samsung_health", true
            )
        }
    }
}
