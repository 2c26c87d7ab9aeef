package nl.tornebex.healthsync.util

import android.content.Context
import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.SessionSummary
import app.health.SleepSession
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.LocationData
import nl.tornebex.healthsync.data.TemperatureData
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// Turns activities, sleep, temperature, blood pressure and blood sugar records into FIT, TCX,
// GPX, KML and CSV files and hands them on for upload to Google Drive.
object DriveExportHelper {

    // ── public API ────────────────────────────────────────────────────────────

    fun buildAndExportActivity(
        context: Context,
        sport: Sport,
        subSport: SubSport?,
        tag: String?,
        startTime: Long,
        stopTime: Long,
        numberOfLaps: Int,
        numberOfRecords: Int,
        activeTime: Long,
        autoRestartTime: Int,
        heartRateAvg: Int,
        heartRateMax: Int,
        caloriesTotal: Float,
        distanceTotal: Float,
        speedAvg: Float,
        speedMax: Float,
        cadenceAvg: Float,
        cadenceMax: Float,
        powerMax: Float,
        samples: List<LiveData>?,
        gpxFilePoints: List<LocationData>?,
        deviceName: String? ) : Long {

        val activityData = SessionSummary(sport)
        activityData.subSport = subSport
        activityData.tag = tag
        activityData.startTime = startTime
        activityData.endTime = stopTime
        activityData.lapCount = numberOfLaps
        activityData.activeTime = activeTime
        activityData.avgHeartRate = heartRateAvg
        activityData.maxHeartRate = heartRateMax

        activityData.calories = caloriesTotal
        activityData.distance = distanceTotal
        activityData.avgSpeed = speedAvg
        activityData.maxSpeed = speedMax
        activityData.avgCadence = cadenceAvg
        activityData.maxCadence = cadenceMax
        activityData.liveData = samples
        activityData.locationData = gpxFilePoints
        activityData.deviceName = deviceName

        // The return value is whatever exportActivityData returns for this summary.
        return exportActivityData(context, activityData)
    }

