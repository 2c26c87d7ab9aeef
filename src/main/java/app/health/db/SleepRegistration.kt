package app.health.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * sleepID is the primary key, so each sleep id holds one registration.
 */
@Entity
data class SleepRegistration(
    val startTime: Long,
    @PrimaryKey val sleepID: String
)
