package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import app.health.BodyComposition
import app.health.DistanceRecord2
import app.health.IntervalRecord
import health.RestingHeartRateData
import app.health.SleepSession
import app.health.SourcedMeasurement
import app.health.StepRecord
import app.health.TimestampedSample
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.text.SimpleDateFormat
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.TemperatureData

// Writes each kind of health data for a period to a CSV file in the cache folder and uploads it to Drive.
// It also creates the sleep folder.
object DriveExportHelper {

    /**
     * Multiplier from kilograms to pounds, used only when the weight unit preference is 2.
     */
    private val kgToPounds = 2.20462262f
    /**
     * Multiplier from millilitres to fluid ounces, used only when the water unit preference is 2.
     */
    private val mlToFluidOunces = 0.033814f

// ===== OS Period Data ==================

    fun exportOsPeriodCsv(context: Context, startTime: Long, endTime: Long, osList: List<IntervalRecord>, sourceApp: String) {

        // An empty list creates no file and no upload, and only logs.
        if (osList.isNotEmpty()) {

            // The formatters are created per call because SimpleDateFormat is not thread-safe.
            // They use the device default time zone and locale. The first column carries date and
            // time and the second repeats the time.
            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyy.MM.dd")

            val dataFile = File(context.cacheDir, "os-period-data")

            // FileOutputStream truncates the fixed cache file, so each call replaces the previous
            // export of this kind. The use block closes and flushes the writer before the upload
            // below reads the file. PrintWriter does not throw on write errors.
            PrintWriter(FileOutputStream(dataFile).bufferedWriter()).use { writer ->

                writer.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_os))

                // One row per record, in list order. No sorting or de-duplication happens here.
                osList.forEach {
                    writer.println(
                        dateTimeFormat.format(it.startTime) + "," +
                                timeFormat.format(it.startTime) + "," + it.value
                    )
                }
            }

            // Subtracting one second makes the name show the last day inside the period, assuming
            // endTime is exclusive. An endTime exactly at midnight then prints the previous day,
            // not the day that only begins at endTime.
            val destFileName = "${context.getString(R.string.label_os_checkbox)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.csv"

            // Runs only after the writer is closed, so the whole CSV is on disk.
            uploadOsFile(context, dataFile, destFileName)

        } else {
            Utilities.logError(context, "gdrive empty period os data")
        }
    }

// ===== Create Sleep Folder ==================================================

    fun createDriveSleepFolder(context: Context) {

        // Drive folder name for sleep data
        val folderName = "${context.getString(R.string.app_name)} ${context.getString(R.string.label_sleep_checkbox)}"

        val driveService = getDriveService(context)
        // runBlocking blocks the calling thread until fetchAndProcess returns, so this must not
        // run on the main thread.
        val res= if (driveService != null) {runBlocking { SleepFolderLauncher(context, DriveExportHelper, folderName, driveService).fetchAndProcess()}} else {null}

        // A null result covers both a missing Drive service and a failed folder fetch, and both
        // are logged the same way.
        if (res == null) {
            Utilities.logError(context, "error create gdrive sleep folder")
        }
    }

// ===== Heart Rate Period Data ===============

    fun exportRestingHeartRateCsv(context: Context, startTime: Long, endTime: Long, dataList: List<RestingHeartRateData>, sourceApp: String) {

        if (dataList.isNotEmpty()) {

            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyy.MM.dd")

            val dataFile = File(context.cacheDir, "rhr-period-data")

            PrintWriter(FileOutputStream(dataFile).bufferedWriter()).use { writer ->

                writer.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.resting_heart_rate_title) + "," + context.getString(R.string.row_source))

                dataList.forEach {
                    writer.println(
                        dateTimeFormat.format(it.timestamp) + "," +
                                timeFormat.format(it.timestamp) + "," + it.bpm + "," + it.source
                    )
                }
            }

            // The name pattern is label, start day, last included day, then the source label.
            val destFileName = "${context.getString(R.string.label_rhr)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.csv"

            uploadHeartRateFileAgain(context, dataFile, destFileName)

        } else {
            Utilities.logError(context, "gdrive empty period rhr data")
        }
    }

    // ===== Relative Temperature Period Data =========

    fun exportRelativeTemperatureCsv(context: Context, startTime: Long, endTime: Long, dataList: List<TemperatureData>, sourceApp: String) {

        if (dataList.isNotEmpty()) {

            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyy.MM.dd")

            val dataFile = File(context.cacheDir, "relative-temperature-period-data")

            PrintWriter(FileOutputStream(dataFile).bufferedWriter()).use { writer ->

                writer.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.label_temperature_checkbox))

                dataList.forEach {
                    writer.println(
                        dateTimeFormat.format(it.timestamp) + "," +
                                timeFormat.format(it.timestamp) + "," + it.temperature
                    )
                }
            }

            val destFileName = "${context.getString(R.string.relative_temperature_title)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.csv"

            uploadTemperatureFile(context, dataFile, destFileName)

        } else {
            Utilities.logError(context, "gdrive empty period relative temperature data")
        }
    }