    fun exportSamsungHealthExercises(
        context: Context,
        hasError: Boolean,
        numberOfExercises: Int,
        startTime: LongArray,
        endTime: LongArray,
        exerciseType: IntArray,
        count: IntArray,
        countType: IntArray,
        duration: LongArray,
        minHR: IntArray,
        meanHR: IntArray,
        maxHR: IntArray,
        calorie: FloatArray,
        distance: FloatArray,
        meanSpeed: FloatArray,
        maxSpeed: FloatArray,
        meanCadence: FloatArray,
        maxCadence: FloatArray,
        meanRPM: FloatArray,
        liveDataListArray: Array<List<LiveData>>,
        locationDataListArray: Array<List<LocationData>>,
    ) : Long {
        // exports the Samsung Health exercises; returns the latest end time when all succeeded, else 0
        var hasErrorAdjusted = false
        // Holds the latest end time among the exported exercises; 0 is returned when there are no
        // exercises or any exercise failed.
        var stopTimeCompletedActivity = 0.toLong()
        // Every array must hold at least numberOfExercises entries. exerciseType is read before
        // the try, so a short exerciseType array throws to the caller. A short array read inside
        // the try only fails that exercise.
        for (i in 0 until numberOfExercises) {
            val exerciseTypeFromSamsungHealth = exerciseType[i]
            try {
                val fitSport = FitExporter.sportFromCode(context, exerciseTypeFromSamsungHealth)
                // The sub sport depends on the count value and on whether the exercise has any
                // location points.
                val fitSubSport = FitExporter.subSportFromCode(
                    context, exerciseTypeFromSamsungHealth,
                    count[i], ( locationDataListArray[i].isNotEmpty() )
                )
                if (fitSubSport == null)
                    Utilities.logDebug(
                        context, "exercise " + exerciseTypeFromSamsungHealth.toString() +
                                " is mapped to FIT sport: " + fitSport.name
                    )
                else
                    Utilities.logDebug(
                        context, "exercise " + exerciseTypeFromSamsungHealth.toString() +
                                " is mapped to FIT sport: " + fitSport.name + " sub sport: " + fitSubSport.name
                    )

                val sessionSamplesList = liveDataListArray[i]
                val gpxFilePointsList = locationDataListArray[i]

                // Altitude can stay zero at the start of the location data. When the first non-zero
                // altitude comes before half of the points, the leading points take that value.
                var indexNonZeroAltitude = -1
                if (gpxFilePointsList.size > 0) {
                    for (index in gpxFilePointsList.indices) {
                        // Only an altitude of exactly 0.0 counts as missing; any other value,
                        // however small, ends the search.
                        if (gpxFilePointsList[index].altitude == 0.0.toFloat()) {
                        } else {
                            indexNonZeroAltitude = index
                            break
                        }
                    }
                    // Example with 10 points: if the first non-zero altitude is at index 3, then 3
                    // < 10 / 2 = 5, so indices 0 to 2 take that altitude. Nothing changes if that
                    // index is 5 or more, if it is 0 (the first point already has an altitude), or
                    // if it stays -1 because every altitude is zero.
                    if (indexNonZeroAltitude > 0 && indexNonZeroAltitude < (gpxFilePointsList.size) / 2) {
                        val firstNonZeroAltitude = gpxFilePointsList[indexNonZeroAltitude].altitude
                        Utilities.logInfo(context, "sh alt data, first alt index: " + indexNonZeroAltitude.toString() +
                                " #loc: " + gpxFilePointsList.size.toString() + " firstAlt: " + firstNonZeroAltitude.toString()
                        )
                        for (index in 0 until indexNonZeroAltitude) {
                            // This changes the LocationData objects in the caller's list, so the
                            // FIT, TCX, GPX and KML files below and the caller all see the filled
                            // altitudes.
                            gpxFilePointsList[index].altitude = firstNonZeroAltitude
                        }
                    } else {
                        Utilities.logInfo(context, "sh alt data, first alt index: " + indexNonZeroAltitude.toString() +
                                " #loc: " + gpxFilePointsList.size.toString())
                    }
                }

                // Google Drive
                FitExporter.deleteTempFile(context)
                // The FIT temp file is cleared first and then rebuilt for this exercise alone.
                val gdriveActivityFitFile = FitExporter.createActivityFit(
                    context, startTime[i], endTime[i], fitSport, fitSubSport,
                    null, "samsung_health",
                    count[i], countType[i], duration[i],
                    duration[i], minHR[i], meanHR[i], maxHR[i], calorie[i],
                    distance[i], meanSpeed[i], maxSpeed[i],
                    meanCadence[i], maxCadence[i], 0.0.toFloat(), 0.0.toFloat(), 0.0.toFloat(), 0.0.toFloat(),
                    sessionSamplesList, gpxFilePointsList)
                // The time uses dots, so the file name has no colons. Names take the form
                // SPORT-dd.MM.yyyy HH.mm with the extension added, and FIT, TCX, GPX and KML share
                // this base. Two exercises of the same sport starting in the same minute get the
                // same names.
                val localDateFormat: DateFormat = SimpleDateFormat("dd.MM.yyyy HH.mm", Locale.ENGLISH)
                val gdriveFitUploadFileName = fitSport.name + "-" +
                        localDateFormat.format(startTime[i]) + ".fit"
                uploadActivitiesFile(context, gdriveActivityFitFile, gdriveFitUploadFileName)
                // TCX, GPX and KML files are written only when their checks find data. The FIT
                // file and the CSV row are written for every exercise.
                if (TcxActivityFile.hasData(fitSport, fitSubSport, sessionSamplesList, gpxFilePointsList)) {
                    TcxActivityFile.deleteTempFile(context)
                    val gdriveActivityTcxFile = TcxActivityFile.writeTcx(
                        context, true, true, startTime[i], endTime[i], fitSport, fitSubSport,
                        null, "Samsung Health",
                        count[i], countType[i], duration[i],
                        meanHR[i], maxHR[i], calorie[i], distance[i], maxSpeed[i],
                        sessionSamplesList, gpxFilePointsList)
                    val gdriveTcxUploadFileName = fitSport.name + "-" + localDateFormat.format(
                        startTime[i]
                    ) + ".tcx"
                    uploadActivitiesFile(context, gdriveActivityTcxFile, gdriveTcxUploadFileName)
                }
                if (GpxProcessor.hasItems(gpxFilePointsList)) {
                    GpxProcessor.deleteTempFile(context)
                    val gdriveActivityGpxFile = GpxProcessor.writeGpx(
                        context, startTime[i], fitSport,
                        "Samsung Health",
                        sessionSamplesList, gpxFilePointsList)
                    val gdriveGpxUploadFileName = fitSport.name + "-" + localDateFormat.format(
                        startTime[i]
                    ) + ".gpx"
                    uploadActivitiesFile(context, gdriveActivityGpxFile, gdriveGpxUploadFileName)
                }
                if (KmlWriter.hasItems(gpxFilePointsList)) {
                    KmlWriter.deleteKmlTempFile(context)
                    val gdriveActivityKmlFile = KmlWriter.writeKmlFile(
                        context, startTime[i], fitSport,"Samsung Health",gpxFilePointsList)
                    val gdriveKmlUploadFileName = fitSport.name + "-" + localDateFormat.format(
                        startTime[i]
                    ) + ".kml"
                    uploadActivitiesFile(context, gdriveActivityKmlFile, gdriveKmlUploadFileName)
                }
                // The CSV summary is built separately from the FIT data. The count value goes into
                // lapCount, and the activity name is left empty.
                val activityCsvData = SessionSummary(fitSport)
                activityCsvData.subSport = fitSubSport
                activityCsvData.activityName = ""
                activityCsvData.startTime = startTime[i]
                activityCsvData.endTime = endTime[i]
                activityCsvData.lapCount = count[i]
                activityCsvData.activeTime = duration[i]
                activityCsvData.avgHeartRate = meanHR[i]
                activityCsvData.maxHeartRate = maxHR[i]

                activityCsvData.calories = calorie[i]
                activityCsvData.distance = distance[i]
                activityCsvData.avgSpeed = meanSpeed[i]
                activityCsvData.maxSpeed = maxSpeed[i]
                writeActivityCsv(context, activityCsvData, "samsung_health")
                // After a failure, later successful exercises no longer move the end time, which
                // is reset to 0 anyway below.
                if (!hasErrorAdjusted)
                    if ( endTime[i] > stopTimeCompletedActivity )
                        stopTimeCompletedActivity = endTime[i]
            } catch (e: Exception) {
                Utilities.logInfo(context,"exception with SH to Google Drive activity: "
                        + Utilities.stackTraceText(e) )
                hasErrorAdjusted = true
            }
        }
        // A single failed exercise makes the whole call return 0, even though the other exercises
        // were already uploaded.
        if (hasErrorAdjusted)
            stopTimeCompletedActivity = 0

        return stopTimeCompletedActivity
    }

