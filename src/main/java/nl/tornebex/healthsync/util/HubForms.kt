package nl.tornebex.healthsync.util

import android.content.Context
import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.BodyComposition
import app.health.HeartRateData
import app.health.IntervalRecord
import app.health.StepRecord
import nl.tornebex.healthsync.data.LiveData
import nl.tornebex.healthsync.data.LocationData

/*
 * Small forms of the destination writers that SamsungHealthSync calls and that other branches are bringing
 * into the build (DiabetesMSync, CorosSync, FatSecretClient: the source clients). Each has only the members
 * that SamsungHealthSync calls, with the shapes it calls them with. Until the real class is in the build a
 * call is logged and reports that nothing was written. When the real class comes in, its form here goes.
 */

private fun notYet(context: Context, what: String) = Utilities.log(context, "$what: not in this build yet")

object DiabetesMSync {
    fun pushBloodSugarData(context: Context, entryList: List<BloodSugarData>?) = notYet(context, "DiabetesM glucose")
}

object FatSecretClient {
    fun migrateCredentials(context: Context) = notYet(context, "FatSecret credentials")
    fun syncWeightEntry(context: Context, fstoken: String?, secret: String?, weight: Float, height: Float, timestamp: Long): Boolean { notYet(context, "FatSecret weight"); return false }
}

object CorosSync {
    fun uploadLegacyActivities(context: Context, i: Int, startTime: LongArray, endTime: LongArray, exerciseType: IntArray,
                               count: IntArray, countType: IntArray, duration: LongArray, minHR: IntArray, meanHR: IntArray,
                               maxHR: IntArray, calorie: FloatArray, distance: FloatArray, meanSpeed: FloatArray,
                               maxSpeed: FloatArray, meanCadence: FloatArray, maxCadence: FloatArray, meanRPM: FloatArray,
                               liveDataListArray: Array<List<LiveData>>, locationDataListArray: Array<List<LocationData>>): Long {
        notYet(context, "Coros activities"); return 0L
    }
}

object SchrittmeisterClient {
    fun syncStepData(context: Context, startTime: Long, records: List<StepRecord>) = notYet(context, "Schrittmeister steps")
}

/*
 * Small forms of the lead's classes (DriveExportHelper, HealthCsvExporter, GoogleFitReader),
 * with the members SamsungHealthSync calls, until they come in on main.
 */
object GoogleFitReader {
    fun syncSamsungHealthActivities(context: Context, skipIfNoIntensity: Boolean, noOfEntries: Int, startTime: LongArray, endTime: LongArray,
                                    exerciseType: IntArray, count: IntArray, countType: IntArray, duration: LongArray, minHR: IntArray,
                                    meanHR: IntArray, maxHR: IntArray, calorie: FloatArray, distance: FloatArray, meanSpeed: FloatArray,
                                    maxSpeed: FloatArray, meanCadence: FloatArray, maxCadence: FloatArray, meanRPM: FloatArray,
                                    liveDataListArray: Array<List<LiveData>>, locationDataListArray: Array<List<LocationData>>): Long {
        notYet(context, "exercise export"); return 0L
    }
}

