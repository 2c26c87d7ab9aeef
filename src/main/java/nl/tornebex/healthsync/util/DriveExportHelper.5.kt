package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.HeartRateData
import health.HrvData
import app.health.SessionSummary
import app.health.SourcedReading
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import nl.tornebex.healthsync.R
import java.io.File
import java.io.PrintWriter
import java.text.Format
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Each export writes a csv into the app cache under a fixed name per data kind and then hands that
 * file to the matching upload call with a name built from the date, sport or label, and source.
 */
class DriveExportHelper {

    private var exportLabel: String? = null
    private var exportTag: String? = null

    companion object {
        private const val CSV_SEPARATOR = ","
        private const val QUOTE = "\""
    }

    private fun exportActivity(context: Context,
                       session: SessionSummary,
                       archiveFit: File?,
                       sport: Sport,
                       subSport: SubSport,
                       title: String?,
                       activityType: String?,
                       startTime: Long,
                       endTime: Long,
                       lapCount: Int,
                       elapsedMillis: Long,
                       avgHr: Int,
                       maxHr: Int,
                       distanceMeters: Float,
                       ascentMeters: Float,
                       descentMeters: Float,
                       avgSpeed: Float,
                       maxSpeed: Float,
                       maxAltitudeM: Float,
                       hrRecords: List<HeartRateData>,
                       stepCadRecords: List<SourcedReading<Float>>?
                       ): Long {
        // Activities shorter than 30 seconds (30000 ms) are skipped, but endTime is still
        // returned, the same value as after a full export, so the caller cannot tell the two cases
        // apart.
        if (elapsedMillis < 30000) {
            Utilities.logDebug(context, "skip activity to gdrive: duration in milliseconds: " + elapsedMillis);
            // very short activities are not uploaded
            return endTime
        }

        // use the given fit file, or create one when none is given
        var fitFile = archiveFit;
        // Only when no archived fit file is passed in is a new one built from the summary values;
        // the zero arguments fill fields this path has no data for.
        if (fitFile == null) {
            // create new fit file
            FitExporter.deleteTempFile(context)
            fitFile = FitExporter.createFit(context, startTime, endTime, sport, subSport, title,
                activityType, lapCount, 0, elapsedMillis, elapsedMillis, 0,
                avgHr, maxHr, distanceMeters, ascentMeters, descentMeters,
                avgSpeed, maxSpeed, maxAltitudeM,
                0f, 0f, 0f, 0f,
                hrRecords, stepCadRecords)
        }

        // In SimpleDateFormat a year field of any length other than two prints the full year, so
        // "yyy" gives four digits. The time uses dots instead of colons so the result can be used
        // in a file name.
        val dateFormat: Format = SimpleDateFormat("yyy.MM.dd HH.mm", Locale.ENGLISH)

        // create filename
        val csvFileName = (dateFormat.format(startTime)
                + "-" + sport.name
                + ".fit")
        uploadActivitiesFile(context, fitFile, csvFileName)

        // write tcx file when there is relevant data for it
        if (TcxExporter.hasData(sport, subSport, hrRecords, stepCadRecords)) {
            TcxExporter.deleteTempFile(context)
            val tcxFile = TcxExporter.writeTcx(
                context, true, true, startTime, endTime, sport, subSport,
                title, activityType, lapCount, 0,
                elapsedMillis, avgHr, maxHr, distanceMeters, ascentMeters,
                avgSpeed, hrRecords, stepCadRecords
            )
            // create filename
            val tcxFileName = (dateFormat.format(startTime)
                    + "-" + sport.name
                    + ".tcx")
            uploadActivitiesFile(context, tcxFile, tcxFileName)
        }

        if (GpxExporter.hasItems(stepCadRecords)) {
            GpxExporter.deleteTempFile(context)
            // The !! is reached only after GpxExporter.hasItems accepted stepCadRecords; the kml
            // step relies on KmlWriter.hasItems in the same way.
            val gpxFile = GpxExporter.writeGpx(
                context, startTime, sport, activityType, hrRecords, stepCadRecords!!
            )
            // create filename
            val gpxFileName = (dateFormat.format(startTime)
                    + "-" + sport.name
                    + ".gpx")
            uploadActivitiesFile(context, gpxFile, gpxFileName)
        }

        // write kml file
        if (KmlWriter.hasItems(stepCadRecords)) {
            KmlWriter.deleteKmlTempFile(context)
            val kmlFile = KmlWriter.writeKmlFile(
                context, startTime, sport, activityType, stepCadRecords!!
            )
            // create filename
            val kmlFileName = (dateFormat.format(startTime)
                    + "-" + sport.name
                    + ".kml")
            uploadActivitiesFile(context, kmlFile, kmlFileName)
        }

        // write also csv file with same data
        writeActivityCsv(context, session, session.deviceName ?: "")
        return endTime
    }

