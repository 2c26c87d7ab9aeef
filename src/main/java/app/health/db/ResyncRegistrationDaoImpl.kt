/*
 * Records and fetches ResyncRegistration pairs of dayStartTime and dayResyncDone in a Room table.
 * register inserts one row inside a write transaction with INSERT OR ABORT, so a row that
 * conflicts on a key or unique constraint throws instead of replacing the stored one. getForId
 * reads, read-only, every row for one dayStartTime.
 */
package app.health.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

class ResyncRegistrationDaoImpl(private val database: RoomDatabase) : ListenerStore {
    private val insertAdapter: EntityInsertAdapter<ResyncRegistration> = ResyncRegistrationInsertAdapter()

    /**
     * Matches dayStartTime exactly and returns all such rows, possibly several with different
     * dayResyncDone, or an empty list when none exist.
     */
    override fun getForId(dayStartTime: Long): List<ResyncRegistration> {
        val _sql: String = "Select * from ResyncRegistration WHERE dayStartTime = ?"
        return performBlocking(database, true, false) { _connection ->
            val _stmt = _connection.prepare(_sql)
            try {
                var _argIndex = 1
                _stmt.bindLong(_argIndex, dayStartTime)
                // Indexes are looked up by name after binding, so the column order of SELECT *
                // does not matter.
                val _columnIndexOfDayStartTime = getColumnIndexOrThrow(_stmt, "dayStartTime")
                val _columnIndexOfDayResyncDone = getColumnIndexOrThrow(_stmt, "dayResyncDone")
                val _result: MutableList<ResyncRegistration> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ResyncRegistration
                    val _tmpDayStartTime: Long
                    _tmpDayStartTime = _stmt.getLong(_columnIndexOfDayStartTime)
                    val _tmpDayResyncDone: Long
                    _tmpDayResyncDone = _stmt.getLong(_columnIndexOfDayResyncDone)
                    _item = ResyncRegistration(_tmpDayStartTime, _tmpDayResyncDone)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }
    override fun register(resyncDay: ResyncRegistration) {
        performBlocking(database, false, true) { _connection ->
            insertAdapter.insert(_connection, resyncDay)
        }
    }
    private class ResyncRegistrationInsertAdapter() : EntityInsertAdapter<ResyncRegistration>() {
        override fun createQuery(): String =
            "INSERT OR ABORT INTO `ResyncRegistration` (`dayStartTime`,`dayResyncDone`) VALUES (?,?)"

        /**
         * Positions 1 and 2 follow the column list in createQuery.
         */
        override fun bind(statement: SQLiteStatement, entity: ResyncRegistration) {
            statement.bindLong(1, entity.dayStartTime)
            statement.bindLong(2, entity.dayResyncDone)
        }
    }

    companion object {
        /**
         * This is empty because both columns are Long.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
