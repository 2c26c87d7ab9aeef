/*
 * Decodes FIT activity files with the Garmin FIT SDK into a list of SessionSummary objects. parse
 * connects one FitMessageListener to a MesgBroadcaster over the shared Decode instance. While the
 * stream is read, the listener's onMesg handlers collect session summaries, per-record samples,
 * positions, pause events, sets, swim lengths, laps and stroke counts into its own lists. When
 * decoding ends, finish sorts those lists, drops sessions that lack a start, end or active time,
 * and attaches the detail to each remaining session. It then estimates missing distances for some
 * indoor sports, doubles step-based cadence and, when no moving time was given, estimates active
 * time from pauses, sets or slow samples.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import app.health.ActivityRecord2
import app.health.CountRecord
import app.health.MetricData
import app.health.SessionSummary
import app.health.ValueRecord
import com.garmin.fit.Decode
import com.garmin.fit.DisplayMeasure
import com.garmin.fit.EventType
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import com.garmin.fit.DeveloperFieldDescription
import com.garmin.fit.DeveloperFieldDescriptionListener
import com.garmin.fit.LapMesg
import com.garmin.fit.LapMesgListener
import com.garmin.fit.DeviceInfoMesg
import com.garmin.fit.FileIdMesg
import com.garmin.fit.LengthMesg
import com.garmin.fit.DeviceInfoMesgListener
import com.garmin.fit.FileIdMesgListener
import com.garmin.fit.LengthMesgListener
import com.garmin.fit.FitRuntimeException
import com.garmin.fit.RecordMesg
import com.garmin.fit.RecordMesgListener
import com.garmin.fit.Mesg
import com.garmin.fit.MesgBroadcaster
import com.garmin.fit.EventMesg
import com.garmin.fit.EventMesgListener
import com.garmin.fit.SessionMesg
import com.garmin.fit.UserProfileMesg
import com.garmin.fit.SessionMesgListener
import com.garmin.fit.UserProfileMesgListener
import com.garmin.fit.SetMesg
import com.garmin.fit.SetMesgListener
import com.garmin.fit.MonitoringMesg
import com.garmin.fit.MonitoringMesgListener
import com.garmin.fit.DateTime
import java.io.IOException
import java.io.InputStream
import java.text.DateFormat
import java.time.Instant
import java.util.Locale
import kotlin.math.pow
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.LiveData
import nl.tornebex.healthsync.data.LocationData

/**
 * Holds the Android context, used for logging and preferences, and one Decode instance that
 * isFitFile and parse both read through.
 */
class FitParser(private var context: Context){
    // reads FIT files
    // uses the Garmin java FitSDK
    companion object{
        /**
         * A short date and time formatter with an English locale, held once in the companion and
         * shared by all instances.
         */
        private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

        // sport categories based on the enums Sport and SubSport
        fun isStepBased(sport: Sport, subSport: SubSport?): Boolean {
            // True when either the sport or the sub-sport is on the foot-based list, so a
            // sub-sport such as TREADMILL matches even under a Sport that is not listed. A null
            // subSport fails every SubSport comparison. finish uses this to double cadence and to
            // pick the 0.30 m/s rest threshold.
            return Sport.WALKING == sport || Sport.RUNNING == sport || Sport.HIKING == sport || Sport.ROCK_CLIMBING == sport || Sport.HUNTING == sport
                    || Sport.SOCCER == sport ||Sport.FLOOR_CLIMBING == sport || Sport.MOUNTAINEERING == sport
                    || SubSport.INDOOR_RUNNING == subSport || SubSport.INDOOR_WALKING == subSport
                    || SubSport.TREADMILL == subSport || SubSport.STAIR_CLIMBING == subSport
                    || SubSport.CASUAL_WALKING == subSport || SubSport.ELLIPTICAL == subSport || SubSport.TRAIL == subSport

        }

        fun isCycling(sport: Sport, subSport: SubSport?): Boolean {
            // The sub-sport is ignored, so mountain, spin and indoor cycling also match; finish
            // therefore tests isMountainBiking before this.
            return Sport.CYCLING == sport || Sport.E_BIKING == sport
        }

        fun isMountainBiking(sport: Sport, subSport: SubSport?): Boolean {
            // Both values must match, so an e-bike session with SubSport.MOUNTAIN does not count
            // here.
            return Sport.CYCLING == sport && SubSport.MOUNTAIN == subSport
        }
        fun isSwimming(sport: Sport, subSport: SubSport?): Boolean {
            // Any swimming sub-sport matches; in finish this picks the 0.01 m/s rest threshold.
            return Sport.SWIMMING == sport
        }

        fun isLapSwimming(sport: Sport, subSport: SubSport?): Boolean {
            return Sport.SWIMMING == sport && SubSport.LAP_SWIMMING == subSport
        }

        fun isStrengthTraining(sport: Sport, subSport: SubSport?): Boolean {
            // Both values must match; finish uses this to choose set-based active time over the
            // speed-based estimate.
            return Sport.TRAINING == sport && SubSport.STRENGTH_TRAINING == subSport
        }
    }

    /**
     * The sports whose app cadence counts both feet: parse doubles their FIT cadence and
     * FitExporter halves it again.
     */
    object sportTypes {
        /**
         * Delegates to isStepBased, so the doubling list and the step-based list are the same
         * list.
         */
        fun isDoubleCadence(sport: Sport, subSport: SubSport?): Boolean {
            return FitParser.isStepBased(sport, subSport)
        }
    }

    /**
     * The same decoder is used by isFitFile and by every parse call, and parse adds a new listener
     * to it each time.
     */
    private var decoder = Decode()


    /**
     * Returns false for a null stream. Otherwise it runs the SDK integrity check and closes the
     * stream on every path, including the finally block, so the caller must open a new stream to
     * parse the file. Any exception during the check is logged and leaves the result false.
     */
    fun isFitFile(stream: InputStream?): Boolean {
        if (stream == null) return false

        var isFit = false
        try {
            //Attempts to decode the Buffer data to see if it is FIT file
            if (!decoder.checkFileIntegrity(stream)) {
                stream.close()
            } else {
                stream.close()
                isFit = true
            }
        } catch (e: java.lang.Exception) {
            Utilities.logDebug(context,"FITParser exception reading inputstream: $e")
        } finally {
            try {
                // An IOException from this last close is ignored, so the result decided above is
                // returned unchanged.
                stream.close()
            } catch (e: IOException) {
            }
        }
        return isFit
    }


