package nl.tornebex.healthsync.util

import kotlin.comparisons.compareValues
import nl.tornebex.healthsync.data.LocationData

/**
 * Orders location data by start_time alone. Coordinates are never compared.
 */
class LocationStartTimeComparator : Comparator<LocationData> {
    override fun compare(location1: LocationData, location2: LocationData): Int {
        return compareValues(location1.start_time, location2.start_time)
    }
}
