/*
 * Room reads, replaces and clears the stored one-time purchase statuses. The Flow from getAll
 * emits again whenever the table changes, and insert overwrites any row whose primary key is
 * already stored.
 */
package billing.status

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * The stored one-time product purchase statuses (implemented by OneTimePurchaseDaoImpl).
 */
@Dao
interface OneTimePurchaseDao {
    @Query("SELECT * FROM oneTimeProductPurchases")
    fun getAll(): Flow<List<OneTimeProductPurchaseStatus>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(oneTimeProductPurchases: List<OneTimeProductPurchaseStatus>)

    @Query("DELETE FROM oneTimeProductPurchases")
    suspend fun deleteAll()
}
