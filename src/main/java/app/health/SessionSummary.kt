package app.health

import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import java.io.File
import java.text.DateFormat
import java.util.Locale
import nl.tornebex.healthsync.data.LiveData
import nl.tornebex.healthsync.data.LocationData

/**
 * Sport must be given at construction. The sub sport stays null until set, and every count and
 * total starts at zero.
 */
class SessionSummary(theSport: Sport) {

    // fit file
    var fitFile: File? = null
    // gpx file
    var gpxFile: File? = null
    // csv file
    var csvFile: File? = null

    // session title
    var title: String? = null
    // session description
    var description: String? = null
    // source device name
    var deviceName: String? = null
    // device
    var sourceName: String? = null
    // sport
    var sport: Sport = theSport
    // sub sport
    var subSport: SubSport? = null

    // tag
    var tag: String? = null
    // comment
    var comment: String? = null

    // posix time
    var startTime = 0L
    var endTime = 0L
    var lapCount = 0
    var lapIndex = -1
    var poolLength = 0
    var elapsedTime = 0L
    var activeTime = 0L

    var distance = 0f
    var calories = 0f
    var avgHeartRate = 0
    var maxHeartRate = 0
    var avgPower = 0f
    var maxPower = 0f
    var avgSpeed = 0f
    var maxSpeed = 0f
    var avgCadence = 0f
    var maxCadence = 0f
    var avgTemperature = 0f
    var ascent = 0f
    var maxAltitude = 0f

    /**
     * laps, segments and zones are star-projected, so their elements can only be read as Any? and
     * callers must cast them. liveData and locationData hold the samples and track points.
     */
    var laps: MutableList<*>? = null
    var segments: MutableList<*>? = null

    var liveData: List<LiveData>? = null
    var locationData: List<LocationData>? = null
    var zones: MutableList<*>? = null

    // date format fields
    private val dateFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    // formatted info
    override fun toString(): String {
        val sportStr = sport.name
        val subSportStr = subSport?.name ?: "null"

        // Unset lists count as zero entries, so the summary prints even before any data is
        // attached.
        val dataSize = liveData?.size ?: 0
        val locSize = locationData?.size ?: 0

        // DateFormat treats the Long times as epoch milliseconds and prints them in the short
        // English date-time style. An unset time of 0 prints as the epoch start.
        return "sport: $sportStr subsport: $subSportStr" +
                " startTime: ${dateFormat.format(startTime)}" +
                " endTime: ${dateFormat.format(endTime)}" +
                " active time: $activeTime" +
                " distance: $distance" +
                " cals: $calories" +
                " avgHR: $avgHeartRate" +
                " maxHR: $maxHeartRate" +
                " avgSpeed: $avgSpeed" +
                " maxSpeed: $maxSpeed" +
                " avgPower: $avgPower" +
                " maxPower: $maxPower" +
                " live data #${dataSize}" +
                " location data #${locSize}"
    }
}