class DriveExportHelper {
    fun exportSamsungHealthExercises(context: Context, hasError: Boolean, numberOfExercises: Int, startTime: LongArray, endTime: LongArray,
                                     exerciseType: IntArray, count: IntArray, countType: IntArray, duration: LongArray, minHR: IntArray,
                                     meanHR: IntArray, maxHR: IntArray, calorie: FloatArray, distance: FloatArray, meanSpeed: FloatArray,
                                     maxSpeed: FloatArray, meanCadence: FloatArray, maxCadence: FloatArray, meanRPM: FloatArray,
                                     liveDataListArray: Array<List<LiveData>>, locationDataListArray: Array<List<LocationData>>): Long {
        notYet(context, "Drive exercises"); return 0L
    }
    fun exportHeartRateDay(context: Context, time: Long, data: List<HeartRateData>, sourceApp: String) = notYet(context, "Drive heart rate")
    fun exportHeartRateWeek(context: Context, time: Long, data: List<HeartRateData>, sourceApp: String) = notYet(context, "Drive heart rate")
    fun writeHeartRateMonthData(context: Context, time: Long, data: List<HeartRateData>, sourceApp: String) = notYet(context, "Drive heart rate")
    fun writeOsDayCsv(context: Context, time: Long, data: List<IntervalRecord>, sourceApp: String) = notYet(context, "Drive oxygen")
    fun writeWeekOsCsv(context: Context, time: Long, data: List<IntervalRecord>, sourceApp: String) = notYet(context, "Drive oxygen")
    fun exportMonthOs(context: Context, time: Long, data: List<IntervalRecord>, sourceApp: String) = notYet(context, "Drive oxygen")
    fun exportDaySteps(context: Context, time: Long, data: List<StepRecord>, sourceApp: String) = notYet(context, "Drive steps")
    fun exportWeekSteps(context: Context, time: Long, data: List<StepRecord>, sourceApp: String) = notYet(context, "Drive steps")
    fun exportMonthSteps(context: Context, time: Long, data: List<StepRecord>, sourceApp: String) = notYet(context, "Drive steps")
    fun writeWeightDayData(context: Context, time: Long, data: List<BodyComposition>, sourceApp: String) = notYet(context, "Drive weight")
    fun exportWeekWeight(context: Context, time: Long, data: List<BodyComposition>, sourceApp: String) = notYet(context, "Drive weight")
    fun exportMonthWeight(context: Context, time: Long, data: List<BodyComposition>, sourceApp: String) = notYet(context, "Drive weight")
    fun exportBloodPressureDay(context: Context, time: Long, data: List<BloodPressure>, sourceApp: String) = notYet(context, "Drive blood pressure")
    fun exportBloodPressureWeekData(context: Context, time: Long, data: List<BloodPressure>, sourceApp: String) = notYet(context, "Drive blood pressure")
    fun writeBloodPressureMonthData(context: Context, time: Long, data: List<BloodPressure>, sourceApp: String) = notYet(context, "Drive blood pressure")
}

class HealthCsvExporter {
    fun exportDayHeartRate(context: Context, time: Long, data: List<HeartRateData>, sourceApp: String) = notYet(context, "Huawei Drive heart rate")
    fun exportWeekHeartRate(context: Context, time: Long, data: List<HeartRateData>, sourceApp: String) = notYet(context, "Huawei Drive heart rate")
    fun exportMonthHeartRate(context: Context, time: Long, data: List<HeartRateData>, sourceApp: String) = notYet(context, "Huawei Drive heart rate")
    fun exportDayOxygenSaturation(context: Context, time: Long, data: List<IntervalRecord>, sourceApp: String) = notYet(context, "Huawei Drive oxygen")
    fun exportWeekOxygenSaturation(context: Context, time: Long, data: List<IntervalRecord>, sourceApp: String) = notYet(context, "Huawei Drive oxygen")
    fun exportMonthOxygenSaturation(context: Context, time: Long, data: List<IntervalRecord>, sourceApp: String) = notYet(context, "Huawei Drive oxygen")
    fun exportDaySteps(context: Context, time: Long, data: List<StepRecord>, sourceApp: String) = notYet(context, "Huawei Drive steps")
    fun exportWeekSteps(context: Context, time: Long, data: List<StepRecord>, sourceApp: String) = notYet(context, "Huawei Drive steps")
    fun exportMonthSteps(context: Context, time: Long, data: List<StepRecord>, sourceApp: String) = notYet(context, "Huawei Drive steps")
    fun exportDayWeight(context: Context, time: Long, data: List<BodyComposition>, sourceApp: String) = notYet(context, "Huawei Drive weight")
    fun exportWeekWeight(context: Context, time: Long, data: List<BodyComposition>, sourceApp: String) = notYet(context, "Huawei Drive weight")
    fun exportMonthWeight(context: Context, time: Long, data: List<BodyComposition>, sourceApp: String) = notYet(context, "Huawei Drive weight")
    fun exportDayBloodPressure(context: Context, time: Long, data: List<BloodPressure>, sourceApp: String) = notYet(context, "Huawei Drive blood pressure")
    fun exportWeekBloodPressure(context: Context, time: Long, data: List<BloodPressure>, sourceApp: String) = notYet(context, "Huawei Drive blood pressure")
    fun exportMonthBloodPressure(context: Context, time: Long, data: List<BloodPressure>, sourceApp: String) = notYet(context, "Huawei Drive blood pressure")
}
