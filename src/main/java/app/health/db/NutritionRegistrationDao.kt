package app.health.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NutritionRegistrationDao {
    @Query("SELECT EXISTS(SELECT * FROM NutritionRegistration WHERE nutritionID = :id)")
    fun hasKey(id: String): Boolean

    /**
     * Strictly before: a row exactly at startTime is kept.
     */
    @Query("Delete from NutritionRegistration WHERE startTime < :startTime")
    fun deleteBefore(startTime: Long)

    /**
     * Both bounds are inclusive.
     */
    @Query("Delete from NutritionRegistration WHERE startTime >= :startTimeFrom AND startTime <= :startTimeTo")
    fun deleteRange(startTimeFrom: Long, startTimeTo: Long)

    /**
     * REPLACE overwrites rows whose key already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(nutritionRegistrations: List<NutritionRegistration>)

    @Delete()
    fun remove(nutritionRegistrations: List<NutritionRegistration>)
}
