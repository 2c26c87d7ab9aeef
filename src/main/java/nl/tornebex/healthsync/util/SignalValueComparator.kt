/*
 * Orders SleepStage objects by ascending startTime; other item types throw ClassCastException.
 */
package nl.tornebex.healthsync.util

import app.health.SleepStage

class SignalValueComparator : java.util.Comparator<Any> {

    override fun compare(item1: Any, item2: Any): Int {
        return compareValues((item1 as SleepStage).startTime, (item2 as SleepStage).startTime)
    }

}
