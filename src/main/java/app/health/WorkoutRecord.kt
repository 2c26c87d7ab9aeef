/*
 * Stores a workout's times, name, intensity, lap count, distance and duration as Float.
 */
package app.health

/**
 * Class to capture a workout record
 */
class WorkoutRecord(
    private val startTime: Long,
    private val endTime: Long,
    var workoutName: String,
    var intensity: Int,
    private val lapCount: Int,
    private val distance: Float,
    duration: Long
) {
    private val duration = duration.toFloat()
}
