/*
 * Immutable summary of one activity's times, sport codes and exercise type.
 */
package app.health.db

data class ActivitySummary(

    val startTime: Long,

    val endTime: Long,

    val activityID: String?,

    val activeTime: Long,

    val sport: Short,

    val subSport: Short,

    val hcExerciseType: Int,
)
