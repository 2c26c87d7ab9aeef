package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import app.health.DistanceRecord2
import app.health.HeartRateData
import app.health.IntervalRecord
import app.health.NutritionRecord
import app.health.SleepSession
import app.health.SourcedMeasurement
import app.health.StepRecord
import app.health.TimestampedSample
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.TemperatureData

/**
 * Writes one month of health records per data type to a CSV file in the app cache directory, then
 * hands that file to the matching upload call under a name built from the type label, the month,
 * and the source label.
 */
class DriveExportHelper {

    // Water intake factor used when the fluid ounce unit is selected
    private val mlToFluidOunces: Float

    ////////////////////////
    // Nutrition
    fun exportMonthNutrition(context: Context, monthEpochMillis: Long, nutritionList: List<NutritionRecord>, sourceApp: String) {
        // With no records, no file is written and nothing is uploaded. The log line is the only
        // trace of the skipped month.
        if (nutritionList.isEmpty()) {
            Utilities.logger.logMessage(context, "gdrive empty month nutrition data")
            return
        }

        // A new set of formatters is made on every call because SimpleDateFormat is not
        // thread-safe. All three use the device's default time zone and locale.
        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        val dateFormatMonth = SimpleDateFormat("MMMM yyyy")
        // The cache file name is the same on every call. printWriter truncates it, so each
        // nutrition export overwrites the previous one.
        val tempFile = File(context.cacheDir, "nutrition-month-data")

        // use closes and flushes the writer before the upload below reads the file.
        tempFile.printWriter().use { out ->
            // Write CSV header
            val headerText = context.getString(R.string.date_title) + "," +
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
            out.println (headerText)

            for (nutrition in nutritionList) {
                // The first column carries date and time together, and the second repeats the time
                // alone. The column order must match the header above.
                val rowText = dateTimeFormat.format(nutrition.timestamp) + "," +
                        timeFormat.format(nutrition.timestamp) + "," +
                        nutrition.mealType + "," +
                        nutrition.mealName + "," +
                        nutrition.description + "," +
                        nutrition.calories + "," +
                        nutrition.carbohydrates + "," +
                        nutrition.cholesterol + "," +
                        nutrition.fat + "," +
                        nutrition.fiber + "," +
                        nutrition.sugar

                out.println (rowText)
            }
        }

        val monthText = dateFormatMonth.format(monthEpochMillis)
        // The source label goes between the month text and the extension, for example "<nutrition
        // label> <month name> <year><source label>.csv".
        val fileNameText = context.getString(R.string.label_nutrition_checkbox) + " " + monthText + getSourceLabel(sourceApp) + ".csv"
        uploadNutritionFile(context, tempFile, fileNameText)
    }

    ////////////////////////
    // OS
    fun exportMonthOs(context: Context, monthEpochMillis: Long, osList: List<IntervalRecord>, sourceApp: String) {
        if (osList.isEmpty()) {
            Utilities.logger.logMessage(context, "gdrive empty month os data")
            return
        }

        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        val dateFormatMonth = SimpleDateFormat("MMMM yyyy")
        // This is a fixed cache file, so an OS export rewrites whatever the previous OS export
        // left there.
        val tempFile = File(context.cacheDir, "os-month-data")

        tempFile.printWriter().use { out ->
            // Write CSV header
            val headerText = context.getString(R.string.date_title) + "," +
                    context.getString(R.string.time_title) + "," +
                    context.getString(R.string.row_os)
            out.println (headerText)


            for (os in osList) {
                // Each row is stamped with the interval's start time only. The end time is not
                // exported.
                val rowText = dateTimeFormat.format(os.startTime) + "," +
                        timeFormat.format(os.startTime) + "," +
                        os.value
                out.println (rowText)
            }
        }

        val monthText = dateFormatMonth.format(monthEpochMillis)
        val fileNameText = context.getString(R.string.label_os_checkbox) + " " + monthText + getSourceLabel(sourceApp) + ".csv"
        uploadOsFile(context, tempFile, fileNameText)
    }

