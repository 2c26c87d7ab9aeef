package app.health.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Changing an Activity's ID cascades here, but deleting an Activity still referenced by a
 * registration is refused.
 */
@Entity(
    tableName = "ActivityRegistration", primaryKeys = ["startTime"],
    foreignKeys = [
        ForeignKey(
            entity = Activity::class,
            parentColumns = ["activityID"],
            childColumns = ["activityID"],
            onUpdate = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["activityID"])]
)
data class ActivityRegistration(
    val startTime: Long,
    val endTime: Long?,
    val activityID: String
)
