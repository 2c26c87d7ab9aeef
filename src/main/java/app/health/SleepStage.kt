/*
 * Holds one sleep stage interval with its level string and maps that level onto several numeric
 * codes; stages order by startTime only.
 */
package app.health

import java.time.OffsetDateTime

class SleepStage(
    val startTime: Long,
    val endTime: Long,
    val level: String) : Comparable<SleepStage> {

    /**
     * Offset captured at construction, typed ZoneOffset by inference.
     */
    var zoneOffset = OffsetDateTime.now().offset

    /**
     * sortOrder, shortCode and iconCode all start at 0 and nothing in this class sets them.
     */
    var sortOrder: Int = 0

    /**
     * Differs from stageType only for unrecognised levels: here awake and any unknown string both
     * give 1, while stageType gives unknown levels 0.
     */
    val stageCode: Int
        get() =
            when (this.level) {
                "rem" -> 6
                "deep" -> 5
                "light" -> 4
                else -> 1
            }

    var shortCode: Int = 0

    // Numeric code of the level; unknown levels map to 0
    val stageType: Int
        get() =
            when (this.level) {
                "rem" -> 6
                "deep" -> 5
                "awake" -> 1
                "light" -> 4
                else -> 0
            }

    // Numeric value of the level; unknown levels count as light
    val stageValue: Int
        get() =
            when (this.level) {
                "rem" -> 40004
                "deep" -> 40003
                "awake" -> 40001
                "light" -> 40002
                else -> 40002
            }

    var iconCode: Int = 0

    companion object

    fun compareByStartTime(other: SleepStage): Int {

        return if (this.startTime < other.startTime)
            -1
        else if (this.startTime > other.startTime)
            1
        else 0
    }

    override operator fun compareTo(other: SleepStage) = compareByStartTime(other)

}
