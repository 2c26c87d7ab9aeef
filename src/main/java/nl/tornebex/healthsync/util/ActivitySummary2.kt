package nl.tornebex.healthsync.util

/**
 * One day's activity totals from Oura's daily activity: steps (-2 when the day could not be read),
 * active and inactive calories, and distance.
 */
data class ActivitySummary2(
    val steps: Int,
    val activeCalories: Float,
    val inactiveCalories: Float,
    val distance: Float
)