    ////////////////////////
    // Resting heart rate
    fun exportMonthRestingHeartRate(
        context: Context,
        monthEpochMillis: Long,
        restingHeartRateList: List<HeartRateData>,
        sourceApp: String
    ) {
        if (restingHeartRateList.isEmpty()) {
            Utilities.logger.logMessage(context, "gdrive empty month rhr data")
            return
        }

        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        val dateFormatMonth = SimpleDateFormat("MMMM yyyy")
        val tempFile = File(context.cacheDir, "rhr-month-data")

        tempFile.printWriter().use { out ->
            // Write header
            val headerText = context.getString(R.string.date_title) + "," +
                    context.getString(R.string.time_title) + "," +
                    context.getString(R.string.resting_heart_rate_title)
            out.println(headerText)

            // Write rows
            for (restingHeartRate in restingHeartRateList) {
                // The bpm value is written as-is, with no unit conversion.
                val rowText = dateTimeFormat.format(restingHeartRate.timestamp) + "," +
                        timeFormat.format(restingHeartRate.timestamp) + "," +
                        restingHeartRate.bpm
                out.println(rowText)
            }
        }

        val monthText = dateFormatMonth.format(monthEpochMillis)
        val fileNameText = context.getString(R.string.label_rhr) + " " + monthText + getSourceLabel(sourceApp) + ".csv"
        uploadHeartRateFileAgain(context, tempFile, fileNameText)
    }

    ////////////////////////
    // Temperature
    fun exportMonthRelativeTemperature(
        context: Context,
        monthEpochMillis: Long,
        temperatureList: List<TemperatureData>,
        sourceApp: String
    ) {
        if (temperatureList.isEmpty()) {
            Utilities.logger.logMessage(context, "gdrive empty month relative temperature data")
            return
        }

        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        val dateFormatMonth = SimpleDateFormat("MMMM yyyy")
        val tempFile = File(context.cacheDir, "relative-temperature-month-data")

        tempFile.printWriter().use { out ->
            // Write header
            val headerText = context.getString(R.string.date_title) + "," +
                    context.getString(R.string.time_title) + "," +
                    context.getString(R.string.label_temperature_checkbox)
            out.println(headerText)

            // Write rows
            for (temperature in temperatureList) {
                val rowText = dateTimeFormat.format(temperature.timestamp) + "," +
                        timeFormat.format(temperature.timestamp) + "," +
                        temperature.temperature
                out.println(rowText)
            }
        }

        val monthText = dateFormatMonth.format(monthEpochMillis)
        val fileNameText = context.getString(R.string.relative_temperature_title) + " " + monthText + getSourceLabel(sourceApp) + ".csv"
        uploadTemperatureFile(context, tempFile, fileNameText)
    }

    ////////////////////////
    // Sleep
    private var sleepFolderId: String? = null

    /**
     * The cached folder id is read from preferences first. The launcher call then runs whether or
     * not an id was found.
     */
    fun createSleepFolder(context: Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        sleepFolderId = preferences.getString(context.getString(R.string.gdrive_sleep_folder_id), null)

        val driveService = getDriveService(context)
        var success = true
        if (driveService != null) {
            // runBlocking holds the calling thread until the launcher finishes, so this method
            // must not be called from the main thread.
            runBlocking {
                val success2 = EnsureSleepFolderLauncher(context, driveService).launch(notifyUser = false)
                // A null result from the launcher counts as failure. A missing drive service is
                // treated the same way and only logged, and neither case is reported to the
                // caller.
                if (success2 == null) success = false
            }
        }
        else success = false
        if(!success) {
            Utilities.logger.logMessage(context, "error create gdrive sleep folder")
        }
    }

