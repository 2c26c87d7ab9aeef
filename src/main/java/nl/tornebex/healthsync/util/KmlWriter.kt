/*
 * Writes a workout route as a KML document into a fixed cache file and returns that file.
 * writeKmlFile gets the path from getKmlTempFile and overwrites it with a styled track of every
 * location, followed by Start and End point placemarks. deleteKmlTempFile removes that same file.
 * Because the path never changes, each write replaces the previous route.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import com.garmin.fit.Sport
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.time.Instant
import nl.tornebex.healthsync.data.LocationData

object KmlWriter {

    fun hasItems(list: List<*>?): Boolean = !list.isNullOrEmpty()


    fun deleteKmlTempFile(context: Context) {
        val fitTempFile: File = getKmlTempFile(context)!!
        if (fitTempFile.exists()) {
            val result = fitTempFile.delete()
            Utilities.logMessage(context, "deleted kml temp file succeeded: $result")
        } else {
            Utilities.logMessage(context, "kml temp file cannot be deleted, it does not exist")
        }
    }

    /**
     * Gives the same name in the cache directory on every call; the File is only a path, and
     * nothing is created on disk.
     */
    fun getKmlTempFile(context: Context): File? {
        var tempFitFile: File? = null
        val fitDirName = context.cacheDir
        try {
            tempFitFile = File(fitDirName, "kml_activity_upload.healthsync.fit")
        } catch (e: Exception) {
            Utilities.logMessage(context, "create kml sync file: exception: $e")
        }
        return tempFitFile
    }

    fun writeKmlFile(context: Context, startTime: Long, workOutType: Sport, title: String?, locationDataList: List<LocationData>): File? {

        // ISO-8601 form of the epoch-millisecond start, used only in the log; 0 gives
        // 1970-01-01T00:00:00Z.
        val startKmlTime = Instant.ofEpochMilli(startTime).toString()
        Utilities.logDebug(context, "KML start time activity to 8601: $startKmlTime")
        try {
            // The description below replaces & first, so the entities made for < and >, such as
            // &lt;, are not turned into &amp;lt;.
            val activityName: String = workOutType!!.name
            // escape the description so the KML stays well-formed
            val activityDescription: String = (title ?: "Health Sync")
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            // false opens the file in overwrite mode, so it holds only this route.
            val kmlActivityFile: File? = getKmlTempFile(context)
            FileWriter(kmlActivityFile, false).use { kmlWriter ->

            // kml header
            kmlWriter.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> <kml xmlns=\"http://www.opengis.net/kml/2.2\"> <Document>")
            kmlWriter.append("<name>" + activityName + "</name>" +
                "<description>" + activityDescription + "</description>" +
                "<Style id=\"healthsynccolor\"> <LineStyle> <color>FF00b223</color> <width>4</width> </LineStyle> <PolyStyle> <color>0000b223</color> </PolyStyle> </Style>" +
                "<Placemark><name>" + activityName + "</name><description>Health Sync</description><styleUrl>#healthsynccolor</styleUrl><LineString><tessellate>1</tessellate><coordinates>")
            // Longitude comes before latitude, one pair per line, as KML expects; the track
            // carries no altitude.
            for (locationData in locationDataList) {
                kmlWriter.append(locationData.longitude.toString() + "," + locationData.latitude).append('\n')
            }
            kmlWriter.append("</coordinates></LineString>")

            // An empty list makes first() throw NoSuchElementException, which the IOException
            // handler does not catch; a one-point list gives Start and End the same coordinates.
            val firstPos = locationDataList.first()
            val lastPos = locationDataList.last()

            // add first point
            kmlWriter.append("</Placemark> <Placemark><name>Start</name><description>Start</description><Point><coordinates>" +
                    firstPos.longitude + "," +
                    firstPos.latitude + "," +
                    firstPos.altitude + "</coordinates></Point></Placemark>"
                )
            // add last point
            kmlWriter.append("<Placemark><name>End</name><description>End</description><Point><coordinates>" +
                    lastPos.longitude + "," +
                    lastPos.latitude + "," +
                    lastPos.altitude + "</coordinates></Point></Placemark>"
            )
            kmlWriter.append("</Document> </kml>")
            kmlWriter.close()
            return kmlActivityFile
            }
        } catch (e: IOException) {
            // Write failures return null, so callers must check the result before using the file.
            Utilities.logMessage(context, "io exception with xml gpx activity: " + Utilities.exceptionToString(e))
            return null
        }
    }

}
