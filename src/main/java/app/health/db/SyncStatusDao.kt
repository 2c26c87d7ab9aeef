package app.health.db

import androidx.room.RoomDatabase
import androidx.room.util.performBlocking

/**
 * The time of the last sync that fetched new activity data, kept as a single row of SyncStatus in
 * the app's Room database (the table is made on first use).
 */
class SyncStatusDao(private val database: RoomDatabase) {
    fun updateSyncTime(time: Long) {
        performBlocking(database, false, true) { _connection ->
            _connection.prepare("CREATE TABLE IF NOT EXISTS `SyncStatus` (`id` INTEGER NOT NULL, `syncTime` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                .use { it.step() }
            _connection.prepare("INSERT OR REPLACE INTO `SyncStatus` (`id`,`syncTime`) VALUES (1,?)").use {
                it.bindLong(1, time)
                it.step()
            }
        }
    }
}