    private fun writeActivityCsv(context: Context,
                                 activitySession: SessionSummary,
                                 deviceName: String) {
        val sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context)
        // This format uses Locale.ENGLISH, while the formats on the next two lines use the default
        // locale.
        val dateFormatDate: Format = SimpleDateFormat("yyy.MM.dd HH.mm", Locale.ENGLISH)
        val dateFormatDetail: Format = SimpleDateFormat ("yyy.MM.dd HH:mm:ss")
        val dateFormatTime: Format = SimpleDateFormat("HH:mm:ss")
        val cacheDir = context.cacheDir

        // An unset preference counts as "1", so metric is the default; any other stored value
        // switches distances to miles and speeds to mph.
        val activitiesFileMetric = sharedPrefs.getString(context.getString(R.string.pref_unit_of_measure_distance_key), "1") == "1"
        // Every call reuses this one cache file and overwrites its earlier contents.
        val samplesFile = File(cacheDir, "activity-csv-data")
        // The use block flushes and closes the writer before the upload below reads the file, so
        // the upload must stay after this block. The same holds for every export in this class.
        PrintWriter(samplesFile.writer().buffered()).use { pw ->
            var titles = (
                    context.getString(R.string.activity_source)
                            + CSV_SEPARATOR
                            + context.getString(R.string.activity_title)
                            + CSV_SEPARATOR
                            + context.getString(R.string.activity_name_title)
                            + CSV_SEPARATOR
                            + context.getString(R.string.date_title)
                            + CSV_SEPARATOR
                            + context.getString(R.string.time_title)
                            + CSV_SEPARATOR
                            + context.getString(R.string.elapsed_time_title)
                            + CSV_SEPARATOR
                            + context.getString(R.string.active_time_title)
                            + CSV_SEPARATOR)
            if (activitiesFileMetric) {
                titles += context.getString(R.string.distance_km_title)
            } else {
                titles += context.getString(R.string.distance_miles_title)
            }
            titles += (CSV_SEPARATOR
                    + context.getString(R.string.calories_title)
                    + CSV_SEPARATOR
                    + context.getString(R.string.row_steps)
                    + CSV_SEPARATOR
                    + context.getString(R.string.average_hr_title)
                    + CSV_SEPARATOR
                    + context.getString(R.string.max_hr_title)
                    + CSV_SEPARATOR
                    + context.getString(R.string.average_speed)
                    + CSV_SEPARATOR
                    + context.getString(R.string.max_speed)
                    )
            pw.println(titles)

            // The columns must stay in the same order as the titles row above, and the metric and
            // imperial branches must agree between header and data.
            var data = (activitySession.deviceName
                    + CSV_SEPARATOR + activitySession.sport.name
                    + CSV_SEPARATOR + activitySession.tag
                    + CSV_SEPARATOR + dateFormatDetail.format(activitySession.startTime)
                    + CSV_SEPARATOR + dateFormatTime.format(activitySession.startTime)
                    + CSV_SEPARATOR + (activitySession.endTime - activitySession.startTime) / 1000L
                    + CSV_SEPARATOR + activitySession.activeTime / 1000L
                    + CSV_SEPARATOR)

            if (activitiesFileMetric) {
                // Metres to kilometres: 5230 m gives 5.23.
                data += (activitySession.distance / 1000.toFloat()).toString()
            } else {
                // distance in miles
                data += (activitySession.distance / 1000.toFloat() * 0.6213712f).toString()
            }
            data += (CSV_SEPARATOR
                    + activitySession.fitFile
                    + CSV_SEPARATOR + activitySession.lapCount
                    + CSV_SEPARATOR + activitySession.avgHeartRate
                    + CSV_SEPARATOR + activitySession.maxHeartRate
                    + CSV_SEPARATOR)
            if (activitiesFileMetric) {
                // Metres per second times 3.6 gives km/h: 2.5 m/s gives 9.0.
                data += (activitySession.avgSpeed * 3.6f).toString()
                data += (CSV_SEPARATOR + activitySession.maxSpeed * 3.6f)
            } else {
                // 2.23694 mph per metre per second: 2.5 m/s gives about 5.592.
                data += (activitySession.avgSpeed * 2.23694f).toString()
                data += (CSV_SEPARATOR + activitySession.maxSpeed * 2.23694f)
            }

            pw.println(data)
        }

