/*
 * Sorts SleepSession items by endTime in ascending order, earliest end first, using compareValues.
 */
package nl.tornebex.healthsync.util

import app.health.SleepSession

class ReverseOrderComparator : Comparator<SleepSession> {
    override fun compare(s1: SleepSession, s2: SleepSession): Int {
        return compareValues(s1.endTime, s2.endTime)
    }
}
