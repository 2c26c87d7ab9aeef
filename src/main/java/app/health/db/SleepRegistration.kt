package app.health.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * startTime is the primary key, so each start time holds one registration.
 */
@Entity
internal data class SleepRegistration(
    @PrimaryKey val startTime: Long,
    val sleepID: String
)
