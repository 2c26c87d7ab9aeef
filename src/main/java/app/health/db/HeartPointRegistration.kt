package app.health.db

/**
 * Heart points written for one interval; startTime and endTime together are the key.
 */
data class HeartPointRegistration(val startTime: Long, val endTime: Long, val heartPoint: Int)
