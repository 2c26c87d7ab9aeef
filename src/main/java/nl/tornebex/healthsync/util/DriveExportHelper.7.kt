package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import app.health.BodyComposition
import app.health.DistanceRecord2
import healthdata.SleepPeriod
import app.health.SourcedMeasurement
import app.health.StepRecord
import app.health.TimestampedSample
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import nl.tornebex.healthsync.R

/**
 * Each export writes a CSV with a header row to a fixed file name in the cache directory, then
 * passes it to the matching upload call under a readable name. Files of the same kind overwrite
 * each other, and an empty list writes and uploads nothing.
 */
class DriveExportHelper {

    // multiplier for weight values when weight unit setting 2 is selected
    private val weightUnitFactor: Float

    // multiplier for water values when water unit setting 2 is selected
    private val waterUnitFactor: Float

    fun exportWeekSleep(context: Context, endTime: Long, sleepData: List<SleepPeriod>, sourceApp: String) {
        if (sleepData.isNotEmpty()) {

            // SimpleDateFormat is not thread-safe, so each call builds its own formatters. They
            // use the device's default locale and time zone.
            val dateAndTimeFormatter = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")
            val child = "week-sleep-data"
            // The same cache file is reused on every weekly sleep export. printWriter truncates
            // it, so no rows from an earlier export remain.
            val file = File(context.cacheDir, child)
            // use closes and flushes the writer before the upload below reads the file.
            file.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + ","
                        + context.getString(R.string.time_title) + ","
                        + context.getString(R.string.row_duration_in_seconds)+ ","
                        + context.getString(R.string.row_sleep_stage)
                )
                sleepData.forEach {
                    val sleepStages = it.sleepStages
                    // A period whose stages are null adds no rows. If every period has null
                    // stages, the file holds only the header and is still uploaded, because the
                    // emptiness check is on periods, not stages.
                    sleepStages?.forEach { item ->
                        out.println(
                            dateAndTimeFormatter.format(item.startTime) + ","
                            + timeFormatter.format(item.startTime) + ","
                            + ((item.endTime - item.startTime) / 1000) + ","
                            + item.level
                        )
                    }
                }
            }
            // Create file name
            val endTimeCalendar = Calendar.getInstance()
            endTimeCalendar.timeInMillis = endTime
            // Week numbering follows the default locale's first day of week and minimal days in
            // first week. For week 5 the name part is "5-" followed by the four-digit year of
            // endTime.
            val weekOfYear = endTimeCalendar.get(Calendar.WEEK_OF_YEAR)
            val yearFormatter = SimpleDateFormat("yyyy")
            val endTimeString = weekOfYear.toString() +  "-" + yearFormatter.format(endTime)
            val filename = context.getString(R.string.label_sleep_checkbox) + " " +
                endTimeString + getSourceLabel(sourceApp) + ".csv"