// ===== Respiration Period Data ==============

    fun exportRespirationCsv(context: Context, startTime: Long, endTime: Long, respirationList: List<DistanceRecord2>, sourceApp: String) {

        if (respirationList.isNotEmpty()) {

            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyy.MM.dd")

            val dataFile = File(context.cacheDir, "respiration-period-data")

            PrintWriter(FileOutputStream(dataFile).bufferedWriter()).use { writer ->
                writer.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_respiration_rate))

                respirationList.forEach {
                    writer.println(
                        dateTimeFormat.format(it.timestamp) + "," +
                                timeFormat.format(it.timestamp) + ","+ it.distance
                    )
                }
            }

            val destFileName = "${context.getString(R.string.label_respiration_checkbox)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.csv"

            uploadRespirationFile(context, dataFile, destFileName)

        } else {
            Utilities.logError(context, "gdrive empty period respiration data")
        }
    }

// ===== Sleep Period Data ====================

    fun exportSleepCsv(context: Context, startTime: Long, endTime: Long, sleepList: List<SleepSession>, sourceApp: String) {

        // An empty sleepList writes, uploads and logs nothing.
        if (sleepList.isNotEmpty()) {

            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyy.MM.dd")

            val dataFile = File(context.cacheDir, "period-sleep-data")

            PrintWriter(FileOutputStream(dataFile).bufferedWriter()).use { writer ->

                writer.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_duration_in_seconds) + "," + context.getString(R.string.row_sleep_stage))

                // Rows come from the stages, not the sessions. A session with null sleepStages
                // adds nothing, so a non-empty sleepList can still produce a header-only file that
                // is uploaded.
                sleepList.forEach { sleep ->
                    sleep.sleepStages?.forEach { stage ->
                        writer.println(
                            dateTimeFormat.format(stage.startTime) + "," +
                                    timeFormat.format(stage.startTime) + "," +
                                    ((stage.endTime - stage.startTime) / 1000L) + "," +
                                    stage.level
                        )
                    }
                }
            }

            val destFileName = "${context.getString(R.string.label_sleep_checkbox)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.csv"

            uploadSleepFile(context, dataFile, destFileName)
        }
    }

// ===== Steps Period Data ==================

    fun exportStepsCsv(context: Context, startTime: Long, endTime: Long, stepList: List<StepRecord>, sourceApp: String) {

        if (stepList.isNotEmpty()) {

            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyy.MM.dd")

            val dataFile = File(context.cacheDir, "step-period-data")

            PrintWriter(FileOutputStream(dataFile).bufferedWriter()).use { writer ->

                writer.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_steps) + "," + context.getString(R.string.row_source))

                stepList.forEach {
                    writer.println(
                        dateTimeFormat.format(it.timestamp) + "," +
                                timeFormat.format(it.timestamp) + "," + it.steps + "," + it.source

                    )
                }
            }

            val destFileName = "${context.getString(R.string.label_steps_neutral_checkbox)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.csv"

            uploadStepFile(context, dataFile, destFileName)

        } else {
            Utilities.logError(context, "gdrive empty period step data")
        }
    }

// ===== VO2 Max Period Data ==================

    fun exportVo2MaxCsv(context: Context, startTime: Long, endTime: Long, dataList: List<TimestampedSample>, sourceApp: String) {

        if (dataList.isNotEmpty()) {
            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyy.MM.dd")

            val dataFile = File(context.cacheDir, "vo2max-period-data")

            PrintWriter(FileOutputStream(dataFile).bufferedWriter()).use { writer ->

                writer.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.vo2max))

                dataList.forEach {
                    writer.println(
                        dateTimeFormat.format(it.timestamp) + "," +
                                timeFormat.format(it.timestamp) + "," + it.value
                    )
                }
            }

            val destFileName = "${context.getString(R.string.vo2max)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.csv"

            uploadVo2maxFile(context, dataFile, destFileName)

        } else {
            Utilities.logError(context, "gdrive empty period vo2max data")
        }
    }


