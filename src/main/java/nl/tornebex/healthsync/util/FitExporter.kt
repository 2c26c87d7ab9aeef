/*
 * Builds Garmin FIT files in the app's cache directory from activity data, and maps between FIT
 * Sport/SubSport values and numeric activity codes, profile names, type ids and type paths.
 * createActivityFit does most of the work. It picks one of three ways to write records: per-sample
 * live data merged by time with location points, location points alone, or only start and end
 * summary records. Every path then appends the same closing sequence: timer stop event, one lap,
 * session stop event, session and activity message. createFitFromActivity and createFitFile only
 * adapt their arguments into createActivityFit; createIndoorSwimFit builds a pool-swim file with
 * one lap per length, and writeWeightFit writes body-composition samples. Each writer sends the
 * file id message to FileEncoder first and closes the encoder last; the two activity builders log
 * exceptions instead of throwing them.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import app.health.BodyComposition
import app.health.SessionSummary
import app.health.SwimmingData
import com.garmin.fit.Activity
import com.garmin.fit.Event
import com.garmin.fit.EventType
import com.garmin.fit.Fit
import com.garmin.fit.LapTrigger
import com.garmin.fit.Mesg
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import com.garmin.fit.TimerTrigger
import com.garmin.fit.ActivityMesg
import com.garmin.fit.LapMesg
import com.garmin.fit.FileEncoder
import com.garmin.fit.WeightScaleMesg
import com.garmin.fit.FileIdMesg
import com.garmin.fit.RecordMesg
import com.garmin.fit.EventMesg
import com.garmin.fit.SessionMesg
import com.garmin.fit.DateTime
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.LiveData
import nl.tornebex.healthsync.data.LocationData

/**
 * Holds no state except the shared date formatter. Every export that passes a null file name
 * through cacheFile uses the same cache path, so each such export replaces the previous one.
 */
object FitExporter {

