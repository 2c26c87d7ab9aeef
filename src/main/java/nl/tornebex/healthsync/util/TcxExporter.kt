/*
 * Converts workout sessions to and from TCX activity XML. parseTcx opens a pull parser and walks
 * down through parseDocument, parseActivities, parseActivity, parseLap, parseTrack and
 * parseTrackpoint, with small helpers for nested value elements, to build one SessionSummary with
 * its live samples and location points. writeTcx goes the other way: it serializes the summary
 * values and a single Lap into a fixed cache file, then picks one of three ways to write the
 * Track: locations merged with live samples, live samples only, or locations only. Every parse
 * helper must be entered on its own START_TAG and leaves the parser on the matching END_TAG, which
 * is what keeps each caller's loop in step. Failures in either direction are logged and returned
 * as null.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import android.util.Xml
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.time.Instant
import java.time.OffsetDateTime
import nl.tornebex.healthsync.data.LiveData
import nl.tornebex.healthsync.data.LocationData
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlSerializer
import app.health.SessionSummary

/**
 * Holds no mutable state: every parse or write keeps its data in locals, and the Context is passed
 * in only for logging and the cache folder.
 */
object TcxExporter {
    /**
     * Passing a null namespace to require means only the element name is checked. Because parseTcx
     * turns namespace processing off, prefixed names such as "ns3:TPX" arrive as plain names and
     * are compared as whole strings.
     */
    private val ns: String? = null
    private const val ROOT_TAG = "TrainingCenterDatabase"
    private const val ACTIVITIES_TAG = "Activities"
    private const val ACTIVITY_TAG = "Activity"
    private const val SPORT_ATTR = "Sport"
    private const val RUNNING = "Running"
    private const val BIKING = "Biking"
    private const val ELLIPTICAL = "Elliptical"
    private const val HIKING = "Hiking"
    private const val SWIMMING = "Swimming"
    private const val TREADMILL = "Treadmill"
    private const val LAP_TAG = "Lap"
    private const val START_TIME_ATTR = "StartTime"
    private const val ID_TAG = "Id"
    private const val TOTAL_TIME_TAG = "TotalTimeSeconds"
    private const val DISTANCE_TAG = "DistanceMeters"
    private const val MAX_SPEED_TAG = "MaximumSpeed"
    private const val CALORIES_TAG = "Calories"
    private const val HEART_RATE_TAG = "HeartRateBpm"
    private const val AVERAGE_HEART_RATE_TAG = "AverageHeartRateBpm"
    private const val MAX_HEART_RATE_TAG = "MaximumHeartRateBpm"
    private const val VALUE_TAG = "Value"
    private const val TRACK_TAG = "Track"
    private const val TRACKPOINT_TAG = "Trackpoint"
    private const val TIME_TAG = "Time"
    private const val POSITION_TAG = "Position"
    private const val LATITUDE_TAG = "LatitudeDegrees"
    private const val LONGITUDE_TAG = "LongitudeDegrees"
    private const val ALTITUDE_TAG = "AltitudeMeters"
    private const val EXTENSIONS_TAG = "Extensions"
    /**
     * Matching includes the literal "ns3:" prefix, so a file that binds the same extension
     * namespace to another prefix has its speed elements skipped as unknown.
     */
    private const val TPX_TAG = "ns3:TPX"
    private const val SPEED_TAG = "ns3:Speed"

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readText(parser: XmlPullParser): String {
        var result = ""
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.text
            parser.nextTag()
        }
        return result
    }

    /**
     * Reads LatitudeDegrees and LongitudeDegrees in any order. A missing child leaves its value at
     * 0, and parseTrackpoint then drops the whole location.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun parsePosition(parser: XmlPullParser): Pair<Float, Float> {
        var latitude = 0.0f
        var longitude = 0.0f
        parser.require(XmlPullParser.START_TAG, ns, POSITION_TAG)
        // The loop stops at the first END_TAG it meets. That END_TAG belongs to Position only
        // because each child is consumed in full, through readText or skipElement. Whitespace and
        // other non-start events are passed over by the continue.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                LATITUDE_TAG -> latitude = readText(parser).toFloat()
                LONGITUDE_TAG -> longitude = readText(parser).toFloat()
                else -> skipElement(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, POSITION_TAG)
        return Pair(latitude, longitude)
    }

    /**
     * Returns the Value child as an Int, or 0 when there is none. A decimal value such as "142.5"
     * fails toInt and aborts the parse. If Value appears more than once, the last one wins.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun parseHeartRate(parser: XmlPullParser): Int {
        var heartRate = 0
        parser.require(XmlPullParser.START_TAG, ns, HEART_RATE_TAG)
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                VALUE_TAG -> heartRate = readText(parser).toInt()
                else -> skipElement(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, HEART_RATE_TAG)
        return heartRate
    }

    /**
     * Reads MaximumHeartRateBpm the same way parseHeartRate reads HeartRateBpm: the last Value
     * child as an Int, or 0 when it is absent.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun parseMaximumHeartRate(parser: XmlPullParser): Int {
        var heartRate = 0
        parser.require(XmlPullParser.START_TAG, ns, MAX_HEART_RATE_TAG)
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                VALUE_TAG -> heartRate = readText(parser).toInt()
                else -> skipElement(parser)
            }
        }
        return heartRate
    }

    /**
     * Reads AverageHeartRateBpm in the same way: the Value child as an Int, defaulting to 0.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun parseAverageHeartRate(parser: XmlPullParser): Int {
        var heartRate = 0
        parser.require(XmlPullParser.START_TAG, ns, AVERAGE_HEART_RATE_TAG)
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                VALUE_TAG -> heartRate = readText(parser).toInt()
                else -> skipElement(parser)
            }
        }
        return heartRate
    }

    /**
     * Returns the Float in the ns3:Speed child of an ns3:TPX block, or 0 when that child is
     * missing. Any other TPX children are skipped.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun parseSpeedExtension(parser: XmlPullParser): Float {
        var speed = 0.0f
        parser.require(XmlPullParser.START_TAG, ns, TPX_TAG)
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                SPEED_TAG -> speed = readText(parser).toFloat()
                else -> skipElement(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, TPX_TAG)
        return speed
    }

    /**
     * Only an ns3:TPX child inside Extensions is read; other extension blocks are skipped. With no
     * TPX block the speed stays 0, and parseTrackpoint counts that as no speed.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun parseExtensions(parser: XmlPullParser): Float {
        var speed = 0.0f
        parser.require(XmlPullParser.START_TAG, ns, EXTENSIONS_TAG)
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                TPX_TAG -> speed = parseSpeedExtension(parser)
                else -> skipElement(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, EXTENSIONS_TAG)
        return speed
    }

    /** Writes a trackpoint's speed as the extension that parseExtensions reads back. */
    private fun writeSpeedExtension(xmlSerializer: XmlSerializer, speed: Float) {
        // The serializer gets a null namespace, so "ns3:TPX" and "ns3:Speed" are written as
        // literal names. Their prefix takes its meaning from the xmlns:ns3 attribute that writeTcx
        // puts on the root element. A speed of 2.5f is written as the text "2.5".
        xmlSerializer.startTag(null, EXTENSIONS_TAG)
        xmlSerializer.startTag(null, TPX_TAG)
        xmlSerializer.startTag(null, SPEED_TAG)
        xmlSerializer.text(speed.toString())
        xmlSerializer.endTag(null, SPEED_TAG)
        xmlSerializer.endTag(null, TPX_TAG)
        xmlSerializer.endTag(null, EXTENSIONS_TAG)
    }

    /**
     * Builds new lists for each Track and returns them as (live samples, locations). parseLap
     * stores the pair, so when one Lap holds several Track elements only the last one's points are
     * kept.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun parseTrack(context: Context, parser: XmlPullParser): Pair<MutableList<LiveData>, MutableList<LocationData>> {
        val locationList = ArrayList<LocationData>()
        val liveDataList = ArrayList<LiveData>()
        parser.require(XmlPullParser.START_TAG, ns, TRACK_TAG)
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                TRACKPOINT_TAG -> parseTrackpoint(parser, liveDataList, locationList)
                else -> skipElement(parser)
            }
        }
        return Pair(liveDataList, locationList)
    }

    /**
     * Appends at most one LiveData and at most one LocationData to the lists it is given. Every
     * field starts at zero, so a Trackpoint with no Time gets timestamp 0.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun parseTrackpoint(
        parser: XmlPullParser,
        liveDataList: MutableList<LiveData>,
        locationList: MutableList<LocationData>
    ) {
        var heartRate = 0
        var timeMillis = 0L
        var speed = 0.0f
        var latitude = 0.0f
        var longitude = 0.0f
        var altitude = 0.0f
        parser.require(XmlPullParser.START_TAG, ns, TRACKPOINT_TAG)
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                // OffsetDateTime.parse needs an explicit offset, for example a trailing "Z". A
                // time without one throws and ends the whole parse.
                TIME_TAG -> timeMillis = OffsetDateTime.parse(readText(parser)).toInstant().toEpochMilli()
                POSITION_TAG -> {
                    val position = parsePosition(parser)
                    latitude = position.first
                    longitude = position.second
                }
                ALTITUDE_TAG -> altitude = readText(parser).toFloat()
                HEART_RATE_TAG -> heartRate = parseHeartRate(parser)
                EXTENSIONS_TAG -> speed = parseExtensions(parser)
                else -> skipElement(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, TRACKPOINT_TAG)
        // A live sample is kept only if it has a positive heart rate or speed. A trackpoint with
        // only position or altitude adds nothing to the live list.
        if (heartRate > 0 || speed > 0.0f) {
            val liveData = LiveData(timeMillis)
            liveData.heart_rate = heartRate.toFloat()
            liveData.speed = speed
            liveDataList.add(liveData)
        }
        // a coordinate of 0 means no position was read
        if (latitude != 0.0f && longitude != 0.0f) {
            locationList.add(LocationData(timeMillis, latitude, longitude, altitude, 0f))
        }
    }

    /**
     * The Sport attribute must be present: the !! throws when it is missing, and parseTcx turns
     * that into a null result. The sport and sub sport come from parseSport.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun parseActivity(context: Context, parser: XmlPullParser): SessionSummary {
        parser.require(XmlPullParser.START_TAG, ns, ACTIVITY_TAG)
        val sportAttribute = parser.getAttributeValue(null, SPORT_ATTR)
        val (sport, subSport) = parseSport(sportAttribute!!)
        val session = SessionSummary(sport)
        session.subSport = subSport
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                // Every Lap writes into this same session object, so when there are several laps,
                // the fields a later lap sets overwrite the earlier lap's values.
                LAP_TAG -> parseLap(context, parser, session)
                else -> skipElement(parser)
            }
        }
        return session
    }

    /**
     * The StartTime attribute must be present and parseable as an offset date-time. It is read
     * first because TotalTimeSeconds derives endTime from it.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun parseLap(context: Context, parser: XmlPullParser, session: SessionSummary) {
        parser.require(XmlPullParser.START_TAG, ns, LAP_TAG)
        val startTimeString = parser.getAttributeValue(null, START_TIME_ATTR)
        session.startTime = OffsetDateTime.parse(startTimeString).toInstant().toEpochMilli()
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                TOTAL_TIME_TAG -> {
                    // Fractional seconds become milliseconds. For example, "1234.5" gives
                    // activeTime 1234500, and endTime is startTime plus 1234500.
                    session.activeTime = (readText(parser).toDouble() * 1000L).toLong()
                    session.endTime = session.startTime + session.activeTime
                }
                DISTANCE_TAG -> session.distance = readText(parser).toFloat()
                MAX_SPEED_TAG -> session.maxSpeed = readText(parser).toFloat()
                CALORIES_TAG -> session.calories = readText(parser).toFloat()
                AVERAGE_HEART_RATE_TAG -> session.avgHeartRate = parseAverageHeartRate(parser)
                MAX_HEART_RATE_TAG -> session.maxHeartRate = parseMaximumHeartRate(parser)
                TRACK_TAG -> {
                    val trackData = parseTrack(context, parser)
                    session.liveData = trackData.first
                    session.locationData = trackData.second
                }
                else -> skipElement(parser)
            }
        }
    }

    /**
     * Each Activity child is parsed in turn, but only the last one is returned. With no Activity
     * child the result is null.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun parseActivities(context: Context, parser: XmlPullParser): SessionSummary? {
        parser.require(XmlPullParser.START_TAG, ns, ACTIVITIES_TAG)
        var session: SessionSummary? = null
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                ACTIVITY_TAG -> session = parseActivity(context, parser)
                else -> skipElement(parser)
            }
        }
        return session
    }

    /**
     * Returns as soon as the first Activities element is parsed, so later siblings are never read.
     * It returns null if the root has no Activities child. require throws when the root element is
     * not TrainingCenterDatabase.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun parseDocument(context: Context, parser: XmlPullParser): SessionSummary? {
        parser.require(XmlPullParser.START_TAG, ns, ROOT_TAG)
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                ACTIVITIES_TAG -> return parseActivities(context, parser)
                else -> skipElement(parser)
            }
        }
        return null
    }

    /**
     * Public entry point for reading. The use block closes the stream whether parsing returns or
     * throws. Any exception is caught here, including XML errors, number and date format errors,
     * and the null from a missing attribute; it is logged, and null is returned.
     */
    fun parseTcx(context: Context, inputStream: InputStream): SessionSummary? {
        try {
            inputStream.use { input ->
                val parser = Xml.newPullParser()
                // With namespaces off, element names keep their prefixes. The prefixed constants
                // such as TPX_TAG depend on this.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(input, Charsets.UTF_8.toString())
                // nextTag skips the XML declaration and whitespace to land on the root START_TAG,
                // which parseDocument requires.
                parser.nextTag()
                return parseDocument(context, parser)
            }
        } catch (e: Exception) {
            Utilities.logInfo(context, "exception with parsing tcx: $e")
            return null
        }
    }

    /**
     * Consumes the current element and all of its content by counting depth. For <A><B/></A>,
     * starting on A gives depth 1, <B> raises it to 2, </B> lowers it to 1 and </A> to 0. The
     * parser is left on the element's END_TAG, which is where the callers' loops expect it.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun skipElement(parser: XmlPullParser) {
        if (parser.eventType != XmlPullParser.START_TAG) {
            throw IllegalStateException()
        }
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> depth++
            }
        }
    }

    /**
     * Maps the TCX Sport attribute to the FIT library's sport enums, matching case-sensitively.
     * "WALKING" is the spelling that sportName writes. Treadmill and Elliptical both become
     * FITNESS_EQUIPMENT with a sub sport, and any other text, such as "running" in lower case,
     * becomes GENERIC with no sub sport.
     */
    private fun parseSport(sport: String): Pair<Sport, SubSport?> {
        val sportValue: Sport
        var subSportValue: SubSport? = null
        if (sport == "WALKING") {
            sportValue = Sport.WALKING
        } else if (sport == RUNNING) {
            sportValue = Sport.RUNNING
        } else if (sport == BIKING) {
            sportValue = Sport.CYCLING
        } else if (sport == HIKING) {
            sportValue = Sport.HIKING
        } else if (sport == SWIMMING) {
            sportValue = Sport.SWIMMING
        } else if (sport == TREADMILL) {
            sportValue = Sport.FITNESS_EQUIPMENT
            subSportValue = SubSport.TREADMILL
        } else if (sport == ELLIPTICAL) {
            sportValue = Sport.FITNESS_EQUIPMENT
            subSportValue = SubSport.ELLIPTICAL
        } else {
            sportValue = Sport.GENERIC
        }
        return Pair(sportValue, subSportValue)
    }

    /**
     * A record counts as a sample if it has a positive speed, cadence or distance, or a positive
     * heart rate when isWatch is true. writeTcx passes includeHeartRate here, so a record that
     * carries only a heart rate counts as empty when heart rates are excluded.
     */
    private fun hasSample(liveData: LiveData?, isWatch: Boolean): Boolean {
        if (liveData == null) {
            return false
        }
        val hasHeartRate = isWatch && liveData.heart_rate > 0.0f
        val hasSpeed = liveData.speed > 0.0f
        val hasCadence = liveData.cadence > 0.0f
        val hasDistance = liveData.distance > 0.0f
        return hasHeartRate || hasSpeed || hasCadence || hasDistance
    }

    /**
     * The reverse of parseSport. The main sport is checked before the sub sport, so Treadmill and
     * Elliptical are reached only for the other sports. GENERIC, or FITNESS_EQUIPMENT with any
     * other sub sport, is written as "Other", which parseSport reads back as GENERIC.
     */
    private fun sportName(sport: Sport, subSport: SubSport?): String {
        if (sport == Sport.WALKING) {
            return "WALKING"
        }
        if (sport == Sport.RUNNING) {
            return RUNNING
        }
        if (sport == Sport.CYCLING) {
            return BIKING
        }
        if (sport == Sport.HIKING) {
            return HIKING
        }
        if (sport == Sport.SWIMMING) {
            return SWIMMING
        }
        if (subSport == SubSport.TREADMILL) {
            return TREADMILL
        }
        if (subSport == SubSport.ELLIPTICAL) {
            return ELLIPTICAL
        }
        return "Other"
    }

    /**
     * Returns true when at least one of the two lists has an element. A null list and an empty
     * list are treated the same.
     */
    fun hasData(
        sport: Sport?,
        subSport: SubSport?,
        liveDataList: List<LiveData>?,
        locationDataList: List<LocationData>?
    ): Boolean {
        if ((liveDataList != null && liveDataList.isNotEmpty()) || (locationDataList != null && locationDataList.isNotEmpty())) {
            return true
        }
        return false
    }

    /**
     * getTempFile returns null only when it throws, and the !! depends on that. Whether the file
     * existed, and whether deleting it worked, are only logged.
     */
    fun deleteTempFile(context: Context) {
        val file = getTempFile(context)!!
        if (file.exists()) {
            val deleted = file.delete()
            Utilities.logInfo(context, "deleted TCX temp file succeeded: $deleted")
        } else {
            Utilities.logInfo(context, "TCX temp file cannot be deleted, it does not exist")
        }
    }

    /**
     * Returns the same file name in the app cache folder on every call. As a result, each writeTcx
     * overwrites the previous export and deleteTempFile removes it. The call does not create the
     * file.
     */
    fun getTempFile(context: Context): File? {
        val cacheFolder = context.cacheDir
        try {
            return File(cacheFolder, "tcx_activity_upload.healthsync.fit")
        } catch (e: Exception) {
            Utilities.logInfo(context, "create tcx sync file: exception: $e")
            return null
        }
    }

    /**
     * Writes one Activity with a single Lap to the temp file and returns that file, or null on any
     * exception. The Lap carries the summary values. The Track is written in one of three ways:
     * location points merged with live samples, live samples alone clipped to startTime..endTime,
     * or location points alone. No Track is written when both lists are null or empty.
     */
    fun writeTcx(
        context: Context,
        isWatchActivity: Boolean,
        includeHeartRate: Boolean,
        startTime: Long,
        endTime: Long,
        sport: Sport,
        subSport: SubSport?,
        name: String?,
        saveAuthor: String?,
        lapCount: Int,
        trackPoints: Int,
        timeElapsed: Long,
        avg_heart_rate: Int,
        max_heart_rate: Int,
        calories: Float,
        distance: Float,
        maxSpeed: Float,
        liveDataList: List<LiveData>?,
        locationDataList: List<LocationData>?
    ): File? {
        val sportName = sportName(sport, subSport)
        // Integer division drops the milliseconds. For example, 90500 ms becomes 90,
        // TotalTimeSeconds is written as "90", and parseLap reads that back as 90000 ms.
        val seconds = timeElapsed / 1000
        try {
            val file = getTempFile(context)
            val xmlSerializer = Xml.newSerializer()
            // Passing false for append truncates any earlier export in the same temp file.
            val fileWriter = FileWriter(file, false)
            val dateTime = Instant.ofEpochMilli(startTime)
            // Instant.toString gives an ISO-8601 UTC time ending in "Z", which
            // OffsetDateTime.parse in parseLap accepts. The same text is used for Id and for the
            // Lap StartTime.
            val startTimestamp = dateTime.toString()
            Utilities.logDebug(context, "start time activity to 8601: $startTimestamp")
            xmlSerializer.setOutput(fileWriter)
            xmlSerializer.startDocument("UTF-8", true)
            xmlSerializer.startTag(null, "TrainingCenterDatabase")
            // The namespace declarations are written as ordinary attributes because the serializer
            // is given no namespaces. The xmlns:ns3 entry is what binds the ns3 prefix used by the
            // speed extension.
            xmlSerializer.attribute(null, "xsi:schemaLocation", "http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd")
            xmlSerializer.attribute(null, "xmlns:ns5", "http://www.garmin.com/xmlschemas/ActivityGoals/v1")
            xmlSerializer.attribute(null, "xmlns:ns3", "http://www.garmin.com/xmlschemas/ActivityExtension/v2")
            xmlSerializer.attribute(null, "xmlns:ns2", "http://www.garmin.com/xmlschemas/UserProfile/v2")
            xmlSerializer.attribute(null, "xmlns", "http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2")
            xmlSerializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance")
            xmlSerializer.attribute(null, "xmlns:ns4", "http://www.garmin.com/xmlschemas/ProfileExtension/v1")
            xmlSerializer.startTag(null, "Activities")
            xmlSerializer.startTag(null, "Activity")
            xmlSerializer.attribute(null, "Sport", sportName)
            xmlSerializer.startTag(null, "Id")
            xmlSerializer.text(startTimestamp)
            xmlSerializer.endTag(null, "Id")

            // The Creator element is written only when saveAuthor is exactly "garmin". The null
            // and empty checks come out the same either way.
            if (saveAuthor != null && saveAuthor != "" && saveAuthor == "garmin") {
                xmlSerializer.startTag(null, "Creator")
                xmlSerializer.startTag(null, "Name")
                xmlSerializer.text("Garmin Connect")
                xmlSerializer.endTag(null, "Name")
                xmlSerializer.endTag(null, "Creator")
            }
            // The Author element is written whenever saveAuthor is non-null. An empty string
            // writes a fixed default name, "garmin" writes the same fixed name as Creator, and any
            // other value is written as given. A null saveAuthor writes no Author.
            if (saveAuthor != null) {
                xmlSerializer.startTag(null, "Author")
                xmlSerializer.startTag(null, "Name")
                if (saveAuthor == "") {
                    xmlSerializer.text("Health Sync")
                } else if (saveAuthor == "garmin") {
                    xmlSerializer.text("Garmin Connect")
                } else {
                    xmlSerializer.text(saveAuthor)
                }
                xmlSerializer.endTag(null, "Name")
                xmlSerializer.endTag(null, "Author")
            }
            // write the lap info
            xmlSerializer.startTag(null, "Lap")
            xmlSerializer.attribute(null, "StartTime", startTimestamp)
            xmlSerializer.startTag(null, "TotalTimeSeconds")
            xmlSerializer.text(seconds.toString())
            xmlSerializer.endTag(null, "TotalTimeSeconds")
            xmlSerializer.startTag(null, "DistanceMeters")
            xmlSerializer.text(distance.toString())
            xmlSerializer.endTag(null, "DistanceMeters")
            xmlSerializer.startTag(null, "Calories")
            // Calories are truncated to a whole number, so 123.9 is written as "123".
            xmlSerializer.text(calories.toInt().toString())
            xmlSerializer.endTag(null, "Calories")
            xmlSerializer.startTag(null, "MaximumSpeed")
            xmlSerializer.text(maxSpeed.toString())
            xmlSerializer.endTag(null, "MaximumSpeed")
            xmlSerializer.startTag(null, "AverageHeartRateBpm")
            xmlSerializer.startTag(null, "Value")
            xmlSerializer.text(avg_heart_rate.toString())
            xmlSerializer.endTag(null, "Value")
            xmlSerializer.endTag(null, "AverageHeartRateBpm")
            xmlSerializer.startTag(null, "MaximumHeartRateBpm")
            xmlSerializer.startTag(null, "Value")
            xmlSerializer.text(max_heart_rate.toString())
            xmlSerializer.endTag(null, "Value")
            xmlSerializer.endTag(null, "MaximumHeartRateBpm")
            // Intensity and TriggerMethod always have fixed values, whatever the inputs.
            xmlSerializer.startTag(null, "Intensity")
            xmlSerializer.text("Active")
            xmlSerializer.endTag(null, "Intensity")
            xmlSerializer.startTag(null, "TriggerMethod")
            xmlSerializer.text("Manual")
            xmlSerializer.endTag(null, "TriggerMethod")
            // write the location info
            val noLocationData = locationDataList == null || locationDataList.isEmpty()
            Utilities.logDebug(context, "TCX live data null or empty: ${liveDataList == null || liveDataList.isEmpty()}")
            Utilities.logDebug(context, "TCX loc data null or empty: $noLocationData")
            // Chooses the Track mode. Both lists empty means the Lap gets no Track. Any live data
            // leads to the merged or live-only branch below. The final else is reached only when
            // there is no live data but there are locations, which is what the !! there relies on.
            if (noLocationData && (liveDataList == null || liveDataList.isEmpty())) {
                // nothing to write
            } else if (liveDataList != null && liveDataList.isNotEmpty()) {
                // Merging needs at least one location per three live samples and one per 120
                // seconds of elapsed time. For example, 900 samples over 3600 s need at least 300
                // and 30 locations; with fewer, the live-only branch is used and the locations are
                // not written.
                if (locationDataList != null && locationDataList.isNotEmpty() &&
                    locationDataList.size >= liveDataList.size / 3 && locationDataList.size >= seconds / 120) {
                    // write the location records with the live data merged in; heart rate and cadence are
                    // interpolated when no sample lies close to the location time
                    val liveCount = liveDataList.size
                    val locationCount = locationDataList.size
                    Utilities.logDebug(context, "TCX live data #${liveDataList.size}")
                    Utilities.logDebug(context, "TCX location data #${locationDataList.size}")
                    // The three trackers start from the first live sample, and only for channels
                    // with a positive value. This is why liveIndex starts at 1: index 0 has
                    // already been used.
                    val firstData = liveDataList[0]
                    var heartRateSample: HeartRateSample? = if (firstData.heart_rate > 0.0f) {
                        HeartRateSample(firstData.start_time, firstData.heart_rate)
                    } else null
                    var speedSample: SpeedSample? = if (firstData.speed > 0.0f) {
                        SpeedSample(firstData.start_time, firstData.speed)
                    } else null
                    var cadenceSample: CadenceSample? = if (firstData.cadence > 0.0f) {
                        CadenceSample(firstData.start_time, firstData.cadence)
                    } else null
                    xmlSerializer.startTag(null, "Track")
                    var liveIndex = 1
                    var locationIndex = 0
                    // Writes one Trackpoint per location, in list order. Live samples only add
                    // values to these points and never create points of their own.
                    while (locationIndex < locationCount) {
                        val locationData = locationDataList[locationIndex]
                        locationIndex++
                        xmlSerializer.startTag(null, "Trackpoint")
                        xmlSerializer.startTag(null, "Time")
                        xmlSerializer.text(Instant.ofEpochMilli(locationData.start_time).toString())
                        xmlSerializer.endTag(null, "Time")
                        xmlSerializer.startTag(null, "Position")
                        xmlSerializer.startTag(null, "LatitudeDegrees")
                        xmlSerializer.text(locationData.latitude.toString())
                        xmlSerializer.endTag(null, "LatitudeDegrees")
                        xmlSerializer.startTag(null, "LongitudeDegrees")
                        xmlSerializer.text(locationData.longitude.toString())
                        xmlSerializer.endTag(null, "LongitudeDegrees")
                        xmlSerializer.endTag(null, "Position")
                        if (locationData.altitude != 0.0f) {
                            xmlSerializer.startTag(null, "AltitudeMeters")
                            xmlSerializer.text(locationData.altitude.toString())
                            xmlSerializer.endTag(null, "AltitudeMeters")
                        }
                        // take the latest live samples up to this location time
                        while (liveIndex < liveCount && liveDataList[liveIndex].start_time <= locationData.start_time) {
                            val data = liveDataList[liveIndex]
                            liveIndex++
                            if (data.heart_rate > 0.0f) {
                                heartRateSample = HeartRateSample(data.start_time, data.heart_rate)
                            }
                            if (data.speed > 0.0f) {
                                speedSample = SpeedSample(data.start_time, data.speed)
                            }
                            if (data.cadence > 0.0f) {
                                cadenceSample = CadenceSample(data.start_time, data.cadence)
                            }
                        }
                        if (includeHeartRate) {
                            // A heart rate counts as current when its sample is less than one
                            // second old. For a location at 10000, a sample at 9500 is written as
                            // is, while one at 9000 is not (9000 > 9000 fails), and the
                            // interpolation below is tried instead.
                            if (heartRateSample != null && heartRateSample.startTime > locationData.start_time - 1000L) {
                                xmlSerializer.startTag(null, "HeartRateBpm")
                                xmlSerializer.startTag(null, "Value")
                                xmlSerializer.text(heartRateSample.heartRate.toInt().toString())
                                xmlSerializer.endTag(null, "Value")
                                xmlSerializer.endTag(null, "HeartRateBpm")
                            } else if (heartRateSample != null) {
                                // Looks ahead for the next sample with a non-zero heart rate. If
                                // none remains, this trackpoint gets no HeartRateBpm.
                                var nextIndex = liveIndex
                                while (nextIndex < liveCount && liveDataList[nextIndex].heart_rate == 0.0f) {
                                    nextIndex++
                                }
                                if (nextIndex < liveCount) {
                                    val nextTime = liveDataList[nextIndex].start_time
                                    var heartRate = liveDataList[nextIndex].heart_rate
                                    // The next sample is always later than the location, because
                                    // the loop above consumed everything up to it. When the next
                                    // sample is less than a second ahead, its value is used
                                    // directly; otherwise the value is interpolated linearly. For
                                    // example, with 120 at 5000, 140 at 15000 and the location at
                                    // 10000: 5000 × (20 / 10000) = 10, and 120 + 10 gives 130.
                                    if (nextTime >= locationData.start_time + 1000L) {
                                        val difference = heartRate - heartRateSample.heartRate
                                        val sampleTime = heartRateSample.startTime
                                        heartRate = ((locationData.start_time - heartRateSample.startTime) *
                                                (difference.toDouble() / (nextTime - sampleTime))).toFloat() + heartRateSample.heartRate
                                    }
                                    xmlSerializer.startTag(null, "HeartRateBpm")
                                    xmlSerializer.startTag(null, "Value")
                                    xmlSerializer.text(heartRate.toInt().toString())
                                    xmlSerializer.endTag(null, "Value")
                                    xmlSerializer.endTag(null, "HeartRateBpm")
                                }
                            }
                        }
                        // Cadence uses the same recency test and interpolation as heart rate, but
                        // does not depend on includeHeartRate. The value written is halved and
                        // truncated, so 171 becomes "85".
                        if (cadenceSample != null && cadenceSample.startTime > locationData.start_time - 1000L) {
                            if (cadenceSample.cadence > 0.0f) {
                                xmlSerializer.startTag(null, "Cadence")
                                xmlSerializer.text((cadenceSample.cadence / 2f).toInt().toString())
                                xmlSerializer.endTag(null, "Cadence")
                            }
                        } else if (cadenceSample != null) {
                            var nextIndex = liveIndex
                            while (nextIndex < liveCount && liveDataList[nextIndex].cadence == 0.0f) {
                                nextIndex++
                            }
                            if (nextIndex < liveCount) {
                                val nextTime = liveDataList[nextIndex].start_time
                                var cadence = liveDataList[nextIndex].cadence
                                if (nextTime >= locationData.start_time + 1000L) {
                                    val difference = cadence - cadenceSample.cadence
                                    val sampleTime = cadenceSample.startTime
                                    cadence = ((locationData.start_time - cadenceSample.startTime) *
                                            (difference.toDouble() / (nextTime - sampleTime))).toFloat() + cadenceSample.cadence
                                }
                                // Interpolation can give zero or less, and such a value is left
                                // out.
                                if (cadence > 0.0f) {
                                    xmlSerializer.startTag(null, "Cadence")
                                    xmlSerializer.text((cadence / 2f).toInt().toString())
                                    xmlSerializer.endTag(null, "Cadence")
                                }
                            }
                        }
                        // Speed is written only when its sample is less than a second old. There
                        // is no interpolation, so other trackpoints get no Extensions element.
                        if (speedSample != null && speedSample.startTime > locationData.start_time - 1000L) {
                            writeSpeedExtension(xmlSerializer, speedSample.speed)
                        }
                        xmlSerializer.endTag(null, "Trackpoint")
                    }
                    xmlSerializer.endTag(null, "Track")
                } else {
                    // write only live data without location info
                    Utilities.logDebug(context, "tcx live data without location #${liveDataList.size}")
                    if (locationDataList != null)
                        Utilities.logDebug(context, "location data list size: ${locationDataList.size}")
                    // firstRecord stays true until the first trackpoint is written. It delays
                    // opening Track and marks the point that gets distance 0. distanceCount is the
                    // running total of per-record distances, capped at the lap distance.
                    var firstRecord = true
                    var distanceCount = 0f
                    var distanceWritten: Boolean
                    val lastCount = liveDataList.size - 1
                    for (count in 0 until liveDataList.size) {
                        val data = liveDataList[count]
                        val startTimeData = data.start_time
                        if (startTimeData < startTime) {
                            // live data before the start of the activity is skipped
                            Utilities.logDebug(context, "live data skipped start at: $startTimeData")
                        } else {
                            // Works like a compareTo against endTime: -1 before it, 0 exactly at
                            // it, 1 after it.
                            val compEnd = if (startTimeData < endTime) -1
                            else {
                                if (startTimeData == endTime) 0
                                else 1
                            }
                            // live data later than the end of the activity is skipped
                            if (compEnd > 0) {
                                Utilities.logDebug(context, "live data skipped end at: $startTimeData")
                            } else {
                                // A record with nothing to write is skipped, unless it is the
                                // final record inside the window, meaning it is last in the list
                                // or the next record is after endTime. That final record is kept
                                // so the closing distance and end point can be written.
                                if (!hasSample(data, includeHeartRate) && count != lastCount &&
                                    (count >= lastCount || liveDataList[count + 1].start_time <= endTime))
                                        // nothing to write for this data
                                        continue
                                // Track is opened lazily so that no empty Track is written when
                                // every record is skipped. It is closed after the loop only if
                                // firstRecord was cleared.
                                if (firstRecord) {
                                    xmlSerializer.startTag(null, "Track")
                                }
                                xmlSerializer.startTag(null, "Trackpoint")
                                distanceWritten = false
                                // write an additional start record when the only live record starts after the activity start
                                if (firstRecord && count == lastCount && startTimeData > startTime) {
                                    Utilities.logDebug(context, "create additional track record: start time: " +
                                            "$startTime live data time: $startTimeData")
                                    xmlSerializer.startTag(null, "Time")
                                    xmlSerializer.text(Instant.ofEpochMilli(startTime).toString())
                                    xmlSerializer.endTag(null, "Time")
                                    xmlSerializer.startTag(null, "DistanceMeters")
                                    xmlSerializer.text("0")
                                    xmlSerializer.endTag(null, "DistanceMeters")
                                    xmlSerializer.endTag(null, "Trackpoint")
                                    xmlSerializer.startTag(null, "Trackpoint")
                                    xmlSerializer.startTag(null, "Time")
                                    xmlSerializer.text(Instant.ofEpochMilli(startTimeData).toString())
                                    xmlSerializer.endTag(null, "Time")
                                } else {
                                    // The first written point gets distance 0 and sets
                                    // distanceWritten, so its own increment is added to
                                    // distanceCount but never written on that point.
                                    if (firstRecord) {
                                        xmlSerializer.startTag(null, "Time")
                                        xmlSerializer.text(Instant.ofEpochMilli(startTimeData).toString())
                                        xmlSerializer.endTag(null, "Time")
                                        xmlSerializer.startTag(null, "DistanceMeters")
                                        xmlSerializer.text("0")
                                        xmlSerializer.endTag(null, "DistanceMeters")
                                        distanceWritten = true
                                        firstRecord = false
                                    } else {
                                        xmlSerializer.startTag(null, "Time")
                                        xmlSerializer.text(
                                            Instant.ofEpochMilli(startTimeData).toString())
                                        xmlSerializer.endTag(null, "Time")
                                    }
                                }
                                if (data.heart_rate > 0 && includeHeartRate) {
                                    xmlSerializer.startTag(null, "HeartRateBpm")
                                    xmlSerializer.startTag(null, "Value")
                                    xmlSerializer.text(data.heart_rate.toInt().toString())
                                    xmlSerializer.endTag(null, "Value")
                                    xmlSerializer.endTag(null, "HeartRateBpm")
                                }
                                val dataDistance = data.distance
                                // Each record's distance is treated as an increment. For example,
                                // with a total of 300, increments of 100, 150 and 80 give running
                                // values of 100, 250 and a capped 300. The first of these is
                                // written as 0, as noted above.
                                if (dataDistance > 0) {
                                    distanceCount += dataDistance
                                    if (distanceCount > distance)
                                        distanceCount = distance
                                    if (!distanceWritten) {
                                        // The final record in the window writes the lap's total
                                        // distance instead of the running sum, so the track always
                                        // ends on the Lap's DistanceMeters.
                                        if (count != lastCount && (count >= lastCount ||
                                                    liveDataList[count + 1].start_time <= endTime)) {
                                            xmlSerializer.startTag(null, "DistanceMeters")
                                            xmlSerializer.text(distanceCount.toString())
                                            xmlSerializer.endTag(null, "DistanceMeters")
                                        } else {
                                            xmlSerializer.startTag(null, "DistanceMeters")
                                            xmlSerializer.text(distance.toString())
                                            xmlSerializer.endTag(
                                                null, "DistanceMeters")
                                        }
                                        distanceWritten = true
                                    }
                                }
                                if (data.cadence > 0) {
                                    xmlSerializer.startTag(null, "Cadence")
                                    xmlSerializer.text((data.cadence / 2f).toInt().toString())
                                    xmlSerializer.endTag(null, "Cadence")
                                }
                                if (data.speed > 0) {
                                    writeSpeedExtension(xmlSerializer, data.speed)
                                }
                                // For the final record in the window, a distance is always
                                // written. If that record is strictly before endTime, it is closed
                                // and one more Trackpoint is added at endTime with the full
                                // distance, so the track covers the whole activity. A record
                                // exactly at endTime gets no extra point.
                                if (count == lastCount || (count < lastCount && liveDataList[count + 1].start_time > endTime)) {
                                    if (!distanceWritten) {
                                        xmlSerializer.startTag(null, "DistanceMeters")
                                        xmlSerializer.text(distance.toString())
                                        xmlSerializer.endTag(null, "DistanceMeters")
                                    }
                                    if (compEnd < 0) {
                                        xmlSerializer.endTag(null, "Trackpoint")
                                        xmlSerializer.startTag(null, "Trackpoint")
                                        xmlSerializer.startTag(null, "Time")
                                        xmlSerializer.text(Instant.ofEpochMilli(endTime).toString())
                                        xmlSerializer.endTag(null, "Time")
                                        xmlSerializer.startTag(null, "DistanceMeters")
                                        xmlSerializer.text(distance.toString())
                                        xmlSerializer.endTag(null, "DistanceMeters")
                                    }

                                }
                                // This closes either the record's own Trackpoint or the extra end
                                // point opened above.
                                xmlSerializer.endTag(null, "Trackpoint")
                            }
                        }
                    }
                    if (!firstRecord) {
                        xmlSerializer.endTag(null, "Track")
                    }
                }
            } else {
                // write only the location records
                Utilities.logDebug(context, "tcx location data without detail #${locationDataList!!.size}  distance: $distance")
                // Writes every location with position and altitude, writing altitude even when it
                // is 0, unlike the merged branch. The loop is driven by the next start_time: it
                // ends after the last element, and it also ends early at any location whose
                // start_time is 0 or less.
                var index = 0
                var locationData = locationDataList[0]
                var dataStartTime = locationData.start_time
                xmlSerializer.startTag(null, "Track")
                while (dataStartTime > 0) {
                    locationData = locationDataList[index]
                    val startTimeData = locationData.start_time
                    xmlSerializer.startTag(null, "Trackpoint")
                    xmlSerializer.startTag(null, "Time")
                    xmlSerializer.text(Instant.ofEpochMilli(startTimeData).toString())
                    xmlSerializer.endTag(null, "Time")
                    xmlSerializer.startTag(null, "Position")
                    xmlSerializer.startTag(null, "LatitudeDegrees")
                    xmlSerializer.text(locationData.latitude.toString())
                    xmlSerializer.endTag(null, "LatitudeDegrees")
                    xmlSerializer.startTag(null, "LongitudeDegrees")
                    xmlSerializer.text(locationData.longitude.toString())
                    xmlSerializer.endTag(null, "LongitudeDegrees")
                    xmlSerializer.endTag(null, "Position")
                    xmlSerializer.startTag(null, "AltitudeMeters")
                    xmlSerializer.text(locationData.altitude.toString())
                    xmlSerializer.endTag(null, "AltitudeMeters")
                    xmlSerializer.endTag(null, "Trackpoint")
                    index++
                    dataStartTime = if (index < locationDataList.size) {
                        locationData = locationDataList[index]
                        locationData.start_time
                    } else 0
                }
                xmlSerializer.endTag(null, "Track")
            }
            // endDocument finishes the XML, and closing the writer flushes it into the file before
            // the caller reads it.
            xmlSerializer.endDocument()
            fileWriter.close()
            return file
        } catch (e: Exception) {
            // Any failure during writing, including one from the file writer, is logged here, and
            // callers get null instead of a file.
            Utilities.logInfo(context, "exception tcx file $e")
            return null
        }
    }

    /**
     * Each holder keeps a channel's last positive value together with its time. The merge uses
     * that time for the one-second recency test and as the start point for interpolation.
     */
    class HeartRateSample(val startTime: Long, val heartRate: Float)
    class CadenceSample(val startTime: Long, val cadence: Float)
    class SpeedSample(val startTime: Long, val speed: Float)

}
