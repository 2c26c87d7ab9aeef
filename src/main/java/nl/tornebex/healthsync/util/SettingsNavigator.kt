package nl.tornebex.healthsync.util

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.health.StepRecord
import app.health.HeartRateData
import app.health.IntervalRecord
import app.health.SourcedReading
import app.health.HrvData
import app.health.SleepSession
import nl.tornebex.healthsync.R

object SettingsNavigator {


    /**
     * Runs importWorkouts on its own thread; no uncaught exception handler is set here.
     */
    private class SuuntoImportThread(private val context: Context) : Thread() {
        override fun run() {
            importWorkouts(context)
        }
    }

    private class SuuntoTokenThread(
        private val context: Context,
        private val suuntoCode: String,
        private val suuntoScope: String,
    ) : Thread() {
        override fun run() {
            val resultSuuntoToken = fetchSuuntoToken(context, suuntoCode, suuntoScope)
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context) as SharedPreferences
            val editor = sharedPref.edit()
            // The error flag is written on every run, so a successful fetch clears an earlier
            // failure.
            if (resultSuuntoToken) {
                editor.putBoolean(context.getString(R.string.suunto_connection_error), false)
                editor.commit()
            } else {
                editor.putBoolean(context.getString(R.string.suunto_connection_error), true)
                editor.commit()
            }
        }
    }

    /**
     * Each comparator here casts both arguments, so a list with any other type throws
     * ClassCastException. All sort earliest first, and compareValues puts null before any value.
     */
    class WorkoutDateComparator : Comparator<Any> {

        override fun compare(o1: Any, o2: Any): Int {
            val lastRecordTimestamp = (o1 as StepRecord).timestamp
            val lastRecordTimestamp1 = (o2 as StepRecord).timestamp
            return compareValues(lastRecordTimestamp, lastRecordTimestamp1)
        }
    }

    /**
     * Orders HeartRateData by timestamp.
     */
    class WorkoutLapComparator : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            val lap1Timestamp = (o1 as HeartRateData).timestamp
            val lap2Timestamp = (o2 as HeartRateData).timestamp
            return compareValues(lap1Timestamp, lap2Timestamp)
        }
    }

    /**
     * Orders IntervalRecord by startTime.
     */
    class WorkoutSetComparator : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            val set1Timestamp = (o1 as IntervalRecord).startTime
            val set2Timestamp = (o2 as IntervalRecord).startTime
            return compareValues(set1Timestamp, set2Timestamp)
        }
    }

    /**
     * Orders SourcedReading by startTime.
     */
    class WorkoutFrameComparator : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            val frame1Timestamp = (o1 as SourcedReading).startTime
            val frame2Timestamp = (o2 as SourcedReading).startTime
            return compareValues(frame1Timestamp, frame2Timestamp)
        }

    }


    /**
     * Orders HrvData by timestamp.
     */
    class WorkoutSampleComparator : Comparator<Any> {

        override fun compare(o1: Any, o2: Any): Int {
            val sample1Timestamp = (o1 as HrvData).timestamp
            val sample2Timestamp = (o2 as HrvData).timestamp
            return compareValues(sample1Timestamp, sample2Timestamp)
        }
    }

    /**
     * Orders SleepSession by startTime.
     */
    class WorkoutSummaryComparator : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            val startTime = (o1 as SleepSession).startTime
            val startTime1 = (o2 as SleepSession).startTime
            return compareValues(startTime, startTime1)
        }
    }

}