    /**
     * Formats timestamps for debug log lines only: short date, long time, and English month and
     * day names whatever the device locale is.
     */
    private val dateFormat: DateFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH)

    /**
     * Stops at the first sample with a positive cadence; an empty list gives false.
     * createActivityFit uses the result to switch cadence on for every record it writes, so one
     * positive sample anywhere turns the field on for the whole file.
     */
    private fun hasCadence(liveDataList: List<LiveData>): Boolean {
        var found = false
        var index = 0
        while (!found && index < liveDataList.size) {
            found = liveDataList[index].cadence > 0f
            index++
        }
        return found
    }

    /**
     * Same early-exit scan as hasCadence, for calories; it decides whether every record carries a
     * calorie value.
     */
    private fun hasCalories(liveDataList: List<LiveData>): Boolean {
        var found = false
        var index = 0
        while (!found && index < liveDataList.size) {
            found = liveDataList[index].calorie > 0f
            index++
        }
        return found
    }

    /**
     * Same early-exit scan for heart rate; a single positive sample makes every later record carry
     * the last known heart rate.
     */
    private fun hasHeartRate(liveDataList: List<LiveData>): Boolean {
        var found = false
        var index = 0
        while (!found && index < liveDataList.size) {
            found = liveDataList[index].heart_rate > 0f
            index++
        }
        return found
    }

    /**
     * Same early-exit scan for power; it enables the power field in all records of the file.
     */
    private fun hasPower(liveDataList: List<LiveData>): Boolean {
        var found = false
        var index = 0
        while (!found && index < liveDataList.size) {
            found = liveDataList[index].power > 0f
            index++
        }
        return found
    }

    /**
     * Resolves a path inside the app cache directory without creating the file. A null name always
     * gives the single shared upload file, so createActivityFit, copyToCacheFile and
     * deleteTempFile all point at the same path. Any exception while building the File yields
     * null.
     */
    fun cacheFile(context: Context, fileName: String? = null): File? {
        val outputDir = context.cacheDir
        try {
            if (fileName == null) {
                return File(outputDir,  "fit_activity_upload.healthsync.fit")
            } else  {
                return File(outputDir, fileName)
            }
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Copies sourceFile over the shared upload file and replaces any earlier copy, because
     * overwrite is true. Errors from the copy itself reach the caller as declared. Returns the
     * target, or null when cacheFile could not build it, in which case nothing is copied.
     */
    @Throws(IOException::class)
    fun copyToCacheFile(context: Context, sourceFile: File) : File? {
        val outputFile = cacheFile(context)
        if (outputFile != null) {
            sourceFile.copyTo(outputFile, true)
        }
        return outputFile
    }

    /**
     * Deletes the shared upload file and logs whether the delete succeeded. The !! expects
     * cacheFile to return a file; a null there ends in a NullPointerException, not in a log line.
     */
    fun deleteTempFile(context: Context) {
        val ftpTempFile = FitExporter.cacheFile(context)!!
        if (ftpTempFile.exists()) {
            val fileDeleted = ftpTempFile.delete()
            Utilities.writeLog(context, "deleted FIT temp file succeeded: $fileDeleted")
        } else {
            Utilities.writeLog(context, "FIT temp file cannot be deleted, it does not exist")
        }
    }

/**
 * Writes one activity into fitFile and returns that File. The File is returned even when an
 * exception stopped the encoding partway, so the caller cannot tell from the result whether the
 * export succeeded. Times are epoch milliseconds; elapsedTimeMs and activeTimeMs become whole
 * seconds. A per-sample field is written only when at least one sample carries it. Summary heart
 * rate, cadence, speed and power are left out of the session when they are not positive.
 */
fun createActivityFit(context: Context, startTime: Long, endTime: Long,
                                 sport: Sport?, subSport: SubSport?, activityId: String?, deviceName: String?,
                                 triGame: Int, multiSportType: Int,
                                 elapsedTimeMs: Long,
                                 activeTimeMs: Long,
                                 minHeartRate: Int,
                                 avgHeartRate: Int,
                                 maxHeartRate: Int,
                                 calories: Float,
                                 distance: Float,
                                 avgSpeed: Float,
                                 maxSpeed: Float,
                                 avgCadence: Float,
                                 maxCadence: Float,
                                 avgPower: Float,
                                 maxPower: Float,
                                 avgTemperature: Float,
                                 maxAltitude: Float,
                                 liveData: List<LiveData>?,
                                 locationData: List<LocationData>?,
                                 fileName: String? = null, useFitProduct: Boolean = false, doubleCadenceValue: Boolean = true): File? {
    // Resolved before the try block, so the same reference comes back whatever happens inside it;
    // with a null fileName this is the shared upload file.
    val fitFile = cacheFile(context, fileName)

    val sportString: String = if (sport == null) {""} else {sport.name}
    val sportDescription: String
    // Used only in the debug log line. RUNNING with TREADMILL gives "RUNNING - TREADMILL"; a null
    // sport gives an empty prefix, and a null subSport adds nothing.
    sportDescription = sportString + if (subSport == null) {""} else {""  + " - " + subSport.name}
    var cadenceFactor = 1f
    // Cadence is halved only for sports the parser marks as double cadence, and only when the
    // caller asks for it. A run sample of 170 is written as 85. The same factor applies to the
    // summary average and maximum cadence in the lap and session.
    if (sport != null && FitParser.sportTypes.isDoubleCadence(sport, subSport) && doubleCadenceValue) {
        cadenceFactor = 2.0f
    }
    val semicircleValue: Float = 180.0f
    // Converts degrees to FIT semicircles, 2^31 units per 180 degrees, which is about 11930464.71
    // per degree. A latitude of 52.0 becomes 620384164 after toInt truncates it.
    val fitSemicircles: Double = Math.pow(2.0, 31.0) / semicircleValue
    // Generate FIT file
    val startDate = Date(startTime)
    Utilities.writeDebugLog(context, "create FIT: " + dateFormat.format(startDate) + " sport: " + sportDescription)
    try {
        // start and end time in FIT epoch seconds
        val fitTimeOffset: Calendar = Calendar.getInstance()
        // Calendar months count from zero, so 11 is December. Only the difference endTimeFit -
        // startTimeFit is used below, so the offset cancels out except where each value is cut to
        // whole seconds.
        fitTimeOffset.set(1989, 11, 31, 0, 0, 0)
        val fitOffSetMs = fitTimeOffset.getTimeInMillis()
        val startTimeFit: Long = (startTime - fitOffSetMs) / 1000
        val endTimeFit: Long = (endTime - fitOffSetMs) / 1000
        val startTimeDate: Date = Date(startTime)
        val endTimeDate: Date = Date(endTime)
        val startTimestamp = DateTime(startTimeDate)
        val endTimestamp = DateTime(endTimeDate)
        // Rounded to the nearest second: 1,234,567 ms gives 1235. When elapsedTimeMs is 0, the
        // lap, session and activity use activeTime as their timer time.
        var elapsedTime = (Math.round(elapsedTimeMs.toDouble() / 1000.0)).toFloat()
        var activeTime = (Math.round(activeTimeMs.toDouble() / 1000.0)).toFloat()
        // Wall-clock span of the activity in seconds, written as total elapsed time in the lap and
        // the session.
        var totalTimerTime = (endTimeFit - startTimeFit).toFloat()
        Utilities.writeDebugLog(context, "activity to FIT, duration: " + activeTime + " total timer: " + totalTimerTime)
        val fileId = FileIdMesg()
        if (deviceName != null) {
            // The manufacturer is chosen by the lowercase source name. Unlisted names and a null
            // deviceName get the same value as the else branch.
            when (deviceName) {
                """fitbit""" -> {
                    fileId.setManufacturer(255)
                }
                """garmin""" -> {
                    fileId.setManufacturer(1)
                }
                """withings""" -> {
                    fileId.setManufacturer(255)
                }
                """strava""" -> {
                    fileId.setManufacturer(265)
                }
                """suunto""" -> {
                    fileId.setManufacturer(23)
                }
                """huawei_health""" -> {
                    fileId.setManufacturer(255)
                }
                """coros""" -> {
                    fileId.setManufacturer(294)
                }
                """polar""" -> {
                    fileId.setManufacturer(123)
                }
                """samsung_health""" -> {
                    fileId.setManufacturer(255)
                }
                else -> {
                    fileId.setManufacturer(255)
                }
            }
        } else {
            fileId.setManufacturer(255)
        }
        // Applied after the name mapping, so useFitProduct overrides whatever manufacturer the
        // device name chose.
        if (useFitProduct) {
            fileId.setManufacturer(260)
        }
        fileId.setType(com.garmin.fit.File.ACTIVITY)
        fileId.setProduct(1)
        // A non-null activityId is stored as the product name; otherwise the app name is used. An
        // empty id is still used here, whereas createIndoorSwimFit also rejects blank ids.
        if (activityId != null) {
            fileId.setProductName(activityId)
        } else {
            fileId.setProductName(context.getString(R.string.app_name))
        }
        // In the file id, only the creation time depends on when the export runs; the other fields
        // come from constants or from the arguments.
        fileId.setSerialNumber(1701L)
        val nowDate = Date(System.currentTimeMillis())
        fileId.setTimeCreated(DateTime(nowDate))
        fileId.setNumber(0)
        // activity STARTED
        val eventStart = EventMesg()
        // Timer start at the activity start. Every branch writes it right after the file id, so
        // all record messages follow an open timer.
        eventStart.setTimestamp(startTimestamp)
        eventStart.setTimerTrigger(TimerTrigger.MANUAL)
        eventStart.setEvent(Event.TIMER)
        eventStart.setEventType(EventType.START)
        eventStart.setEventGroup(0.toShort())

        // first and last location, updated to the earliest and latest written location
        var startLocation1: LocationData? = null
        var endLocation1: LocationData? = null
        // Seeded with the two ends of the list. As each branch writes locations, it widens them by
        // start_time, so they end up as the earliest and latest point among the list ends and the
        // written points. They are set whenever locationData is non-empty, which is also the only
        // case in which locations are processed; the !! uses below depend on that.
        if (locationData != null && locationData.isNotEmpty()) {
            startLocation1 = locationData!!.first()
            endLocation1 = locationData!!.last()
        }
        Utilities.writeDebugLog(context, "FIT live data == null: " + (liveData == null) + " is empty: " + (liveData == null || liveData.isEmpty()))
        val encoder: FileEncoder
        // Branch one: per-sample live data, with location points merged in by time when there are
        // enough of them.
        if (liveData != null && liveData.isNotEmpty()) {
            val liveDataCount = liveData.size
            Utilities.writeLog(context, "live data size: ${liveData.size}")
            // Cursor into locationData. Index -1 with nextLocationTime 0 means locations are not
            // used. Otherwise nextLocationTime is the start_time of the next unwritten location,
            // and it becomes 0 again once the list is used up. Every location loop below stops on
            // that 0.
            var currentLocation: LocationData? = null
            var currentLocationIndex = -1
            var nextLocationTime: Long = 0
            if (locationData != null && locationData!!.isNotEmpty()) {
                Utilities.writeLog(context,"FIT location list #" + locationData!!.size)
                // Locations are merged only when dense enough: at least one per 20 live samples
                // (integer division) and at least one per 120 s of active time. 3600 samples over
                // 3600 s need 180 locations; with 150, the file is written without any record
                // positions.
                if (locationData!!.size >= liveDataCount / 20 && !(locationData!!.size < activeTime / 120)) {
                    currentLocationIndex = 0
                    currentLocation = locationData!![currentLocationIndex]
                    nextLocationTime = currentLocation.start_time
                } else {
                    Utilities.writeLog(context, "skip location data, size live data = " + liveData.size)
                }
            }
            val liveDataFirist = liveData.first()
            val liveStartTime = liveDataFirist.start_time
            // Distance fields depend on the summary total, not on the samples. With a total of 0,
            // no record carries a distance even when the samples have one.
            val liveDataHasDistance = distance > 0f
            // check if speed data is present
            val liveDataHasSpeed = liveData.any { it.speed > 0f }
            // Each flag turns a field on for every record written later. Where a sample lacks the
            // value, the record repeats the last value seen.
            val liveDataHasHeartRate = hasHeartRate(liveData)
            val liveDataHasCadence = hasCadence(liveData)
            val liveDataHasCalories = hasCalories(liveData)
            val liveDataHasPower = hasPower(liveData)
            Utilities.writeDebugLog(context, "live data with distance data: " + liveDataHasDistance + " with speed: " + liveDataHasSpeed + " with hr: " + liveDataHasHeartRate + " with cadence: " + liveDataHasCadence + " with cals: " + liveDataHasCalories + " with power: " + liveDataHasPower)

            // Only RecordMesg instances are added to records, which the cast in the distance correction
            // relies on.
            val records = ArrayList<Mesg>()
            // Write first record at start time
            val firstRecord = RecordMesg()
            firstRecord.setTimestamp(startTimestamp)
            // Running values carried from sample to sample. currentLiveDistance sums the
            // per-sample distances. currentDistance is the distance actually written, and both
            // those sums and location steps feed it.
            var currentCadence: Short = 0
            var currentPower: Int = 0
            var currentSpeed = 0f
            var currentHr: Short = 0
            var currentCalories = 0
            // sum of the live data distances
            var currentLiveDistance = 0f
            var currentDistance = 0.0
            var firstLiveIndex = 0
            // the first record is only written with distance or location data
            var skipFirstRecord = true

            // With a total distance the file starts at 0 m, which also forces the first record to
            // be written.
            if (liveDataHasDistance) {
                firstRecord.setDistance(0f)
                skipFirstRecord = false
            }
            // The first record takes in a location and/or the first sample only when they fall in
            // the same second as startTime. With startTime at .400 in some second, a first sample
            // at .200 or .900 of that second matches; one in the next second does not, and the
            // main loop handles it.
            if ((nextLocationTime / 1000 == startTime/1000) || (liveStartTime / 1000 == startTime/1000)) {
                if (nextLocationTime / 1000 == startTime/1000) { // location data starts at the start time
                    // currentLocationIndex is 0 here, because the only way nextLocationTime is
                    // nonzero at this point is the density check above.
                    val startLoc = locationData!![currentLocationIndex]
                    val lat = (startLoc.latitude * fitSemicircles).toInt()
                    val long = (startLoc.longitude * fitSemicircles).toInt()
                    firstRecord.setPositionLat(lat)
                    firstRecord.setPositionLong(long)
                    if (startLoc.altitude != 0.0f) {
                        firstRecord.setAltitude(startLoc.altitude)
                        firstRecord.setEnhancedAltitude(startLoc.altitude)
                    }
                    // Advancing the cursor here keeps the main loop from writing the start
                    // location a second time.
                    currentLocationIndex++
                    nextLocationTime = if (currentLocationIndex >= locationData!!.size) {
                        0
                    } else {
                        currentLocation = locationData!![currentLocationIndex]
                        currentLocation.start_time
                    }
                    skipFirstRecord = false
                }
                // Calories, speed, heart rate, power and cadence from the first sample go into the
                // first record and also seed the running values. Distance only seeds the sums, so
                // the first record keeps 0 m.
                if (liveStartTime / 1000 == startTime/1000) { // live data starts at the start time
                    if (liveDataHasCalories) {
                        firstRecord.setCalories(liveDataFirist.calorie.toInt())
                        currentCalories = liveDataFirist.calorie.toInt()
                    }
                    if (liveDataHasDistance) {
                        if (liveDataFirist.distance > 0) {
                            currentLiveDistance += liveDataFirist.distance
                            currentDistance += liveDataFirist.distance
                            if (currentDistance > distance) {currentDistance = distance.toDouble()}
                        }
                    }
                    currentSpeed = 0f
                    if (liveDataHasSpeed) {
                        if (liveDataFirist.speed > 0) {
                            firstRecord.setSpeed(liveDataFirist.speed)
                            firstRecord.setEnhancedSpeed(liveDataFirist.speed)
                            currentSpeed = liveDataFirist.speed
                        }
                    }
                    currentHr = 0
                    if (liveDataHasHeartRate) {
                        if (liveDataFirist.heart_rate > 0) {
                            firstRecord.setHeartRate(liveDataFirist.heart_rate.toInt().toShort())
                            currentHr = liveDataFirist.heart_rate.toInt().toShort()
                        }
                    }
                    currentPower = 0
                    if (liveDataHasPower) {
                        if (liveDataFirist.power > 0) {
                            firstRecord.setPower(liveDataFirist.power.toInt())
                            currentPower = liveDataFirist.power.toInt()
                        }
                    }
                    if (liveDataHasCadence && liveDataFirist.cadence > 0) {
                        // The first record's cadence is divided by cadenceFactor too, so a 170
                        // sample on a double-cadence sport seeds 85.
                        firstRecord.setCadence((liveDataFirist.cadence / cadenceFactor).toInt().toShort())
                        currentCadence = (liveDataFirist.cadence / cadenceFactor).toInt().toShort()
                    }
                    // the first live data item has been handled by the first record
                    firstLiveIndex = 1
                }
            }

            // Dropped when neither distance nor a start-second location applies, even if the first
            // sample's values were copied into it. Those values still carry forward through the
            // running values, and that sample is not written again.
            if (!skipFirstRecord) {
                records.add(firstRecord)
            }

            // Main pass over the samples. Both lists are walked forward only, so they must be
            // sorted by start_time for locations and samples to interleave correctly.
            for (index in firstLiveIndex until liveDataCount) {
                // set distance, HR, power and RPM from live data
                val individualLiveData = liveData[index]
                val liveTimeMillis = individualLiveData.start_time
                // Samples outside the open interval (startTime, endTime) are dropped. They update
                // no running value and flush no locations.
                if (liveTimeMillis <= startTime) {
                    Utilities.writeDebugLog(context, "live data skipped start at: " + dateFormat.format(liveTimeMillis))
                    continue
                } else if (liveTimeMillis >= endTime) {
                    Utilities.writeDebugLog(context, "live data skipped end at: " + dateFormat.format(liveTimeMillis))
                    continue
                }
                // find all locationdata items effective before the  current live data item
                while ((nextLocationTime > 0L) && (nextLocationTime / 1000 < (liveTimeMillis / 1000))) {
                    // Each location before this sample's second becomes its own record. It carries
                    // only the last sample values that are positive, so positions between sensor
                    // samples still show heart rate, speed and the other values.
                    val currentLoc = locationData!![currentLocationIndex]
                    val liveTimeMillis = currentLoc.start_time
                    val liveDate: Date = Date(liveTimeMillis)
                    val liveTimeStamp = DateTime(liveDate)
                    val recordMesg = RecordMesg()
                    recordMesg.setTimestamp(liveTimeStamp)
                    val lat = (currentLoc.latitude * fitSemicircles).toInt()
                    val long = (currentLoc.longitude * fitSemicircles).toInt()
                    recordMesg.setPositionLat(lat)
                    recordMesg.setPositionLong(long)
                    if (currentLoc.altitude != 0.0f) {
                        recordMesg.setAltitude(currentLoc.altitude)
                        recordMesg.setEnhancedAltitude(currentLoc.altitude)
                    }
                    // A location step adds the distance from the previous point as computed by
                    // Utilities.locationDistance; the point at index 0 adds nothing. A negative
                    // result is logged and still added.
                    if (liveDataHasDistance && (currentLocationIndex > 0)) {
                        val prevLoc = locationData!![currentLocationIndex - 1]
                        val locDistance = Utilities.locationDistance(prevLoc.latitude, prevLoc.longitude, currentLoc.latitude, currentLoc.longitude)
                        if (locDistance < 0.0) {
                            Utilities.writeDebugLog(context, "found loc distance: " + locDistance + " prev lat: " + prevLoc.latitude + " prev long: " + prevLoc.longitude + " lat:" + currentLoc.latitude + " long: " + currentLoc.longitude)
                        }
                        currentDistance += locDistance
                    }
                    if (liveDataHasDistance) {
                        recordMesg.setDistance(currentDistance.toFloat())
                    }
                    if (liveDataHasSpeed && currentSpeed > 0) {
                        recordMesg.setSpeed(currentSpeed)
                        recordMesg.setEnhancedSpeed(currentSpeed)
                    }
                    if (liveDataHasHeartRate && currentHr.toInt() > 0) {
                        recordMesg.setHeartRate(currentHr)
                    }
                    if (liveDataHasCadence && currentCadence.toInt() > 0) {
                        recordMesg.setCadence(currentCadence)
                    }
                    if (liveDataHasCalories && currentCalories > 0) {
                        recordMesg.setCalories(currentCalories)
                    }
                    if (liveDataHasPower && currentPower > 0) {
                        recordMesg.setPower(currentPower)
                    }
                    records.add(recordMesg)

                    // Widens the position range for the lap and session. startLocation1 and
                    // endLocation1 are non-null here, because this loop runs only with a non-empty
                    // location list.
                    if (startLocation1!!.start_time > currentLoc.start_time) {
                        startLocation1 = currentLoc
                    }
                    if (endLocation1!!.start_time < currentLoc.start_time) {
                        endLocation1 = currentLoc
                    }
                    // Moves the cursor forward; 0 marks the end of the list and ends every
                    // location loop.
                    currentLocationIndex++
                    nextLocationTime = if (currentLocationIndex >= locationData!!.size) {
                        0
                    } else {
                        currentLocation = locationData!![currentLocationIndex]
                        currentLocation.start_time
                    }
                }

                val liveTimeMillis1 = individualLiveData.start_time
                val liveDate1: Date = Date(liveTimeMillis1)
                val liveTimeStamp1 = DateTime(liveDate1)
                val singleRecord = RecordMesg()
                // write from current value until next value changes then set new value
                // the record is only written when it has data other than speed, or a location
                var createLiveRecord: Boolean = individualLiveData.calorie > 0f || individualLiveData.heart_rate > 0f ||
                        individualLiveData.power > 0f || individualLiveData.cadence > 0f ||
                        (individualLiveData.distance > 0f && liveDataHasDistance)
                // Marks that this sample set the distance, so a location in the same second does
                // not add its step on top.
                var distanceSet = false
                singleRecord.setTimestamp(liveTimeStamp1)
                if (liveDataHasCalories) {
                    val caloriesSet = individualLiveData.calorie > 0f
                    // Calories carry forward like the other values: samples with 120, 0 and 135
                    // write 120, 120 and 135.
                    currentCalories = if (caloriesSet) individualLiveData.calorie.toInt() else currentCalories
                    singleRecord.setCalories(currentCalories)
                }
                if (liveDataHasDistance && individualLiveData.distance > 0) {
                    // use the summed live data distance when it is ahead, limited to the total distance
                    currentLiveDistance += individualLiveData.distance
                    // The written distance moves to the live sum only once that sum has caught up.
                    // If locations gave 520 m and the samples sum to 500, 520 is kept; a further
                    // 30 m sample makes the sum 530, which is taken. The result is then capped at
                    // the summary total.
                    if (currentLiveDistance >= currentDistance) {
                        currentDistance = currentLiveDistance.toDouble()
                    }
                    currentDistance = if (currentDistance > distance) distance.toDouble() else currentDistance
                    singleRecord.setDistance(currentDistance.toFloat())
                    distanceSet = true
                }
                // Unlike location records, sample records write heart rate, power, speed and
                // cadence even when the carried value is still 0.
                if (liveDataHasHeartRate) {
                    if (individualLiveData.heart_rate > 0) {
                        currentHr = individualLiveData.heart_rate.toInt().toShort()
                    }
                    singleRecord.setHeartRate(currentHr)
                }
                if (liveDataHasPower) {
                    if (individualLiveData.power > 0 ) {
                        currentPower = individualLiveData.power.toInt()
                    }
                    singleRecord.setPower(currentPower)
                }
                if (liveDataHasSpeed) {
                    if (individualLiveData.speed > 0 )  {
                        currentSpeed = individualLiveData.speed
                    }
                    singleRecord.setSpeed(currentSpeed)
                    singleRecord.setEnhancedSpeed(currentSpeed)
                }
                if (liveDataHasCadence) {
                    if (individualLiveData.cadence > 0 ) {
                        currentCadence = (individualLiveData.cadence / cadenceFactor).toInt().toShort()
                    }
                    singleRecord.setCadence(currentCadence)
                }
                if (nextLocationTime / 1000 == liveTimeMillis1 / 1000) {
                    // location at the same second as the live data item
                    val currentLoc = locationData!![currentLocationIndex]
                    singleRecord.setPositionLat((currentLoc.latitude * fitSemicircles).toInt())
                    singleRecord.setPositionLong((currentLoc.longitude * fitSemicircles).toInt())
                    if (currentLoc.altitude != 0.0f) {
                        singleRecord.setAltitude(currentLoc.altitude)
                        singleRecord.setEnhancedAltitude(currentLoc.altitude)
                    }
                    // A location step feeds the distance only when the sample gave none, and the
                    // result is capped at the summary total.
                    if (liveDataHasDistance && !distanceSet) {
                        if (currentLocationIndex > 0) {
                            val prevLoc = locationData!![currentLocationIndex - 1]
                            val locDistance = Utilities.locationDistance(prevLoc.latitude, prevLoc.longitude, currentLoc.latitude, currentLoc.longitude)
                            if (locDistance < 0.0) {
                                Utilities.writeDebugLog(context, "found loc distance: " + locDistance + " prev lat: " + prevLoc.latitude + " prev long: " + prevLoc.longitude + " lat:" + currentLoc.latitude + " long: " + currentLoc.longitude)
                            }
                            currentDistance += locDistance
                            if (currentDistance > distance) {currentDistance = distance.toDouble()}
                        }
                        singleRecord.setDistance(currentDistance.toFloat())
                    }
                    if (startLocation1!!.start_time > currentLoc.start_time) {
                        startLocation1 = currentLoc
                    }
                    if (endLocation1!!.start_time < currentLoc.start_time) {
                        endLocation1 = currentLoc
                    }

                    currentLocationIndex++
                    nextLocationTime = if (currentLocationIndex >= locationData!!.size) {
                        0
                    } else {
                        currentLocation = locationData!![currentLocationIndex]
                        currentLocation.start_time
                    }
                    // A location forces the record out even when the sample had nothing but speed.
                    createLiveRecord = true
                }
                if (createLiveRecord) {
                    records.add(singleRecord)
                }
            }

            // write remaining location data if after end time of live data until end time
            while ((nextLocationTime > 0L) && (nextLocationTime / 1000 < (endTime / 1000))) {
                // Writes locations after the last in-window sample and before endTime's second.
                // Here every enabled field is written from the running values, zeros included.
                val currentLoc = locationData!![currentLocationIndex]
                val liveTimeMillis = currentLoc.start_time
                val liveDate: Date = Date(liveTimeMillis)
                val liveTimeStamp = DateTime(liveDate)
                val recordMesg = RecordMesg()
                recordMesg.setTimestamp(liveTimeStamp)
                val lat = (currentLoc.latitude * fitSemicircles).toInt()
                val long = (currentLoc.longitude * fitSemicircles).toInt()
                recordMesg.setPositionLat(lat)
                recordMesg.setPositionLong(long)
                if (currentLoc.altitude != 0.0f) {
                    recordMesg.setAltitude(currentLoc.altitude)
                    recordMesg.setEnhancedAltitude(currentLoc.altitude)
                }
                if (liveDataHasDistance && (currentLocationIndex > 0)) {
                    val prevLoc = locationData!![currentLocationIndex -1]
                    val locDistance = Utilities.locationDistance(prevLoc.latitude, prevLoc.longitude, currentLoc.latitude, currentLoc.longitude)
                    if (locDistance < 0.0) {
                        Utilities.writeDebugLog(context, "found loc distance: " + locDistance + " prev lat: " + prevLoc.latitude + " prev long: " + prevLoc.longitude + " lat:" + currentLoc.latitude + " long: " + currentLoc.longitude)
                    }
                    currentDistance += locDistance
                    if (currentDistance > distance) {currentDistance = distance.toDouble()}
                }
                if (liveDataHasDistance) {
                    recordMesg.setDistance(currentDistance.toFloat())
                }
                if (liveDataHasSpeed) {
                    recordMesg.setSpeed(currentSpeed)
                    recordMesg.setEnhancedSpeed(currentSpeed)
                }
                if (liveDataHasHeartRate) {
                    recordMesg.setHeartRate(currentHr)
                }
                if (liveDataHasCadence) {
                    recordMesg.setCadence(currentCadence)
                }
                if (liveDataHasCalories) {
                    recordMesg.setCalories(currentCalories)
                }
                if (liveDataHasPower) {
                    recordMesg.setPower(currentPower)
                }
                records.add(recordMesg)

                if (startLocation1!!.start_time > currentLoc.start_time) {
                    startLocation1 = currentLoc
                }
                if (endLocation1!!.start_time < currentLoc.start_time) {
                    endLocation1 = currentLoc
                }
                currentLocationIndex++
                nextLocationTime = if (currentLocationIndex >= locationData!!.size) {
                    0
                } else {
                    currentLocation = locationData!![currentLocationIndex]
                    currentLocation.start_time
                }
            }

            // write the last record and raise the distance of the last records when the accumulated distance is below the total distance
            if (currentLocationIndex > 0) {
                // Runs only when at least one location was written. With locations off (index -1),
                // no closing record is written and no correction is made. A positive difference
                // means the locations went past the total; it is only logged.
                val distanceDiffTotalRecords = currentDistance - distance
                Utilities.writeLog(context, "FIT last record with diff accumulated distance and total distance: $distanceDiffTotalRecords")
                // write last record
                var endLocation2 : LocationData
                // If the next unwritten location is in exactly endTime's second, the
                // remaining-locations loop stopped there, and that location becomes the closing
                // point. Otherwise the last written location is used again, so the closing record
                // shares its timestamp.
                if (nextLocationTime / 1000 == (endTime / 1000)) {
                    endLocation2 = if (currentLocationIndex < locationData!!.size) locationData!![currentLocationIndex] else locationData!![currentLocationIndex-1]
                } else {
                    endLocation2 = locationData!![currentLocationIndex-1]}
                val recordLast = RecordMesg()
                val timestampLast = DateTime(Date(endLocation2.start_time))
                recordLast.setTimestamp(timestampLast)
                if (liveDataHasDistance) {
                    recordLast.setDistance(currentDistance.toFloat())
                }
                // Spreads the shortfall over records already in the list, before recordLast is
                // appended. The count is the gap in 0.1 steps, capped at the list size minus one,
                // in which case each step grows to fit. The loop visits count - 1 records from the
                // end, adds the remaining gap to each and then shrinks the gap by one step.
                if (liveDataHasDistance && currentDistance < distance) {
                    var diffDistance = distance - currentDistance
                    // spread the missing distance over the last records in steps of 0.1
                    var countToBeUpdated : Int = ((diffDistance) / 0.1).toInt()
                    var distanceIncrement = 0.1
                    var recordMesgListSize = records.size-1
                    if (countToBeUpdated > recordMesgListSize) {
                        countToBeUpdated = recordMesgListSize
                        distanceIncrement = diffDistance / countToBeUpdated
                    }
                    Utilities.writeDebugLog(context, "distance correction, count to be updated: "  + countToBeUpdated + " increment: " + distanceIncrement + " recordmesglist #" + records.size)
                    var recordMesg : RecordMesg
                    var noDistanceCount = 0
                    for (index in records.size-1 downTo records.size-countToBeUpdated+1) {
                        recordMesg = records[index] as RecordMesg
                        val currRecDistance = recordMesg.getDistance()
                        if (currRecDistance == null) {
                            noDistanceCount++
                        } else {
                            // Records where getDistance() returns null are left unchanged but still use up
                            // one step of the decrement.
                            recordMesg.setDistance((currRecDistance + diffDistance).toFloat())
                        }
                        diffDistance -= distanceIncrement
                    }
                    Utilities.writeLog(context, "no dist in rec #" + noDistanceCount)
                }
                if (liveDataHasSpeed) {
                    recordLast.setSpeed(currentSpeed)
                    recordLast.setEnhancedSpeed(currentSpeed)
                }
                if (liveDataHasHeartRate) {
                    recordLast.setHeartRate(currentHr)
                }
                if (liveDataHasCadence) {
                    recordLast.setCadence(currentCadence)
                }
                if (liveDataHasCalories) {
                    recordLast.setCalories(currentCalories)
                }
                if (liveDataHasPower) {
                    recordLast.setPower(currentPower)
                }
                // The closing record always takes endLocation2's position, and its time is that
                // location's time, not endTime.
                recordLast.setPositionLat((endLocation2.latitude * fitSemicircles).toInt())
                recordLast.setPositionLong((endLocation2.longitude * fitSemicircles).toInt())
                if (endLocation2.altitude != 0.0f) {
                    recordLast.setAltitude(endLocation2.altitude)
                    recordLast.setEnhancedAltitude(endLocation2.altitude)
                }
                if (startLocation1!!.start_time > endLocation2.start_time) {startLocation1 = endLocation2 }
                if (endLocation1!!.start_time < endLocation2.start_time) {endLocation1 = endLocation2}
                Utilities.writeDebugLog(context, "write record with distance at: " +dateFormat.format(recordLast.getTimestamp().getDate()))
                records.add(recordLast)
            }
            Utilities.writeLog(context, "going to write encoder: #" + records.size)
            // The whole record list goes to the encoder in one write, after the file id and start
            // event.
            encoder = FileEncoder(fitFile, Fit.ProtocolVersion.V2_0)
            encoder.write(fileId)
            encoder.write(eventStart)
            encoder.write(records)
        } else if (locationData != null && locationData.isNotEmpty() && locationData.size > activeTime / 120) {
            // location data without live data
            encoder = FileEncoder(fitFile, Fit.ProtocolVersion.V2_0)
            // Location-only branch: it needs strictly more than one point per 120 s of active
            // time. 3600 s needs at least 31 points; otherwise the global branch runs.
            encoder.write(fileId)
            encoder.write(eventStart)
            val size = locationData.size
            Utilities.writeDebugLog(context, "FIT location data without detail #$size  distance present: ${distance > 0.0f}")
            // write 0 distance data record at start time
            val recordMesg = RecordMesg()
            recordMesg.setTimestamp(startTimestamp)
            recordMesg.setDistance(0f)
            // The zero-distance start record is written only when the first location is not at
            // exactly startTime, compared in milliseconds. Otherwise that location carries
            // distance 0 itself.
            var timeMillis = locationData[0].start_time
            if (timeMillis != startTime) {
                Utilities.writeLog(context, "FIT write 0 distance start before location data")
                encoder.write(recordMesg)
            }
            var currentLocationIndex = 0
            // Walks the locations in order and stops after the one at exactly endTime or after the
            // last one; timeMillis 0 is the stop signal. Points are not otherwise checked against
            // startTime or endTime.
            while (timeMillis > 0) {
                val currentLoc = locationData!![currentLocationIndex]
                val liveTimeMillis = currentLoc.start_time
                val liveDate: Date = Date(liveTimeMillis)
                val liveTimeStamp = DateTime(liveDate)
                val recordMesg = RecordMesg()
                recordMesg.setTimestamp(liveTimeStamp)
                val lat = (currentLoc.latitude * fitSemicircles).toInt()
                val long = (currentLoc.longitude * fitSemicircles).toInt()
                recordMesg.setPositionLat(lat)
                recordMesg.setPositionLong(long)
                if (currentLoc.altitude != 0.0f) {
                    recordMesg.setAltitude(currentLoc.altitude)
                    recordMesg.setEnhancedAltitude(currentLoc.altitude)
                }
                // Only the closing point gets the summary calories and distance, so the points in
                // between have positions without a distance.
                if (timeMillis == startTime) {
                    recordMesg.setDistance(0f)
                } else if (timeMillis == endTime || currentLocationIndex == locationData!!.size - 1) {
                    Utilities.writeLog(context, "FIT write calories for location end time")
                    if (calories > 0f) {
                        recordMesg.setCalories(calories.toInt())
                    }
                    if (distance > 0f) {
                        recordMesg.setDistance(distance)
                    }
                }
                encoder.write(recordMesg)

                if (startLocation1!!.start_time > currentLoc.start_time) {
                    startLocation1 = currentLoc
                }
                if (endLocation1!!.start_time < currentLoc.start_time) {
                    endLocation1 = currentLoc
                }
                currentLocationIndex++
                timeMillis = if ((currentLocationIndex < locationData!!.size) && (timeMillis != endTime)) locationData!![currentLocationIndex].start_time else 0
            }
        } else {
            // global data only
            encoder = FileEncoder(fitFile, Fit.ProtocolVersion.V2_0)
            // Without samples or enough locations, the file holds only a start record at 0 m and,
            // when a total exists, an end record.
            encoder.write(fileId)
            encoder.write(eventStart)
            Utilities.writeDebugLog(context, "FIT global data only, with distance: " + (distance > 0f))
            // write 0 distance at start time
            val recordMesg = RecordMesg()
            recordMesg.setTimestamp(startTimestamp)
            recordMesg.setDistance(0f)
            encoder.write(recordMesg)

            // write total distance or calories at end time
            if (distance > 0f || calories > 0f) {
                val recordMesg = RecordMesg()
                recordMesg.setTimestamp(endTimestamp)
                if (distance > 0f) {
                    recordMesg.setDistance(distance)
                }
                // Calories go on the end record only when there is no distance.
                if (distance == 0f && calories > 0f) {
                    recordMesg.setCalories(calories.toInt())
                }
                encoder.write(recordMesg)
            }

        }

        // write "timer"/ TimerTrigger off event
        val eventStop = EventMesg()
        eventStop.setTimestamp(endTimestamp)
        eventStop.setTimerTrigger(TimerTrigger.MANUAL)
        eventStop.setEvent(Event.TIMER)
        // STOP_ALL closes the timer that eventStart opened; every branch reaches this point with
        // the encoder still open.
        eventStop.setEventType(EventType.STOP_ALL)
        eventStop.setEventGroup(0.toShort())
        encoder.write(eventStop)

        // write lap record
        val lapMesg = LapMesg()
        lapMesg.setTimestamp(endTimestamp)
        lapMesg.setStartTime(startTimestamp)
        // Total elapsed time is the wall-clock span. Timer time prefers the rounded elapsedTimeMs
        // and falls back to activeTime when that is 0. A 3700 s span with 3600000 ms elapsed and
        // 3400000 ms active writes 3700, 3600, and a moving time of 3400.
        lapMesg.setTotalElapsedTime(totalTimerTime)
        if (elapsedTime > 0f) {
            lapMesg.setTotalTimerTime(elapsedTime)
        } else {
            lapMesg.setTotalTimerTime(activeTime)
        }
        lapMesg.setTotalMovingTime(activeTime)
        // set the lap start/end position
        if (startLocation1 != null && endLocation1 != null) {
            // These come from startLocation1 and endLocation1. When the density check dropped the
            // points, they are still the first and last list entries.
            val startLat = (startLocation1.latitude * fitSemicircles).toInt()
            val startLong = (startLocation1.longitude * fitSemicircles).toInt()
            val endLat = (endLocation1.latitude * fitSemicircles).toInt()
            val endLong = (endLocation1.longitude * fitSemicircles).toInt()
            lapMesg.setEndPositionLat(endLat)
            lapMesg.setEndPositionLong(endLong)
            lapMesg.setStartPositionLat(startLat)
            lapMesg.setStartPositionLong(startLong)
        }
        lapMesg.setEvent(Event.LAP)
        lapMesg.setEventType(EventType.START)
        // A single lap spans the whole activity; the session below reports one lap starting at
        // index 0 to match it.
        lapMesg.setLapTrigger(LapTrigger.SESSION_END)
        lapMesg.setTotalDistance(distance)
        if (maxCadence > 0) {
            lapMesg.setMaxCadence((maxCadence / cadenceFactor).toInt().toShort())
        }
        if (avgCadence > 0) {
            lapMesg.setAvgCadence((avgCadence / cadenceFactor).toInt().toShort())
        }
        lapMesg.setSport(sport)
        if (subSport != null) {
            lapMesg.setSubSport(subSport)
        }
        // These replace the event and event type set above, so the lap goes out as LAP with STOP.
        lapMesg.setEvent(Event.LAP)
        lapMesg.setEventType(EventType.STOP)
        encoder.write(lapMesg)

        // write Stop Event Record (stopAll DISABLE_ALL)
        val eventStop2 = EventMesg()
        eventStop2.setTimestamp(endTimestamp)
        eventStop2.setTimerTrigger(TimerTrigger.MANUAL)
        eventStop2.setEvent(Event.SESSION)
        eventStop2.setEventType(EventType.STOP_DISABLE_ALL)
        eventStop2.setEventGroup(1.toShort())
        // Session stop with STOP_DISABLE_ALL in event group 1, after the lap and before the
        // session summary.
        encoder.write(eventStop2)

        // add sessionmessage
        val sessionMesg = SessionMesg()
        sessionMesg.setTimestamp(endTimestamp)
        sessionMesg.setStartTime(startTimestamp)
        sessionMesg.setSport(sport)
        if (subSport != null)
            sessionMesg.setSubSport(subSport)
        // createFitFromActivity passes multiSportType 0, so on that path total strides are never
        // set. With this code, triGame is halved by integer division: 41 gives 20.
        if (multiSportType == 30001) {
            sessionMesg.setTotalStrides(triGame.toLong()/2)
        }
        if (maxHeartRate > 0) {
            sessionMesg.setMaxHeartRate(maxHeartRate.toShort())
        }
        if (avgHeartRate > 0) {
            sessionMesg.setAvgHeartRate(avgHeartRate.toShort())
        }
        if (minHeartRate > 0) {
            sessionMesg.setMinHeartRate(minHeartRate.toShort())
        }
        val avgTemperatureValue = avgTemperature.roundToInt()
        val maxAltitudeValue = maxAltitude.roundToInt()
        if (avgTemperatureValue != 0) {
            sessionMesg.setTotalAscent(avgTemperature.roundToInt())
        }
        if (maxAltitudeValue != 0) {
            sessionMesg.setTotalDescent(maxAltitude.roundToInt())
        }
        if (maxCadence > 0) {
            sessionMesg.setMaxCadence((maxCadence / cadenceFactor).toInt().toShort())
        }
        if (avgCadence > 0) {
            sessionMesg.setAvgCadence((avgCadence / cadenceFactor).toInt().toShort())
        }
        if (maxSpeed > 0f) {
            sessionMesg.setMaxSpeed(maxSpeed)
        }
        if (avgSpeed > 0f) {
            sessionMesg.setAvgSpeed(avgSpeed)
        }
        if (avgPower > 0f) {
            sessionMesg.setAvgPower(avgPower.toInt())
        }
        if (maxPower > 0f) {
            sessionMesg.setMaxPower(maxPower.toInt())
        }
        if (distance > 0f) {
            sessionMesg.setTotalDistance(distance)
        }
        if (startLocation1 != null && endLocation1 != null) {
            val startLat = (startLocation1.latitude * fitSemicircles).toInt()
            val startLong = (startLocation1.longitude * fitSemicircles).toInt()
            sessionMesg.setStartPositionLat(startLat)
            sessionMesg.setStartPositionLong(startLong)
        }
        // Calories are written even when 0, unlike the other summary values, which are skipped
        // unless positive.
        sessionMesg.setTotalCalories(calories.toInt())
        sessionMesg.setEvent(Event.LAP)
        sessionMesg.setEventType(EventType.STOP)
        sessionMesg.setTotalElapsedTime(totalTimerTime.toFloat())
        if (elapsedTime > 0f) {
            sessionMesg.setTotalTimerTime(elapsedTime)
        } else {
            sessionMesg.setTotalTimerTime(activeTime)
        }
        sessionMesg.setTotalMovingTime(activeTime)
        sessionMesg.setFirstLapIndex(0)
        sessionMesg.setNumLaps(1)
        encoder.write(sessionMesg)

        // write Activity Record (EVENT ACTIVITY DONE)
        val recordMesgActivity = ActivityMesg()
        recordMesgActivity.setTimestamp(endTimestamp)
        val duration : Float
        if (elapsedTime > 0f) {
            duration = elapsedTime
        } else {
            duration = activeTime
        }
        // Same choice as in the lap: the rounded elapsed seconds, or activeTime when those are 0.
        recordMesgActivity.setTotalTimerTime(duration)
        recordMesgActivity.setType(Activity.MANUAL)
        recordMesgActivity.setNumSessions(1)
        recordMesgActivity.setEvent(Event.ACTIVITY)
        recordMesgActivity.setEventType(EventType.STOP)
        encoder.write(recordMesgActivity)
        // If an exception happens before this line, the close is skipped and the exception is only
        // logged; fitFile is returned either way.
        encoder.close() // close file
        } catch (e: Exception) {
            Utilities.writeLog(context, "exception generating FIT: " + e)
        }
    return fitFile
}

/**
 * Writes each BodyComposition as one WeightScaleMesg into the given file. With an empty list no
 * encoder is opened and the file is left untouched. Unlike the activity builders, it catches
 * nothing, so encoder errors reach the caller.
 */
fun writeWeightFit(context: Context, file: File, weightDataList: List<BodyComposition>) {
    val fileIdMesg = FileIdMesg()
    fileIdMesg.setManufacturer(255)
    fileIdMesg.setType(com.garmin.fit.File.WEIGHT)
    fileIdMesg.setProduct(1)
    fileIdMesg.setProductName(context.getString(R.string.app_name))
    fileIdMesg.setSerialNumber(1701L)
    val nowDate = Date(System.currentTimeMillis())
    fileIdMesg.setTimeCreated(DateTime(nowDate))
    fileIdMesg.setNumber(0)

    val weightScaleList = ArrayList<Mesg>()
    // Each sample keeps its own timestamp; bmr is converted to a float for the basal metabolic
    // rate field.
    for (bodyComp in weightDataList) {
        val weightScaleMou = WeightScaleMesg()
        weightScaleMou.setTimestamp(DateTime(Date(bodyComp.timestamp)))
        weightScaleMou.setWeight(bodyComp.weight)
        weightScaleMou.setBasalMet(bodyComp.bmr.toFloat())
        weightScaleMou.setPercentFat(bodyComp.bodyFatPerc)
        weightScaleMou.setPercentHydration(bodyComp.bodyWater)
        weightScaleMou.setBoneMass(bodyComp.boneMass)

        weightScaleList.add(weightScaleMou)
    }
    // The encoder is created only when there is something to write, so an empty list never
    // produces a file holding only the file id.
    if (!weightScaleList.isEmpty()) {
        val encoder = FileEncoder(file, Fit.ProtocolVersion.V2_0)
        encoder.write(fileIdMesg)
        encoder.write(weightScaleList)
        encoder.close()
    }
}

/**
 * Passes a SessionSummary to createActivityFit with lapCount as triGame, multiSportType 0 and
 * minimum heart rate 0, so on this path the stride and minimum-heart-rate fields are never set.
 * The description becomes the product name. A null targetFileName means the shared upload file,
 * and cadence halving stays on by default.
 */
fun createFitFromActivity(context: Context, activityData: SessionSummary, targetFileName: String?): File? {
    return createActivityFit(context, activityData.startTime, activityData.endTime, activityData.sport, activityData.subSport, activityData.description, activityData.deviceName, activityData.lapCount, 0, activityData.elapsedTime, activityData.activeTime,
        0,
        activityData.avgHeartRate, activityData.maxHeartRate, activityData.calories.toFloat(), activityData.distance, activityData.avgSpeed, activityData.maxSpeed, activityData.avgCadence, activityData.maxCadence, activityData.avgPower, activityData.maxPower, activityData.avgTemperature, activityData.maxAltitude, activityData.liveData, activityData.locationData, targetFileName)
}

/**
 * An activity FIT file from an upload's summary values, written as createActivityFit writes it.
 * Without writeFile nothing is written and the result is null. A file for upload goes to the
 * shared cache file; any other is kept under a name of its own.
 */
fun createFitFile(context: Context, startTime: Long, endTime: Long, sport: Sport?, subSport: SubSport?,
                  activityId: String?, deviceName: String?, triGame: Int, multiSportType: Int,
                  elapsedTimeMs: Long, activeTimeMs: Long, minHeartRate: Int, avgHeartRate: Int, maxHeartRate: Int,
                  calories: Float, distance: Float, avgSpeed: Float, maxSpeed: Float, avgCadence: Float,
                  maxCadence: Float, avgPower: Float, maxPower: Float, avgTemperature: Float, maxAltitude: Float,
                  liveData: List<*>?, locationData: List<*>?, writeFile: Boolean = true, upload: Boolean = true): File? {
    if (!writeFile) return null
    // filterIsInstance keeps only LiveData and LocationData elements and drops nulls and other
    // types. A non-upload file is named from startTime with no extension, such as activity-123456,
    // so exporting the same start twice overwrites the earlier file.
    return createActivityFit(context, startTime, endTime, sport, subSport, activityId, deviceName, triGame,
        multiSportType, elapsedTimeMs, activeTimeMs, minHeartRate, avgHeartRate, maxHeartRate, calories, distance,
        avgSpeed, maxSpeed, avgCadence, maxCadence, avgPower, maxPower, avgTemperature, maxAltitude,
        liveData?.filterIsInstance<LiveData>(), locationData?.filterIsInstance<LocationData>(),
        if (upload) null else "activity-$startTime")
}

/**
 * Maps a numeric activity code to a FIT SubSport, or returns null for codes without one, so
 * callers must handle a missing sub sport. The indoor-instead-of-virtual preference is read on
 * every call but only affects 15003: with the preference set, or when not indoor, that code gives
 * INDOOR_CYCLING, otherwise VIRTUAL_ACTIVITY.
 */
@JvmStatic
fun subSportFromCode(context:Context, code: Int, multiSportType: Int = 0, indoor: Boolean = false): SubSport? {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    val bindoorInsteadOfVirtual = prefs.getBoolean(context.getString(R.string.pref_strava_indoor_instead_of_virtual_activity_key), false)

    when (code) {
        7002 -> return SubSport.MATCH
        2001 -> return SubSport.MATCH
        2002 -> return SubSport.MATCH
        2003  -> return SubSport.MATCH
        4001 -> return SubSport.MATCH
        4002 -> return SubSport.MATCH
        4003  -> return SubSport.MATCH
        4005 -> return SubSport.MATCH
        4006 -> return SubSport.MATCH
        6003  -> return SubSport.BADMINTON
        6004 -> return SubSport.TABLE_TENNIS
        6005 -> return SubSport.RACQUETBALL
        6001 -> return SubSport.SQUASH
        9001 -> return SubSport.PILATES
        9002  -> return SubSport.YOGA
        5002 -> return SubSport.MATCH
        5001 -> return SubSport.MATCH
        15001 -> return SubSport.CARDIO_TRAINING
        15002 -> return SubSport.STRENGTH_TRAINING
        15003 -> if (bindoorInsteadOfVirtual || !indoor)  {
            return SubSport.INDOOR_CYCLING} else {
            return SubSport.VIRTUAL_ACTIVITY}
        15004 -> return SubSport.INDOOR_ROWING
        15005 -> return SubSport.TREADMILL
        15006 -> return SubSport.ELLIPTICAL
        10001 -> return SubSport.WARM_UP
        14001 -> return if (multiSportType == 0 && indoor) {
            SubSport.OPEN_WATER} else {
            SubSport.LAP_SWIMMING}
        12001 -> return SubSport.EXERCISE
        // These codes are the same group that sportFromCode maps to TRAINING, so both lookups
        // agree on them.
        10004, 10005, 10006, 10011, 10012, 10013, 10014, 10015, 10016, 10017, 10018, 10019, 10020, 10021, 10022, 10023, 10024, 10025, 10026, 10027 -> return SubSport.STRENGTH_TRAINING
        10007 -> return SubSport.EXERCISE
        10008 -> return SubSport.MOUNTAIN
        11009 -> return SubSport.SKATE_SKIING
        10009, 10010 -> return SubSport.GENERIC
        else -> return null
    }
}

/**
 * Maps a numeric activity code to a FIT Sport and falls back to GENERIC for unknown codes, so it
 * never returns null. It pairs with subSportFromCode: 15005 gives RUNNING with TREADMILL, and
 * getFitProfileCode maps that pair back to 15005. Several codes share one Sport, so not every code
 * survives a round trip: 16006 gives ICE_SKATING, which maps back to 16004.
 */
fun sportFromCode(context: Context?, code: Int): Sport {
    return when (code) {
        1001 -> Sport.WALKING
        1002 -> Sport.RUNNING
        3001 -> Sport.GOLF
        5001 -> Sport.GENERIC
        5002 -> Sport.GENERIC
        7002 -> Sport.BOXING
        2001 -> Sport.GENERIC
        2002 -> Sport.GENERIC
        2003 -> Sport.GENERIC
        6005 -> Sport.RACKET
        6003 -> Sport.RACKET
        6001 -> Sport.RACKET
        15001 -> Sport.TRAINING
        15002 -> Sport.TRAINING
        15003 -> Sport.CYCLING
        15004 -> Sport.FITNESS_EQUIPMENT
        15005 -> Sport.RUNNING
        15006 -> Sport.FITNESS_EQUIPMENT
        14002 -> Sport.GENERIC
        14001 -> Sport.SWIMMING
        6002 -> Sport.TENNIS
        6004 -> Sport.TENNIS
        9001 -> Sport.TRAINING
        9002 -> Sport.TRAINING
        7003 -> Sport.MIXED_MARTIAL_ARTS
        10001 -> Sport.TRAINING
        14010 -> Sport.ROWING
        13001 -> Sport.HIKING
        13004 -> Sport.CYCLING
        16001 -> Sport.CROSS_COUNTRY_SKIING
        11007 -> Sport.CYCLING
        11001 -> Sport.INLINE_SKATING
        16003 -> Sport.ICE_SKATING
        12001 -> Sport.TRAINING
        11003 -> Sport.GENERIC
        11004 -> Sport.GENERIC
        14005 -> Sport.GENERIC
        14004 -> Sport.SAILING
        10002 -> Sport.TRAINING
        10003 -> Sport.TRAINING
        14008 -> Sport.KITESURFING
        14009 -> Sport.RAFTING
        16008 -> Sport.ALPINE_SKIING
        16007 -> Sport.SNOWBOARDING
        16006, 16004 -> Sport.ICE_SKATING
        16009 -> Sport.SNOWSHOEING
        14007 -> Sport.KAYAKING
        11005 -> Sport.HORSEBACK_RIDING
        16002 -> Sport.ALPINE_SKIING
        8001, 8002, 8003 -> Sport.GENERIC
        4006 -> Sport.AMERICAN_FOOTBALL
        4004 -> Sport.SOCCER
        13002 -> Sport.ROCK_CLIMBING
        11002 -> Sport.HANG_GLIDING
        14012 -> Sport.SAILING
        13003 -> Sport.GENERIC
        13005 -> Sport.GENERIC
        14003 -> Sport.GENERIC
        14006 -> Sport.GENERIC
        14011 -> Sport.WINDSURFING
        14013 -> Sport.WATER_SKIING
        11008 -> Sport.GENERIC
        4003 -> Sport.GENERIC
        4005, 4001 -> Sport.GENERIC
        4002 -> Sport.GENERIC
        10004, 10005, 10006, 10011, 10012, 10013, 10014, 10015, 10016, 10017, 10018, 10019, 10020, 10021, 10022, 10023, 10024, 10025, 10026, 10027 -> Sport.TRAINING
        10007 -> Sport.TRAINING
        10008, 10009, 10010 -> Sport.TRAINING
        else -> Sport.GENERIC
    }
}

/**
 * Works the other way from sportFromCode: a Sport plus an optional SubSport gives a code, with 0
 * for sports that have none and for unlisted values. BOXING, which sportFromCode returns for 7002,
 * falls to 0. CYCLING with SPIN or INDOOR_CYCLING gives 15003, with MOUNTAIN 13004, and with any
 * other or a null SubSport 11007.
 */
fun getFitProfileCode(sport: Sport, subSport: SubSport?): Int {
    return when (sport) {
        Sport.ALL -> 0
        Sport.ALPINE_SKIING -> 16002
        Sport.AMERICAN_FOOTBALL -> 4006
        Sport.BASKETBALL -> 4003
        Sport.BOATING -> 0
        Sport.CROSS_COUNTRY_SKIING -> 16001
        Sport.CYCLING -> if (subSport != null && subSport == SubSport.INDOOR_CYCLING) 15003 else if (subSport != null && subSport == SubSport.MOUNTAIN) 13004 else if (subSport != null && subSport == SubSport.SPIN) 15003 else 11007 // map SPIN to INDOOR_CYCLING
        Sport.SKY_DIVING -> 14005
        Sport.E_BIKING -> 11007
        Sport.FISHING -> 0
        Sport.FLOOR_CLIMBING -> 0
        Sport.FLYING -> 0
        Sport.GENERIC -> 0
        Sport.GOLF -> 3001
        Sport.HANG_GLIDING -> 0
        Sport.HIKING -> 13001
        Sport.HORSEBACK_RIDING -> 11005
        Sport.HUNTING -> 0
        Sport.ICE_SKATING -> 16004
        Sport.INLINE_SKATING -> 11001
        Sport.JUMPMASTER -> 10002
        Sport.KAYAKING -> 14007
        Sport.KITESURFING -> 14008
        Sport.MIXED_MARTIAL_ARTS -> 7003
        Sport.MOUNTAINEERING -> 13001
        Sport.MULTISPORT -> 0
        Sport.PADDLING -> 0
        Sport.RAFTING -> 0
        Sport.ROCK_CLIMBING  -> 13002
        Sport.ROWING -> if (subSport != null && subSport == SubSport.INDOOR_ROWING) 15004 else 14010
        Sport.RUNNING -> if (subSport != null && subSport == SubSport.INDOOR_RUNNING) 15005 else if (subSport != null && subSport == SubSport.TREADMILL) 15005 else 1002
        Sport.SAILING -> 14004
        Sport.SNOWBOARDING -> 16007
        Sport.SNOWMOBILING -> 0
        Sport.SNOWSHOEING -> 16009
        Sport.SOCCER -> 4004
        Sport.STAND_UP_PADDLEBOARDING -> 0
        Sport.SURFING -> 14011
        Sport.SWIMMING -> 14001
        Sport.TACTICAL -> 0
        Sport.TENNIS -> if (subSport != null && subSport == SubSport.TABLE_TENNIS) 6004 else 6002
        Sport.TRAINING -> if (subSport != null && subSport == SubSport.PILATES) 9001 else if (subSport != null && subSport == SubSport.YOGA) 9002 else if (subSport != null && subSport == SubSport.ELLIPTICAL) 15006 else 15002
        Sport.FITNESS_EQUIPMENT -> if (subSport != null && subSport == SubSport.ELLIPTICAL) 15006 else if (subSport != null && subSport == SubSport.PILATES) 9001 else 15002
        Sport.TRANSITION -> 0
        Sport.WAKEBOARDING -> 0
        Sport.WALKING -> if (subSport != null && subSport == SubSport.INDOOR_WALKING) 15005 else 1001
        Sport.WATER_SKIING -> 0
        Sport.WINDSURFING -> 14011
        else -> 0
    }
}

/**
 * Same Sport/SubSport split, producing dotted activity names; anything unlisted becomes "other".
 * FITNESS_EQUIPMENT with INDOOR_ROWING and ROWING with INDOOR_ROWING both give "rowing.machine",
 * each through its own branch.
 */
fun getFitProfileName(sport: Sport, subSport: SubSport?): String {
    return when (sport) {
        Sport.ALL -> "other"
        Sport.ALPINE_SKIING -> "skiing.downhill"
        Sport.AMERICAN_FOOTBALL -> "football.american"
        Sport.BASKETBALL -> "basketball"
        Sport.BOATING -> "other"
        Sport.BOXING -> "boxing"
        Sport.CROSS_COUNTRY_SKIING -> "skiing.cross_country"
        Sport.CYCLING -> if (subSport != null && subSport == SubSport.INDOOR_CYCLING) "biking.stationary" else if (subSport != null && subSport == SubSport.MOUNTAIN) "biking.mountain" else if (subSport != null && subSport == SubSport.HAND_CYCLING) "biking.hand" else if (subSport != null && subSport == SubSport.SPIN) "biking.spinning" else "biking"
        Sport.SKY_DIVING -> "diving"
        Sport.E_BIKING -> "biking"
        Sport.FISHING -> "other"
        Sport.FLOOR_CLIMBING -> "stair_climbing"
        Sport.FLYING -> "other"
        Sport.GENERIC -> "other"
        Sport.GOLF -> "golf"
        Sport.HANG_GLIDING -> "other"
        Sport.HIKING -> "hiking"
        Sport.HORSEBACK_RIDING -> "horseback_riding"
        Sport.HUNTING -> "other"
        Sport.ICE_SKATING -> "ice_skating"
        Sport.INLINE_SKATING -> "skating.inline"
        Sport.JUMPMASTER -> "jump_rope"
        Sport.JUMP_ROPE -> "jump_rope"
        Sport.KAYAKING -> "kayaking"
        Sport.KITESURFING -> "kitesurfing"
        Sport.MOUNTAINEERING -> "rock_climbing"
        Sport.MULTISPORT -> "other"
        Sport.PADDLING -> "standup_paddleboarding"
        Sport.RAFTING -> "other"
        Sport.ROCK_CLIMBING  -> "rock_climbing"
        Sport.ROWING -> if (subSport != null && subSport == SubSport.INDOOR_ROWING) "rowing.machine" else "rowing"
        Sport.RUNNING -> if (subSport != null && subSport == SubSport.INDOOR_RUNNING) "running.treadmill" else if (subSport != null && subSport == SubSport.TREADMILL) "running.treadmill" else "running"
        Sport.SAILING -> "sailing"
        Sport.SNOWBOARDING -> "snowboarding"
        Sport.SNOWMOBILING -> "snowmobile"
        Sport.SNOWSHOEING -> "snowshoeing"
        Sport.SOCCER -> "football.soccer"
        Sport.STAND_UP_PADDLEBOARDING -> "standup_paddleboarding"
        Sport.SURFING -> "surfing"
        Sport.SWIMMING -> "swimming"
        Sport.TACTICAL -> "other"
        Sport.TENNIS -> if (subSport != null && subSport == SubSport.TABLE_TENNIS) "table_tennis" else "tennis"
        Sport.TRAINING -> if (subSport != null && subSport == SubSport.PILATES) "pilates" else if (subSport != null && subSport == SubSport.YOGA) "yoga" else if (subSport != null && subSport == SubSport.ELLIPTICAL) "elliptical" else if (subSport != null && subSport == SubSport.STAIR_CLIMBING) "stair_climbing"  else if (subSport != null && subSport == SubSport.BREATHING) "guided_breathing" else "strength_training"
        Sport.FITNESS_EQUIPMENT -> if (subSport != null && subSport == SubSport.ELLIPTICAL) "elliptical" else if (subSport != null && subSport == SubSport.PILATES) "pilates" else if (subSport != null && subSport == SubSport.HAND_CYCLING) "biking.hand" else if (subSport != null && subSport == SubSport.E_BIKE_FITNESS) "biking.stationary" else if (subSport != null && subSport == SubSport.SPIN) "biking.spinning" else if (subSport != null && subSport == SubSport.INDOOR_ROWING) "rowing.machine" else "strength_training"
        Sport.TRANSITION -> "other"
        Sport.WAKEBOARDING -> "wakeboarding"
        Sport.WALKING -> if (subSport != null && subSport == SubSport.INDOOR_WALKING) "walking.treadmill" else "walking"
        Sport.WATER_SKIING -> "other"
        Sport.WINDSURFING -> "windsurfing"
        else -> "other"
    }
}

/**
 * Numeric type id per Sport, with 2060 for unlisted sports and for several generic ones. Only
 * CYCLING, ROWING, RUNNING, TRAINING and WALKING look at the SubSport.
 */
fun getActivityTypeId(sport: Sport, subSport: SubSport?): Int {
    return when (sport) {
        Sport.ALL -> 2060
        Sport.ALPINE_SKIING -> 19160
        Sport.AMERICAN_FOOTBALL -> 15210
        Sport.BASKETBALL -> 15040
        Sport.BOATING -> 18010
        Sport.CROSS_COUNTRY_SKIING -> 19130
        Sport.CYCLING -> if (subSport != null && subSport == SubSport.SPIN) 55001 else 90001
        Sport.SKY_DIVING -> 18090
        Sport.E_BIKING -> 90001
        Sport.FISHING -> 4001
        Sport.FLOOR_CLIMBING -> 2060
        Sport.FLYING -> 16020
        Sport.GENERIC -> 2060
        Sport.GOLF -> 15255
        Sport.HANG_GLIDING -> 15340
        Sport.HIIT -> 91040
        Sport.HIKING -> 90012
        Sport.HORSEBACK_RIDING -> 15370
        Sport.HUNTING -> 4100
        Sport.ICE_SKATING -> 19020
        Sport.INLINE_SKATING -> 91052
        Sport.JUMPMASTER -> 15551
        Sport.KAYAKING -> 18100
        Sport.KITESURFING -> 18220
        Sport.MOUNTAINEERING -> 15540
        Sport.MULTISPORT -> 2060
        Sport.PADDLING -> 18110
        Sport.RAFTING -> 18370
        Sport.ROCK_CLIMBING  -> 17120
        Sport.ROWING -> if (subSport != null && subSport == SubSport.INDOOR_ROWING) 90003 else 90014
        Sport.RUNNING -> if (subSport != null && subSport == SubSport.INDOOR_RUNNING) 90019 else if (subSport != null && subSport == SubSport.TREADMILL) 90019 else 90009
        Sport.SAILING -> 18120
        Sport.SNOWBOARDING -> 90015
        Sport.SNOWMOBILING -> 19180
        Sport.SNOWSHOEING -> 19190
        Sport.SOCCER -> 15605
        Sport.STAND_UP_PADDLEBOARDING -> 18110
        Sport.SURFING -> 18220
        Sport.SWIMMING -> 90024
        Sport.TACTICAL -> 2060
        Sport.TENNIS -> 15675
        Sport.TRAINING -> if (subSport != null && subSport == SubSport.PILATES) 32 else if (subSport != null && subSport == SubSport.YOGA) 52000 else if (subSport != null && subSport == SubSport.ELLIPTICAL) 20047 else 2050
        Sport.TRANSITION -> 2060
        Sport.WAKEBOARDING -> 15580
        Sport.WALKING -> if (subSport != null && subSport == SubSport.INDOOR_WALKING) 90019 else 90013
        Sport.WATER_SKIING -> 18150
        Sport.WINDSURFING -> 18220
        else -> 2060
    }
}

/**
 * Relative activity-type path per Sport, defaulting to type 3 for unlisted and generic sports. The
 * same five sports read the SubSport. Unlike the name lookup, RUNNING gives INDOOR_RUNNING and
 * TREADMILL different paths.
 */
@JvmStatic
fun getActivityTypeUrl(sport: Sport, subSport: SubSport?): String {
    return when (sport) {
        Sport.ALL -> "/v7.2/activity_type/3/"
        Sport.ALPINE_SKIING -> "/v7.2/activity_type/74/"
        Sport.AMERICAN_FOOTBALL -> "/v7.2/activity_type/644/"
        Sport.BASKETBALL -> "/v7.2/activity_type/922/"
        Sport.BOATING -> "/v7.2/activity_type/3/"
        Sport.CROSS_COUNTRY_SKIING -> "/v7.2/activity_type/63/"
        Sport.CYCLING -> if (subSport != null && subSport == SubSport.INDOOR_CYCLING) "/v7.2/activity_type/53/" else if (subSport != null && subSport == SubSport.MOUNTAIN) "/v7.2/activity_type/449/" else if (subSport != null && subSport == SubSport.SPIN) "/v7.2/activity_type/53/" else "/v7.2/activity_type/36/" // map SPIN to INDOOR_CYCLING
        Sport.SKY_DIVING -> "/v7.2/activity_type/171/"
        Sport.E_BIKING -> "/v7.2/activity_type/36/"
        Sport.FISHING -> "/v7.2/activity_type/85/"
        Sport.FLOOR_CLIMBING -> "/v7.2/activity_type/666/"
        Sport.FLYING -> "/v7.2/activity_type/3/"
        Sport.GENERIC -> "/v7.2/activity_type/3/"
        Sport.GOLF -> "/v7.2/activity_type/154/"
        Sport.HANG_GLIDING -> "/v7.2/activity_type/823/"
        Sport.HIKING -> "/v7.2/activity_type/177/"
        Sport.HORSEBACK_RIDING -> "/v7.2/activity_type/137/"
        Sport.HUNTING -> "/v7.2/activity_type/264/"
        Sport.ICE_SKATING -> "/v7.2/activity_type/86/"
        Sport.INLINE_SKATING -> "/v7.2/activity_type/169/"
        Sport.JUMPMASTER -> "/v7.2/activity_type/263/"
        Sport.KAYAKING -> "/v7.2/activity_type/257/"
        Sport.KITESURFING -> "/v7.2/activity_type/205/"
        Sport.MOUNTAINEERING -> "/v7.2/activity_type/58/"
        Sport.MULTISPORT -> "/v7.2/activity_type/83/"
        Sport.PADDLING -> "/v7.2/activity_type/863/" // map paddling to stand up paddleboarding
        Sport.RAFTING -> "/v7.2/activity_type/138/"
        Sport.ROCK_CLIMBING  -> "/v7.2/activity_type/220/"
        Sport.ROWING -> if (subSport != null && subSport == SubSport.INDOOR_ROWING) "/v7.2/activity_type/99/" else "/v7.2/activity_type/128/"
        Sport.RUNNING -> if (subSport != null && subSport == SubSport.INDOOR_RUNNING) "/v7.2/activity_type/756/" else if (subSport != null && subSport == SubSport.TREADMILL) "/v7.2/activity_type/208/" else "/v7.2/activity_type/16/"
        Sport.SAILING -> "/v7.2/activity_type/293/"
        Sport.SNOWBOARDING -> "/v7.2/activity_type/107/"
        Sport.SNOWMOBILING -> "/v7.2/activity_type/189/"
        Sport.SNOWSHOEING -> "/v7.2/activity_type/119/"
        Sport.SOCCER -> "/v7.2/activity_type/176/"
        Sport.STAND_UP_PADDLEBOARDING -> "/v7.2/activity_type/863/"
        Sport.SURFING -> "/v7.2/activity_type/94/"
        Sport.SWIMMING -> "/v7.2/activity_type/15/"
        Sport.TACTICAL -> "/v7.2/activity_type/3/"
        Sport.TENNIS -> "/v7.2/activity_type/73/"
        Sport.TRAINING -> if (subSport != null && subSport == SubSport.PILATES) "/v7.2/activity_type/31/" else if (subSport != null && subSport == SubSport.YOGA) "/v7.2/activity_type/500/" else if (subSport != null && subSport == SubSport.ELLIPTICAL) "/v7.2/activity_type/211/" else "/v7.2/activity_type/444/"
        Sport.TRANSITION -> "/v7.2/activity_type/3/"
        Sport.WAKEBOARDING -> "/v7.2/activity_type/84/"
        Sport.WALKING -> if (subSport != null && subSport == SubSport.INDOOR_WALKING) "/v7.2/activity_type/146/" else "/v7.2/activity_type/9/"
        Sport.WATER_SKIING -> "/v7.2/activity_type/277/"
        Sport.WINDSURFING -> "/v7.2/activity_type/94/"
        else -> "/v7.2/activity_type/3/"
    }
}

    /**
     * Builds a pool-swim FIT file named from the current time, so each call creates a separate
     * cache file. Lengths are laid end to end from startTime, each followed by its rest.
     * Heart-rate samples become records placed before the lap of the length they fall in, and each
     * length becomes one LapMesg. As in createActivityFit, exceptions are logged and the file
     * reference is returned anyway.
     */
    fun createIndoorSwimFit(context: Context,
                            startTime: Long,
                            endTime: Long,
                            activeTimeMs: Long,
                            activityId: String?,
                            distance: Float,
                            calories: Float,
                            maxSpeed: Float,
                            avgSpeed: Float,
                            maxHr: Int,
                            avgHr: Int,
                            liveDataList: List<LiveData>,
                            swimmingData: SwimmingData,
                            ): File? {
        val fitFile = cacheFile(context, "activity-" + System.currentTimeMillis() +".fit")
        // Generate FIT file
        Utilities.writeLog(context, "indoor swimming to FIT: " + IntervalsIcuSync.getDateFormat().format(startTime) + " fit file exists: " + (fitFile != null) + " hr data: " + liveDataList.count { it.heart_rate > 0 } + " speed data: " + liveDataList.count { it.speed > 0 })
        try {
            val fitTimeOffset: Calendar = Calendar.getInstance()
            fitTimeOffset.set(1989, 11, 31, 0, 0, 0)
            val fitOffSetMs = fitTimeOffset.getTimeInMillis()
            // Only the difference of these two values is used, as the session's total elapsed
            // time.
            val startTimeFit: Long = (startTime - fitOffSetMs) / 1000
            val endTimeFit: Long = (endTime - fitOffSetMs) / 1000

            val startTimeDate: Date = Date(startTime)
            val endTimeDate: Date = Date(endTime)
            val startTimestamp = DateTime(startTimeDate)
            val endtimestamp = DateTime(endTimeDate)
            // Whole seconds by integer division, used only in the log line.
            var elapsedTime = ((activeTimeMs) / 1000).toFloat()
            // Wall-clock span in seconds, written as the session's total elapsed time.
            val activeTimeFit = (endTimeFit - startTimeFit).toFloat()
            val infoPoolLength = swimmingData.poolLength
            // Yards are converted at 0.9144 m each, so a 25-yard pool becomes 22.86 m; any other
            // unit value is used unchanged.
            val poolLength = if (swimmingData.poolUnit == "yard") (infoPoolLength * 0.9144).toFloat() else infoPoolLength
            // Timer time from the swim data's own duration, in fractional seconds.
            val activeTime = (swimmingData.durationMs / 1000f)
            val lengthsDurationSec = (swimmingData.lengths.sumOf { it.durationMs } / 1000f)
            val lengthsRestingSec = (swimmingData.lengths.sumOf { it.restingMs } /1000f)
            Utilities.writeDebugLog(context, "sh indoor swimming, duration source: $elapsedTime duration real: $activeTime total timer: " + activeTimeFit + " sum duration: " + lengthsDurationSec + " sum resting: " + lengthsRestingSec)
            val fileId = FileIdMesg()
            fileId.setManufacturer(255)
            fileId.setType(com.garmin.fit.File.ACTIVITY)
            // Blank ids are rejected as well as null ones; either way the app name becomes the
            // product name.
            if (activityId != null && !activityId.isBlank()) {
                fileId.setProductName(activityId)
            } else {
                fileId.setProductName(context.getString(R.string.app_name))
            }
            fileId.setProduct(1)
            fileId.setSerialNumber(1701L)
            fileId.setTimeCreated(DateTime(Date(System.currentTimeMillis())))
            fileId.setNumber(0)
            // activity STARTED
            val eventStart = EventMesg()
            eventStart.setTimestamp(startTimestamp)
            eventStart.setTimerTrigger(TimerTrigger.MANUAL)
            eventStart.setEvent(Event.TIMER)
            eventStart.setEventType(EventType.START)

            // Holds RecordMesg and LapMesg objects mixed together, in the order the encoder writes
            // them.
            val recordMesgList = ArrayList<Mesg>()
            var intermediateTimeLength = 0L
            var lengthsDurationMs = 0L
            val updatedLiveDataList = ArrayList<LiveData>()
            var currLiveDataCounter = 0
            // prevTime starts at 0 and prevLiveDataItem at null, so the first heart-rate sample is
            // never interpolated from.
            var prevTime : Long = 0
            var prevLiveDataItem : LiveData? = null

            // fill gaps of two seconds or more between heart rate values with interpolated values per second
            for (liveDataItem in liveDataList) {
                // Samples without a positive heart rate are left out of the filled list entirely.
                if (!(liveDataItem.heart_rate > 0)) continue
                val itemStartTime = liveDataItem.start_time
                val seconds = (itemStartTime - prevTime) / 1000
                if ((prevLiveDataItem != null)  && prevLiveDataItem.heart_rate > 0  &&  (seconds >= 2)) {
                    // 100 bpm followed by 106 bpm three seconds later gives an increment of 2, so
                    // 102 and 104 are inserted at +1 s and +2 s before the 106 sample. Gaps count
                    // whole seconds, so a gap of 2.9 s counts as 2 and gets one point.
                    val incrementVal : Float = (liveDataItem.heart_rate - prevLiveDataItem.heart_rate) / seconds
                    for (index in 1 until seconds) {
                        val timeAdd = index*1000
                        updatedLiveDataList.add(LiveData(prevTime + timeAdd, prevLiveDataItem.heart_rate + index * incrementVal))
                    }
                }
                updatedLiveDataList.add(liveDataItem)
                prevLiveDataItem = liveDataItem
                prevTime = liveDataItem.start_time
            }

            // Lengths have no timestamps of their own; each starts where the previous length and
            // its rest ended. A 30 s length with 10 s rest puts the next one at startTime + 40 s.
            for (lengthEntry in swimmingData.lengths) {
                val itemStartTime : Long = startTime + intermediateTimeLength
                val itemStartTimeDate : Date = Date(itemStartTime)
                lengthsDurationMs += lengthEntry.durationMs
                intermediateTimeLength += lengthEntry.durationMs + lengthEntry.restingMs
                // The length's speed is pool length over duration in fractional seconds: 25 m in
                // 20 s gives 1.25 m/s.
                val itemEndTime : Long = itemStartTime + lengthEntry.durationMs
                val itemEndTimeDate : Date = Date(itemEndTime)
                // lap speed from pool length and length duration
                val lapSpeed : Float = (poolLength) / (lengthEntry.durationMs / 1000f)
                Utilities.writeLog(context, "lap speed: $lapSpeed pool length: $poolLength duration: " + (lengthEntry.durationMs / 1000) + " seconds resting time: " + ((lengthEntry.restingMs/1000)) + " seconds")
                // check and write hr list items for the current length
                while ((currLiveDataCounter < updatedLiveDataList.size) && updatedLiveDataList[currLiveDataCounter].start_time < itemEndTime)  {
                    // The loop takes every remaining sample before this length's end, including
                    // samples from the previous rest. Only samples inside the length get its
                    // speed, so rest samples carry heart rate alone. Samples after the last
                    // length's end are never written.
                    val liveTimeMillis1 = updatedLiveDataList[currLiveDataCounter].heart_rate
                    if (liveTimeMillis1 > 0) {
                        val liveTimeMillis = updatedLiveDataList[currLiveDataCounter].start_time
                        val recordMesg = RecordMesg()
                        val liveDate: Date = Date(liveTimeMillis)
                        val hr : Short = liveTimeMillis1.toInt().toShort()
                        val liveTimeStamp = DateTime(liveDate)
                        recordMesg.setTimestamp(liveTimeStamp)
                        recordMesg.setHeartRate(hr)
                        // check if the time of this record is within the length
                        if (itemStartTime <= liveTimeMillis && liveTimeMillis < itemEndTime) {
                            recordMesg.setSpeed(lapSpeed)
                            recordMesg.setEnhancedSpeed(lapSpeed)
                        }
                        recordMesgList.add(recordMesg)
                    }
                    currLiveDataCounter++
                }
                // One lap per length, written after that length's heart-rate records, so records
                // and laps stay in time order.
                val recordMesg = LapMesg()
                recordMesg.setTimestamp(DateTime(itemEndTimeDate))
                recordMesg.setStartTime(DateTime(itemStartTimeDate))
                // Whole seconds by integer division. The average speed below is pool length over
                // that value: 22.86 m over a 20.5 s length gives 22.86 / 20 = 1.143 m/s, slightly
                // above the record speed of 22.86 / 20.5.
                recordMesg.setTotalElapsedTime((lengthEntry.durationMs / 1000).toFloat())
                recordMesg.setTotalTimerTime((lengthEntry.durationMs / 1000).toFloat())
                recordMesg.setTotalStrokes(lengthEntry.strokes.toLong())
                recordMesg.setLapTrigger(LapTrigger.POSITION_WAYPOINT)
                // Each lap covers exactly one pool length.
                recordMesg.setTotalDistance(poolLength)
                recordMesg.setSport(Sport.SWIMMING)
                recordMesg.setSubSport(SubSport.LAP_SWIMMING)
                recordMesg.setAvgSpeed(poolLength / recordMesg.getTotalTimerTime())
                recordMesg.setEvent(Event.LAP)
                recordMesg.setEventType(EventType.STOP)
                recordMesgList.add(recordMesg)
            }

            // write "timer"/ TimerTrigger off event
            val eventStopTimer = EventMesg()
            eventStopTimer.setTimestamp(endtimestamp)
            eventStopTimer.setTimerTrigger(TimerTrigger.MANUAL)
            eventStopTimer.setEvent(Event.TIMER)
            eventStopTimer.setEventType(EventType.STOP_ALL)

            // write Stop Event Record (stopAll DISABLE_ALL)
            val eventStopSession = EventMesg()
            eventStopSession.setTimestamp(endtimestamp)
            eventStopSession.setTimerTrigger(TimerTrigger.MANUAL)
            eventStopSession.setEvent(Event.SESSION)
            eventStopSession.setEventType(EventType.STOP_DISABLE_ALL)

            // add session message
            val sessionMesg = SessionMesg()
            sessionMesg.setTimestamp(endtimestamp)
            sessionMesg.setStartTime(startTimestamp)
            sessionMesg.setSport(Sport.SWIMMING)
            sessionMesg.setSubSport(SubSport.LAP_SWIMMING)
            // Distance, speeds and heart rates are written as passed, zeros included, unlike
            // createActivityFit, which skips non-positive summaries.
            sessionMesg.setTotalDistance(distance)
            sessionMesg.setMaxSpeed(maxSpeed)
            sessionMesg.setAvgSpeed(avgSpeed)
            sessionMesg.setMaxHeartRate(maxHr.toShort())
            sessionMesg.setAvgHeartRate(avgHr.toShort())
            sessionMesg.setTotalCalories(calories.toInt())
            sessionMesg.setEvent(Event.LAP)
            sessionMesg.setEventType(EventType.STOP)
            sessionMesg.setTotalElapsedTime(activeTimeFit)
            sessionMesg.setTotalTimerTime(activeTime)
            // Moving time is the sum of length durations, so rest is excluded: 40 lengths of 30 s
            // give 1200 s.
            sessionMesg.setTotalMovingTime((lengthsDurationMs / 1000).toFloat())
            sessionMesg.setFirstLapIndex(0)
            // Counted from the list, so the lap count always matches the LapMesg objects written,
            // one per length.
            sessionMesg.setNumLaps(recordMesgList.count { it is LapMesg })
            Utilities.writeLog(context, "indoor swimming sh with lap duration total: " + sessionMesg.getTotalMovingTime() + " seconds")
            // write Activity Record (EVENT ACTIVITY DONE)
            val recordMesgActivity = ActivityMesg()
            recordMesgActivity.setTimestamp(endtimestamp)
            recordMesgActivity.setTotalTimerTime(activeTime)
            recordMesgActivity.setType(Activity.MANUAL)
            recordMesgActivity.setNumSessions(1)
            recordMesgActivity.setEvent(Event.ACTIVITY)
            recordMesgActivity.setEventType(EventType.STOP)

            // The encoder is opened only after all messages are built. Write order is file id,
            // start event, records and laps interleaved, timer stop, session stop, session,
            // activity.
            val encoder = FileEncoder(fitFile, Fit.ProtocolVersion.V2_0)
            encoder.write(fileId)
            encoder.write(eventStart)
            encoder.write(recordMesgList)
            encoder.write(eventStopTimer)
            encoder.write(eventStopSession)
            encoder.write(sessionMesg)
            encoder.write(recordMesgActivity)
            encoder.close() // close file
        } catch (e: Exception) {
            Utilities.writeLog(context, "exception while generating indoor swim from sh: " + e)
        }
    return fitFile
}

}
