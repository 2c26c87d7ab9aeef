/*
 * Room reads, replaces and clears the stored subscription statuses. getAll's Flow re-emits on each
 * table change, insert replaces rows with a matching primary key, and deleteAll empties the table.
 */
package billing.status

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * The stored subscription statuses (implemented by SubscriptionDao).
 */
@Dao
interface SubscriptionPurchaseDao {
    @Query("SELECT * FROM subscriptions")
    fun getAll(): Flow<List<SubscriptionStatus>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(subscriptions: List<SubscriptionStatus>)

    @Query("DELETE FROM subscriptions")
    suspend fun deleteAll()
}
