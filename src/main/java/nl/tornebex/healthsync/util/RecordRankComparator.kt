/*
 * Sorts BodyComposition records by timestamp in ascending order, earliest first, using
 * compareValues.
 */
package nl.tornebex.healthsync.util

import app.health.BodyComposition

class RecordRankComparator : Comparator<BodyComposition> {
    override fun compare(s1: BodyComposition, s2: BodyComposition): Int {
        return compareValues(s1.timestamp, s2.timestamp)
    }
}
