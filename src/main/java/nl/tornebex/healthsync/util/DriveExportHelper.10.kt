package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.BodyComposition
import app.health.HeartRateData
import health.HrvData
import app.health.NutritionRecord
import app.health.SourcedReading
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.TemperatureData
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat

/**
 * Writes health records to CSV files in the app cache directory and hands each file to an upload
 * call under a name built from the period and source. Weight months are also uploaded as FIT
 * files.
 */
class DriveExportHelper
{
    // Multiplier applied to the mass columns of a weight export when pounds are selected.
    // Percentage columns are never scaled.
    private val kgToPounds: Float

    // =========================================================================
    // WEIGHT — monthly
    // =========================================================================

    @Throws(FileNotFoundException::class)
    fun exportMonthWeight(
        context: Context,
        startTime: Long,
        weightList: List<BodyComposition>,
        sourceApp: String,
    ) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val savedWeightUnit = sharedPref.getString(
            context.getString(R.string.pref_unit_of_measure_weight_key),
            context.getString(R.string.pref_unit_of_measure_weight_default))
        // The unit preference is stored as a string. Only "2" selects pounds; a missing value or
        // any other number keeps the factor at 1. A non-numeric string makes toInt() throw.
        val weightFactor = if (savedWeightUnit?.toInt() == 2) kgToPounds else 1f