    /**
     * The result of exportActivity is returned unchanged.
     */
    fun exportActivityData(context: Context, activityData: SessionSummary): Long {
        return exportActivity(
            context,
            activityData,
            activityData.gpxFile,
            activityData.sport, activityData.subSport, activityData.tag, activityData.deviceName,
            activityData.startTime, activityData.endTime,
            activityData.lapCount, activityData.activeTime, activityData.avgHeartRate,
            activityData.maxHeartRate, activityData.fitFile,
            activityData.distance, activityData.avgSpeed, activityData.maxSpeed,
            activityData.avgCadence, activityData.maxCadence,
            activityData.liveData, activityData.locationData
        )
    }

    fun exportSleepData(context: Context, startTime: Long, sleepPeriodList: List<SleepSession>, sourceApp: String) {
        // With an empty list, no file is written, nothing is uploaded and nothing is logged.
        if (sleepPeriodList.count() > 0) {
            // The "yyy" pattern prints the full year. Both formats use the default time zone, and
            // the upload name below reuses f0, so it contains colons.
            val f0: DateFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val f1: DateFormat = SimpleDateFormat("HH:mm:ss")
            // The same cache file is overwritten on every call.
            val tmpFile = java.io.File(context.cacheDir, "sleep-data")
            tmpFile.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) +
                            "," + context.getString(R.string.row_duration_in_seconds) + "," + context.getString(R.string.row_sleep_stage)
                    )
                for (sleepPeriod in sleepPeriodList) {
                    // A period without stages adds no rows, but the header is still written.
                    if (sleepPeriod.sleepStages != null) {
                        for (sleepStage in sleepPeriod.sleepStages!!) {
                            out.println(
                                f0.format(sleepStage.startTime) + "," +
                                        f1.format(sleepStage.startTime) + "," +
                                        ((sleepStage.endTime - sleepStage.startTime) / 1000).toString() +
                                        "," + sleepStage.level
                            )
                        }
                    }
                }
            }
            uploadSleepFile(
                context, tmpFile,
                context.getString(R.string.label_sleep_checkbox) + " " +
                        f0.format(startTime) + getSourceLabel(sourceApp) + ".csv")
        }
    }

    fun exportTemperatureWeekData(
        context: Context, timestampWeek: Long, dataList: List<TemperatureData>, sourceApp: String ) {

        if (dataList.count() > 0) {
            // Google Drive
            val f0: DateFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val f1: DateFormat = SimpleDateFormat("HH:mm:ss")
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timestampWeek
            // The week number follows the default locale's week rules, while f2 gives the calendar
            // year of timestampWeek. Near New Year the two can belong to different years.
            val weekOfYear = calendar[Calendar.WEEK_OF_YEAR]
            val f2: DateFormat = SimpleDateFormat("yyyy")
            val tmpFile = java.io.File(context.cacheDir, "absolute-temperature-week-data")
            tmpFile.printWriter().use { out ->
                out.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) +
                        "," + context.getString(R.string.label_temperature_checkbox)
                )
                for (temperature in dataList) {
                    out.println(
                        f0.format(temperature.timestamp) + "," + f1.format(temperature.timestamp) + "," + temperature.temperature.toString()
                    )
                }
            }
            // Example name: the title, a space, then week 1 of 2025 gives "1-2025", followed by
            // the source label and ".csv".
            val filename = context.getString(R.string.absolute_temperature_title) + " " +
                    weekOfYear.toString() + "-" + f2.format(timestampWeek) + getSourceLabel(sourceApp) + ".csv"
            Utilities.logDebug(context, "write week absolute temperature data to file in gdrive: " + filename)
            uploadTemperatureFile(context, tmpFile, filename)
        } else {
            Utilities.logInfo(context, "gdrive empty week absolute temperature data")
        }

    }

    fun exportBloodPressureWeekData(
        context: Context, timestampWeek: Long, bpList: List<BloodPressure>, sourceApp: String  ) {

        if (bpList.count() > 0) {
            // Google Drive
            val f0: DateFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val f1: DateFormat = SimpleDateFormat("HH:mm:ss")
            val tmpFile = java.io.File(context.cacheDir, "bp-week-data")
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timestampWeek
            val weekOfYear = calendar[Calendar.WEEK_OF_YEAR]
            val f2: DateFormat = SimpleDateFormat("yyyy")
            tmpFile.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) +
                            "," + context.getString(R.string.blood_pressure_diastolic) +
                            "," + context.getString(R.string.blood_pressure_systolic) +
                            "," + context.getString(R.string.row_heart_rate) + "," + context.getString(R.string.comment_title)
                )
                // Columns must stay in header order, diastolic before systolic. Values are joined
                // with commas and not quoted.
                for (bloodPressure in bpList) {
                    out.println(
                        f0.format(bloodPressure.timestamp) + "," + f1.format(bloodPressure.timestamp) + "," +
                                bloodPressure.diastolic.toString() + "," + bloodPressure.systolic.toString() + "," +
                                bloodPressure.pulse + "," + bloodPressure.comment
                    )
                }
            }
            uploadBloodPressureFile(
                context, tmpFile,
                context.getString(R.string.label_bp_checkbox) + " " +
                        weekOfYear.toString() + "-" + f2.format(timestampWeek) + getSourceLabel(sourceApp) + ".csv"
            )
        } else {
            Utilities.logInfo(context, "gdrive empty week bp data")
        }

    }

    fun exportTemperatureDayData(
        context: Context, timestampDay: Long,
        dataList: List<TemperatureData>, sourceApp: String  ) {
        // With an empty list nothing is uploaded, and unlike the week exports nothing is logged.
        if (dataList.count() > 0) {
            // Google Drive
            val f0: DateFormat = SimpleDateFormat("yyy.MM.dd")
            val f1: DateFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val f2: DateFormat = SimpleDateFormat("HH:mm:ss")
            val tmpFile = java.io.File(context.cacheDir, "absolute-temperature-day-data")
            tmpFile.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," +
                            context.getString(R.string.label_temperature_checkbox)
                )
                for (temperature in dataList) {
                    out.println(
                        f1.format(temperature.timestamp) + "," + f2.format(temperature.timestamp) + "," + temperature.temperature.toString()
                    )
                }
            }
            uploadTemperatureFile(
                context, tmpFile,
                context.getString(R.string.absolute_temperature_title) + " " + f0.format(timestampDay) + getSourceLabel(sourceApp) + ".csv"
            )
        }
    }


    fun exportBloodSugarWeekData(
        context: Context, timestampWeek: Long, bsList: List<BloodSugarData>, sourceApp: String) {

        if (bsList.count() > 0) {
            // Google Drive
            val f0: DateFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val f1: DateFormat = SimpleDateFormat("HH:mm:ss")
            val tmpFile = java.io.File(context.cacheDir, "bs-week-data")
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timestampWeek
            val weekOfYear = calendar[Calendar.WEEK_OF_YEAR]
            val f2: DateFormat = SimpleDateFormat("yyyy")
            tmpFile.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) +
                            "," + context.getString(R.string.row_blood_glucose)
                )
                for (bloodSugar in bsList) {
                    out.println(
                        f0.format(bloodSugar.timestamp) + "," + f1.format(bloodSugar.timestamp) +
                                "," + bloodSugar.glucose.toString()
                    )
                }
            }
            // Blood sugar files go through uploadBodyStatsFile rather than a blood sugar specific
            // upload.
            uploadBodyStatsFile(
                context, tmpFile,
                context.getString(R.string.label_bs_checkbox) + " " +
                        weekOfYear.toString() + "-" + f2.format(timestampWeek) + getSourceLabel(sourceApp) + ".csv"
            )
        } else {
            Utilities.logInfo(context, "gdrive empty week bs data")
        }

    }

}
