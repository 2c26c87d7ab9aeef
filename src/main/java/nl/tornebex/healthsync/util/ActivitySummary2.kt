package nl.tornebex.healthsync.util

// One day's activity summary of a source: steps, active and inactive calories, distance.
data class ActivitySummary2(
    val steps: Int,
    val activeCalories: Float,
    val inactiveCalories: Float,
    val distance: Float
)
