package app.health.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SyncDirectionDestinationsDao {

    @Query("Select * from SyncDirectionDestinationsRef")
    fun listAll(): Array<SyncDirectionDestinations>

    /**
     * Returns an empty array when the direction has no destinations.
     */
    @Query("Select * from SyncDirectionDestinationsRef WHERE syncDirectionType = :syncDirectionType")
    fun getEntries(syncDirectionType: String): Array<SyncDirectionDestinations>

    @Delete
    fun removeAll(vararg obj: SyncDirectionDestinations)

    /**
     * REPLACE overwrites any existing row with the same key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveAll(vararg syncDirectionDestinationsRef: SyncDirectionDestinations)

    /**
     * Clears every destination of one direction.
     */
    @Query("DELETE FROM SyncDirectionDestinationsRef WHERE syncDirectionType = :syncDirectionType")
    fun remove(syncDirectionType: String)

    /**
     * Removes at most one row, matched on both direction and name.
     */
    @Query("DELETE FROM SyncDirectionDestinationsRef WHERE syncDirectionType = :syncDirectionType AND entityName = :syncDirectionDestination")
    fun removeEntry(syncDirectionType: String, syncDirectionDestination: String)

    /**
     * Null when no row matches.
     */
    @Query("Select * from SyncDirectionDestinationsRef WHERE syncDirectionType = :syncDirectionType AND entityName = :sourceName LIMIT 1")
    fun getEntry(
        syncDirectionType: String,
        sourceName: String
    ): SyncDirectionDestinations?

    @Query("DELETE FROM SyncDirectionDestinationsRef WHERE entityName = :destination")
    fun removeByDestination(destination: String)
}
