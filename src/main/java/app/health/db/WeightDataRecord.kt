/*
 * Room entity for one weight reading, keyed by its time column; weight is required, while height
 * and the body composition figures may be null.
 */
package app.health.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "WeightDataRecord")
data class WeightDataRecord(
    @PrimaryKey @ColumnInfo(name = "time") val time: Long,
    @ColumnInfo(name = "weight") val weight: Float,
    @ColumnInfo(name = "height") val height: Float?,
    @ColumnInfo(name = "bodyFatPercentage") val bodyFatPercentage: Float?,
    @ColumnInfo(name = "skeletalMusclePerc") val skeletalMusclePerc: Float?,
    @ColumnInfo(name = "muscleMassPerc") val muscleMassPerc: Float?
)