    /**
     * Decodes the whole stream synchronously and returns the sessions that finish built. sourceApp
     * becomes each session's description and device name. skipRests keeps slow stretches from
     * being subtracted from the estimated active time.
     */
    fun parse(context: Context?, fitInputStream: InputStream, sourceApp :String = "", skipRests :Boolean = false):
            List<SessionSummary> {
        // The broadcaster turns each decoded Mesg into its typed message class and calls the
        // matching onMesg of every registered listener.
        val mesgBroadcaster = MesgBroadcaster(decoder)
        val fitMessageListener = FitMessageListener(this.context)
        // Each cast selects the addListener overload for one message type. The single listener
        // object receives record, session, event, length, set and lap messages and accumulates
        // them in its own lists.
        mesgBroadcaster.addListener(fitMessageListener as RecordMesgListener)
        mesgBroadcaster.addListener(fitMessageListener as SessionMesgListener)
        mesgBroadcaster.addListener(fitMessageListener as EventMesgListener)
        mesgBroadcaster.addListener(fitMessageListener as LengthMesgListener)
        mesgBroadcaster.addListener(fitMessageListener as SetMesgListener)
        mesgBroadcaster.addListener(fitMessageListener as LapMesgListener)
        // The decoder is also given the listener directly; the listener's onDescription handler
        // has an empty body.
        decoder.addListener(fitMessageListener)
        try {
            // The broadcaster is passed twice, once as the message listener and once as the
            // definition listener.
            decoder.read(fitInputStream, mesgBroadcaster, mesgBroadcaster)
        } catch (e: FitRuntimeException){
            // decode once more when the decoder allows it, otherwise give up
            if (decoder.getInvalidFileDataSize()){
                // After nextFile the same stream is read again from its current position. An
                // exception from this second read is not caught here and leaves parse.
                decoder.nextFile()
                decoder.read(fitInputStream, mesgBroadcaster, mesgBroadcaster)
            }else{
                // For other decode failures, messages received before the error stay in the
                // listener. finish still runs below and can return sessions from a partly read
                // file.
                Utilities.logDebug(this.context,"exception decoding FIT file: $e")
                try {
                    fitInputStream.close()
                }catch (e: IOException){
                    Utilities.logDebug(this.context,"exception fit inputstream close: $e")
                }
            }
        }
        // finish must run only after decoding has stopped, because it sorts and distributes
        // everything collected up to that point.
        val sessions = fitMessageListener.finish(sourceApp,skipRests)
        return sessions
    }



    // class containing all important information and methods for parsing
    // receives the fit messages