        val filename = (activitySession.sport.toString()
                + " " + dateFormatDate.format(activitySession.startTime)
                + getSourceLabel(deviceName)
                + ".csv")
        uploadActivitiesFile(context, samplesFile, filename)
    }

    fun exportBloodPressureDay(
        context: Context,
        dayStart: Long,
        bpList: List<BloodPressure>,
        sourceApp: String) {
        // An empty list writes and uploads nothing and logs nothing, unlike the week exports,
        // which log the empty case.
        if (bpList.isNotEmpty()) {

            val dateFormatDate: Format = SimpleDateFormat("yyy.MM.dd")
            val dateFormatDetail: Format = SimpleDateFormat ("yyy.MM.dd HH:mm:ss")
            val dateFormatTime: Format = SimpleDateFormat("HH:mm:ss")
            val cacheDir = context.cacheDir

            val samplesFile = File(cacheDir, "bp-day-data")
            PrintWriter(samplesFile.writer().buffered()).use { pw ->
                pw.println(context.getString(R.string.date_title)
                        + CSV_SEPARATOR+ context.getString(R.string.time_title)
                        + CSV_SEPARATOR+ context.getString(R.string.blood_pressure_diastolic)
                        + CSV_SEPARATOR+ context.getString(R.string.blood_pressure_systolic)
                        + CSV_SEPARATOR+ context.getString(R.string.row_heart_rate)
                        + CSV_SEPARATOR+ context.getString(R.string.comment_title))

                for (bloodPressureRecord in bpList) {
                    pw.println(dateFormatDetail.format(bloodPressureRecord.timestamp)
                            + CSV_SEPARATOR+ dateFormatTime.format(bloodPressureRecord.timestamp)
                            + CSV_SEPARATOR+ bloodPressureRecord.diastolic
                            + CSV_SEPARATOR+ bloodPressureRecord.systolic
                            + CSV_SEPARATOR+ bloodPressureRecord.pulse
                            + CSV_SEPARATOR+ bloodPressureRecord.comment
                    )
                }
            }

            val filename = (context.getString(R.string.label_bp_checkbox)
                    + " " + dateFormatDate.format(dayStart)
                    + getSourceLabel(sourceApp)
                    + ".csv")
            uploadBloodPressureFile(context, samplesFile, filename)
        }
    }

    fun exportCaloriesWeek(
        context: Context,
        weekStart: Long,
        activeCals: List<SourcedReading<Double>>,
        restingCals: List<SourcedReading<Double>>,
        totalCals: List<SourcedReading<Double>>,
        sourceApp: String
    ) {
        // all three lists must have the same number of records
        var doTest = true;
        // Rows are paired by index across the three lists, so all sizes must match or the indexing
        // below could run past a shorter list. On a mismatch nothing is written or uploaded; only
        // the counts are logged.
        if (activeCals.size != restingCals.size) {
            doTest = false;
        }
        if (activeCals.size != totalCals.size) {
            doTest = false;
        }
        if (activeCals.isNotEmpty() && doTest) {
            val dateFormatDetail: Format = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val dateFormatTime: Format = SimpleDateFormat("HH:mm:ss")
            val startCal = Calendar.getInstance()
            startCal.timeInMillis = weekStart
            // WEEK_OF_YEAR follows the default locale's week rules, while the year in the file
            // name is the calendar year of weekStart. A week starting in late December can
            // therefore be named week 1 with December's year.
            val startWeekInYear = startCal.get(Calendar.WEEK_OF_YEAR)
            val dateFormatYear: Format = SimpleDateFormat("yyyy")

            val cacheDir = context.cacheDir

            val samplesFile = File(cacheDir, "calories-week-data")
            PrintWriter(samplesFile.writer().buffered()).use { pw ->
                pw.println(context.getString(R.string.date_title)
                        + CSV_SEPARATOR + context.getString(R.string.time_title)
                        + CSV_SEPARATOR + context.getString(R.string.active_calories)
                        + CSV_SEPARATOR + context.getString(R.string.resting_calories)
                        + CSV_SEPARATOR + context.getString(R.string.total_calories)
                )
                for (index in activeCals.indices) {
                    val activeRecord = activeCals[index]
                    val restingRecord = restingCals[index]
                    val totalRecord = totalCals[index]

                    // Date and time come from the active record only; the resting and total
                    // records are assumed to cover the same interval at the same index.
                    pw.println(dateFormatDetail.format(activeRecord.startTime)
                            + CSV_SEPARATOR + dateFormatTime.format(activeRecord.startTime)
                            + CSV_SEPARATOR + QUOTE + activeRecord.value + QUOTE
                            + CSV_SEPARATOR + QUOTE + restingRecord.value + QUOTE
                            + CSV_SEPARATOR + QUOTE + totalRecord.value + QUOTE
                    )
                }
            }

            // Week files are named by week number and year, while day files use the full date, so
            // week and day exports of the same data get different names.
            val filename = (context.getString(R.string.label_calories_checkbox)
                    + " " + startWeekInYear + "-" + dateFormatYear.format(weekStart)
                    + getSourceLabel(sourceApp)
                    + ".csv")
            Utilities.logInfo(context, "write week calories data to file in gdrive: " + filename)
            uploadCaloriesFile(context, samplesFile, filename)
        } else if (!doTest) {
            Utilities.logInfo(context, "gdrive week calories data not same count: " +
                    activeCals.size + " - " + restingCals.size + " - " + totalCals.size)
        } else {
            Utilities.logInfo(context, "gdrive empty week calories data")
        }
    }

    fun exportBloodSugarDay(
        context: Context,
        dayStart: Long,
        bsList: List<BloodSugarData>,
        sourceApp: String) {
        if (bsList.isNotEmpty()) {

            val dateFormatDate: Format = SimpleDateFormat("yyy.MM.dd")
            val dateFormatDetail: Format = SimpleDateFormat ("yyy.MM.dd HH:mm:ss")
            val dateFormatTime: Format = SimpleDateFormat("HH:mm:ss")
            val cacheDir = context.cacheDir

            val samplesFile = File(cacheDir, "bs-day-data")
            PrintWriter(samplesFile.writer().buffered()).use { pw ->
                pw.println(context.getString(R.string.date_title)
                        + CSV_SEPARATOR + context.getString(R.string.time_title)
                        + CSV_SEPARATOR + context.getString(R.string.row_blood_glucose)
                )

                for (glucoseRecord in bsList) {
                    pw.println(dateFormatDetail.format(glucoseRecord.timestamp)
                            + CSV_SEPARATOR + dateFormatTime.format(glucoseRecord.timestamp)
                            + CSV_SEPARATOR + glucoseRecord.glucose
                    )
                }
            }

            val filename = (context.getString(R.string.label_bs_checkbox)
                    + " " + dateFormatDate.format(dayStart)
                    + getSourceLabel(sourceApp)
                    + ".csv")
            uploadBodyStatsFile(context, samplesFile, filename)
        }
    }

    fun exportHeartRateWeek(
        context: Context,
        weekStart: Long,
        hrList: List<HeartRateData>,
        sourceApp: String
    ) {
        if (hrList.isNotEmpty()) {
            val dateFormatDetail: Format = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val dateFormatTime: Format = SimpleDateFormat("HH:mm:ss")
            val startCal = Calendar.getInstance()
            startCal.timeInMillis = weekStart
            val startWeekInYear = startCal.get(Calendar.WEEK_OF_YEAR)
            val dateFormatYear: Format = SimpleDateFormat("yyyy")

            val cacheDir = context.cacheDir

            val samplesFile = File(cacheDir, "hr-week-data")
            PrintWriter(samplesFile.writer().buffered()).use { pw ->
                pw.println(context.getString(R.string.date_title)
                        + CSV_SEPARATOR + context.getString(R.string.time_title)
                        + CSV_SEPARATOR + context.getString(R.string.row_heart_rate)
                        + CSV_SEPARATOR + context.getString(R.string.row_source)
                )

                for (hrRecord in hrList) {
                    pw.println(dateFormatDetail.format(hrRecord.timestamp)
                            + CSV_SEPARATOR + dateFormatTime.format(hrRecord.timestamp)
                            + CSV_SEPARATOR + hrRecord.bpm
                            + CSV_SEPARATOR + (hrRecord.source ?: "")
                    )
                }
            }

            val filename = (context.getString(R.string.label_hr_only_checkbox)
                    + " " + startWeekInYear + "-" + dateFormatYear.format(weekStart)
                    + getSourceLabel(sourceApp)
                    + ".csv")
            Utilities.logDebug(context, "write week hr data to file in gdrive: " + filename)
            uploadHeartRateFile(context, samplesFile, filename)
        } else {
            Utilities.logInfo(context, "gdrive empty week hr data")
        }
    }

    fun exportCaloriesDay(
        context: Context,
        dayStart: Long,
        activeCalories: Double,
        restingCalories: Double,
        totalCalories: Double,
        sourceApp: String
    ) {
            // Unlike the other exports, this one has no empty check: a single row is always
            // written and uploaded, even when all three totals are zero.
            val dateFormatDate: Format = SimpleDateFormat("yyy.MM.dd")
            val dateFormatDetail: Format = SimpleDateFormat ("yyy.MM.dd HH:mm:ss")
            val dateFormatTime: Format = SimpleDateFormat("HH:mm:ss")
            val cacheDir = context.cacheDir

            val samplesFile = File(cacheDir, "calories-day-data")
            PrintWriter(samplesFile.writer().buffered()).use { pw ->
                pw.println(context.getString(R.string.date_title)
                        + CSV_SEPARATOR + context.getString(R.string.time_title)
                        + CSV_SEPARATOR + context.getString(R.string.active_calories)
                        + CSV_SEPARATOR + context.getString(R.string.resting_calories)
                        + CSV_SEPARATOR + context.getString(R.string.total_calories)
                )
                // The row timestamp is dayStart itself, because one daily total has no time of its
                // own.
                pw.println(dateFormatDetail.format(dayStart)
                        + CSV_SEPARATOR + dateFormatTime.format(dayStart)
                        + CSV_SEPARATOR + QUOTE + activeCalories + QUOTE
                        + CSV_SEPARATOR + QUOTE + restingCalories + QUOTE
                        + CSV_SEPARATOR + QUOTE + totalCalories + QUOTE
                )
            }

            val filename = (context.getString(R.string.label_calories_checkbox)
                    + " " + dateFormatDate.format(dayStart)
                    + getSourceLabel(sourceApp)
                    + ".csv")
        Utilities.logInfo(context, "store day calories from hc to drive "
                + "with act cals " + activeCalories
                + " and total cals " + totalCalories
                + " and file name " + filename)
            uploadCaloriesFile(context, samplesFile, filename)
    }

    fun exportHrvWeek(
        context: Context,
        weekStart: Long,
        dataList: List<HrvData>,
        sourceApp: String
    ) {
        if (dataList.isNotEmpty()) {
            val dateFormatDetail: Format = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val dateFormatTime: Format = SimpleDateFormat("HH:mm:ss")
            val startCal = Calendar.getInstance()
            startCal.timeInMillis = weekStart
            val startWeekInYear = startCal.get(Calendar.WEEK_OF_YEAR)
            val dateFormatYear: Format = SimpleDateFormat("yyyy")

            val cacheDir = context.cacheDir

            val samplesFile = File(cacheDir, "hrv-week-data")
            PrintWriter(samplesFile.writer().buffered()).use { pw ->
                pw.println(context.getString(R.string.date_title)
                        + CSV_SEPARATOR + context.getString(R.string.time_title)
                        + CSV_SEPARATOR + context.getString(R.string.row_hrv)
                )

                for (hrvRecord in dataList) {
                    pw.println(dateFormatDetail.format(hrvRecord.timestamp)
                            + CSV_SEPARATOR + dateFormatTime.format(hrvRecord.timestamp)
                            + CSV_SEPARATOR + hrvRecord.value
                    )
                }
            }

            val filename = (context.getString(R.string.label_hrv)
                    + " " + startWeekInYear + "-" + dateFormatYear.format(weekStart)
                    + getSourceLabel(sourceApp)
                    + ".csv")
            // HRV week data goes through uploadHeartRateFileCopy rather than uploadHeartRateFile.
            uploadHeartRateFileCopy(context, samplesFile, filename)
        }
    }

    fun exportHeartRateDay(
        context: Context,
        dayStart: Long,
        hrList: List<HeartRateData>,
        sourceApp: String
    ) {
        if (hrList.isNotEmpty()) {

            val dateFormatDate: Format = SimpleDateFormat("yyy.MM.dd")
            val dateFormatDetail: Format = SimpleDateFormat ("yyy.MM.dd HH:mm:ss")
            val dateFormatTime: Format = SimpleDateFormat("HH:mm:ss")
            val cacheDir = context.cacheDir

            val samplesFile = File(cacheDir, "hr-day-data")
            PrintWriter(samplesFile.writer().buffered()).use { pw ->
                pw.println(context.getString(R.string.date_title)
                        + CSV_SEPARATOR + context.getString(R.string.time_title)
                        + CSV_SEPARATOR + context.getString(R.string.row_heart_rate)
                        + CSV_SEPARATOR+ context.getString(R.string.row_source)
                )

                for (hrRecord in hrList) {
                    pw.println(dateFormatDetail.format(hrRecord.timestamp)
                            + CSV_SEPARATOR+ dateFormatTime.format(hrRecord.timestamp)
                            + CSV_SEPARATOR + hrRecord.bpm
                            + CSV_SEPARATOR + (hrRecord.source ?: "")
                    )
                }
            }

            val filename = (context.getString(R.string.label_hr_only_checkbox)
                    + " " + dateFormatDate.format(dayStart)
                    + getSourceLabel(sourceApp)
                    + ".csv")
            uploadHeartRateFile(context, samplesFile, filename)
        }
    }

}
