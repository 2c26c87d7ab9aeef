package app.health.db

/**
 * Move minutes written for one interval; startTime and endTime together are the key.
 */
data class MoveMinuteRegistration(val startTime: Long, val endTime: Long, val moveMinute: Int)
