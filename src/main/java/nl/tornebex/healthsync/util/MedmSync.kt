package nl.tornebex.healthsync.util

import android.content.Context
import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.BodyComposition
import app.health.DistanceRecord2
import app.health.HeartRateData
import app.health.IntervalRecord

object MedmSync {

    /**
     * Runs one code exchange off the calling thread. Use start(), because calling run() directly
     * would do the exchange on the caller's thread.
     */
    class SyncTaskThread(private val context: Context, private val code: String) : Thread() {
        override fun run() {
            exchangeCodeOn(context, code)
        }
    }

    /**
     * Orders ascending by timestamp, e.g. 300 and 100 sort as 100 then 300. These take Any, so a
     * list holding any other type fails with ClassCastException on the first compare.
     */
    class BloodSugarComparator : java.util.Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            return compareValues((o1 as BloodSugarData).timestamp, (o2 as BloodSugarData).timestamp)
        }
    }

    class BodyCompositionComparator : java.util.Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            return compareValues((o1 as BodyComposition).timestamp, (o2 as BodyComposition).timestamp)
        }
    }

    class BloodPressureComparator : java.util.Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            return compareValues((o1 as BloodPressure).timestamp, (o2 as BloodPressure).timestamp)
        }
    }

    class HeartRateComparator : java.util.Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            return compareValues((o1 as HeartRateData).timestamp, (o2 as HeartRateData).timestamp)
        }
    }

    class DistanceComparator : java.util.Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            return compareValues((o1 as DistanceRecord2).timestamp, (o2 as DistanceRecord2).timestamp)
        }
    }

    /**
     * Unlike the comparators above, this one orders intervals by startTime.
     */
    class IntervalComparator : java.util.Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            return compareValues((o1 as IntervalRecord).startTime, (o2 as IntervalRecord).startTime)
        }
    }
}