            // The Drive file name comes from the label, period and source, not from the cache file
            // name.
            uploadSleepFile(context, file, filename)
        }
    }

    fun exportDayRespiration(context: Context, endTime: Long, respData: List<DistanceRecord2>, sourceApp: String) {
        if (respData.isNotEmpty()) {
            val dateFormatter = SimpleDateFormat("yyy.MM.dd")
            val dateAndTimeFormatter = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")
            val child = "respiration-day-data"
            val file = File(context.cacheDir, child)
            file.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + ","
                        + context.getString(R.string.time_title) + ","
                        + context.getString(R.string.row_respiration_rate)
                )
                respData.forEach {
                    out.println(
                        dateAndTimeFormatter.format(it.timestamp) + ","
                            + timeFormatter.format(it.timestamp) + ","
                            + it.distance
                    )
                }
            }
            // Create file name
            val endTimeString = dateFormatter.format(endTime)
            val filename = context.getString(R.string.label_respiration_checkbox) + " " +
                endTimeString + getSourceLabel(sourceApp) + ".csv"
            uploadRespirationFile(context, file, filename)
        }
    }

    fun exportWeekSteps(context: Context, endTime: Long, data: List<StepRecord>, sourceApp: String) {
        if (data.isNotEmpty()) {
            val dateAndTimeFormatter = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")
            val endTimeCalendar = Calendar.getInstance()
            endTimeCalendar.timeInMillis = endTime
            val weekOfYear = endTimeCalendar.get(Calendar.WEEK_OF_YEAR)
            val yearFormatter = SimpleDateFormat("yyyy")
            // The file name part is built before the file is written; it depends only on endTime,
            // not on the data.
            val endTimeString = weekOfYear.toString() +  "-" + yearFormatter.format(endTime)

            val child = "step-week-data"
            val file = File(context.cacheDir, child)
            file.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + ","
                        + context.getString(R.string.time_title) + ","
                        + context.getString(R.string.row_steps)
                )
                data.forEach {
                    out.println(
                        dateAndTimeFormatter.format(it.timestamp) + ","
                            + timeFormatter.format(it.timestamp) + ","
                            + it.steps
                    )
                }
            }
            // Create file name
            val filename = context.getString(R.string.label_steps_neutral_checkbox) + " " +
                   endTimeString + getSourceLabel(sourceApp) + ".csv"
            Utilities.log2(context, "write week step data to file in gdrive: $filename")
            uploadStepFile(context, file, filename)

        }
        else {
            // Only the weekly step export logs an empty list; the daily one returns silently.
            Utilities.logInfo(context, "gdrive empty week step data")
        }
    }

    fun exportDaySleep(context: Context, endTime: Long, sleepData: List<SleepPeriod>, sourceApp: String) {
        if (sleepData.isNotEmpty()) {

            val dateAndTimeFormatter = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")
            val child = "day-sleep-data"
            val file = File(context.cacheDir, child)
            file.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + ","
                        + context.getString(R.string.time_title) + ","
                        + context.getString(R.string.row_duration_in_seconds)+ ","
                        + context.getString(R.string.row_sleep_stage)
                )
                sleepData.forEach {
                    val sleepStages = it.sleepStages
                    sleepStages?.forEach { item ->
                        out.println(
                            dateAndTimeFormatter.format(item.startTime) + ","
                                    + timeFormatter.format(item.startTime) + ","
                                    + ((item.endTime - item.startTime) / 1000) + ","
                                    + item.level
                        )
                    }
                }
            }
            // Create file name
            val endTimeString = dateAndTimeFormatter.format(endTime)
            val filename = context.getString(R.string.label_sleep_checkbox) + " " +
                endTimeString + getSourceLabel(sourceApp) + ".csv"
            uploadSleepFile(context, file, filename)
        }
    }

    fun exportWeekVo2Max(context: Context, endTime: Long, data: List<TimestampedSample>, sourceApp: String) {
        if (data.isNotEmpty()) {
            val dateAndTimeFormatter = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")
            val endTimeCalendar = Calendar.getInstance()
            endTimeCalendar.timeInMillis = endTime
            val weekOfYear = endTimeCalendar.get(Calendar.WEEK_OF_YEAR)
            val yearFormatter = SimpleDateFormat("yyyy")
            val endTimeString = weekOfYear.toString() +  "-" + yearFormatter.format(endTime)

            val child = "vo2max-week-data"
            val file = File(context.cacheDir, child)
            file.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + ","
                        + context.getString(R.string.time_title) + ","
                        + context.getString(R.string.vo2max)
                )
                data.forEach {
                    out.println(
                        dateAndTimeFormatter.format(it.timestamp) + ","
                            + timeFormatter.format(it.timestamp) + ","
                            + it.value
                    )
                }
            }
            // Create file name
            val filename = context.getString(R.string.vo2max) + " " +
                    endTimeString + getSourceLabel(sourceApp) + ".csv"
            Utilities.log2(context, "write week vo2max data to file in gdrive: $filename")
            uploadVo2maxFile(context, file, filename)

        }
        else {
            Utilities.logInfo(context, "gdrive empty week vo2max data")
        }
    }

    fun exportDaySteps(context: Context, endTime: Long, data: List<StepRecord>, sourceApp: String) {
        if (data.isNotEmpty()) {
            val dateFormatter = SimpleDateFormat("yyy.MM.dd")
            val dateAndTimeFormatter = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")
            val child = "steps-day-data"
            val file = File(context.cacheDir, child)
            file.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + ","
                        + context.getString(R.string.time_title) + ","
                        + context.getString(R.string.row_steps)
                )
                data.forEach {
                    out.println(
                        dateAndTimeFormatter.format(it.timestamp) + ","
                            + timeFormatter.format(it.timestamp) + ","
                            + it.steps
                    )
                }
            }
            // Create file name
            val endTimeString = dateFormatter.format(endTime)
            val filename = context.getString(R.string.label_steps_neutral_checkbox) + " "+
                    endTimeString + getSourceLabel(sourceApp) + ".csv"
            Utilities.log2(context, "write day step data to file in gdrive: $filename")
            uploadStepFile(context, file, filename)
        }
    }

    fun exportWeekWater(context: Context, endTime: Long, data: List<SourcedMeasurement>, sourceApp: String) {

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val waterUnitOfMeasureString = sharedPreferences.getString(
            context.getString(R.string.pref_unit_of_measure_water_key),
            context.getString(R.string.pref_unit_of_measure_water_intake_default)
        )
        // toInt throws NumberFormatException if the stored preference is not an integer string.
        // This runs even when data is empty, because the preference is read before the emptiness
        // check.
        val waterUnitOfMeasureCode = waterUnitOfMeasureString?.toInt()
        // Only code 2 rescales values; any other code, or a missing one, writes them unchanged.
        // With factor f, a stored value v is written as v * f.
        val waterFactor = if(waterUnitOfMeasureCode != null && waterUnitOfMeasureCode == 2) waterUnitFactor else 1.0F

        // The factor is applied per row below; timestamps are never scaled.
        if (data.isNotEmpty()) {
            val dateAndTimeFormatter = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")

            val child = "water-week-data"
            val file = File(context.cacheDir, child)

            val endTimeCalendar = Calendar.getInstance()
            endTimeCalendar.timeInMillis = endTime
            val weekOfYear = endTimeCalendar.get(Calendar.WEEK_OF_YEAR)
            val yearFormatter = SimpleDateFormat("yyyy")
            val endTimeString = weekOfYear.toString() +  "-" + yearFormatter.format(endTime)

            file.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + ","
                        + context.getString(R.string.time_title) + ","
                        + context.getString(R.string.row_water_intake_rate)
                )
                // The scaled value is written as a plain number without quotes, unlike the weight
                // export.
                data.forEach {
                    out.println(
                        dateAndTimeFormatter.format(it.timestamp) + ","
                            + timeFormatter.format(it.timestamp) + ","
                            + it.value * waterFactor
                    )
                }
            }
            // Create file name
            val filename = context.getString(R.string.label_water_checkbox) +" "+ endTimeString +
                getSourceLabel(sourceApp) + ".csv"
            uploadWaterFile(context, file, filename)
        }
        else {
            Utilities.logInfo(context, "gdrive empty week water data")
        }
    }

    fun exportDayVo2Max(context: Context, endTime: Long, data: List<TimestampedSample>, sourceApp: String) {
        if (data.isNotEmpty()) {
            val dateFormatter = SimpleDateFormat("yyy.MM.dd")
            val dateAndTimeFormatter = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")
            val child = "vo2max-day-data"
            val file = File(context.cacheDir, child)
            file.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + ","
                        + context.getString(R.string.time_title) + ","
                        + context.getString(R.string.vo2max)
                )
                data.forEach {
                    out.println(
                        dateAndTimeFormatter.format(it.timestamp) + ","
                            + timeFormatter.format(it.timestamp) + ","
                            + it.value
                    )
                }
            }
            // Create file name
            val endTimeString = dateFormatter.format(endTime)
            val filename = context.getString(R.string.vo2max) + " "+
                    endTimeString + getSourceLabel(sourceApp) + ".csv"
            uploadVo2maxFile(context, file, filename)
        }
    }

    fun exportWeekWeight(context: Context, endTime: Long, data: List<BodyComposition>, sourceApp: String) {

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val weightUnitOfMeasureString = sharedPreferences.getString(
            context.getString(R.string.pref_unit_of_measure_weight_key),
            context.getString(R.string.pref_unit_of_measure_weight_default)
        )
        val weightUnitOfMeasureCode = weightUnitOfMeasureString?.toInt()
        // The factor applies only to the mass columns: weight, body fat mass, fat-free mass and
        // skeletal muscle mass. Percentages and the remaining fields are written as stored.
        val weightFactor = if(weightUnitOfMeasureCode != null && weightUnitOfMeasureCode == 2) weightUnitFactor else 1.0F

        if (data.isNotEmpty()) {
            val dateAndTimeFormatter = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")
            val endTimeCalendar = Calendar.getInstance()
            endTimeCalendar.timeInMillis = endTime
            val weekOfYear = endTimeCalendar.get(Calendar.WEEK_OF_YEAR)
            val yearFormatter = SimpleDateFormat("yyyy")
            val endTimeString = weekOfYear.toString() +  "-" + yearFormatter.format(endTime)

            val child = "weight-week-data"
            val file = File(context.cacheDir, child)
            file.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + ","
                        + context.getString(R.string.time_title) + ","
                        + context.getString(R.string.row_weight) + ","
                        + context.getString(R.string.row_body_fat) + ","
                        + context.getString(R.string.row_body_fat_mass) + ","
                        + context.getString(R.string.row_fat_free_perc) + ","
                        + context.getString(R.string.row_fat_free_mass) + ","
                        + context.getString(R.string.row_skeletal_muscle_perc) + ","
                        + context.getString(R.string.row_skeletal_muscle_mass) + ","
                        + context.getString(R.string.row_muscle_mass_perc) + ","
                        + context.getString(R.string.row_muscle_mass) + ","
                        + context.getString(R.string.bone_mass) + ","
                        + context.getString(R.string.row_body_water) + ","
                        + context.getString(R.string.row_base_metabolic_rate)
                )
                data.forEach {
                    // Every value after the time column is wrapped in double quotes, so a comma
                    // inside a value cannot shift the columns.
                    val output = (dateAndTimeFormatter.format(it.timestamp) + ","
                        + timeFormatter.format(it.timestamp) + ","
                        + "\"${it.weight * weightFactor}\","
                        + "\"${it.bodyFatPerc}\","
                        + "\"${it.bodyFatMass * weightFactor}\","
                        + "\"${it.fatFreePerc}\","
                        + "\"${it.fatFreeMass * weightFactor}\","
                        + "\"${it.skeletalMusclePerc}\","
                        + "\"${it.skeletalMuscleMass * weightFactor}\","
                        + "\"${it.muscleMassPerc}\","
                        + "\"${it.proteinPerc}\","
                        + "\"${it.visceralFatIndex}\","
                        + "\"${it.bodyWater}\","
                        + "\"${it.bmr}\"")
                    out.println(output)
                }
            }
            // Create file name
            val filename = context.getString(R.string.label_weight_only_checkbox) +" "+ endTimeString +
                getSourceLabel(sourceApp) + ".csv"
            Utilities.log2(context, "write week weight data to file in gdrive: $filename")
            // The CSV is uploaded before the FIT file is written. A failure while writing the FIT
            // file leaves the CSV upload already done.
            uploadWeightFile(context, file, filename)

            // Also export FIT file
            val fitFilename = context.getString(R.string.label_weight_only_checkbox) +" "+ endTimeString +
                getSourceLabel(sourceApp) + ".fit"
            // The FIT data uses its own cache file, so writing it cannot overwrite the CSV in
            // "weight-week-data".
            val fitChild = "weight-week-data-fit"
            val fitFile = File(context.cacheDir, fitChild)
            // The FIT file is built from the same list as the CSV but without weightFactor here,
            // so the unit setting does not reach this call.
            FitExporter.writeWeightFit(context, fitFile,  data)
            // Both weight files go through the same upload call, distinguished only by their
            // ".csv" or ".fit" file names.
            uploadWeightFile(context, fitFile, fitFilename)
        }
        else {
            Utilities.logInfo(context, "gdrive empty week weight data")
        }
    }

}
