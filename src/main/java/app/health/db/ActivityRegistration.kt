package app.health.db

import androidx.room.Entity

/**
 * One registration per activityID; endTime may be unknown.
 */
@Entity(
    tableName = "ActivityRegistration", primaryKeys = ["activityID"]
)
data class ActivityRegistration(
    val startTime: Long,
    val endTime: Long?,
    val activityID: String
)