    fun exportMonthSleep(context: Context, monthEpochMillis: Long, sleepSessionList: List<SleepSession>, sourceApp: String) {
        // An empty sleep list returns without logging, unlike the other exports.
        if (sleepSessionList.isEmpty()) {
            return
        }

        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        // The file is named differently from the other month files. It is still reused and
        // overwritten on every sleep export.
        val tempFile = File(context.cacheDir, "month-sleep-data")

        tempFile.printWriter().use { out ->
            // CSV header
            val sleepStageTitle = context.getString(R.string.row_sleep_stage)
            val headerText = "${context.getString(R.string.date_title)},${context.getString(R.string.time_title)}," +
                    "${context.getString(R.string.row_duration_in_seconds)},$sleepStageTitle"
            // The header is written even if no session has stages, so the file can end up as a
            // header with no rows.
            out.println(headerText)

            // Rows: one line per sleep stage
            for (session in sleepSessionList) {
                // A session with null sleepStages adds no rows. Each stage becomes its own line,
                // so one session usually yields several rows.
                session.sleepStages?.forEach { stage ->
                    val durationInSeconds = (stage.endTime - stage.startTime) / 1000
                    val rowText = buildString {
                        append(dateTimeFormat.format(stage.startTime))
                        append(",")
                        append(timeFormat.format(stage.startTime))
                        append(",")
                        append(durationInSeconds)
                        append(",")
                        append(stage.level)
                    }
                    out.println(rowText)
                }
            }
        }

        val cal = Calendar.getInstance().apply { timeInMillis = monthEpochMillis }
        // The week number comes from the default Calendar, so its first-day-of-week and
        // minimal-days rules follow the device locale.
        val weekOfYear = cal.get(Calendar.WEEK_OF_YEAR)
        val dateFormatMonth = SimpleDateFormat("MMMM yyyy")
        val monthName = dateFormatMonth.format(monthEpochMillis)
        // This name carries both the week number and the month, for example "<sleep label>
        // 5-<month name> <year><source label>.csv".
        val fileNameText = context.getString(R.string.label_sleep_checkbox) + " " + weekOfYear + "-$monthName" + getSourceLabel(sourceApp) + ".csv"

        uploadSleepFile(context, tempFile, fileNameText)
    }

    /////////////////////////
    // Steps
    fun exportMonthSteps(context: Context, monthEpochMillis: Long, stepsList: List<StepRecord>, sourceApp: String) {
        if (stepsList.isEmpty()) {
            Utilities.logger.logMessage(context, "gdrive empty month step data")
            return
        }

        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        val dateFormatMonth = SimpleDateFormat("MMMM yyyy")
        // This fixed cache file is rewritten by each step export.
        val tempFile = File(context.cacheDir, "step-month-data")

        tempFile.printWriter().use { out ->
            // Write header
            val headerText = "${context.getString(R.string.date_title)}," +
                    "${context.getString(R.string.time_title)}," +
                    context.getString(R.string.row_steps)
            out.println(headerText)

            // Write data rows
            for (steps in stepsList) {
                val rowText = "${dateTimeFormat.format(steps.timestamp)}," +
                        "${timeFormat.format(steps.timestamp)}," +
                        "${steps.steps}"
                out.println(rowText)
            }
        }

        // Prepare file name
        val monthText = dateFormatMonth.format(monthEpochMillis)
        // Built with string templates, but the name has the same layout as the other month files:
        // label, space, month text, source label, ".csv".
        val fileNameText = "${context.getString(R.string.label_steps_neutral_checkbox)} $monthText${getSourceLabel(sourceApp)}.csv"

        uploadStepFile(context, tempFile, fileNameText)
    }

    ////////////////////////
    // Vo2max
    fun exportMonthVo2Max(
        context: Context,
        monthEpochMillis: Long,
        vo2maxList: List<TimestampedSample>,
        sourceApp: String
    ) {
        if (vo2maxList.isEmpty()) {
            Utilities.logger.logMessage(context, "gdrive empty month vo2max data")
            return
        }

        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        val dateFormatMonth = SimpleDateFormat("MMMM yyyy")
        val tempFile = File(context.cacheDir, "vo2max-month-data")

        tempFile.printWriter().use { out ->
            // Header
            val headerText = "${context.getString(R.string.date_title)}," +
                    "${context.getString(R.string.time_title)}," +
                    context.getString(R.string.vo2max)
            out.println(headerText)

            // Data rows
            for (vo2max in vo2maxList) {
                val rowText = "${dateTimeFormat.format(vo2max.timestamp)}," +
                        "${timeFormat.format(vo2max.timestamp)}," +
                        "${vo2max.value}"
                out.println(rowText)
            }
        }

        // File name
        val monthText = dateFormatMonth.format(monthEpochMillis)
        // The vo2max string resource serves as both the column header and the file name label.
        val fileNameText = "${context.getString(R.string.vo2max)} $monthText${getSourceLabel(sourceApp)}.csv"

        uploadVo2maxFile(context, tempFile, fileNameText)
    }

