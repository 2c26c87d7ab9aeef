/*
 * Round-trips a small run through FitExporter.createFitFromActivity and checks what comes back.
 * One test decodes the file with the FIT SDK's Decode and MesgBroadcaster and checks the session
 * and record messages. The other reads it back with FitParser into a SessionSummary. smallRun
 * builds the same ten-minute run for each test, with nine one-minute samples.
 */
package nl.tornebex.healthsync.util

import app.health.SessionSummary
import com.garmin.fit.Decode
import com.garmin.fit.MesgBroadcaster
import com.garmin.fit.RecordMesg
import com.garmin.fit.RecordMesgListener
import com.garmin.fit.SessionMesg
import com.garmin.fit.SessionMesgListener
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import java.io.FileInputStream
import nl.tornebex.healthsync.data.LiveData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FitExporterTest {

    // 2024-05-01 08:00:00 UTC, a ten minute run with a heart rate sample every minute
    private val start = 1714550400000L
    /**
     * Ten minutes after start, matching elapsedTime and activeTime below.
     */
    private val end = start + 600_000L

    private fun smallRun(): SessionSummary {
        val session = SessionSummary(Sport.RUNNING)
        session.subSport = SubSport.STREET
        session.startTime = start
        session.endTime = end
        session.elapsedTime = 600_000L
        session.activeTime = 600_000L
        session.distance = 1500f
        session.calories = 120f
        session.avgHeartRate = 140
        session.maxHeartRate = 160
        // Nine samples at minutes 1 to 9, with heart rate 131 to 139, each covering 150 m at a
        // cadence of 170.
        session.liveData = (1..9).map { minute ->
            LiveData(start + minute * 60_000L, 130f + minute).apply {
                distance = 150f
                speed = 2.5f
                cadence = 170f
            }
        }
        return session
    }

    @Test
    fun activityFitReadsBackWithSportStartTimeAndRecords() {
        val context = RuntimeEnvironment.getApplication()
        val fitFile = FitExporter.createFitFromActivity(context, smallRun(), "fit-exporter-test.fit")!!
        assertTrue(fitFile.exists())

        val sessions = ArrayList<SessionMesg>()
        val records = ArrayList<RecordMesg>()
        val decode = Decode()
        val broadcaster = MesgBroadcaster(decode)
        broadcaster.addListener(SessionMesgListener { sessions.add(it) })
        broadcaster.addListener(RecordMesgListener { records.add(it) })
        // Listeners collect messages while decode reads, and read must report success for the
        // whole file.
        FileInputStream(fitFile).use { assertTrue(decode.read(it, broadcaster, broadcaster)) }

        assertEquals(1, sessions.size)
        val session = sessions[0]
        assertEquals(Sport.RUNNING, session.sport)
        assertEquals(SubSport.STREET, session.subSport)
        // The FIT DateTime converts back to epoch milliseconds through date.time.
        assertEquals(start, session.startTime.date.time)
        assertEquals(1500f, session.totalDistance, 0.01f)
        assertEquals(140.toShort(), session.avgHeartRate)

        // a zero-distance record at the start, then one record per sample
        assertEquals(10, records.size)
        assertEquals(start, records[0].timestamp.date.time)
        assertEquals(0f, records[0].distance, 0.01f)
        for (minute in 1..9) {
            val record = records[minute]
            assertEquals(start + minute * 60_000L, record.timestamp.date.time)
            assertEquals((130 + minute).toShort(), record.heartRate)
            // The 150 m per sample shows up summed, as 150 at minute 1 and 1350 at minute 9.
            assertEquals(150f * minute, record.distance, 0.01f)
            // running reports steps of both feet; FIT carries half of that
            assertEquals(85.toShort(), record.cadence)
        }
    }

    @Test
    fun fitParserReadsTheExportBackIntoASession() {
        val context = RuntimeEnvironment.getApplication()
        val fitFile = FitExporter.createFitFromActivity(context, smallRun(), "fit-parser-test.fit")!!

        val parser = FitParser(context)
        // isFitFile takes its own stream, so parse opens a fresh one.
        assertTrue(parser.isFitFile(FileInputStream(fitFile)))
        val sessions = FileInputStream(fitFile).use { parser.parse(context, it, "test") }

        assertEquals(1, sessions.size)
        val session = sessions[0]
        assertEquals(Sport.RUNNING, session.sport)
        assertEquals(start, session.startTime)
        assertEquals(end, session.endTime)
        assertEquals(1500f, session.distance, 0.01f)
        // Ten points are expected: the start record plus the nine samples, as in the decoded
        // records above.
        assertEquals(10, session.liveData!!.size)
        // the parser doubles the cadence of step based sports again
        assertEquals(170f, session.liveData!!.last().cadence, 0.01f)
    }
}