    internal class FitMessageListener(private var context: Context):FileIdMesgListener, UserProfileMesgListener,
        DeviceInfoMesgListener, MonitoringMesgListener, EventMesgListener, LapMesgListener, RecordMesgListener, SetMesgListener, LengthMesgListener, SessionMesgListener, DeveloperFieldDescriptionListener{
        companion object {
            // The test of a Predicate made from a Kotlin lambda (FitMessagePredicate): the lambda's answer for the message.
            @JvmStatic
            fun invokePredicate(source: Function1<Any?, Any?>, event: Any?): Boolean = source.invoke(event) == true
        }

        /**
         * Holds one SessionSummary per session message, in arrival order. Incomplete entries stay
         * until finish removes them.
         */
        private val sessions: MutableList<SessionSummary> = ArrayList()
        /**
         * Each record message adds one sample, even when none of its fields can be read. The size
         * of this list therefore matches the number of record messages.
         */
        private val liveDataSamples = ArrayList<LiveData>()
        /**
         * Each pair holds a pause start and end in epoch milliseconds. The event handler fills it
         * from a STOP_ALL to the next START.
         */
        private val pauses: MutableList<Pair<Long, Long>> = ArrayList()
        // pause periods from start/stop events
        private val sets: MutableList<ActivityRecord2> = ArrayList()
        /**
         * Only lengths with at least one stroke are stored, so lengths without strokes never
         * appear here.
         */
        private val swimLengths: MutableList<ValueRecord> = ArrayList()
        /**
         * Only laps with a distance, or with both lengths and strokes, are stored.
         */
        private val laps: MutableList<MetricData> = ArrayList()
        /**
         * Zero counts are never stored, so the rowing estimate sums only positive stroke counts.
         */
        private val strokes: MutableList<CountRecord> = ArrayList()
        // stroke count per lap
        private val locations = ArrayList<LocationData>()
        /**
         * Holds the epoch milliseconds of the open pause; 0 means no pause is open. A STOP_ALL
         * without a timestamp reads as 0 and therefore opens nothing.
         */
        private var pauseStart = 0L
        /**
         * Shared by all sessions in the file. It holds the moving time in milliseconds from the
         * last session message that reported one. finish skips the whole active-time estimate when
         * this is non-zero.
         */
        private var movingTime = 0L
        /**
         * Holds the last cumulative distance seen in a record. It is kept across records so that
         * each sample can store only the increase since the previous one.
         */
        private var lastTotalDistance = 0.0f
        private val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        /**
         * Read once when the listener is built, with true as the default. When it is false, the
         * rowing, spin and virtual cycling distance estimates are skipped.
         */
        private val estimateDistance = preferences.getBoolean(context.getString(R.string.pref_estimate_distance_key), true)

        // calculation of coordinates from garmin format to degrees
        private val degreesPerSemicircle = 180.0 / 2.0.pow(31.0)

        /**
         * Orders samples by ascending start_time, giving the same result as compareValues on the
         * two timestamps; the location comparator below does the same.
         */
        private fun compareLiveDataByStart(a1: LiveData, a2: LiveData): Int {
            return if (a1.start_time == a2.start_time) 0 else if (a1.start_time < a2.start_time) -1 else 1
        }

        private fun compareLocationByStart(a1: LocationData, a2: LocationData): Int {
            return if (a1.start_time == a2.start_time) 0 else if (a1.start_time < a2.start_time) -1 else 1
        }

        /**
         * Reads heart rate from field 3 as an integer, or 0 when the field is absent. A missing
         * reading therefore looks like a zero reading, and finish's "> 0" counters skip both.
         */
        private fun readHeartRate(mesg: Mesg): Int {
            return if (mesg.hasField(3)) {
                mesg.getField(3).getShortValue().toInt()
            } else 0
        }

        /**
         * Prefers field 6 and falls back to field 73. It returns 0 when neither is present, which
         * the rest check in finish treats as below every minimum speed.
         */
        private fun readSpeed(mesg: Mesg): Float {
            return if (mesg.hasField(6)) {
                mesg.getField(6).getFloatValue()
            } else if (mesg.hasField(73)) {
                mesg.getField(73).getFloatValue()
            } else 0.0f
        }

        /**
         * Reads field 7 as an integer, or 0 when the field is absent.
         */
        private fun readPower(mesg: Mesg): Int {
            return if (mesg.hasField(7)) {
                val power = mesg.getField(7).getIntegerValue()
                power!!.toInt()
            } else 0
        }

        /**
         * Adds the fractional part from field 53 to the whole cadence in field 4, e.g. 85 and 0.5
         * give 85.5. Without field 4 the result is 0 even when field 53 exists. For step-based
         * sports finish doubles this value later.
         */
        private fun readCadence(mesg: Mesg): Float {
            if (mesg.hasField(4)) {
                var fractionalCadence = 0.0f
                if (mesg.hasField(53)) {
                    fractionalCadence = mesg.getField(53).getFloatValue()
                }
                val cadence = mesg.getField(4).getIntegerValue().toInt().toFloat()
                return cadence + fractionalCadence
            }
            return 0.0f
        }

        /**
         * Reads the running total distance from field 5, or 0 when absent. onMesg(RecordMesg)
         * turns it into a per-sample increase.
         */
        private fun readDistance(mesg: Mesg): Float {
            return if (mesg.hasField(5)) {
                mesg.getField(5).getFloatValue()
            } else 0.0f
        }

        /**
         * Returns null unless both position fields 0 and 1 are present. Altitude comes from field
         * 2, else field 78, else 0. The last LocationData argument is always 0.
         */
        private fun readLocation(mesg: Mesg, timestamp: Long): LocationData? {
            if (mesg.hasField(0) && mesg.hasField(1)) {
                var altitude = 0.0f
                val latitude = mesg.getFieldIntegerValue(0) * degreesPerSemicircle
                val longitude = mesg.getFieldIntegerValue(1) * degreesPerSemicircle
                if (mesg.hasField(2)) {
                    altitude = mesg.getFieldFloatValue(2).toFloat()
                } else if (mesg.hasField(78)){
                    altitude = mesg.getFieldFloatValue(78).toFloat()
                }
                val location = LocationData(timestamp, latitude.toFloat(),longitude.toFloat(),altitude,0f)
                return location
            }
            return null
        }

        /**
         * Builds one SessionSummary per session message. Times arrive in seconds and become
         * milliseconds. Optional fields that are missing leave the SessionSummary defaults in
         * place.
         */
        override fun onMesg(mesg: SessionMesg) {
            Utilities.logDebug(context,"FIT Session: start reading")
            // Sport starts as GENERIC and is overwritten further down by the message's sport.
            val session = SessionSummary(Sport.GENERIC)
            //get the most basic data from the Fit message
            session.startTime = mesg.getStartTime().getDate().time
            // Elapsed time includes pauses; timer time excludes them. Both are converted from
            // seconds, e.g. 1805.5 s becomes 1805500 ms.
            var fitDuration = 0L
            var fitDurationNoPause = 0L
            if (mesg.getTotalElapsedTime() != null) {
                fitDuration = (mesg.getTotalElapsedTime() * 1000).toLong()
            }
            if (mesg.getTotalTimerTime() != null) {
                fitDurationNoPause = (mesg.getTotalTimerTime() * 1000).toLong()
                session.elapsedTime = fitDurationNoPause
            }
            // Writes the shared movingTime field, which finish later reads to decide whether to
            // estimate active time.
            if (mesg.getTotalMovingTime() != null) {
                movingTime = (mesg.getTotalMovingTime() * 1000).toLong()
            }

            // Active time takes the first positive value among moving time, timer time and elapsed
            // time. For example, elapsed 3600 s, timer 3300 s and moving 3000 s give 3,000,000 ms.
            if (movingTime > 0L) {
                session.activeTime = movingTime
                Utilities.logDebug(context,"fit moving time is active time: $movingTime")
            } else if (fitDurationNoPause > 0L) {
                 //use elapsedTime without pauses for duration
                session.activeTime = fitDurationNoPause
                Utilities.logDebug(context,"fit duration without pauses is active time: $fitDurationNoPause")
            } else{
                session.activeTime = fitDuration
                Utilities.logDebug(context,"fit duration is active time: $fitDuration")
            }

            // Only a positive pool length is stored. A statute pool divides the value by 0.9144,
            // the number of meters in a yard, so 22.86 becomes 25.0.
            if( mesg.getPoolLength()!= null && mesg.getPoolLength() > 0f){
                // pool length is present, converted when the display unit is statute
                Utilities.logDebug(context,"pool length unit ${mesg.getPoolLengthUnit()}")
                session.ascent = mesg.getPoolLength().toFloat()
                if (mesg.getPoolLengthUnit() == DisplayMeasure.STATUTE){
                    session.ascent = mesg.getPoolLength()/0.9144f
                }
            }


            //if there are valid start and duration times, save the end time also
            if (fitDuration > 0) {
                // End time takes the first positive value in the opposite order: elapsed time with
                // pauses, then timer time, then moving time. With none of them positive, endTime
                // is not set here and finish may drop the session as incomplete.
                session.endTime = session.startTime + fitDuration
            } else if (fitDurationNoPause > 0) {
                session.endTime = session.startTime + fitDurationNoPause
            } else if (movingTime > 0) {
                session.endTime = session.startTime + movingTime
            }

            session.sport = mesg.getSport()

            //get the subsport
            if (mesg.hasField(6)) {
                // The sub-sport is read only when field 6 is present. Otherwise the sport
                // predicates later see whatever SessionSummary holds.
                session.subSport = mesg.getSubSport()
            }

            //get all the other available details
            if (mesg.hasField(11)){
                session.calories = mesg.getTotalCalories().toFloat()
            }
            if (mesg.hasField(9)) {
                session.distance = mesg.getTotalDistance().toFloat()
            }
            if (mesg.hasField(16)) {
                session.avgHeartRate = mesg.getAvgHeartRate().toInt()
            }
            if (mesg.hasField(17)) {
                session.maxHeartRate = mesg.getMaxHeartRate().toInt()
            }
            if (mesg.hasField(14)) {
                // Average speed prefers field 14 and falls back to the enhanced value in field
                // 124. Maximum speed below does the same with fields 15 and 125.
                session.avgSpeed = mesg.getAvgSpeed().toFloat()
            } else if (mesg.hasField(124)){
                session.avgSpeed = mesg.getEnhancedAvgSpeed().toFloat()
            }
            if (mesg.hasField(20)) {
                Utilities.logDebug(context,"fit avg power: ${mesg.getAvgPower()}")
                session.avgPower = mesg.getAvgPower().toFloat()
            }
            if (mesg.hasField(21)) {
                Utilities.logDebug(context,"fit max power: ${mesg.getMaxPower()}")
                session.maxPower = mesg.getMaxPower().toFloat()
            }
            if (mesg.hasField(15)) {
                session.maxSpeed = mesg.getMaxSpeed().toFloat()
            } else if (mesg.hasField(125)){
                session.maxSpeed = mesg.getEnhancedMaxSpeed().toFloat()
            }
            if (mesg.hasField(18)) {
                // Adds the fractional part to the whole average cadence. When that sum is exactly
                // 0, the running cadence getter is tried instead. Any exception from that getter,
                // such as a missing value, is logged and the 0 is kept.
                var fractionalCadence = 0.0f
                if (mesg.hasField(92)) {
                    fractionalCadence = mesg.getAvgFractionalCadence()
                }
                val cadence = mesg.getAvgCadence().toFloat()
                session.avgCadence = cadence + fractionalCadence
                // if the cadence field is empty, use the running cadence field
                if (session.avgCadence == 0f){
                    try {
                        session.avgCadence = mesg.getAvgRunningCadence().toFloat()
                    }catch (e: Exception){Utilities.logDebug(context,"error with avg running cadence: $e")}
                }
            }
            if (mesg.hasField(19)) {
                // Same rule for maximum cadence, using fields 19 and 93 and the running cadence
                // maximum as the fallback.
                var fractionalCadence = 0.0f
                if (mesg.hasField(93)) {
                    fractionalCadence = mesg.getMaxFractionalCadence()
                }
                val cadence = mesg.getMaxCadence().toFloat()
                session.maxCadence = cadence + fractionalCadence
                // if the cadence field is empty, use the running cadence field
                if (session.maxCadence == 0f){
                    try {
                        session.maxCadence = mesg.getMaxRunningCadence().toFloat()
                    }catch (e: Exception){Utilities.logDebug(context,"error with max running cadence: $e")}
                }
            }
            // Each stride is counted twice, e.g. 1200 strides give 2400. A missing value skips the
            // assignment, and an exception is only logged.
            try{
                if(mesg.getTotalStrides() != null) {
                    session.lapCount =  mesg.getTotalStrides().toInt()*2
                }
            }catch (e: Exception){Utilities.logDebug(context,"error with fit strides: $e")}
            // An exception from either of these two reads is logged. Fields set earlier keep their
            // values.
            try {
                if (mesg.hasField(22)) {
                    session.avgTemperature = mesg.getTotalAscent().toFloat()
                }
                if (mesg.hasField(23)) {
                    session.maxAltitude = mesg.getTotalDescent().toFloat()
                }
            } catch (e: Exception){Utilities.logDebug(context,"error with ascent/descent: $e")}

            // Added even when incomplete; finish removes sessions that lack a start, end or active
            // time.
            sessions.add(session)
            val timePatternStart = Instant.ofEpochMilli(session.startTime)
            val timePatternEnd = Instant.ofEpochMilli(session.endTime)
            Utilities.logInfo(context,"FIT Session reading finished: sport ${session.sport} subsport ${session.subSport}" +
                    " start utc: $timePatternStart end utc $timePatternEnd")
        }

        /**
         * Only logs; monitoring data is not stored anywhere.
         */
        override fun onMesg(mesg: MonitoringMesg) {
            //FIT monitoring is not implemented
            Utilities.logDebug(context,"FIT monitoring not implemented")
        }

        override fun onMesg(mesg: DeviceInfoMesg) {
        }

        override fun onMesg(mesg: UserProfileMesg) {
        }
        /**
         * Tracks pauses. STOP_ALL opens a pause at its timestamp unless one is already open, so
         * repeated STOP_ALLs keep the earliest start. The next START closes it and stores the
         * pair, e.g. STOP_ALL at 1000 then START at 5000 records (1000, 5000). STOP and all other
         * event types change nothing.
         */
        override fun onMesg(mesg: EventMesg) {
            val timestamp = recordTimestamp(mesg)
            if (mesg.getEventType() == EventType.START ){
                if (pauseStart != 0L ){
                    Utilities.logDebug(context,"store pause from (utc) ${Instant.ofEpochMilli(pauseStart)} to ${Instant.ofEpochMilli(timestamp)}")
                    pauses.add(Pair(pauseStart, timestamp))
                    pauseStart = 0L
                }
            }
            else if (mesg.getEventType() == EventType.STOP){
                //do nothing in this case
            } else if (mesg.getEventType() == EventType.STOP_ALL){
                // only set when pauseStart is not set
                if(pauseStart == 0L){
                    pauseStart = timestamp
                }
            }
        }

        override fun onDescription(desc: DeveloperFieldDescription) {
        }

        /**
         * Converts field 2 of the lap message in the same way as recordTimestamp, giving 0 when
         * the field is missing.
         */
        private fun lapTimestamp(mesg: LapMesg): Long {
            return if (mesg.hasField(2)) {
                val timestamp = mesg.getField(2).getLongValue()!!
                val y2 = DateTime(timestamp)
                val timestampMs = y2.getDate().time
                timestampMs
            } else 0
        }
        /**
         * Converts field 2 of the length message in the same way, giving 0 when the field is
         * missing.
         */
        private fun lengthTimestamp(mesg: LengthMesg): Long {
            return if (mesg.hasField(2)) {
                val timestamp = mesg.getField(2).getLongValue()!!
                val y2 = DateTime(timestamp)
                val timestampMs = y2.getDate().time
                timestampMs
            } else 0
        }

        /**
         * Elapsed seconds become milliseconds, e.g. 32.4 s gives 32400. Missing values read as 0,
         * so a length without a stroke count is not stored.
         */
        override fun onMesg(lengthMesg: LengthMesg) {
            val timestamp: Long = lengthTimestamp(lengthMesg)
            val elapsedSeconds: Float = lengthMesg.getTotalElapsedTime() ?: 0f
            val elapsedMillis: Long = (elapsedSeconds * 1000).toLong()
            val strokes: Int = lengthMesg.getTotalStrokes() ?: 0
            if (strokes > 0 ){
                swimLengths.add(ValueRecord(timestamp, elapsedMillis, strokes))
            }
        }

        override fun onMesg(mesg: FileIdMesg) {
        }

        /**
         * Missing duration, repetitions or set type all become 0. Because set type defaults to 0,
         * a set message without a set type is stored as active.
         */
        override fun onMesg(setMesg: SetMesg) {
            val timestamp: Long = recordTimestamp(setMesg)
            val duration: Float = setMesg.getDuration() ?: 0f
            val dur: Long = (duration * 1000).toLong()
            val repetitions: Int = setMesg.getRepetitions() ?: 0
            val setType: Short = setMesg.getSetType() ?: 0
            Utilities.logDebug(context,"received set mesg with duration $dur, repetitions $repetitions, set type ${setType.toInt()}")
            // The last argument is true only when setType is 0.
            sets.add(ActivityRecord2(timestamp,dur,repetitions,setType == 0.toShort()))
        }

        /**
         * Creates one sample per record; fields that are absent read as 0.
         */
        override fun onMesg(mesg: RecordMesg) {
            val timestamp = recordTimestamp(mesg)
            val liveData = LiveData(start_time = timestamp)
            liveData.heart_rate = readHeartRate(mesg).toFloat()
            liveData.cadence = readCadence(mesg)
            liveData.speed = readSpeed(mesg)
            liveData.power = readPower(mesg).toFloat()
            // Record totals 100, 150 and 140 give increments 100, 50 and 0. The first sample holds
            // the full total. A decrease is clamped to 0, but lastTotalDistance still drops to
            // 140. Records without a distance get 0 and leave lastTotalDistance unchanged.
            val totalDistance = readDistance(mesg)
            if (totalDistance > 0f){
                liveData.distance = totalDistance - lastTotalDistance
                lastTotalDistance = totalDistance
                if (liveData.distance < 0f) {
                    liveData.distance = 0f
                }
            } else{
                liveData.distance = 0f
            }
            liveDataSamples.add(liveData)
            // A position is stored with the same timestamp as the sample, but only when both
            // coordinates exist.
            val location = readLocation(mesg, timestamp)
            if (location != null){
                locations.add(location)
            }
        }

        /**
         * Total cycles are used as the stroke count and average cadence as the stroke rate.
         */
        override fun onMesg(lapMesg: LapMesg) {
            val timestamp: Long = lapTimestamp(lapMesg)
            val duration: Float = lapMesg.getTotalElapsedTime() ?: 0f
            val duration2: Long = (duration * 1000).toLong()
            val distance: Float = lapMesg.getTotalDistance() ?: 0f
            val strokeSpeed: Float = lapMesg.getAvgCadence()?.toFloat() ?: 0f
            val numberLengths: Int = lapMesg.getNumLengths() ?: 0
            val numberStrokes: Int = lapMesg.getTotalCycles()?.toInt() ?: 0
            // A positive stroke count is stored on its own, whether or not the lap itself is kept
            // below.
            if (numberStrokes > 0){
                strokes.add(CountRecord(timestamp, numberStrokes))
            }
            // A 0 m lap with 4 lengths and 60 strokes is kept. One with 4 lengths and 0 strokes is
            // logged and skipped.
            if (distance > 0f || (numberLengths > 0 && numberStrokes > 0)){
                laps.add(MetricData(timestamp, duration2,distance, numberLengths, strokeSpeed, numberStrokes))
                Utilities.logInfo(context,"lap data found: at utc ${Instant.ofEpochMilli(timestamp)} elapsed $duration2 dist $distance lengths $numberLengths stroke #$numberStrokes")
            } else Utilities.logInfo(context,"lap data found but skipped: at utc ${Instant.ofEpochMilli(timestamp)} elapsed $duration2 dist $distance lengths $numberLengths stroke #$numberStrokes")
        }

        /**
         * Reads field 253 as a raw FIT DateTime value and converts it to epoch milliseconds.
         * Returns 0 when the field is absent, which the event handler and finish treat as an unset
         * time.
         */
        private fun recordTimestamp(mesg: Mesg): Long {
            return if (mesg.hasField(253)) {
                val timestamp = mesg.getField(253).getLongValue()!!
                val y2 = DateTime(timestamp)
                val timestampMs = y2.getDate().time
                timestampMs
            } else 0
        }

        /**
         * A session counts as incomplete when any of its three times is 0.
         */
        private fun isIncompleteSession(it: SessionSummary): Boolean {
            return  (it.activeTime == 0L || it.startTime == 0L || it.endTime == 0L)
        }

        /**
         * Worked cases for a pause (100, 200): rest 50..150 returns -50, rest 150..250 returns 50,
         * rest 120..180 returns 0, and rest 300..400 returns null.
         */
        private fun gapToPause(pauses: List<Pair<Long,Long>>, start: Long, end: Long): Long?{
            // compares a rest period with the pauses
            // returns 0 if more than one pause overlaps the rest period
            // null if no pause contains the start or end of the rest period
            // negative if the rest period starts before that pause, positive if it ends after it, else 0
            val taskInPause = pauses.find { start in it.first..it.second || end in it.first..it.second }
            // Collects pauses that start or end inside the rest period or enclose it. Two or more
            // such pauses return 0 before any single pause is examined.
            val notInPause = pauses.filter{(start <= it.second && it.second <= end) || (start <= it.first && it.first <= end)
                    || (start > it.first && end < it.second)}
            if (notInPause.size > 1) {
                return 0
            }
            if (taskInPause == null) {
                return null
            }
            if (start < taskInPause.first) {
                return ((taskInPause.first - start) * -1L)
            }
            if (end > taskInPause.second) {
                return (end - taskInPause.second)
            }
            return 0
        }

        /**
         * Call once after decoding. It sorts the collected lists, changes the session objects and
         * returns the same sessions list it holds.
         */
        fun finish(sourceApp: String, skipRests: Boolean): List<SessionSummary> {
                // Time order lets the first and last samples mark the activity span in the
                // moving-time estimate. It also keeps each per-session list in time order.
                if (!liveDataSamples.isEmpty()) {
                    liveDataSamples.sortWith{a1: LiveData, a2: LiveData -> compareLiveDataByStart(a1, a2)}
                }
                if (!locations.isEmpty()){
                    locations.sortWith{ a1: LocationData, a2: LocationData -> compareLocationByStart(a1, a2)}
                }
                if (sets.isNotEmpty()){
                    if (sets.size > 1) {
                        sets.sortWith(SetStartComparator())
                    }
                }
                if (swimLengths.isNotEmpty()){
                    if (swimLengths.size > 1) {
                        swimLengths.sortWith(LengthStartComparator())
                    }
                }
                if (strokes.isNotEmpty()){
                    if (strokes.size > 1) {
                        strokes.sortWith(StrokeStartComparator())
                    }
                }
                // Only the first incomplete session is logged; removeIf below drops all of them.
                val invalidSession = sessions.find {
                    (it.activeTime == 0L || it.startTime == 0L || it.endTime == 0L)
                }
                if (invalidSession != null) {
                    Utilities.logInfo(context,"invalid activity: " +
                            "start time ${invalidSession.startTime} end time ${invalidSession.endTime} " +
                            "duration ${invalidSession.activeTime} will be removed")
                }
                sessions.removeIf { isIncompleteSession(it) }

            if (sessions.isEmpty()){
                Utilities.logDebug(context,"error with parsing fit file, no activity data")
            } else if (sessions.size == 1) {
                sessions[0].liveData = liveDataSamples
                sessions[0].locationData = locations
                sessions[0].zones = sets
                // Swim lengths go into laps and FIT laps into segments; the stroke list is used
                // only by the rowing estimate.
                sessions[0].laps = swimLengths
                sessions[0].segments = laps
                // description and deviceName are set with the source app
                sessions[0].description = sourceApp
                sessions[0].deviceName = sourceApp
                // check if we have some livedata for this session
                var distCount = 0
                // These counts only feed the log line below.
                liveDataSamples.onEach {if (it.distance > 0f) distCount++}
                var cadCount = 0
                liveDataSamples.onEach {if (it.cadence > 0f) cadCount++}
                var hrCount = 0
                liveDataSamples.onEach {if (it.heart_rate > 0f) hrCount++}
                var speedCount = 0
                liveDataSamples.onEach {if (it.speed > 0f) speedCount++}
                var powerCount = 0
                liveDataSamples.onEach {if (it.power > 0f) powerCount++}
                Utilities.logDebug(context,"fit live data: #dist = " +
                        "$distCount #cad = $cadCount #hr = $hrCount #speed = $speedCount #power = $powerCount" +
                        " swim length #${swimLengths.size} lap #${laps.size}")
                // The distance is estimated from strokes only when the session and every sample
                // report zero distance. For example, 500 strokes at a mean heart rate of 120 give
                // a factor of 1.2 and 500 × 8 × 1.2 = 4800. The mean divides by the count of
                // positive readings, so zero samples do not lower it. With no heart rate at all,
                // 0.0 / 0 is NaN, which fails the "> 0" test and leaves the factor at 1.
                if (sessions[0].sport == Sport.ROWING && sessions[0].distance == 0f){
                    // if session and detailed distance are 0, approximate the distance
                    var detailedDistance = 0.0
                    liveDataSamples.onEach {detailedDistance +=it.distance}
                    var stressFactor = 1.0f
                    if (detailedDistance == 0.0 && estimateDistance){
                        var strokeCount = 0
                        strokes.onEach {strokeCount+=it.count}
                        var totalHeartrate = 0.0
                        liveDataSamples.onEach {totalHeartrate += it.heart_rate}
                        var hrCount = 0
                        liveDataSamples.onEach {if (it.heart_rate > 0f) hrCount++}
                        val meanHr = totalHeartrate / hrCount
                        if(meanHr > 0) {
                            stressFactor = meanHr.toFloat() * 0.01f
                        }
                        sessions[0].distance = (strokeCount*8f)*stressFactor
                        // approx. 8 m per stroke
                        Utilities.logDebug(context,"rowing distance was 0, stress factor: $stressFactor strokes: $strokeCount distance: ${sessions[0].distance}")
                    }
                }
                // activeTime is in milliseconds, so one hour, 3,600,000, gives about 26,000.
                if (sessions[0].sport == Sport.CYCLING && sessions[0].subSport == SubSport.SPIN && sessions[0].distance == 0f){
                    // if session and detailed distance are 0, approximate the distance
                    var detailedDistance = 0.0
                    liveDataSamples.onEach {detailedDistance +=it.distance}
                    if (detailedDistance == 0.0 && estimateDistance){
                        // 26 kms/hour = 0.00722 km/sec
                        sessions[0].distance = sessions[0].activeTime * 0.007222222f
                        Utilities.logDebug(context,"spinning distance was 0, active time: ${sessions[0].activeTime} set to: ${sessions[0].distance}")
                    }
                }
                // Unlike the spin case, a heart-rate factor scales the time-based estimate: one
                // hour at a mean heart rate of 150 gives about 39,000. When the summed per-sample
                // increments are non-zero, or estimation is turned off, that sum becomes the
                // session distance instead.
                if (sessions[0].sport == Sport.CYCLING &&
                    (sessions[0].subSport == SubSport.VIRTUAL_ACTIVITY || sessions[0].subSport == SubSport.INDOOR_CYCLING) &&
                    sessions[0].distance == 0f){
                    // if session and detailed distance are 0, approximate the distance,
                    // otherwise use the detailed distance
                    var detailedDistance = 0.0
                    liveDataSamples.onEach {detailedDistance +=it.distance}
                    var stressFactor = 1.0f
                    if (detailedDistance == 0.0 && estimateDistance){
                        // 26 kms/hour = 0.00722 km/sec
                        var totalHeartrate = 0.0
                        liveDataSamples.onEach {totalHeartrate += it.heart_rate}
                        var hrCount = 0
                        liveDataSamples.onEach {if (it.heart_rate > 0f) hrCount++}
                        val meanHr = totalHeartrate / hrCount
                        if(meanHr > 0) {
                            stressFactor = meanHr.toFloat() * 0.01f
                        }
                        sessions[0].distance = 0.007222222f * sessions[0].activeTime * stressFactor
                        Utilities.logDebug(context,"virtual cycling distance was 0, active time: ${sessions[0].activeTime} stress factor: $stressFactor set to: ${sessions[0].distance}")
                    }else {
                        Utilities.logDebug(context,"used detailed distance: $detailedDistance to set value for total distance of virtual cycling")
                        sessions[0].distance = detailedDistance.toFloat()
                    }
                }
                // liveData was assigned just above. Maximum cadence and maximum speed fall back to
                // the largest sample values here, before the step-based doubling below.
                if (sessions[0].liveData != null) {  // livedata null check
                    if (sessions[0].maxCadence == 0f) {
                        // if max cadence from FIT file is 0 then calc from live data
                        try {
                            sessions[0].maxCadence =
                                sessions[0].liveData?.maxOfOrNull { it.cadence } ?: 0f
                            Utilities.logDebug(context,"Fit parser calculated max cadence: ${sessions[0].maxCadence}")
                        } catch (e: Exception) {
                            Utilities.logDebug(context,"Fit parser exception with max of cadence: $e")
                        }
                    } else Utilities.logDebug(context,"Fit file act with max cadence: ${sessions[0].maxCadence}")
                    if (sessions[0].maxSpeed == 0f) {
                        // if max speed from FIT file is 0 then calc from live data
                        try {
                            sessions[0].maxSpeed = sessions[0].liveData?.maxOfOrNull { it.speed } ?: 0f
                            Utilities.logDebug(context,"Fit parser calculated max speed: ${sessions[0].maxSpeed} and avg (not calc.) speed is: ${sessions[0].avgSpeed}")
                        } catch (e: Exception) {
                            Utilities.logDebug(context,"Fit parser exception with max of speed: $e")
                        }
                    } else Utilities.logDebug(context,"Fit file act with max speed: ${sessions[0].maxSpeed} and avg speed is: ${sessions[0].avgSpeed}")
                }
                } else {
                // sort liveData into the different sessions.
                for (session in sessions) {
                    // With several sessions, each one takes only the data inside its own window.
                    // Samples and locations use start <= time <= end; sets, lengths, laps and
                    // strokes use start <= time < end. A sample stamped exactly at a shared
                    // boundary therefore joins both neighbouring sessions, while a lap stamped
                    // there joins only the later one.
                    val start = session.startTime
                    val end = session.endTime
                    val liveDataSession = ArrayList<LiveData>()
                    liveDataSamples.onEach { if ((it.start_time >= start) && (it.start_time <= end)) { liveDataSession.add(it) } }
                    val locationsSession = ArrayList<LocationData>()
                    locations.onEach { if ((it.start_time >= start) && (it.start_time <= end)) { locationsSession.add(it) } }
                    val zonesSession = ArrayList<ActivityRecord2>()
                    sets.onEach { if ((it.timestamp >= start) && (it.timestamp < end)) { zonesSession.add(it) } }
                    val lapsSession = ArrayList<ValueRecord>()
                    swimLengths.onEach { if ((it.timestamp >= start) && (it.timestamp < end)) { lapsSession.add(it) } }
                    val segmentsSession = ArrayList<MetricData>()
                    laps.onEach { if ((it.timestamp >= start) && (it.timestamp < end)) { segmentsSession.add(it) } }
                    val strokesSession = ArrayList<CountRecord>()
                    strokes.onEach { if ((it.timestamp >= start) && (it.timestamp < end)) { strokesSession.add(it) } }
                        // add all location data to the proper session(s)
                    val sessionLocations = ArrayList<LocationData>()
                    sessionLocations.addAll(locationsSession)
                    session.liveData = liveDataSession
                    session.locationData = sessionLocations
                    session.zones = zonesSession
                    session.laps = lapsSession
                    session.segments = segmentsSession
                        // description and deviceName are set with the source app
                    session.description = sourceApp
                    session.deviceName = sourceApp
                    // Same rowing estimate as the single-session case, but using only this
                    // session's strokes and samples.
                    if (session.sport == Sport.ROWING && session.distance == 0f){
                        var detailedDistance = 0.0
                        liveDataSession.onEach {detailedDistance +=it.distance}
                        var stressFactor = 1.0f
                        if (detailedDistance == 0.0 && estimateDistance){
                            var strokeCount = 0
                            strokesSession.onEach {strokeCount+=it.count}
                            var totalHeartrate = 0.0
                            liveDataSession.onEach {totalHeartrate += it.heart_rate}
                            var hrCount = 0
                            liveDataSession.onEach {if (it.heart_rate > 0f) hrCount++}
                            val meanHr = totalHeartrate / hrCount
                            if(meanHr > 0) {
                                stressFactor = meanHr.toFloat() * 0.01f
                            }
                            session.distance = (strokeCount*8f)*stressFactor
                            // approx. 8 m per stroke
                            Utilities.logDebug(context,"rowing distance was 0, stress factor: $stressFactor strokes: $strokeCount distance: ${session.distance}")
                        }
                    }
                    // Same spin estimate as the single-session case, using this session's samples
                    // and active time.
                    if (session.sport == Sport.CYCLING && session.subSport == SubSport.SPIN && session.distance == 0f){
                        var detailedDistance = 0.0
                        liveDataSession.onEach {detailedDistance +=it.distance}
                        if (detailedDistance == 0.0 && estimateDistance){
                            // 26 kms/hour = 0.00722 km/sec
                            session.distance = session.activeTime * 0.007222222f
                            Utilities.logDebug(context,"spinning distance was 0, active time: ${session.activeTime} set to: ${session.distance}")
                        }
                    }
                }
            }
            // Runs after every session has been filled, so a maximum taken from samples is doubled
            // once together with the samples. For example, a running average cadence of 85 becomes
            // 170.
            for (session in sessions) {
                val stepBased = isStepBased(session.sport, session.subSport)
                Utilities.logDebug(context,"adapt cadence values because step based: $stepBased")
                if (stepBased) {
                    // step based cadence is doubled
                    session.avgCadence *= 2f
                    session.maxCadence *= 2f
                    if (session.liveData != null ) {
                        Utilities.logDebug(context,"act livedata present #${session.liveData?.size ?: 0}")
                        val liveDataSession = session.liveData!!
                        for (liveData in liveDataSession) {
                            liveData.cadence *= 2f
                        }
                    }
                }
            }
            //check if there is moving time
            if (movingTime == 0L){
                // The estimate runs only while the shared movingTime is still 0. It rewrites
                // activeTime and can rewrite avgSpeed for each session.
                Utilities.logDebug(context,"check if moving time can be estimated")
                for (session in sessions){
                    // check if we have any ad-hoc pauses
                    val pausesSession = pauses.filter {(it.first >= session.startTime) && (it.second <= session.endTime)}
                    // Only pauses lying wholly inside the session count. Pauses (1000, 5000) and
                    // (8000, 9000) inside a session add up to 5000 ms.
                    var totalPause = 0L
                    for (pause in pausesSession){
                        totalPause += (pause.second - pause.first)
                    }
                    Utilities.logDebug(context,"estimate moving time with pause data, found pause duration in millis $totalPause")

                    // check if there are sets for strength training
                    if (isStrengthTraining(session.sport, session.subSport) && totalPause == 0L && sets.isNotEmpty()){
                        // Strength training without event pauses subtracts the summed endTime of
                        // the active sets from the session span. It uses every active set in the
                        // file, not only this session's, and "active" means set type 0 in the set
                        // handler.
                        val activeSets = sets.filter{it.active}
                        var setDuration = 0L
                        for (set in activeSets) {
                            setDuration += set.endTime}
                        if (setDuration > 0L) {
                            Utilities.logDebug(context,"found set based pause time for strength training with duration in millis $setDuration")
                            session.activeTime = session.endTime - session.startTime - setDuration
                        }
                    } else {
                        // check all livedata entries, calculate rest period
                        val detailedSpeed = session.liveData?.count { it.speed > 0f } ?: 0
                        // More than 90 % of samples must have a positive speed, e.g. 91 of 100. An
                        // empty or missing sample list gives 0 > 0 and falls through, which also
                        // keeps first() and last() below from running on an empty list.
                        if (detailedSpeed > (0.9f * (session.liveData?.size ?: 0))) {
                            // more than 90 percent of livedata entries with a speed value
                            val liveDataSession = session.liveData!!
                            // With pauses, the estimate starts from the session span minus the
                            // pauses. Otherwise it starts from the span between the first and last
                            // sample, which depends on the sort at the top of finish.
                            var estimatedMovingTime = if (totalPause > 0L) {
                                // there is a pause, so use session start/end minus the pauses
                                session.endTime - session.startTime - totalPause
                            } else {
                                liveDataSession.last().start_time - liveDataSession.first().start_time
                            }
                            val firstLiveDataTimestamp = liveDataSession.first().start_time
                            val timePatternStart = Instant.ofEpochMilli(firstLiveDataTimestamp)
                            val lastLiveDataTimestamp = liveDataSession.last().start_time
                            val timePatternEnd = Instant.ofEpochMilli(lastLiveDataTimestamp)
                            Utilities.logDebug(context,"estimated moving time from (utc) $timePatternStart to $timePatternEnd")
                            // Order matters: mountain biking is tested before isCycling, which
                            // would also match it, so it gets 0.30 instead of 0.56 m/s. Sports
                            // that reach no branch keep 0.01, so only near-zero speeds count as
                            // rest.
                            var minSpeed = 0.01f // m/s
                            if (isStepBased(session.sport, session.subSport)) {
                                minSpeed = 0.30f //m/s forms 1.08 km/h
                            } else if (isMountainBiking(
                                    session.sport,
                                    session.subSport
                                )
                            ) {
                                minSpeed = 0.30f
                            } else if (isCycling(session.sport, session.subSport)) {
                                minSpeed = 0.56f
                            } else if (isSwimming(session.sport, session.subSport)) {
                                minSpeed = 0.01f
                            }
                            // rest periods are subtracted unless skipRests is set
                            if (!skipRests) {
                                // A rest period opens at the first sample below minSpeed and
                                // closes at the next sample at or above it. Slow samples at 10,000
                                // and 15,000 followed by a moving one at 20,000 give a 10,000 ms
                                // rest. The loop stops before the last sample, so a rest still
                                // open there is not subtracted.
                                var periodStart = 0L
                                for (i in 0 until liveDataSession.size - 1) {
                                    val livedata = liveDataSession[i]
                                    if (livedata.speed < minSpeed) {
                                        // start timestamp of rest period
                                        if (periodStart == 0L) {
                                            periodStart = livedata.start_time
                                        }
                                        continue
                                    }
                                    // end of rest period, calc rest period
                                    if (periodStart > 0L) {
                                        val periodEnd = livedata.start_time
                                        // A rest clear of every pause is subtracted whole. A rest
                                        // that starts before a pause subtracts only the part
                                        // before it; for rest 50..150 and pause (100, 200), that
                                        // is 50. A rest that ends after a pause subtracts only the
                                        // part after it. A rest inside one pause, or touching
                                        // several pauses, changes nothing.
                                        val correction =
                                            gapToPause(pausesSession, periodStart, periodEnd)
                                        if (correction == null){
                                            Utilities.logDebug(context,"found rest period from (utc) ${Instant.ofEpochMilli(periodStart)} to ${Instant.ofEpochMilli(periodEnd)}")
                                            estimatedMovingTime -= (periodEnd - periodStart)
                                        }else{
                                            if (correction < 0){
                                                val startEarly = (periodStart - correction)
                                                Utilities.logDebug(context,"found rest period before pause from (utc) ${Instant.ofEpochMilli(periodStart)} to ${Instant.ofEpochMilli(startEarly)}")
                                                estimatedMovingTime += correction
                                            }else if (correction > 0L ){
                                                val endLate = (periodEnd - correction)
                                                Utilities.logDebug(context,"found rest period after pause from (utc) ${Instant.ofEpochMilli(endLate)} to ${Instant.ofEpochMilli(periodEnd)}")
                                                estimatedMovingTime -= correction
                                            }
                                        }
                                        periodStart = 0L
                                    }
                                }
                            }  // end of checking for rest periods
                            // A zero or negative estimate is discarded, and the session keeps the
                            // active time from its session message.
                            if (estimatedMovingTime > 0L) {
                                session.activeTime = estimatedMovingTime
                            }
                            if (session.distance > 0 && session.activeTime > 0) {
                                // activeTime is cut to whole seconds before the division, e.g.
                                // 5000 over 1,250,500 ms gives 5000 / 1250 = 4.0.
                                session.avgSpeed = session.distance / (session.activeTime / 1000L)
                            }
                            // Skips the fallback below, which is meant for sessions without
                            // detailed speed.
                            continue
                        }
                        //no livedata speed entries
                        Utilities.logDebug(context,"activity data starting at (utc) ${Instant.ofEpochMilli(session.startTime)} does not have detailed speed data")
                        // Without detailed speed, only event pauses adjust the active time. With
                        // no pauses, the value from the session message stays.
                        if (totalPause > 0L){
                            session.activeTime = session.endTime - session.startTime - totalPause
                            if (session.distance > 0 && session.activeTime > 0) {
                                session.avgSpeed = session.distance / (session.activeTime / 1000L)
                            }
                        }
                    }
                }
            } else {
                Utilities.logDebug(context,"no moving time check because moving time already set to $movingTime")
            }
            return sessions
        }


        // classes to sort the received data for FIT file
        class SetStartComparator : Comparator<ActivityRecord2>{
            /**
             * These three comparators order their records by ascending timestamp. finish applies
             * them before the per-session time-window filtering.
             */
            override fun compare(lhs: ActivityRecord2, rhs: ActivityRecord2): Int {
                return compareValues(lhs.timestamp, rhs.timestamp)
            }
        }

        class LengthStartComparator : Comparator<ValueRecord>{
            override fun compare(lhs: ValueRecord, rhs: ValueRecord): Int {
                return compareValues(lhs.timestamp, rhs.timestamp)

            }
        }

        class StrokeStartComparator : Comparator<CountRecord>{
            override fun compare(lhs: CountRecord, rhs: CountRecord): Int {
                return compareValues(lhs.timestamp, rhs.timestamp)
            }
        }
    }
}
