/*
 * Checks that each time-based comparator in the util package orders its element type by the
 * timestamp or start time it reads. Every case goes through assertOrders, which builds objects
 * from epoch-millisecond values with a per-type factory, sorts them, and reads the time back with
 * a per-type key. It then compares equal, smaller and larger pairs directly. The tests group the
 * app model types, the data package types, the Health Connect records and the sourced-reading
 * comparators separately.
 */
package nl.tornebex.healthsync.util

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import app.health.DistanceRecord2
import app.health.FloorsClimbedData
import app.health.HeartRateData
import app.health.HrvData
import app.health.IntervalRecord
import app.health.MeasurementRecord
import app.health.PointRecord
import app.health.SensorSample
import app.health.SessionSummary
import app.health.SourcedMeasurement2
import app.health.SourcedReading
import com.garmin.fit.Sport
import java.time.Instant
import java.time.ZoneOffset
import nl.tornebex.healthsync.data.LiveData
import nl.tornebex.healthsync.data.LocationData
import nl.tornebex.healthsync.data.TemperatureData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The time comparators sort earliest first and call equal times equal. */
@RunWith(RobolectricTestRunner::class)
class ComparatorOrderingTest {

    /**
     * Deliberately out of order, so a comparator that kept input order or sorted descending would
     * fail the first assertion.
     */
    private val times = listOf(3_000L, 1_000L, 2_000L)

    /**
     * make turns a millisecond value into the element and key reads it back, so one helper serves
     * types whose time sits in timestamp, startTime, start_time or an Instant. For times 3000,
     * 1000, 2000 the sorted keys must come out as 1000, 2000, 3000.
     */
    private fun <T> assertOrders(comparator: Comparator<in T>, make: (Long) -> T, key: (T) -> Long) {
        val sorted = times.map(make).sortedWith(comparator)
        assertEquals(listOf(1_000L, 2_000L, 3_000L), sorted.map(key))
        // Two separately built objects with the same time must compare as 0, so the comparison
        // cannot rest on identity.
        assertEquals(0, comparator.compare(make(5_000L), make(5_000L)))
        // Only the sign is checked, since a comparator may return any negative or positive
        // magnitude.
        assertEquals(-1, Integer.signum(comparator.compare(make(1L), make(2L))))
        assertEquals(1, Integer.signum(comparator.compare(make(2L), make(1L))))
    }

    /**
     * Only startTime is set, so the three session comparators below must order on start time
     * alone.
     */
    private fun session(t: Long) = SessionSummary(Sport.RUNNING).apply { startTime = t }
    private fun at(t: Long) = Instant.ofEpochMilli(t)
    /**
     * Records with an end get it 500 ms after the start, so every end stays before the next start
     * in times, e.g. 1000 ends at 1500 before 2000 begins.
     */
    private fun after(t: Long) = Instant.ofEpochMilli(t + 500)

    @Test
    fun appModelComparatorsSortByTime() {
        assertOrders(DistanceRecord2Comparator(), { DistanceRecord2(it, 1.0) }, { it.timestamp })
        assertOrders(FloorsClimbedComparator(), { FloorsClimbedData(it, 1, null, null) }, { it.timestamp })
        assertOrders(HeartRateComparator(), { HeartRateData(it, 60) }, { it.timestamp })
        assertOrders(HeartRateAltComparator(), { HeartRateData(it, 60) }, { it.timestamp })
        assertOrders(HeartRateSecondComparator(), { HeartRateData(it, 60) }, { it.timestamp })
        assertOrders(HrvComparator(), { HrvData(it, 40f) }, { it.timestamp })
        // Interval-like types get an end of it + 500 and are keyed by their start.
        assertOrders(IntervalRecordComparator(), { IntervalRecord(it, it + 500, 1f) }, { it.startTime })
        assertOrders(MeasurementRecordComparator(), { MeasurementRecord(it, 1f) }, { it.timestamp })
        assertOrders(PointRecordComparator(), { PointRecord(it, 1f) }, { it.timestamp })
        assertOrders(SensorSampleComparator(), { SensorSample(it, 1f) }, { it.startTime })
        assertOrders(SourcedMeasurementComparator(), { SourcedMeasurement2(it, it + 500, 1f) }, { it.startTime })
        assertOrders(SourcedMeasurementAltComparator(), { SourcedMeasurement2(it, it + 500, 1f) }, { it.startTime })
        assertOrders(ExtraSourcedMeasurementComparator(), { SourcedMeasurement2(it, it + 500, 1f) }, { it.startTime })
        assertOrders(ExtraRecordComparator(), ::session, { it.startTime })
        assertOrders(LegacyRecordComparator(), ::session, { it.startTime })
        assertOrders(OtherRecordComparator(), ::session, { it.startTime })
    }

    @Test
    fun dataComparatorsSortByTime() {
        assertOrders(LiveDataStartTimeComparator(), { LiveData(it) }, { it.start_time })
        assertOrders(LocationStartTimeComparator(), { LocationData(it, 52f, 5f, 10f) }, { it.start_time })
        assertOrders(TemperatureComparator(), { TemperatureData(it, 0L, 36.6f) }, { it.timestamp })
    }

    @Test
    fun healthConnectComparatorsSortByStartTime() {
        val utc = ZoneOffset.UTC
        // Health Connect records take Instants and zone offsets, so the key converts startTime
        // back to epoch milliseconds to compare with times.
        assertOrders(StepsStartTimeComparator(),
            { StepsRecord(at(it), utc, after(it), utc, 10L, Metadata.manualEntry()) }, { it.startTime.toEpochMilli() })
        assertOrders(DistanceStartTimeComparator(),
            { DistanceRecord(at(it), utc, after(it), utc, Length.meters(5.0), Metadata.manualEntry()) }, { it.startTime.toEpochMilli() })
        assertOrders(ActiveCaloriesStartTimeComparator(),
            { ActiveCaloriesBurnedRecord(at(it), utc, after(it), utc, Energy.kilocalories(5.0), Metadata.manualEntry()) }, { it.startTime.toEpochMilli() })
        assertOrders(TotalCaloriesStartTimeComparator(),
            { TotalCaloriesBurnedRecord(at(it), utc, after(it), utc, Energy.kilocalories(5.0), Metadata.manualEntry()) }, { it.startTime.toEpochMilli() })
    }

    @Test
    fun javaComparatorsSortSourcedReadingsByTime() {
        assertOrders(StartTimeComparator(), { SourcedReading(it, it + 500, 1f) }, { it.startTime })
        // End is always start + 500 here, so reading startTime gives the same order the end times
        // would.
        assertOrders(EndTimeComparator(), { SourcedReading(it, it + 500, 1f) }, { it.startTime })
    }
}