// ===== Water Intake Period Data =============

    fun exportWaterCsv(context: Context, startTime: Long, endTime: Long, waterList: List<SourcedMeasurement>, sourceApp: String) {

        //apply unit of measure preferences
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val measurement = prefs.getString(context.getString(R.string.pref_unit_of_measure_water_key), context.getString(R.string.pref_unit_of_measure_water_intake_default))?.toInt()
        // A stored value of 2 selects fluid ounces, e.g. 250 ml * 0.033814 = 8.4535 fl oz. Any
        // other value keeps millilitres. The preference is read even when waterList is empty.
        val factorWaterIntake = if ((measurement != null) && (measurement == 2)) mlToFluidOunces else 1.0f

        if (waterList.isNotEmpty()) {

            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyy.MM.dd")

            val dataFile = File(context.cacheDir, "water-period-data")

            PrintWriter(FileOutputStream(dataFile).bufferedWriter()).use { writer ->

                writer.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_water_intake_rate))

                waterList.forEach {
                    // it.value is converted to Float before scaling, so very large values can lose
                    // precision.
                    val converted = (it.value.toFloat() * factorWaterIntake)
                    writer.println(
                        dateTimeFormat.format(it.timestamp) + "," +
                                timeFormat.format(it.timestamp) + "," + (converted)
                    )
                }
            }

            val destFileName = "${context.getString(R.string.label_water_checkbox)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.csv"

            uploadWaterFile(context, dataFile, destFileName)

        } else {
            Utilities.logError(context, "gdrive empty period water data")
        }
    }

    // ===== Weight Period Data ===================

    fun exportWeightCsv(context: Context, startTime: Long, endTime: Long, weightList: List<BodyComposition>, sourceApp: String) {

        //apply unit of measure preferences
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val measurement = prefs.getString(context.getString(R.string.pref_unit_of_measure_weight_key), context.getString(R.string.pref_unit_of_measure_weight_default))?.toInt()
        // A stored value of 2 selects pounds, e.g. 80 kg * 2.20462262 = 176.3698 lb. Any other
        // value keeps kilograms. A non-numeric stored string makes toInt() throw before anything
        // is written.
        val factorWeight = if ((measurement != null) && (measurement == 2)) kgToPounds else 1.0f


        // An empty list writes and uploads neither the CSV nor the FIT file, and only logs.
        if (weightList.isNotEmpty()) {

            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyy.MM.dd")

            val dataFile = File(context.cacheDir, "weight-period-data")

            PrintWriter(FileOutputStream(dataFile).bufferedWriter()).use { writer ->

                writer.println(
                    context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.row_weight) + "," +
                            context.getString(R.string.row_body_fat) + "," +
                            context.getString(R.string.row_body_fat_mass) + "," +
                            context.getString(R.string.row_fat_free_perc) + "," +
                            context.getString(R.string.row_fat_free_mass) + "," +
                            context.getString(R.string.row_skeletal_muscle_perc) + "," +
                            context.getString(R.string.row_skeletal_muscle_mass) + "," +
                            context.getString(R.string.row_muscle_mass_perc) + "," +
                            context.getString(R.string.row_muscle_mass) + "," +
                            context.getString(R.string.bone_mass) + "," +
                            context.getString(R.string.row_body_water) + "," +
                            context.getString(R.string.row_base_metabolic_rate)
                )

                weightList.forEach { item ->
                    val convertedWeight = (item.weight * factorWeight)
                    // Only the weight and the mass columns are multiplied by factorWeight.
                    // Percentages, the index, body water and bmr are written unchanged. Every
                    // value is wrapped in double quotes.
                    val row = dateTimeFormat.format(item.timestamp) + "," +
                            timeFormat.format(item.timestamp) + "," +
                            "\"$convertedWeight\"" + "," +
                            "\"${item.bodyFatPerc}\"" + "," +
                            "\"${item.bodyFatMass * factorWeight}\"" + "," +
                            "\"${item.fatFreePerc}\"" + "," +
                            "\"${item.fatFreeMass * factorWeight}\"" + "," +
                            "\"${item.skeletalMusclePerc}\"" + "," +
                            "\"${item.skeletalMuscleMass * factorWeight}\"" + "," +
                            "\"${item.muscleMassPerc}\"" + "," +
                            "\"${item.proteinPerc}\"" + "," +
                            "\"${item.visceralFatIndex}\"" + "," +
                            "\"${item.bodyWater}\"" + "," +
                            "\"${item.bmr}\""

                    writer.println(row)
                }
            }

            val destFileNameCsv = "${context.getString(R.string.label_weight_only_checkbox)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.csv"

            // The CSV upload happens before the FIT file is written, so a failure in FitExporter
            // leaves the CSV already uploaded.
            uploadWeightFile(context, dataFile, destFileNameCsv)


            // Same base name as the CSV, so both files pair up by name and differ only in
            // extension.
            val destFileNameFit = "${context.getString(R.string.label_weight_only_checkbox)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.fit"

            // Separate cache file, so writing the FIT output does not overwrite the CSV before or
            // after its upload.
            val fitFile = File(context.cacheDir, "weight-day-data-fit")

            // The FIT file is built from the original weightList. The pound conversion above
            // affects only the CSV text.
            FitExporter.writeWeightFit(context, fitFile, weightList)

            uploadWeightFile(context, fitFile, destFileNameFit)

        } else {
            Utilities.logError(context, "gdrive empty period weight data")
        }
    }


}
