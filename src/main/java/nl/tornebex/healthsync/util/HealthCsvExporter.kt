/*
 * Writes health readings as UTF-8 CSV files in the app's cache directory and passes each file to a
 * GoogleFitReader upload method under a readable file name. Every export except exportActivity
 * first reads the drive-authorization flag from the default shared preferences, logs and returns
 * when it is false, and then does nothing for an empty list. The day, week and month variants
 * differ only in how metricTime becomes part of the file name: a short date, a week number with
 * its week-year, or a month name with its year. File names end with getSourceAppSuffix, free-text
 * comments pass through csvField, and every exported file except the activity one is deleted after
 * upload.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import app.health.BloodPressure
import app.health.BodyComposition
import app.health.HeartRateData
import app.health.HrvData
import app.health.IntervalRecord
import app.health.SessionSummary
import app.health.SleepPeriod
import app.health.StepRecord
import nl.tornebex.healthsync.R
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Its only state is the conversion factor, so one instance can serve any number of exports. Each
 * method builds its own date formatters per call, and no formatter instance is shared between
 * calls.
 */
class HealthCsvExporter {

    /**
     * Multiplying a mass in kilograms by this factor gives pounds, so 80 kg becomes roughly 176.37
     * lb. Only the mass columns of the weight exports use it; percentages, body water and BMR are
     * never scaled.
     */
    private val poundsPerKilogram = 2.2046225f

