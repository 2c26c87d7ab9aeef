/*
 * Reads and writes ActivityRegistration rows through a Room database, and each method opens its
 * own blocking scope with performBlocking. Writes run as non-read-only inside a transaction, while
 * reads run read-only without one. The insert adapter binds an entity into a prepared INSERT, and
 * the read path maps result columns back into ActivityRegistration by name. Only the database and
 * the adapter instances are shared between calls, so the methods may be called in any order.
 */
package app.health.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

class ActivityRegistrationDaoImpl(private val database: RoomDatabase) : ItemStore {
    /**
     * Binds startTime, endTime and activityID to positions 1 to 3 of an INSERT OR REPLACE, so a
     * row that conflicts on a key or unique constraint replaces the stored row instead of failing.
     */
    private val insertAdapter: EntityInsertAdapter<ActivityRegistration> = ActivityInsertAdapter()
    private val deleteAdapter: EntityDeleteOrUpdateAdapter<ActivityRegistration> = ActivityDeleteAdapter()
    private val updateAdapter: EntityDeleteOrUpdateAdapter<ActivityRegistration> = ActivityUpdateAdapter()

    /**
     * All given entities are written in one transaction scope, and an empty vararg writes nothing.
     */
    override fun insert(vararg activityRegistration: ActivityRegistration) {
        performBlocking(database, false, true) { _connection ->
            insertAdapter.insert(_connection, activityRegistration)
        }
    }
    /**
     * Returns every row in a new list, in the order SQLite yields them because the query has no
     * ORDER BY, and an empty table gives an empty list.
     */
    override val all: List<ActivityRegistration> get() {
        val _sql: String = "SELECT * FROM ActivityRegistration"
        return performBlocking(database, true, false) { _connection ->
            val _stmt = _connection.prepare(_sql)
            try {
                // Indexes are resolved by name once before the loop, so the column order of SELECT
                // * does not matter, and a missing column throws before any row is read.
                val _columnIndexOfStartTime = getColumnIndexOrThrow(_stmt, "startTime")
                val _columnIndexOfEndTime = getColumnIndexOrThrow(_stmt, "endTime")
                val _columnIndexOfActivityID = getColumnIndexOrThrow(_stmt, "activityID")
                val _result: MutableList<ActivityRegistration> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ActivityRegistration
                    val _tmpStartTime: Long
                    _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
                    val _tmpEndTime: Long?
                    if (_stmt.isNull(_columnIndexOfEndTime)) {
                        _tmpEndTime = null
                    } else {
                        _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
                    }
                    val _tmpActivityID: String
                    _tmpActivityID = _stmt.getText(_columnIndexOfActivityID)
                    _item = ActivityRegistration(_tmpStartTime, _tmpEndTime, _tmpActivityID)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing in finally releases the statement even when reading a row throws.
                _stmt.close()
            }
        }
    }
    /**
     * SELECT EXISTS yields one row holding 0 or 1, and the nonzero test maps a match to true, so
     * the false branch is only a fallback.
     */
    override fun exists(id: String): Boolean {
        val _sql: String = "SELECT EXISTS(SELECT * FROM ActivityRegistration WHERE activityID = ?)"
        return performBlocking(database, true, false) { _connection ->
            val _stmt = _connection.prepare(_sql)
            try {
                var _argIndex = 1
                _stmt.bindText(_argIndex, id)
                val _result: Boolean
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp != 0
                } else {
                    _result = false
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }
    /**
     * Removes every row whose startTime is strictly less than the argument. With 1000, rows at 999
     * and earlier go and a row at 1000 stays.
     */
    override fun deleteById(startTime: Long) {
        performBlocking(database, false, true) { _connection ->
            val _sql: String = "Delete from ActivityRegistration WHERE startTime < ?"
            val _stmt = _connection.prepare(_sql)
            try {
                var _argIndex = 1
                _stmt.bindLong(_argIndex, startTime)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }
    private class ActivityInsertAdapter() : EntityInsertAdapter<ActivityRegistration>() {
        override fun createQuery(): String =
            "INSERT OR REPLACE INTO `ActivityRegistration` (`startTime`,`endTime`,`activityID`) VALUES (?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: ActivityRegistration) {
            statement.bindLong(1, entity.startTime)
            val _tmpEndTime: Long? = entity.endTime
            if (_tmpEndTime == null) {
                statement.bindNull(2)
            } else {
                statement.bindLong(2, _tmpEndTime)
            }
            statement.bindText(3, entity.activityID)
        }
    }

    private class ActivityDeleteAdapter() : EntityDeleteOrUpdateAdapter<ActivityRegistration>() {
        override fun createQuery(): String =
            "DELETE FROM `ActivityRegistration` WHERE `activityID` = ?"

        override fun bind(statement: SQLiteStatement, entity: ActivityRegistration) {
            statement.bindText(1, entity.activityID)
        }
    }

    /**
     * UPDATE OR ABORT fails on a constraint conflict. Because activityID is bound both as the new
     * value and in the WHERE clause, only the row that already has the entity's activityID
     * changes.
     */
    private class ActivityUpdateAdapter() : EntityDeleteOrUpdateAdapter<ActivityRegistration>() {
        override fun createQuery(): String =
            "UPDATE OR ABORT `ActivityRegistration` SET `startTime` = ?,`endTime` = ?,`activityID` = ? WHERE `activityID` = ?"

        override fun bind(statement: SQLiteStatement, entity: ActivityRegistration) {
            statement.bindLong(1, entity.startTime)
            val _tmpEndTime: Long? = entity.endTime
            if (_tmpEndTime == null) {
                statement.bindNull(2)
            } else {
                statement.bindLong(2, _tmpEndTime)
            }
            statement.bindText(3, entity.activityID)
            statement.bindText(4, entity.activityID)
        }
    }

    companion object {
        /**
         * This is empty because every column maps directly to a Long, a nullable Long or a String.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
