/*
 * Writes an activity's location points as a GPX 1.1 track, with heart rate and cadence from live
 * data, to a single fixed cache file, and reads a GPX stream back into a SessionSummary. Writing
 * walks the location list and a live-data cursor together, matching items to the same whole
 * second. Parsing works as a pull parser descending by element: parseGpx opens the stream,
 * readGpxDocument finds the first trk, readTrack gathers the name, type and trkseg, and
 * readTrackSegment and readTrackPoint build the location and heart rate lists. skipElement
 * discards any subtree that is not recognised. getTempFile always names the same file for writeGpx
 * and deleteTempFile, so each write replaces the last one.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import android.util.Xml
import app.health.SessionSummary
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.time.Instant
import java.util.Locale
import nl.tornebex.healthsync.data.LiveData
import nl.tornebex.healthsync.data.LocationData
import org.xmlpull.v1.XmlPullParser

// helper class to save the activity to a temp file
// this class provides processing of GPX (GPS Exchange Format) activities

object GpxProcessor {

    /**
     * Namespace argument for parser.require; null means the namespace is not checked. Namespace
     * processing is turned off, so prefixed names such as "ns3:hr" are matched as literal element
     * names.
     */
    private val ns: String? = null

    // returns true if the list exists and contains at least one item
    fun hasItems(list: List<*>?): Boolean {
        return (list != null) && (list.size > 0)
    }

    // deletes the temporary GPX file if it exists
    fun deleteTempFile(context: Context) {

        // determine if file exists, if so then delete it
        val file = getTempFile(context)
        // A missing file is only logged, not treated as an error; the log records the boolean
        // result of the delete call.
        if (file!!.exists()) {
            val deletionResult = file.delete()
            Utilities.log(context, "deleted GPX temp file succeeded: $deletionResult")
        } else {
            Utilities.log(context, "GPX temp file cannot be deleted, it does not exist")
        }
    }

    /**
     * Only builds the path under the cache directory and does not create the file; every call
     * returns the same name, so all callers share one file.
     */
    fun getTempFile(context: Context): File? {
        val outputDir = context.cacheDir
        return try {
            File(outputDir, "gpx_activity_upload.healthsync.fit")
        } catch (e: Exception) {
            Utilities.log(context, "create gpx sync file: exception: $e")
            null
        }
    }
    // writes the activity as a GPX file to the temporary file
    fun writeGpx(
            context: Context,
            startTimeLong: Long,
            sport: Sport,
            creator: String?,
            liveList: List<LiveData?>?,
            locationDataList: List<LocationData>
    ): File? {

        // ISO-8601 in UTC; for example 0 gives "1970-01-01T00:00:00Z". The same format is used for
        // every trkpt time.
        val startTimeString = Instant.ofEpochMilli(startTimeLong).toString()

        Utilities.logDebug(context, "GPX start time activity to 8601: $startTimeString")

        try {
            val tempFile =  getTempFile(context)

            var liveCounter: Int

            val serializer = Xml.newSerializer()
            // Append is false, so any earlier content of the shared temp file is truncated; the
            // use block closes the writer even when serialization throws.
            val writer = FileWriter(tempFile, false)
            writer.use {
            serializer.setOutput(writer)

            // Writes the XML declaration with UTF-8 encoding and standalone set to true.
            serializer.startDocument("UTF-8", true)
            serializer.startTag(null, "gpx")

            // A null creator becomes "Health Sync" and "garmin" becomes "Garmin Connect"; any
            // other value is written unchanged.
            if (creator == null) {
                serializer.attribute(null,"creator", "Health Sync")
            }
            else if (creator == "garmin") {
                serializer.attribute(null,"creator", "Garmin Connect")
            }
            else {
                serializer.attribute(null,"creator", creator)
            }

            // With a null namespace the serializer writes these prefixed names literally, which
            // declares the xsi, gpxtpx and gpxx prefixes used further on.
            serializer.attribute(null,"xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance")
            serializer.attribute(null,"xsi:schemaLocation",
                                 "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd" +
                                 " http://www.garmin.com/xmlschemas/GpxExtensions/v3 http://www.garmin.com/xmlschemas/GpxExtensionsv3.xsd" +
                                 " http://www.garmin.com/xmlschemas/TrackPointExtension/v1 http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd")
            serializer.attribute(null,"version", "1.1")
            serializer.attribute(null,"xmlns", "http://www.topografix.com/GPX/1/1")
            serializer.attribute(null,"xmlns:gpxtpx", "http://www.garmin.com/xmlschemas/TrackPointExtension/v1")
            serializer.attribute(null,"xmlns:gpxx", "http://www.garmin.com/xmlschemas/GpxExtensions/v3")

            serializer.startTag(null, "metadata")
            serializer.startTag(null, "link")
            serializer.attribute(null, "href", "https://website.example")
            serializer.startTag(null, "text")
            serializer.text("Health Sync")
            serializer.endTag(null, "text")
            serializer.endTag(null, "link")
            serializer.startTag(null, "time")
            serializer.text(startTimeString)
            serializer.endTag(null, "time")
            serializer.endTag(null, "metadata")

            // The track name is the Sport enum name, for example "RUNNING".
            serializer.startTag(null, "trk")
            serializer.startTag(null, "name")
            serializer.text(sport.name)
            serializer.endTag(null, "name")

            // Only WALKING, RUNNING and CYCLING get a type element, with the values 10, 9 and 1;
            // for any other sport the type is left out.
            if (sport == Sport.WALKING) {
                serializer.startTag(null, "type")
                serializer.text("10")
                serializer.endTag(null, "type")
            }
            else if (sport == Sport.RUNNING) {
                serializer.startTag(null, "type")
                serializer.text("9")
                serializer.endTag(null, "type")
            }
            else if (sport == Sport.CYCLING) {
                serializer.startTag(null, "type")
                serializer.text("1")
                serializer.endTag(null, "type")
            }

            serializer.startTag(null, "trkseg")
            // Cursor into liveList shared by all track points; the merge requires both lists to be
            // sorted by ascending start_time.
            liveCounter = 0

            for (j in 0 until locationDataList.size) {
                val locationData = locationDataList[j]

                serializer.startTag(null, "trkpt")
                serializer.attribute(null, "lat", locationData.latitude.toString())
                serializer.attribute(null, "lon", locationData.longitude.toString())

                // An altitude of exactly 0 is treated as unknown, so no ele element is written.
                if (locationData.altitude != 0.0f) {
                    serializer.startTag(null, "ele")
                    serializer.text(locationData.altitude.toString())
                    serializer.endTag(null, "ele")
                }

                serializer.startTag(null, "time")
                serializer.text(Instant.ofEpochMilli(locationData.start_time).toString())
                serializer.endTag(null, "time")

                // if there is a matching live data item, add it in a special extension
                if (liveList != null) {

                    // Times are compared in whole seconds through integer division: live at
                    // 12_345_900 ms and location at 12_345_100 ms both give 12345 and match.
                    // Skipped live items are never looked at again for later points, and every
                    // liveList entry must be non-null.
                    while ((liveCounter < liveList.size) && (liveList[liveCounter]!!.start_time / 1000 < locationData.start_time / 1000)) {
                        // the live data item is before the location data item, skip it
                        liveCounter += 1
                    }

                    // The cursor is not advanced after a match, so one live item can supply
                    // several location points within the same second.
                    if ((liveCounter < liveList.size) && (liveList[liveCounter]!!.start_time / 1000 == locationData.start_time / 1000)) {
                        // use the live item, live time is equal to location time
                        val liveItem = liveList[liveCounter]
                        // The extension block is written only if heart rate or cadence is
                        // positive; values are truncated by toInt, so 72.9 becomes 72.
                        if ((liveItem!!.heart_rate > 0) || (liveItem.cadence > 0)) {
                            serializer.startTag(null, "extensions")
                            serializer.startTag(null, "gpxtpx:TrackPointExtension")

                            if (liveItem.heart_rate > 0) {
                                serializer.startTag(null, "gpxtpx:hr")
                                serializer.text(liveItem.heart_rate.toInt().toString())
                                serializer.endTag(null, "gpxtpx:hr")
                            }

                            if (liveItem.cadence > 0) {
                                serializer.startTag(null, "gpxtpx:cad")
                                serializer.text(liveItem.cadence.toInt().toString())
                                serializer.endTag(null, "gpxtpx:cad")
                            }

                            serializer.endTag(null, "gpxtpx:TrackPointExtension")
                            serializer.endTag(null, "extensions")
                        }

                    }
                }

                serializer.endTag(null, "trkpt")
            }

            serializer.endTag(null, "trkseg")
            serializer.endTag(null, "trk")
            serializer.endTag(null, "gpx")

            serializer.endDocument()

            writer.close()

            return tempFile
            }

        } catch (e: IOException) {
            Utilities.log(context, "io exception with xml gpx activity: " + Utilities.describe(e))
            return null
        }
    }


    // parse a GPX activity file
    fun parseGpx(context: Context, inputStream: InputStream): SessionSummary? {
        // use closes the input stream; any exception, such as malformed XML, a bad number or an
        // unparsable time, is logged and gives null.
        return try {
            inputStream.use { inputStream ->
                val parser = Xml.newPullParser()
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(inputStream, Charsets.UTF_8.toString())
                // Moves past the XML declaration and whitespace to the root start tag, which
                // readGpxDocument requires to be gpx.
                parser.nextTag()
                readGpxDocument(context, parser)
            }
        }
        catch (e: Exception) {
            Utilities.log(context, "exception with parsing gpx: " + e)
            null
        }
    }

    /**
     * Reads only the first trk element; other top-level elements are skipped, and a document
     * without a trk gives null.
     */
    private fun readGpxDocument(context: Context, parser: XmlPullParser): SessionSummary? {

        parser.require(XmlPullParser.START_TAG, ns, "gpx")
        // Each child is consumed completely by a reader or by skipElement, so the next END_TAG
        // this loop sees is the closing tag of gpx itself.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if (parser.name == "trk") {
                return readTrack(context, parser)
            } else {
                skipElement(parser)
            }
        }

        return null
    }

    /**
     * Builds the session from one trk. The session is created only when a type element appears, so
     * a track without a type gives null. A later type or trkseg replaces an earlier one.
     */
    private fun readTrack(context: Context, parser: XmlPullParser): SessionSummary? {
        parser.require(XmlPullParser.START_TAG, ns, "trk")

        var trackName: String? = null
        var trackType: String? = null
        var session: SessionSummary? = null
        var locationDataList: MutableList<LocationData>? = null
        var liveDataList: MutableList<LiveData>? = null

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }

            if (parser.name == "name") {
                trackName = readTrackName(parser)

            } else if (parser.name == "type") {
                trackType = readTrackType(parser)

                // Uppercased with Locale.ROOT before mapping, so "running" becomes "RUNNING"
                // whatever the device locale is.
                val athleteActivityTypeStr = trackType.uppercase(Locale.ROOT)
                val sport = GarminDataHelper.toSport(athleteActivityTypeStr)
                val subSport = GarminDataHelper.toSubSport(athleteActivityTypeStr)

                Utilities.log(context, "gpx parsed activity " + trackType + " to Sport type " + sport.name + " and SubSport type " + subSport?.name)

                session = SessionSummary(sport)
                session.subSport = subSport


            } else if (parser.name == "trkseg") {
                val readResult = readTrackSegment(parser)
                liveDataList = readResult.first
                locationDataList = readResult.second

            } else {
                skipElement(parser)
            }

        }

        // Null unless there is a type, a trkseg and at least one point that has a time.
        if ((session == null) || (locationDataList == null) || ((locationDataList != null) && (locationDataList.size == 0))) {
            return null
        }

        session.locationData = locationDataList
        // Using the minimum and maximum lets points that are out of order still give correct
        // bounds; points at 1000 and 61000 ms give an activeTime of 60000 ms, pauses included.
        session.startTime =  locationDataList.minOfOrNull { it.start_time } ?: 0L
        session.endTime =  locationDataList.maxOfOrNull { it.start_time } ?: 0L
        session.activeTime = session.endTime - session.startTime
        session.liveData = liveDataList
        session.tag = trackName

        return session
    }

    private fun readTrackName(parser: XmlPullParser): String {
        parser.require(XmlPullParser.START_TAG, ns, "name")
        val name = readElementText(parser)
        parser.require(XmlPullParser.END_TAG, ns, "name")
        return name
    }

    private fun readTrackType(parser: XmlPullParser): String {
        parser.require(XmlPullParser.START_TAG, ns, "type")
        val type = readElementText(parser)
        parser.require(XmlPullParser.END_TAG, ns, "type")
        return type
    }

    /**
     * Returns the text and leaves the parser on the closing tag; for an empty element such as
     * <name/>, next() already lands on the END_TAG and "" is returned, so the callers' END_TAG
     * require holds in both cases.
     */
    private fun readElementText(parser: XmlPullParser): String {
        var result = ""
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.text
            parser.nextTag()
        }
        return result
    }

    // returns the live data list as first and the location data list as second
    private fun readTrackSegment(parser: XmlPullParser): Pair<MutableList<LiveData>, MutableList<LocationData>> {
        val liveDataList = mutableListOf<LiveData>()
        val locationDataList = mutableListOf<LocationData>()

        parser.require(XmlPullParser.START_TAG, ns, "trkseg")

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }

            if (parser.name == "trkpt") {
                readTrackPoint(parser, liveDataList, locationDataList)
            } else {
                skipElement(parser)
            }
        }

        return Pair(liveDataList, locationDataList)
    }

    private fun readTrackPoint(parser: XmlPullParser, liveDataList: MutableList<LiveData>, locationDataList: MutableList<LocationData>) {
        var time: Long = 0
        var lat = 0.0
        var lng = 0.0
        var ele = 0.0
        var hr = 0

        parser.require(XmlPullParser.START_TAG, ns, "trkpt")

        // Both attributes are required; a missing or non-numeric lat or lon throws and ends the
        // whole parse in parseGpx.
        lat = parser.getAttributeValue(null, "lat").toDouble()
        lng = parser.getAttributeValue(null, "lon").toDouble()

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }

            val name = parser.name
            // If an element repeats inside one trkpt, the last value read wins.
            when (name) {
                "ele" -> ele = readElementText(parser).toDouble()
                "time" ->  time = Instant.parse(readElementText(parser)).toEpochMilli()
                "extensions" -> hr = readExtensions(parser)
                else -> skipElement(parser)
            }

        }

        // Points whose time stayed 0, meaning there was no time element, are dropped together with
        // their heart rate.
        if (time > 0) {
            // only plausible heart rate values are kept as live data
            if ((hr > 0) && (hr < 300)) {
                liveDataList.add(LiveData(time, hr.toFloat()))
            }
            locationDataList.add(LocationData(time, lat.toFloat(), lng.toFloat(), ele.toFloat(), 0f))
        }
    }

    /**
     * Only an element named exactly "ns3:TrackPointExtension" is read; another prefix, such as the
     * "gpxtpx:" that writeGpx emits, is skipped and gives a heart rate of 0.
     */
    private fun readExtensions(parser: XmlPullParser): Int {
        var hr = 0

        parser.require(XmlPullParser.START_TAG, ns, "extensions")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if (parser.name == "ns3:TrackPointExtension") {
                hr = readTrackPointExtension(parser)
            } else {
                skipElement(parser)
            }
        }
        return hr
    }

    /**
     * Returns the last ns3:hr value inside the extension, or 0 if there is none; cadence and other
     * children are skipped.
     */
    private fun readTrackPointExtension(parser: XmlPullParser): Int {
        var hr = 0

        parser.require(XmlPullParser.START_TAG, ns, "ns3:TrackPointExtension")

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }

            if (parser.name == "ns3:hr") {
                hr = readHeartRate(parser)
            } else {
                skipElement(parser)
            }
        }

        return hr
    }

    private fun readHeartRate(parser: XmlPullParser): Int {
        parser.require(XmlPullParser.START_TAG, ns, "ns3:hr")
        // toInt throws on text that is not an integer, such as "72.5" or an empty element, which
        // ends the whole parse.
        val hr = readElementText(parser).toInt()
        parser.require(XmlPullParser.END_TAG, ns, "ns3:hr")
        return hr
    }

    /**
     * Tracks nesting depth from 1 at the current start tag and returns with the parser on the
     * matching END_TAG, so the caller's loop continues correctly. For <a><b/></a>: start b gives
     * 2, end b gives 1, end a gives 0.
     */
    private fun skipElement(parser: XmlPullParser) {
        // Must be called while the parser is on a START_TAG; in any other position it throws
        // IllegalStateException.
        if (parser.eventType != XmlPullParser.START_TAG) throw IllegalStateException()
        var counter: Int = 1

        while (counter != 0) {
            val tempNext = parser.next()
            when (tempNext) {
                XmlPullParser.END_TAG -> counter -= 1
                XmlPullParser.START_TAG -> counter += 1
            }
        }
    }

}