    /**
     * Writes one header row and one data row for a single session, then uploads the file. The file
     * is named from the sport, the short start date and the source suffix. Unlike the other
     * exports, it checks neither the authorization flag nor an empty input, and it leaves the
     * cache file in place after upload.
     */
    fun exportActivity(context: Context, activityData: SessionSummary, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // This is a short date in the default locale. The same instance formats both the date
        // column and the date in the file name, so the two always agree.
        val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
        // Uses a 24-hour clock with a dot between hour and minute, whatever the locale. A start at
        // half past two in the afternoon prints as 14.30, whereas the other exports use the
        // locale's short time pattern.
        val timeFormat = SimpleDateFormat("HH.mm")
        val path: File = context.cacheDir
        // The file name is fixed and FileOutputStream truncates on open, so each call replaces
        // whatever the previous activity export left in the cache.
        val csvFile = File(path, "activity-csv-data")
        // A missing preference falls back to "1", which selects kilometres and km/h. Any other
        // stored string switches all three values to miles and mph.
        val exportKM = sharedPref.getString(context.getString(R.string.pref_unit_of_measure_distance_key), "1") == "1"
        var distance: String
        var averageSpeed: String
        var maxSpeed: String
        // Leaving the use block closes the writer, which flushes the 8 KB buffer, so the upload
        // after the block reads the complete file. PrintWriter does not throw on write errors; it
        // only records them for checkError, which is not called here.
        PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
            csvWriter.println(context.getString(R.string.activity_title) + "," + context.getString(R.string.activity_name_title) + "," + context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.elapsed_time_title) + "," + context.getString(R.string.active_time_title) + "," + context.getString(R.string.distance_title) + "," + context.getString(R.string.calories_title) + "," + context.getString(R.string.row_steps) + "," + context.getString(R.string.average_hr_title) + "," + context.getString(R.string.max_hr_title) + "," + context.getString(R.string.average_speed) + "," + context.getString(R.string.max_speed))
            //  The following items are exported:
            var rowString = ""
            // Columns are appended in the same order as the header row just written. Each piece
            // ends with its own comma, and only the last column has none.
            rowString += activityData.sport.name + "," // activity
            rowString += activityData.tag + "," // tag = name
            // Date and time both format startTime, so a session that runs past midnight is listed
            // under the day it began.
            rowString += dateInstance.format(activityData.startTime) + "," // date
            rowString += timeFormat.format(activityData.startTime) + "," // startTime
            // Start and end are millisecond stamps, and dividing by 1000 gives seconds. For
            // example, a span of 3 600 000 ms is written as 3600.
            rowString += ((activityData.endTime - activityData.startTime) / 1000).toString() + "," //elapsed time in sec
            // Active time is converted the same way. It is taken from its own field rather than
            // from the start and end stamps.
            rowString += (activityData.activeTime / 1000).toString() + "," //active time in sec
            // Both branches assume distance in metres and speeds in metres per second. Only the
            // conversion factors differ between them.
            if (exportKM) {
                // For example, 5000 m divided by 1000 gives 5.0 km, and a speed of 2.5 m/s times
                // 3.6 gives 9.0 km/h.
                distance = (activityData.distance / 1000f).toString() // distance in km
                averageSpeed = (activityData.avgSpeed * 3.6f).toString() // avg speed in km/h
                maxSpeed = (activityData.maxSpeed * 3.6f).toString() // max speed in km/h
            } else {
                // Metres are first turned into kilometres, and kilometres times 0.6213712 give
                // miles: 5000 m gives 5.0 km, about 3.107 mi. Speeds go straight from m/s with the
                // factor 2.23694, so 2.5 m/s becomes about 5.59 mph.
                distance = ((activityData.distance / 1000f * 0.6213712f).toString()) // distance in miles
                averageSpeed = (activityData.avgSpeed * 2.23694f).toString() // avg speed in mph
                maxSpeed = (activityData.maxSpeed * 2.23694f).toString() // max speed in mph
            }
            // Calories, lap count and the two heart-rate values are written raw, with no unit
            // conversion. The distance and speed strings come from whichever branch ran.
            rowString += distance + "," + activityData.calories + "," + activityData.lapCount + "," + activityData.avgHeartRate + "," + activityData.maxHeartRate + "," + averageSpeed + "," + maxSpeed
            // The row is written once, after every column is built, so the file always holds
            // exactly two lines.
            csvWriter.println(rowString)
        }
        // The file name is built after the writer has closed, from the sport, the same date
        // formatter and the session start.
        val activity = activityData.sport
        val date = dateInstance
        val formattedDate = date.format(activityData.startTime)
        // An unknown source key yields an empty suffix, leaving just the sport and date before
        // ".csv".
        val suffix = getSourceAppSuffix(sourceApp)
        // Unlike the metric exports, this path does not delete the file afterwards. It stays in
        // the cache until the next activity export truncates it.
        GoogleFitReader.uploadActivityFile(context, csvFile, "$activity $formattedDate$suffix.csv")
    }

    /**
     * Writes one row per reading with date, time, diastolic, systolic, pulse and comment, then
     * uploads and deletes the file. metricTime only names the file; each row uses its reading's
     * own timestamp.
     */
    fun exportDayBloodPressure(context: Context, metricTime: Long, headerData: List<BloodPressure>, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // The flag is read fresh on every call, so a change to the preference takes effect on the
        // very next export.
        val isHuaweiDriveSync = sharedPref.getBoolean(context.getString(R.string.huawei_drive_authorized), false)
        // Authorization is checked before emptiness, so an unauthorized call logs its skip message
        // even when there is nothing to export.
        if (!isHuaweiDriveSync) {
            Utilities.logMessage(context, "H Drive not authorized, skip day bp sync to H Drive")
            return
        }
        // An empty list creates no file, makes no upload and writes no log.
        if (headerData.isNotEmpty()) {
            val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
            // This is the locale's short time format. Depending on the locale it may be a 12-hour
            // format with an AM/PM marker, unlike exportActivity's fixed pattern.
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            val path: File = context.cacheDir
            val csvFile = File(path, "bp-day-data")
            // Closing at the end of use flushes the buffered text to disk before the upload call
            // reads the file.
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
                csvWriter.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.blood_pressure_diastolic) + "," + context.getString(R.string.blood_pressure_systolic) + "," + context.getString(R.string.row_heart_rate) + "," + context.getString(R.string.comment_title))
                // Only the comment goes through csvField, because it is the one free-text value. A
                // comment such as "a, b" is quoted so it stays a single column. Numbers are
                // written unquoted and in list order, with no sorting.
                for (data in headerData) csvWriter.println(dateInstance.format(data.timestamp) + "," + timeFormat.format(data.timestamp) + "," + data.diastolic + "," + data.systolic + "," + data.pulse + "," + csvField(data.comment))
            }
            // The name is the label, a space, the short date of metricTime, the suffix and ".csv".
            // The date comes from metricTime, not from the readings.
            val fileName = context.getString(R.string.label_bp_checkbox) + " " + dateInstance.format(metricTime) + getSourceAppSuffix(sourceApp) + ".csv"
            // The next line deletes the file. Any change that makes this upload read the file
            // after it returns would find the file gone.
            GoogleFitReader.uploadHrFile(context, csvFile, fileName)
            // The cache copy lasts for one export only. The boolean that delete returns is
            // ignored.
            csvFile.delete()
        }
    }

    /**
     * Same flow as the daily blood-pressure export, but with a single bpm column after date and
     * time.
     */
    fun exportDayHeartRate(context: Context, metricTime: Long, headerData: List<HeartRateData>, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val isHuaweiDriveSync = sharedPref.getBoolean(context.getString(R.string.huawei_drive_authorized), false)
        if (!isHuaweiDriveSync) {
            Utilities.logMessage(context, "H Drive not authorized, skip day hr sync to H Drive")
            return
        }
        if (headerData.isNotEmpty()) {
            val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            val path: File = context.cacheDir
            // Fixed cache name, truncated on open, so concurrent calls to this method would write
            // to the same file.
            val csvFile = File(path, "hr-day-data")
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
                csvWriter.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_heart_rate))
                // One line per sample, with bpm written as is and in the order the list provides.
                for (data in headerData) csvWriter.println(dateInstance.format(data.timestamp) + "," + timeFormat.format(data.timestamp) + "," + data.bpm)
            }
            // Built after the writer has closed; the label differs from the blood-pressure file,
            // and the date comes from metricTime.
            val fileName = context.getString(R.string.label_hr_only_checkbox) + " " + dateInstance.format(metricTime) + getSourceAppSuffix(sourceApp) + ".csv"
            GoogleFitReader.uploadHrFile(context, csvFile, fileName)
            csvFile.delete()
        }
    }

    /**
     * Daily heart-rate-variability export: date, time and one value column per sample, following
     * the same authorization and empty-list rules as the other day exports.
     */
    fun exportDayHrv(context: Context, metricTime: Long, headerData: List<HrvData>, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val isHuaweiDriveSync = sharedPref.getBoolean(context.getString(R.string.huawei_drive_authorized), false)
        if (!isHuaweiDriveSync) {
            Utilities.logMessage(context, "H Drive not authorized, skip day hrv sync to H Drive")
            return
        }
        if (headerData.isNotEmpty()) {
            val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            val path: File = context.cacheDir
            val csvFile = File(path, "hrv-day-data")
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
                csvWriter.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_hrv))
                for (data in headerData) csvWriter.println(dateInstance.format(data.timestamp) + "," + timeFormat.format(data.timestamp) + "," + data.value)
            }
            val fileName = context.getString(R.string.label_hrv) + " " + dateInstance.format(metricTime) + getSourceAppSuffix(sourceApp) + ".csv"
            // Uses uploadHrOnlyFile, whereas the daily heart-rate export calls uploadHrFile.
            GoogleFitReader.uploadHrOnlyFile(context, csvFile, fileName)
            csvFile.delete()
        }
    }

    /**
     * Daily oxygen-saturation export built from IntervalRecord entries, with the same guards and
     * cleanup as the other day exports.
     */
    fun exportDayOxygenSaturation(context: Context, metricTime: Long, headerData: List<IntervalRecord>, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val isHuaweiDriveSync = sharedPref.getBoolean(context.getString(R.string.huawei_drive_authorized), false)
        if (!isHuaweiDriveSync) {
            Utilities.logMessage(context, "H Drive not authorized, skip day os sync to H Drive")
            return
        }
        if (headerData.isNotEmpty()) {
            val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            val path: File = context.cacheDir
            val csvFile = File(path, "os-day-data")
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
                csvWriter.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_os))
                // Each row is stamped with the interval's startTime, so the end of the interval is
                // not exported.
                for (data in headerData) csvWriter.println(dateInstance.format(data.startTime) + "," + timeFormat.format(data.startTime) + "," + data.value)
            }
            val fileName = context.getString(R.string.label_os_checkbox) + " " + dateInstance.format(metricTime) + getSourceAppSuffix(sourceApp) + ".csv"
            GoogleFitReader.uploadOsFile(context, csvFile, fileName)
            csvFile.delete()
        }
    }

    /**
     * Daily step export: one row per StepRecord with its timestamp and step count.
     */
    fun exportDaySteps(context: Context, metricTime: Long, headerData: List<StepRecord>, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val isHuaweiDriveSync = sharedPref.getBoolean(context.getString(R.string.huawei_drive_authorized), false)
        if (!isHuaweiDriveSync) {
            Utilities.logMessage(context, "H Drive not authorized, skip day step sync to H Drive")
            return
        }
        if (headerData.isNotEmpty()) {
            val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            val path: File = context.cacheDir
            val csvFile = File(path, "steps-day-data")
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
                csvWriter.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_steps))
                // Step counts are written raw, one line per record. Records are not merged or
                // summed.
                for (data in headerData) csvWriter.println(dateInstance.format(data.timestamp) + "," + timeFormat.format(data.timestamp) + "," + data.steps)
            }
            val fileName = context.getString(R.string.label_steps_neutral_checkbox) + " " + dateInstance.format(metricTime) + getSourceAppSuffix(sourceApp) + ".csv"
            GoogleFitReader.uploadStepFile(context, csvFile, fileName)
            csvFile.delete()
        }
    }

    /**
     * Exports body-composition rows. The mass columns are scaled by the weight-unit preference;
     * percentages, body water and BMR are written unscaled.
     */
    fun exportDayWeight(context: Context, metricTime: Long, headerData: List<BodyComposition>, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // When the preference is absent, the default comes from a string resource, so the fallback
        // unit is whatever that resource holds.
        val unit = sharedPref.getString(context.getString(R.string.pref_unit_of_measure_weight_key), context.getString(R.string.pref_unit_of_measure_weight_default))
        // unit setting 2 exports weights in pounds
        val unitFactor = when (unit?.toInt()) {
            2 -> poundsPerKilogram
            else -> 1f
        }
        // The unit is parsed before the authorization check, so it is read even on calls that then
        // return early.
        val isHuaweiDriveSync = sharedPref.getBoolean(context.getString(R.string.huawei_drive_authorized), false)
        if (!isHuaweiDriveSync) {
            Utilities.logMessage(context, "H Drive not authorized, skip day weight sync to H Drive")
            return
        }
        if (headerData.isNotEmpty()) {
            val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            val path: File = context.cacheDir
            val csvFile = File(path, "weight-day-data")
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
                csvWriter.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_weight) + "," + context.getString(R.string.row_body_fat) + "," + context.getString(R.string.row_body_fat_mass) + "," + context.getString(R.string.row_fat_free_perc) + "," + context.getString(R.string.row_fat_free_mass) + "," + context.getString(R.string.row_skeletal_muscle_perc) + "," + context.getString(R.string.row_skeletal_muscle_mass) + "," + context.getString(R.string.row_muscle_mass_perc) + "," + context.getString(R.string.row_muscle_mass) + "," + context.getString(R.string.bone_mass) + "," + context.getString(R.string.row_body_water) + "," + context.getString(R.string.row_base_metabolic_rate))
                // The header and each row both have fourteen columns, matched by position. Every
                // value after date and time is wrapped in double quotes.
                for (data in headerData)
                    // The four mass values are multiplied by unitFactor. With factor 2.2046225, a
                    // weight of 80 prints as roughly 176.3698, while a bodyFatPerc of 20 stays 20
                    // in either unit.
                    csvWriter.println(dateInstance.format(data.timestamp) + "," + timeFormat.format(data.timestamp) + "," + "\"" + (data.weight * unitFactor) + "\"" + "," + "\"" + data.bodyFatPerc + "\"" + "," + "\"" + (data.bodyFatMass * unitFactor) + "\"" + "," + "\"" + data.fatFreePerc + "\"" + "," + "\"" + (data.fatFreeMass * unitFactor) + "\"" + "," + "\"" + data.skeletalMusclePerc + "\"" + "," + "\"" + (data.skeletalMuscleMass * unitFactor) + "\"" + "," + "\"" + data.muscleMassPerc + "\"" + "," + "\"" + data.proteinPerc + "\"" + "," + "\"" + data.visceralFatIndex + "\"" + "," + "\"" + data.bodyWater + "\"" + "," + "\"" + data.bmr + "\"")
            }
            // Name: weight label, a space, the short date of metricTime, the suffix, then ".csv".
            val fileName = context.getString(R.string.label_weight_only_checkbox) + " " + dateInstance.format(metricTime) + getSourceAppSuffix(sourceApp) + ".csv"
            GoogleFitReader.uploadWeightFile(context, csvFile, fileName)
            csvFile.delete()
        }
    }

    /**
     * Monthly blood-pressure export. It writes the same rows as the daily version; only the file
     * name changes, to the month and year of metricTime.
     */
    fun exportMonthBloodPressure(context: Context, metricTime: Long, headerData: List<BloodPressure>, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val isHuaweiDriveSync = sharedPref.getBoolean(context.getString(R.string.huawei_drive_authorized), false)
        if (!isHuaweiDriveSync) {
            Utilities.logMessage(context, "H Drive not authorized, skip month bp sync to H Drive")
            return
        }
        if (headerData.isNotEmpty()) {
            val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            // MMMM yyyy gives the full month name in the default locale plus a four-digit year.
            // The rows still use the short date and time formats.
            val monthFormat = SimpleDateFormat("MMMM yyyy")
            val path: File = context.cacheDir
            val csvFile = File(path, "bp-month-data")
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
                csvWriter.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.blood_pressure_diastolic) + "," + context.getString(R.string.blood_pressure_systolic) + "," + context.getString(R.string.row_heart_rate) + "," + context.getString(R.string.comment_title))
                for (data in headerData) csvWriter.println(dateInstance.format(data.timestamp) + "," + timeFormat.format(data.timestamp) + "," + data.diastolic + "," + data.systolic + "," + data.pulse + "," + csvField(data.comment))
            }
            // Every reading in the list is written, whichever month its timestamp falls in; only
            // the name is tied to metricTime's month.
            val fileName = context.getString(R.string.label_bp_checkbox) + " " + monthFormat.format(metricTime) + getSourceAppSuffix(sourceApp) + ".csv"
            GoogleFitReader.uploadHrFile(context, csvFile, fileName)
            csvFile.delete()
        }
    }

    /**
     * Monthly heart-rate export. The rows match the daily version, and the file name carries the
     * month and year of metricTime.
     */
    fun exportMonthHeartRate(context: Context, metricTime: Long, headerData: List<HeartRateData>, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val isHuaweiDriveSync = sharedPref.getBoolean(context.getString(R.string.huawei_drive_authorized), false)
        if (!isHuaweiDriveSync) {
            Utilities.logMessage(context, "H Drive not authorized, skip month hr sync to H Drive")
            return
        }
        if (headerData.isNotEmpty()) {
            val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            val monthFormat = SimpleDateFormat("MMMM yyyy")
            val path: File = context.cacheDir
            val csvFile = File(path, "hr-month-data")
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
                csvWriter.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_heart_rate))
                for (data in headerData) csvWriter.println(dateInstance.format(data.timestamp) + "," + timeFormat.format(data.timestamp) + "," + data.bpm)
            }
            val fileName = context.getString(R.string.label_hr_only_checkbox) + " " + monthFormat.format(metricTime) + getSourceAppSuffix(sourceApp) + ".csv"
            GoogleFitReader.uploadHrFile(context, csvFile, fileName)
            csvFile.delete()
        }
    }

    /**
     * Monthly oxygen-saturation export. Rows are stamped with each interval's startTime, and the
     * name uses metricTime's month.
     */
    fun exportMonthOxygenSaturation(context: Context, metricTime: Long, headerData: List<IntervalRecord>, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val isHuaweiDriveSync = sharedPref.getBoolean(context.getString(R.string.huawei_drive_authorized), false)
        if (!isHuaweiDriveSync) {
            Utilities.logMessage(context, "H Drive not authorized, skip month os sync to H Drive")
            return
        }
        if (headerData.isNotEmpty()) {
            val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            val monthFormat = SimpleDateFormat("MMMM yyyy")
            val path: File = context.cacheDir
            val csvFile = File(path, "os-month-data")
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
                csvWriter.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_os))
                for (data in headerData) csvWriter.println(dateInstance.format(data.startTime) + "," + timeFormat.format(data.startTime) + "," + data.value)
            }
            val fileName = context.getString(R.string.label_os_checkbox) + " " + monthFormat.format(metricTime) + getSourceAppSuffix(sourceApp) + ".csv"
            GoogleFitReader.uploadOsFile(context, csvFile, fileName)
            csvFile.delete()
        }
    }

    /**
     * Monthly step export, with the same rows as the daily version and a month-based file name.
     */
    fun exportMonthSteps(context: Context, metricTime: Long, headerData: List<StepRecord>, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val isHuaweiDriveSync = sharedPref.getBoolean(context.getString(R.string.huawei_drive_authorized), false)
        if (!isHuaweiDriveSync) {
            Utilities.logMessage(context, "H Drive not authorized, skip month step sync to H Drive")
            return
        }
        if (headerData.isNotEmpty()) {
            val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            val monthFormat = SimpleDateFormat("MMMM yyyy")
            val path: File = context.cacheDir
            val csvFile = File(path, "step-month-data")
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
                csvWriter.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_steps))
                for (data in headerData) csvWriter.println(dateInstance.format(data.timestamp) + "," + timeFormat.format(data.timestamp) + "," + data.steps)
            }
            val fileName = context.getString(R.string.label_steps_neutral_checkbox) + " " + monthFormat.format(metricTime) + getSourceAppSuffix(sourceApp) + ".csv"
            GoogleFitReader.uploadStepFile(context, csvFile, fileName)
            csvFile.delete()
        }
    }

    /**
     * Monthly weight export. Unit scaling, column layout and quoting are the same as in the daily
     * weight export; only the name differs.
     */
    fun exportMonthWeight(context: Context, metricTime: Long, headerData: List<BodyComposition>, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val unit = sharedPref.getString(context.getString(R.string.pref_unit_of_measure_weight_key), context.getString(R.string.pref_unit_of_measure_weight_default))
        // unit setting 2 exports weights in pounds
        val unitFactor = when (unit?.toInt()) {
            2 -> poundsPerKilogram
            else -> 1f
        }
        val isHuaweiDriveSync = sharedPref.getBoolean(context.getString(R.string.huawei_drive_authorized), false)
        if (!isHuaweiDriveSync) {
            Utilities.logMessage(context, "H Drive not authorized, skip month weight sync to H Drive")
            return
        }
        if (headerData.isNotEmpty()) {
            val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            val monthFormat = SimpleDateFormat("MMMM yyyy")
            val path: File = context.cacheDir
            val csvFile = File(path, "weight-month-data")
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
                csvWriter.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_weight) + "," + context.getString(R.string.row_body_fat) + "," + context.getString(R.string.row_body_fat_mass) + "," + context.getString(R.string.row_fat_free_perc) + "," + context.getString(R.string.row_fat_free_mass) + "," + context.getString(R.string.row_skeletal_muscle_perc) + "," + context.getString(R.string.row_skeletal_muscle_mass) + "," + context.getString(R.string.row_muscle_mass_perc) + "," + context.getString(R.string.row_muscle_mass) + "," + context.getString(R.string.bone_mass) + "," + context.getString(R.string.row_body_water) + "," + context.getString(R.string.row_base_metabolic_rate))
                for (data in headerData)
                    csvWriter.println(dateInstance.format(data.timestamp) + "," + timeFormat.format(data.timestamp) + "," + "\"" + (data.weight * unitFactor) + "\"" + "," + "\"" + data.bodyFatPerc + "\"" + "," + "\"" + (data.bodyFatMass * unitFactor) + "\"" + "," + "\"" + data.fatFreePerc + "\"" + "," + "\"" + (data.fatFreeMass * unitFactor) + "\"" + "," + "\"" + data.skeletalMusclePerc + "\"" + "," + "\"" + (data.skeletalMuscleMass * unitFactor) + "\"" + "," + "\"" + data.muscleMassPerc + "\"" + "," + "\"" + data.proteinPerc + "\"" + "," + "\"" + data.visceralFatIndex + "\"" + "," + "\"" + data.bodyWater + "\"" + "," + "\"" + data.bmr + "\"")
            }
            val fileName = context.getString(R.string.label_weight_only_checkbox) + " " + monthFormat.format(metricTime) + getSourceAppSuffix(sourceApp) + ".csv"
            GoogleFitReader.uploadWeightFile(context, csvFile, fileName)
            csvFile.delete()
        }
    }

    /**
     * Flattens sleep periods into one row per stage: start date, start time, duration in seconds
     * and stage level.
     */
    fun exportSleep(context: Context, metricTime: Long, headerData: List<SleepPeriod>, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val isHuaweiDriveSync = sharedPref.getBoolean(context.getString(R.string.huawei_drive_authorized), false)
        if (!isHuaweiDriveSync) {
            Utilities.logMessage(context, "H Drive not authorized, skip sleep sync to H Drive")
            return
        }
        if (headerData.isNotEmpty()) {
            val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            val path: File = context.cacheDir
            val csvFile = File(path, "sleep-data")
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
                csvWriter.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_duration_in_seconds) + "," + context.getString(R.string.row_sleep_stage))
                for (data in headerData) {
                    // A period whose sleepStages is null adds no rows. The empty check covers
                    // periods, not stages, so a list of stage-less periods still uploads a file
                    // containing only the header.
                    val sleepStages = data.sleepStages ?: emptyList()
                    for (stage in sleepStages) {
                        // The duration comes from the stage's millisecond bounds, so 1 800 000 ms
                        // is written as 1800. The level is written through its string form.
                        csvWriter.println(dateInstance.format(stage.startTime) + "," + timeFormat.format(stage.startTime) + "," + ((stage.endTime - stage.startTime) / 1000).toString() + "," + stage.level)
                    }
                }
            }
            // The name uses the short date of metricTime, while each row carries its stage's own
            // start date and time.
            val fileName = context.getString(R.string.label_sleep_checkbox) + " " + dateInstance.format(metricTime) + getSourceAppSuffix(sourceApp) + ".csv"
            GoogleFitReader.uploadSleepFile(context, csvFile, fileName)
            csvFile.delete()
        }
    }

    /**
     * Weekly blood-pressure export. It writes the same rows as the daily version, and the file
     * name carries the week number and week-year of metricTime.
     */
    fun exportWeekBloodPressure(context: Context, metricTime: Long, headerData: List<BloodPressure>, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val isHuaweiDriveSync = sharedPref.getBoolean(context.getString(R.string.huawei_drive_authorized), false)
        if (!isHuaweiDriveSync) {
            Utilities.logMessage(context, "H Drive not authorized, skip week bp sync to H Drive")
            return
        }
        if (headerData.isNotEmpty()) {
            val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            // Calendar.getInstance uses the default time zone as well as the default locale, so
            // the week of a given instant depends on both.
            val cal = Calendar.getInstance()
            cal.timeInMillis = metricTime
            // WEEK_OF_YEAR follows the default locale's first-day-of-week and minimal-days rules,
            // so devices in different locales can number the same instant differently. In the last
            // days of December it can already be 1, so the year in the name follows the week.
            val weekOfYear = cal.get(Calendar.WEEK_OF_YEAR)
            val path: File = context.cacheDir
            val csvFile = File(path, "bp-week-data")
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
                csvWriter.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.blood_pressure_diastolic) + "," + context.getString(R.string.blood_pressure_systolic) + "," + context.getString(R.string.row_heart_rate) + "," + context.getString(R.string.comment_title))
                for (data in headerData) csvWriter.println(dateInstance.format(data.timestamp) + "," + timeFormat.format(data.timestamp) + "," + data.diastolic + "," + data.systolic + "," + data.pulse + "," + csvField(data.comment))
            }
            // The name is the label, a space, the week number, a hyphen, then the week-year. The
            // week-year is used rather than the calendar year, so the number and year belong
            // together.
            val fileName = context.getString(R.string.label_bp_checkbox) + " " + weekOfYear + "-" + cal.weekYear + getSourceAppSuffix(sourceApp) + ".csv"
            // Uses uploadBpFile, whereas the daily and monthly blood-pressure exports call
            // uploadHrFile.
            GoogleFitReader.uploadBpFile(context, csvFile, fileName)
            csvFile.delete()
        }
    }

    /**
     * Weekly heart-rate export. It uses the same locale-dependent week numbering as the weekly
     * blood-pressure export, and each row keeps its sample's own date and time.
     */
    fun exportWeekHeartRate(context: Context, metricTime: Long, headerData: List<HeartRateData>, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val isHuaweiDriveSync = sharedPref.getBoolean(context.getString(R.string.huawei_drive_authorized), false)
        if (!isHuaweiDriveSync) {
            Utilities.logMessage(context, "H Drive not authorized, skip week hr sync to H Drive")
            return
        }
        if (headerData.isNotEmpty()) {
            val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            val cal = Calendar.getInstance()
            cal.timeInMillis = metricTime
            val weekOfYear = cal.get(Calendar.WEEK_OF_YEAR)
            val path: File = context.cacheDir
            val csvFile = File(path, "hr-week-data")
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
                csvWriter.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_heart_rate))
                for (data in headerData) csvWriter.println(dateInstance.format(data.timestamp) + "," + timeFormat.format(data.timestamp) + "," + data.bpm)
            }
            // Week number and week-year come from the same Calendar, so a week 1 falling in late
            // December is paired with the following year.
            val fileName = context.getString(R.string.label_hr_only_checkbox) + " " + weekOfYear + "-" + cal.weekYear + getSourceAppSuffix(sourceApp) + ".csv"
            GoogleFitReader.uploadHrFile(context, csvFile, fileName)
            csvFile.delete()
        }
    }

    /**
     * Weekly oxygen-saturation export. Rows use each interval's startTime, and the name uses the
     * week of metricTime.
     */
    fun exportWeekOxygenSaturation(context: Context, metricTime: Long, headerData: List<IntervalRecord>, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val isHuaweiDriveSync = sharedPref.getBoolean(context.getString(R.string.huawei_drive_authorized), false)
        if (!isHuaweiDriveSync) {
            Utilities.logMessage(context, "H Drive not authorized, skip week os sync to H Drive")
            return
        }
        if (headerData.isNotEmpty()) {
            val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            val cal = Calendar.getInstance()
            cal.timeInMillis = metricTime
            val weekOfYear = cal.get(Calendar.WEEK_OF_YEAR)
            val path: File = context.cacheDir
            val csvFile = File(path, "os-week-data")
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
                csvWriter.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_os))
                for (data in headerData) csvWriter.println(dateInstance.format(data.startTime) + "," + timeFormat.format(data.startTime) + "," + data.value)
            }
            val fileName = context.getString(R.string.label_os_checkbox) + " " + weekOfYear + "-" + cal.weekYear + getSourceAppSuffix(sourceApp) + ".csv"
            GoogleFitReader.uploadOsFile(context, csvFile, fileName)
            csvFile.delete()
        }
    }

    /**
     * Weekly sleep export. It differs from the other week exports only in ordering: the formatters
     * are created before the empty check, and the Calendar only after the file is written. The
     * output is the same.
     */
    fun exportWeekSleep(context: Context, metricTime: Long, headerData: List<SleepPeriod>, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val isHuaweiDriveSync = sharedPref.getBoolean(context.getString(R.string.huawei_drive_authorized), false)
        if (!isHuaweiDriveSync) {
            Utilities.logMessage(context, "H Drive not authorized, skip week sleep sync to H Drive")
            return
        }
        val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        if (headerData.isNotEmpty()) {
            val path: File = context.cacheDir
            val csvFile = File(path, "week-sleep-data")
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
                csvWriter.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_duration_in_seconds) + "," + context.getString(R.string.row_sleep_stage))
                for (data in headerData) {
                    // A period with no stages contributes nothing, so the file may hold only the
                    // header.
                    val sleepStages = data.sleepStages ?: emptyList()
                    for (stage in sleepStages) {
                        csvWriter.println(dateInstance.format(stage.startTime) + "," + timeFormat.format(stage.startTime) + "," + ((stage.endTime - stage.startTime) / 1000).toString() + "," + stage.level)
                    }
                }
            }
            // metricTime is read only here, after the rows are written, so it affects just the
            // file name.
            val cal = Calendar.getInstance()
            cal.timeInMillis = metricTime
            val weekOfYear = cal.get(Calendar.WEEK_OF_YEAR)
            val fileName = context.getString(R.string.label_sleep_checkbox) + " " + weekOfYear + "-" + cal.weekYear + getSourceAppSuffix(sourceApp) + ".csv"
            GoogleFitReader.uploadSleepFile(context, csvFile, fileName)
            csvFile.delete()
        }
    }

    /**
     * Weekly step export, with the same rows as the daily version and a name built from
     * week-of-year and week-year.
     */
    fun exportWeekSteps(context: Context, metricTime: Long, headerData: List<StepRecord>, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val isHuaweiDriveSync = sharedPref.getBoolean(context.getString(R.string.huawei_drive_authorized), false)
        if (!isHuaweiDriveSync) {
            Utilities.logMessage(context, "H Drive not authorized, skip week step sync to H Drive")
            return
        }
        if (headerData.isNotEmpty()) {
            val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            val cal = Calendar.getInstance()
            cal.timeInMillis = metricTime
            val weekOfYear = cal.get(Calendar.WEEK_OF_YEAR)
            val path: File = context.cacheDir
            val csvFile = File(path, "step-week-data")
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
                csvWriter.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_steps))
                for (data in headerData) csvWriter.println(dateInstance.format(data.timestamp) + "," + timeFormat.format(data.timestamp) + "," + data.steps)
            }
            val fileName = context.getString(R.string.label_steps_neutral_checkbox) + " " + weekOfYear + "-" + cal.weekYear + getSourceAppSuffix(sourceApp) + ".csv"
            GoogleFitReader.uploadStepFile(context, csvFile, fileName)
            csvFile.delete()
        }
    }

    /**
     * Weekly weight export. Unit scaling and the fourteen quoted columns are as in the daily
     * weight export, and the name uses the week and week-year of metricTime.
     */
    fun exportWeekWeight(context: Context, metricTime: Long, headerData: List<BodyComposition>, sourceApp: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val unit = sharedPref.getString(context.getString(R.string.pref_unit_of_measure_weight_key), context.getString(R.string.pref_unit_of_measure_weight_default))
        // unit setting 2 exports weights in pounds
        val unitFactor = when (unit?.toInt()) {
            2 -> poundsPerKilogram
            else -> 1f
        }
        val isHuaweiDriveSync = sharedPref.getBoolean(context.getString(R.string.huawei_drive_authorized), false)
        if (!isHuaweiDriveSync) {
            Utilities.logMessage(context, "H Drive not authorized, skip week weight sync to H Drive")
            return
        }
        if (headerData.isNotEmpty()) {
            val dateInstance = DateFormat.getDateInstance(DateFormat.SHORT)
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            val cal = Calendar.getInstance()
            cal.timeInMillis = metricTime
            val weekOfYear = cal.get(Calendar.WEEK_OF_YEAR)
            val path: File = context.cacheDir
            val csvFile = File(path, "weight-week-data")
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)).use { csvWriter ->
                csvWriter.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_weight) + "," + context.getString(R.string.row_body_fat) + "," + context.getString(R.string.row_body_fat_mass) + "," + context.getString(R.string.row_fat_free_perc) + "," + context.getString(R.string.row_fat_free_mass) + "," + context.getString(R.string.row_skeletal_muscle_perc) + "," + context.getString(R.string.row_skeletal_muscle_mass) + "," + context.getString(R.string.row_muscle_mass_perc) + "," + context.getString(R.string.row_muscle_mass) + "," + context.getString(R.string.bone_mass) + "," + context.getString(R.string.row_body_water) + "," + context.getString(R.string.row_base_metabolic_rate))
                for (data in headerData)
                    csvWriter.println(dateInstance.format(data.timestamp) + "," + timeFormat.format(data.timestamp) + "," + "\"" + (data.weight * unitFactor) + "\"" + "," + "\"" + data.bodyFatPerc + "\"" + "," + "\"" + (data.bodyFatMass * unitFactor) + "\"" + "," + "\"" + data.fatFreePerc + "\"" + "," + "\"" + (data.fatFreeMass * unitFactor) + "\"" + "," + "\"" + data.skeletalMusclePerc + "\"" + "," + "\"" + (data.skeletalMuscleMass * unitFactor) + "\"" + "," + "\"" + data.muscleMassPerc + "\"" + "," + "\"" + data.proteinPerc + "\"" + "," + "\"" + data.visceralFatIndex + "\"" + "," + "\"" + data.bodyWater + "\"" + "," + "\"" + data.bmr + "\"")
            }
            val fileName = context.getString(R.string.label_weight_only_checkbox) + " " + weekOfYear + "-" + cal.weekYear + getSourceAppSuffix(sourceApp) + ".csv"
            GoogleFitReader.uploadWeightFile(context, csvFile, fileName)
            csvFile.delete()
        }
    }

    /**
     * Maps the caller's source key to a display suffix with a leading space, so names read label,
     * date, then source. Matching is exact and case-sensitive. Any key not listed gives an empty
     * suffix, so the name ends right after the date.
     */
    private fun getSourceAppSuffix(sourceApp: String): String {
        return when (sourceApp) {
            "google_fit" -> " Google Fit"
            "fitbit" -> " Fitbit"
            "garmin" -> " Garmin"
            "withings" -> " Withings"
            "strava" -> " Strava"
            "suunto" -> " Suunto"
            "huawei_health" -> " Huawei Health"
            "oura" -> " Oura"
            "coros" -> " Coros"
            "med_m" -> " MedM"
            "polar" -> " Polar"
            "samsung_health" -> " Samsung Health"
            else -> ""
        }
    }
}

/** A CSV field for free text: quoted, with its quotes doubled, only when it holds a comma, quote or newline. */
internal fun csvField(text: String): String =
    if (text.any { it == ',' || it == '"' || it == '\n' }) "\"" + text.replace("\"", "\"\"") + "\"" else text