        // An empty list writes and uploads nothing and only logs a message.
        if (weightList.isNotEmpty()) {
            // SimpleDateFormat is not thread safe, so each call builds its own instances. They use
            // the device's default time zone and locale, so the month name in the file name is
            // localized.
            val formatterDate = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val formatterTime = SimpleDateFormat("HH:mm:ss")
            val formatterMonth = SimpleDateFormat("MMMM yyyy")
            val cacheDir = context.cacheDir
            // The cache file name is fixed, so two weight exports running at once would write into
            // the same file.
            val outputFile = File(cacheDir, "weight-month-data")

            // The writer is closed by use before the upload call, which flushes the 8 KB buffer,
            // so the upload always sees the complete file. outputStream() truncates, so each call
            // replaces the previous cache file with the same name.
            PrintWriter(BufferedWriter(OutputStreamWriter(outputFile.outputStream(), Charsets.UTF_8), 8 * 1024))
                .use { out ->
                    val header = listOf(
                        context.getString(R.string.date_title),
                        context.getString(R.string.time_title),
                        context.getString(R.string.row_weight),
                        context.getString(R.string.row_body_fat),
                        context.getString(R.string.row_body_fat_mass),
                        context.getString(R.string.row_fat_free_perc),
                        context.getString(R.string.row_fat_free_mass),
                        context.getString(R.string.row_skeletal_muscle_perc),
                        context.getString(R.string.row_skeletal_muscle_mass),
                        context.getString(R.string.row_muscle_mass_perc),
                        context.getString(R.string.row_muscle_mass),
                        context.getString(R.string.bone_mass),
                        context.getString(R.string.row_body_water),
                        context.getString(R.string.row_base_metabolic_rate),
                    )
                    out.println(header.joinToString(","))

                    for (record in weightList) {
                        // Each mass value is multiplied by weightFactor. The percentage, index,
                        // water and metabolic rate values are written unchanged.
                        val line = formatterDate.format(record.timestamp) + "," +
                                formatterTime.format(record.timestamp) + "," +
                                "\"" + (record.weight * weightFactor) + "\"" + "," +
                                "\"" + record.bodyFatPerc + "\"" + "," +
                                "\"" + (record.bodyFatMass * weightFactor) + "\"" + "," +
                                "\"" + record.fatFreePerc + "\"" + "," +
                                "\"" + (record.fatFreeMass * weightFactor) + "\"" + "," +
                                "\"" + record.skeletalMusclePerc + "\"" + "," +
                                "\"" + (record.skeletalMuscleMass * weightFactor) + "\"" + "," +
                                "\"" + record.muscleMassPerc + "\"" + "," +
                                "\"" + record.proteinPerc + "\"" + "," +
                                "\"" + record.visceralFatIndex + "\"" + "," +
                                "\"" + record.bodyWater + "\"" + "," +
                                "\"" + record.bmr + "\""
                        out.println(line)
                    }
                }

            // The file name is the localized label, then the month of startTime, then the source
            // label, then the extension.
            val fileName = context.getString(R.string.label_weight_only_checkbox) + " " + formatterMonth.format(startTime) +
                    getSourceLabel(sourceApp) + ".csv"
            // The CSV is uploaded before the FIT file is written. If FIT writing throws, the CSV
            // is already on Drive.
            uploadWeightFile(context, outputFile, fileName)

            // the same month is also uploaded as a FIT file
            val fitFileName = context.getString(R.string.label_weight_only_checkbox) + " " + formatterMonth.format(startTime) +
                    getSourceLabel(sourceApp) + ".fit"
            // The FIT data goes to its own cache file so the CSV just uploaded is not overwritten.
            // Both uploads use the same base name and differ only in extension.
            val fitOutputFile = File(cacheDir, "weight-month-data-fit")
            FitExporter.writeWeightFit(context, fitOutputFile, weightList)
            uploadWeightFile(context, fitOutputFile, fitFileName)
        } else {
            Utilities.logMessage(context, "gdrive empty month weight data")
        }
    }

    // =========================================================================
    // TEMPERATURE — period
    // =========================================================================

    @Throws(FileNotFoundException::class)
    fun exportTemperaturePeriod(
        context: Context,
        startTime: Long,
        endTime: Long,
        temperatureList: List<TemperatureData>,
        sourceApp: String,
    ) {
        // An empty temperature list only logs. No file is created or uploaded.
        if (temperatureList.isNotEmpty()) {
            val formatterDate = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val formatterTime = SimpleDateFormat("HH:mm:ss")
            val formatterDay = SimpleDateFormat("yyy.MM.dd")
            val cacheDir = context.cacheDir
            val outputFile = File(cacheDir, "absolute-temperature-period-data")

            // Temperature rows are written unquoted: date, time, then the raw value.
            PrintWriter(BufferedWriter(OutputStreamWriter(outputFile.outputStream(), Charsets.UTF_8), 8 * 1024))
                .use { out ->
                    val header = context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.label_temperature_checkbox)
                    out.println(header)
                    for (record in temperatureList) {
                        // The first column repeats the full date and time, and the second column
                        // holds the time alone.
                        val line = formatterDate.format(record.timestamp) + "," +
                                formatterTime.format(record.timestamp) + "," +
                                record.temperature
                        out.println(line)
                    }
                }

            val fileName = context.getString(R.string.absolute_temperature_title) + " " +
                    formatterDay.format(startTime) +
                    "-" + formatterDay.format(endTime - 1000) + getSourceLabel(sourceApp) + ".csv"
            uploadTemperatureFile(context, outputFile, fileName)
        } else {
            Utilities.logMessage(context, "gdrive empty period absolute temperature data")
        }
    }

    // =========================================================================
    // BLOOD PRESSURE — period
    // =========================================================================

    fun createBloodPressureFolder(context: Context) {
        val folderName =
            context.getString(R.string.app_name) + " " + context.getString(R.string.label_bp_checkbox)
        val service = getDriveService(context)
        // Without a Drive service the folder cannot be created. The method logs the error and
        // returns.
        if (service == null) {
            Utilities.logMessage(context, "error create gdrive bp folder")
            return
        }
        // runBlocking holds the calling thread until the folder lookup or creation finishes, so
        // this must be called off the main thread.
        val root = runBlocking { DriveHelper.ensureFolder(service, folderName) }
        // A null result means the folder could not be found or created. That is only logged, never
        // thrown.
        if (root == null) Utilities.logMessage(context, "error create gdrive bp folder")
    }

    // Throws FileNotFoundException if the cache file cannot be opened for writing. In that case
    // nothing is uploaded.
    @Throws(FileNotFoundException::class)
    fun exportBloodPressurePeriod(
        context: Context,
        startTime: Long,
        endTime: Long,
        bloodPressureList: List<BloodPressure>,
        sourceApp: String,
    ) {
        // An empty list logs a message and uploads nothing.
        if (bloodPressureList.isNotEmpty()) {
            val formatterDate = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val formatterTime = SimpleDateFormat("HH:mm:ss")
            val formatterDay = SimpleDateFormat("yyy.MM.dd")
            val cacheDir = context.cacheDir
            val outputFile = File(cacheDir, "bp-period-data")

            // The writer is closed by use before upload, so the buffered rows are on disk when
            // uploadBloodPressureFile reads the file.
            PrintWriter(BufferedWriter(OutputStreamWriter(outputFile.outputStream(), Charsets.UTF_8), 8 * 1024))
                .use { out ->
                    val header = context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.blood_pressure_systolic) + "," +
                            context.getString(R.string.blood_pressure_diastolic)
                    out.println(header)
                    for (record in bloodPressureList) {
                        val line = formatterDate.format(record.timestamp) + "," +
                                formatterTime.format(record.timestamp) + "," +
                                record.systolic + "," +
                                record.diastolic
                        out.println(line)
                    }
                }

            // The file name covers startTime through one second before endTime. A range ending at
            // midnight is therefore named after its last day.
            val fileName = context.getString(R.string.label_bp_checkbox) + " " +
                    formatterDay.format(startTime) +
                    "-" + formatterDay.format(endTime - 1000) + getSourceLabel(sourceApp) + ".csv"
            uploadBloodPressureFile(context, outputFile, fileName)
        } else {
            Utilities.logMessage(context, "gdrive empty period bp data")
        }
    }

    // =========================================================================
    // BLOOD SUGAR — period
    // =========================================================================

    @Throws(FileNotFoundException::class)
    fun exportBloodSugarPeriod(
        context: Context,
        startTime: Long,
        endTime: Long,
        bloodSugarList: List<BloodSugarData>,
        sourceApp: String,
    ) {
        // An empty list logs a message and uploads nothing.
        if (bloodSugarList.isNotEmpty()) {
            val formatterDate = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val formatterTime = SimpleDateFormat("HH:mm:ss")
            val formatterDay = SimpleDateFormat("yyy.MM.dd")
            val cacheDir = context.cacheDir
            val outputFile = File(cacheDir, "bs-period-data")

            // The writer is closed before upload so the buffer is flushed. The cache file is
            // truncated on every call.
            PrintWriter(BufferedWriter(OutputStreamWriter(outputFile.outputStream(), Charsets.UTF_8), 8 * 1024))
                .use { out ->
                    val header = context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.row_blood_glucose)
                    out.println(header)
                    for (record in bloodSugarList) {
                        val line = formatterDate.format(record.timestamp) + "," +
                                formatterTime.format(record.timestamp) + "," +
                                record.glucose
                        out.println(line)
                    }
                }

            val fileName = context.getString(R.string.label_bs_checkbox) + " " +
                    formatterDay.format(startTime) +
                    "-" + formatterDay.format(endTime - 1000) + getSourceLabel(sourceApp) + ".csv"
            // Blood sugar files are uploaded through uploadBodyStatsFile.
            uploadBodyStatsFile(context, outputFile, fileName)
        } else {
            Utilities.logMessage(context, "gdrive empty period bs data")
        }
    }

    // =========================================================================
    // CALORIES — period
    // =========================================================================

    @Throws(FileNotFoundException::class)
    fun exportCaloriesPeriod(
        context: Context,
        startTime: Long,
        endTime: Long,
        activeCaloriesList: List<SourcedReading>,
        restingCaloriesList: List<SourcedReading>,
        totalCaloriesList: List<SourcedReading>,
        sourceApp: String,
    ) {
        // The three lists are joined by index into one row each, so all three must have the same
        // length. If the counts differ, the method writes no file and logs the three sizes.
        if ((activeCaloriesList.size == restingCaloriesList.size) &&
            (activeCaloriesList.size == totalCaloriesList.size)) {
            // Lists of equal length that are all empty still produce no file, only a log entry.
            if (activeCaloriesList.isNotEmpty()) {
                val formatterDate = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
                val formatterTime = SimpleDateFormat("HH:mm:ss")
                val formatterDay = SimpleDateFormat("yyy.MM.dd")
                val cacheDir = context.cacheDir
                val outputFile = File(cacheDir, "calories-period-data")

                // The writer is closed by use before upload, so all rows are flushed to the cache
                // file first.
                PrintWriter(BufferedWriter(OutputStreamWriter(outputFile.outputStream(), Charsets.UTF_8), 8 * 1024))
                    .use { out ->
                        val header = context.getString(R.string.date_title) + "," +
                                context.getString(R.string.time_title) + "," +
                                context.getString(R.string.active_calories) + "," +
                                context.getString(R.string.resting_calories) + "," +
                                context.getString(R.string.total_calories)
                        out.println(header)
                        // Row i combines element i of each list. This assumes the three lists are
                        // in the same order and cover the same intervals.
                        for (i in activeCaloriesList.indices) {
                            val activeRecord = activeCaloriesList[i]
                            val restingRecord = restingCaloriesList[i]
                            val totalRecord = totalCaloriesList[i]
                            // Only the active record's start time is written. The resting and
                            // total values on the same row are taken to share it.
                            val timestamp = activeRecord.startTime

                            // Each calorie value is wrapped in double quotes as a single field.
                            val line = formatterDate.format(timestamp) + "," +
                                    formatterTime.format(timestamp) + "," +
                                    "\"" + activeRecord.value + "\"" + "," +
                                    "\"" + restingRecord.value + "\"" + "," +
                                    "\"" + totalRecord.value + "\""
                            out.println(line)
                        }
                    }

                val fileName = context.getString(R.string.label_calories_checkbox) + " " +
                        formatterDay.format(startTime) +
                        "-" + formatterDay.format(endTime - 1000) + getSourceLabel(sourceApp) + ".csv"
                uploadCaloriesFile(context, outputFile, fileName)
            } else {
                Utilities.logMessage(context, "gdrive empty period calories data")
            }
        } else {
            // Mismatched counts end the export here. Nothing is written or uploaded.
            Utilities.logMessage(context, "gdrive period calories data not same count: " + activeCaloriesList.size +
                    " - " + restingCaloriesList.size +
                    " - " + totalCaloriesList.size)
        }
    }

    // =========================================================================
    // HEART RATE — period
    // =========================================================================

    fun createHeartRateFolder(context: Context) {
        val folderName =
            context.getString(R.string.app_name) + " " + context.getString(R.string.label_hr_only_checkbox)
        val service = getDriveService(context)
        // No Drive service means no folder. The method logs and returns without throwing.
        if (service == null) {
            Utilities.logMessage(context, "error create gdrive hr folder")
            return
        }
        // runBlocking holds the calling thread until the folder call returns, so callers must be
        // off the main thread.
        val root = runBlocking { DriveHelper.ensureFolder(service, folderName) }
        if (root == null) Utilities.logMessage(context, "error create gdrive hr folder")
    }

    @Throws(FileNotFoundException::class)
    fun exportHeartRatePeriod(
        context: Context,
        startTime: Long,
        endTime: Long,
        heartRateList: List<HeartRateData>,
        sourceApp: String,
    ) {
        // An empty list logs a message and uploads nothing.
        if (heartRateList.isNotEmpty()) {
            val formatterDate = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val formatterTime = SimpleDateFormat("HH:mm:ss")
            val formatterDay = SimpleDateFormat("yyy.MM.dd")
            val cacheDir = context.cacheDir
            val outputFile = File(cacheDir, "hr-period-data")

            // The writer is closed before upload so every buffered row reaches the file.
            PrintWriter(BufferedWriter(OutputStreamWriter(outputFile.outputStream(), Charsets.UTF_8), 8 * 1024))
                .use { out ->
                    val header = context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.row_heart_rate) + "," +
                            context.getString(R.string.row_source)

                    out.println(header)
                    for (record in heartRateList) {
                        // A null source is written as an empty field, so every row keeps four
                        // columns.
                        val source = record.source ?: ""
                        val line = formatterDate.format(record.timestamp) + "," +
                                formatterTime.format(record.timestamp) + "," +
                                record.bpm + "," +
                                source

                        out.println(line)
                    }
                }

            // One second is subtracted from endTime so the name shows the last day actually
            // covered.
            val fileName = context.getString(R.string.label_hr_only_checkbox) + " " +
                    formatterDay.format(startTime) +
                    "-" + formatterDay.format(endTime - 1000) + getSourceLabel(sourceApp) + ".csv"
            uploadHeartRateFile(context, outputFile, fileName)
        } else {
            Utilities.logMessage(context, "gdrive empty period hr data")
        }
    }

    // =========================================================================
    // HRV — period
    // =========================================================================

    @Throws(FileNotFoundException::class)
    fun exportHrvPeriod(
        context: Context,
        startTime: Long,
        endTime: Long,
        hrvList: List<HrvData>,
        sourceApp: String,
    ) {
        // An empty list returns without writing, uploading or logging anything.
        if (hrvList.isNotEmpty()) {
            val formatterDate = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val formatterTime = SimpleDateFormat("HH:mm:ss")
            val formatterDay = SimpleDateFormat("yyy.MM.dd")
            val cacheDir = context.cacheDir
            val outputFile = File(cacheDir, "hrv-period-data")

            // The cache file is truncated on each call and closed before upload.
            PrintWriter(BufferedWriter(OutputStreamWriter(outputFile.outputStream(), Charsets.UTF_8), 8 * 1024))
                .use { out ->
                    val header = context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.row_hrv)
                    out.println(header)
                    for (record in hrvList) {
                        val line = formatterDate.format(record.timestamp) + "," +
                                formatterTime.format(record.timestamp) + "," +
                                record.value
                        out.println(line)
                    }
                }

            val fileName = context.getString(R.string.label_hrv) + " " +
                    formatterDay.format(startTime) +
                    "-" + formatterDay.format(endTime - 1000) + getSourceLabel(sourceApp) + ".csv"
            // The HRV file goes through its own upload call rather than uploadHeartRateFile.
            uploadHeartRateFileCopy(context, outputFile, fileName)
        }
    }

    // =========================================================================
    // NUTRITION — period
    // =========================================================================

    @Throws(FileNotFoundException::class)
    fun exportNutritionPeriod(
        context: Context,
        startTime: Long,
        endTime: Long,
        nutritionList: List<NutritionRecord>,
        sourceApp: String,
    ) {
        // An empty list logs a message and uploads nothing.
        if (nutritionList.isNotEmpty()) {
            val formatterDate = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val formatterTime = SimpleDateFormat("HH:mm:ss")
            val formatterDay = SimpleDateFormat("yyy.MM.dd")
            val cacheDir = context.cacheDir
            val outputFile = File(cacheDir, "water-period-data")

            // The writer is closed by use before upload, so the complete file is sent.
            PrintWriter(BufferedWriter(OutputStreamWriter(outputFile.outputStream(), Charsets.UTF_8), 8 * 1024))
                .use { out ->
                    val header = context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.meal_type_title) + "," +
                            context.getString(R.string.name_title) + "," +
                            context.getString(R.string.description_title) + "," +
                            context.getString(R.string.kCal_title) + "," +
                            context.getString(R.string.carbohydrate_title) + "," +
                            context.getString(R.string.cholestorol_title) + "," +
                            context.getString(R.string.fat_title) + "," +
                            context.getString(R.string.fiber_title) + "," +
                            context.getString(R.string.sugar_title)
                    out.println(header)
                    for (record in nutritionList) {
                        val line = formatterDate.format(record.timestamp) + "," +
                                formatterTime.format(record.timestamp) + "," +
                                record.mealType + "," +
                                record.mealName + "," +
                                record.note + "," +
                                record.calories + "," +
                                record.carbohydrates + "," +
                                record.cholesterol + "," +
                                record.fat + "," +
                                record.fiber + "," +
                                record.vitaminD
                        out.println(line)
                    }
                }

            // The date range ends one second before endTime, so an exclusive midnight end is named
            // by the previous day.
            val fileName = context.getString(R.string.label_nutrition_checkbox) + " " + formatterDay.format(startTime) +
                    "-" + formatterDay.format(endTime - 1000) + getSourceLabel(sourceApp) + ".csv"
            uploadNutritionFile(context, outputFile, fileName)
        } else {
            Utilities.logMessage(context, "gdrive empty period nutrition data")
        }
    }
}