    ////////////////////////
    // Water
    fun exportMonthWater(context: Context, monthEpochMillis: Long, waterList: List<SourcedMeasurement>, sourceApp: String) {
        // The unit preference is read and parsed before the empty check, so it is evaluated even
        // when there is nothing to export.
        val waterUnits = PreferenceManager.getDefaultSharedPreferences(context).getString(
            context.getString(R.string.pref_unit_of_measure_water_key),
            context.getString(R.string.pref_unit_of_measure_water_intake_default)
        )
        // Unit preference 2 converts the stored amounts with the fluid ounce factor
        val valueFactor = when (waterUnits?.toInt()) {
            // Only preference value 2 rescales the amounts. Any other value exports them unscaled.
            2 -> mlToFluidOunces
            else -> 1f
        }

        if (waterList.isEmpty()) {
            Utilities.logger.logMessage(context, "gdrive empty month water data")
            return
        }

        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        val dateFormatMonth = SimpleDateFormat("MMMM yyyy")
        val tempFile = File(context.cacheDir, "water-month-data")

        tempFile.printWriter().use { out ->
            // Header row
            val headerText = "${context.getString(R.string.date_title)}," +
                    "${context.getString(R.string.time_title)}," +
                    context.getString(R.string.row_water_intake_rate)
            out.println(headerText)

            // Data rows
            for (waterAmount in waterList) {
                val rowText = "${dateTimeFormat.format(waterAmount.timestamp)}," +
                        "${timeFormat.format(waterAmount.timestamp)}," +
                        "${waterAmount.value * valueFactor}"
                out.println(rowText)
            }
        }

        // File name
        val monthText = dateFormatMonth.format(monthEpochMillis)
        val fileNameText =
            "${context.getString(R.string.label_water_checkbox)} $monthText${getSourceLabel(sourceApp)}.csv"

        // The file name has no unit in it. A reader must know which unit preference was active
        // when the export ran.
        uploadWaterFile(context, tempFile, fileNameText)
    }

    ////////////////////////
    // Respiration
    fun exportMonthRespiration(context: Context, monthEpochMillis: Long, respirationList: List<DistanceRecord2>, sourceApp: String) {
        if (respirationList.isEmpty()) {
            Utilities.logger.logMessage(context, "gdrive empty month respiration data")
            return
        }

        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        val dateFormatMonth = SimpleDateFormat("MMMM yyyy")
        // This fixed cache file is rewritten by each respiration export.
        val tempFile = File(context.cacheDir, "respiration-month-data")

        tempFile.printWriter().use { out ->
            // Write header row
            val headerText = "${context.getString(R.string.date_title)}," +
                    "${context.getString(R.string.time_title)}," +
                    "${context.getString(R.string.row_respiration_rate)}"
            out.println(headerText)

            // Write data rows
            respirationList.forEach { recordRespiration ->
                val rowText = "${dateTimeFormat.format(recordRespiration.timestamp)}," +
                        "${timeFormat.format(recordRespiration.timestamp)}," +
                        "${recordRespiration.distance}"
                out.println(rowText)
            }
        }

        // File name
        val monthText = dateFormatMonth.format(monthEpochMillis)
        val fileNameText = "${context.getString(R.string.label_respiration_checkbox)} $monthText${getSourceLabel(sourceApp)}.csv"

        uploadRespirationFile(context, tempFile, fileNameText)
    }
}
