/*
 * Implements EntryStore for StravaUpdate rows. insert and delete run their adapter on a writable
 * connection inside a transaction opened by performBlocking, while getAll reads on a read-only
 * connection. Inserts use INSERT OR REPLACE, and deletes match on activityID alone. Reading maps
 * the three columns by name into StravaUpdate objects, ordered by updateTime from lowest to
 * highest.
 */
package app.health.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

class StravaUpdateDao(private val database: RoomDatabase) : EntryStore {
    private val insertAdapter: EntityInsertAdapter<StravaUpdate> = StravaUpdateInsertAdapter()
    private val deleteAdapter: EntityDeleteOrUpdateAdapter<StravaUpdate> = StravaUpdateDeleteAdapter()
    override fun insert(vararg stravaUpdate: StravaUpdate) {
        performBlocking(database, false, true) { _connection: SQLiteConnection -> insertUploads(this, stravaUpdate, _connection) }
    }

    /**
     * An empty table gives an empty array. Because only updateTime is sorted, rows with equal
     * updateTime come back in no fixed order.
     */
    override fun getAll(): Array<StravaUpdate> {
        return performBlocking(database, true, false) { _connection: SQLiteConnection -> queryAllUploads("Select * FROM StravaUpdate ORDER BY updateTime ASC", _connection) }
    }

    /**
     * Each passed object removes every row with its activityID, whatever its updateTime or action.
     * An ID with no stored row is passed over without error.
     */
    override fun delete(vararg stravaUpdate: StravaUpdate) {
        performBlocking(database, false, true) { _connection: SQLiteConnection -> deleteUploads(this, stravaUpdate, _connection) }
    }

    companion object {
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
        private fun insertUploads(
            dao: StravaUpdateDao,
            stravaUpdate: Array<out StravaUpdate>,
            _connection: SQLiteConnection
        ) {
            dao.insertAdapter.insert(_connection, stravaUpdate)
        }

        private fun deleteUploads(
            dao: StravaUpdateDao,
            stravaUpdate: Array<out StravaUpdate>,
            _connection: SQLiteConnection
        ) {
            dao.deleteAdapter.handleMultiple(_connection, stravaUpdate)
        }

        private fun queryAllUploads(sql: String, _connection: SQLiteConnection): Array<StravaUpdate> {
            val _stmt: SQLiteStatement = _connection.prepare(sql)
            try {
                // Column positions are looked up by name once, before the loop. A missing column
                // throws before any row is read.
                val _columnIndexOfActivityID: Int =
                    getColumnIndexOrThrow(_stmt, "activityID")
                val _columnIndexOfUpdateTime: Int =
                    getColumnIndexOrThrow(_stmt, "updateTime")
                val _columnIndexOfAction: Int =
                    getColumnIndexOrThrow(_stmt, "action")
                val _result = mutableListOf<StravaUpdate>()
                while (_stmt.step()) {
                    val _item: StravaUpdate
                    val _tmpActivityID: String
                    _tmpActivityID = _stmt.getText(_columnIndexOfActivityID)
                    val _tmpUpdateTime: Long
                    // updateTime is kept as a full Long. action is narrowed with toInt, which
                    // keeps only the low 32 bits of the stored integer.
                    _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime)
                    val _tmpAction: Int
                    _tmpAction = _stmt.getLong(_columnIndexOfAction).toInt()
                    _item = StravaUpdate(_tmpActivityID, _tmpUpdateTime, _tmpAction)
                    _result.add(_item)
                }
                return _result.toTypedArray()
            } finally {
                _stmt.close()
            }
        }
    }
}
