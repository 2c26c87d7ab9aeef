/*
 * Models one sleep session by its start and end with optional stages, score and metadata;
 * per-level durations are recomputed from sleepStages on every read, and stagesWithin filters a
 * given stage list down to the stages inside the session. Sessions order by startTime.
 */
package app.health

import android.content.Context

class SleepSession(
    val startTime: Long,
    val endTime: Long
) : Comparable<SleepSession> {

    constructor(startTime: Long, endTime: Long, sleepStages: List<SleepStage>, tag: String?) : this(startTime, endTime) {
        this.sleepStages = sleepStages
        this.tag = tag
    }

    var sleepOnset: Long = 0L
    var wakeTime: Long = 0L

    // Total time spent in each stage level
    val awakeDuration: Long
        get() = sleepStages?.filter { it.level == "awake" }
            ?.map { it.endTime - it.startTime }
            ?.sum() ?: 0L

    /**
     * Like awake, sums end minus start over stages whose level matches exactly, or 0 when the list
     * is null; e.g. deep stages 0–1000 and 5000–6500 give 2500.
     */
    val deepDuration: Long
        get() = sleepStages?.filter { it.level == "deep" }
            ?.map { it.endTime - it.startTime }
            ?.sum() ?: 0L

    val lightDuration: Long
        get() = sleepStages?.filter { it.level == "light" }
            ?.map { it.endTime - it.startTime }
            ?.sum() ?: 0L

    val remDuration: Long
        get() = sleepStages?.filter { it.level == "rem" }
            ?.map { it.endTime - it.startTime }
            ?.sum() ?: 0L

    var sleepScore: Int = 0

    var awakenings: Int = 0

    var stages: List<HeartRateData>? = null

    var sleepStages: List<SleepStage>? = null

    var tag: String? = null

    var notes: String = ""

    var source: String? = null

    fun compareByStartTime(other: SleepSession): Int {

        return if (this.startTime < other.startTime)
            -1
        else if (this.startTime > other.startTime)
            1
        else 0
    }

    override operator fun compareTo(other: SleepSession) = compareByStartTime(other)

    // Parse stages contained in main session interval
    fun stagesWithin(context: Context, sleepStages: List<SleepStage>): ArrayList<SleepStage> {

        val sessionStages = ArrayList<SleepStage>()
        var endCheck = if (sleepStages.size > 0) true else false
        var i = 0
        while(endCheck) {

            // Keeps a stage only if it lies wholly inside the session; one crossing either bound
            // is dropped, and the list parameter, not the sleepStages property, is scanned.
            if (sleepStages[i].startTime >= this.startTime && sleepStages[i].endTime <= this.endTime) {

                sessionStages.add(sleepStages[i])
            }

            // Stops at the list end or at the first stage starting at or after the session end, so
            // the input must be sorted by startTime; e.g. session 100–500 with 50–150, 200–300,
            // 500–600, 300–400 keeps only 200–300 and never reaches 300–400.
            endCheck = if (i + 1 >= sleepStages.size || sleepStages[i].startTime >= this.endTime) false else true
            i++
        }

        return sessionStages
    }

}
