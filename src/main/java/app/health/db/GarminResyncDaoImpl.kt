/*
 * Stores and looks up GarminResyncRegistration rows, which are filtered by a day start time and a
 * data type string, through blocking Room calls. register writes one row with INSERT OR ABORT,
 * query reads back the matching rows, and clear empties the table. Writes run in a transaction and
 * reads run read-only. Each call prepares, uses and closes its own statement.
 */
package app.health.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

class GarminResyncDaoImpl(private val database: RoomDatabase) : TaskStore {
    private val insertAdapter: EntityInsertAdapter<GarminResyncRegistration> = GarminResyncInsertAdapter()
    private val deleteAdapter: EntityDeleteOrUpdateAdapter<GarminResyncRegistration> = GarminResyncDeleteAdapter()

    /**
     * Deletes every row, since there is no WHERE clause. On an empty table it changes nothing.
     */
    override fun clear() {
        performBlocking(database, false, true) { _connection ->
            val _sql: String = "DELETE FROM GarminResyncRegistration"
            val _stmt = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }
    /**
     * Both filters must match. The result can hold several rows, such as two with the same day and
     * type but different dayResyncDone, and it is empty when none match.
     */
    override fun query(dayStartTime: Long, dataType: String): List<GarminResyncRegistration> {
        val _sql: String = "Select * from GarminResyncRegistration WHERE dayStartTime = ? AND dataType = ?"
        return performBlocking(database, true, false) { _connection ->
            val _stmt = _connection.prepare(_sql)
            try {
                // Parameters are bound in the order of the placeholders, with dayStartTime at 1
                // and dataType at 2.
                var _argIndex = 1
                _stmt.bindLong(_argIndex, dayStartTime)
                _argIndex = 2
                _stmt.bindText(_argIndex, dataType)
                val _columnIndexOfDayStartTime = getColumnIndexOrThrow(_stmt, "dayStartTime")
                val _columnIndexOfDayResyncDone = getColumnIndexOrThrow(_stmt, "dayResyncDone")
                val _columnIndexOfDataType = getColumnIndexOrThrow(_stmt, "dataType")
                val _columnIndexOfUat = getColumnIndexOrThrow(_stmt, "uat")
                val _result: MutableList<GarminResyncRegistration> = mutableListOf()
                while (_stmt.step()) {
                    val _item: GarminResyncRegistration
                    val _tmpDayStartTime: Long
                    _tmpDayStartTime = _stmt.getLong(_columnIndexOfDayStartTime)
                    val _tmpDayResyncDone: Long
                    _tmpDayResyncDone = _stmt.getLong(_columnIndexOfDayResyncDone)
                    val _tmpDataType: String
                    _tmpDataType = _stmt.getText(_columnIndexOfDataType)
                    val _tmpUat: String
                    _tmpUat = _stmt.getText(_columnIndexOfUat)
                    _item =
                        GarminResyncRegistration(_tmpDayStartTime, _tmpDayResyncDone, _tmpDataType, _tmpUat)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }
    /**
     * With INSERT OR ABORT, a row that conflicts on a key or unique constraint throws instead of
     * replacing the stored one.
     */
    override fun register(garminResyncRegistration: GarminResyncRegistration) {
        performBlocking(database, false, true) { _connection ->
            insertAdapter.insert(_connection, garminResyncRegistration)
        }
    }
    private class GarminResyncInsertAdapter(
    ) : EntityInsertAdapter<GarminResyncRegistration>() {
        override fun createQuery(): String =
            "INSERT OR ABORT INTO `GarminResyncRegistration` (`dayStartTime`,`dayResyncDone`,`dataType`,`uat`) VALUES (?,?,?,?)"

        /**
         * Positions 1 to 4 follow the column list in createQuery, so reordering one means changing
         * the other.
         */
        override fun bind(
            statement: SQLiteStatement,
            entity: GarminResyncRegistration
        ) {
            statement.bindLong(1, entity.dayStartTime)
            statement.bindLong(2, entity.dayResyncDone)
            statement.bindText(3, entity.dataType)
            statement.bindText(4, entity.uat)
        }
    }

    /**
     * Identifies a row by dayStartTime, dayResyncDone and dataType together, and uat plays no part
     * in the match.
     */
    private class GarminResyncDeleteAdapter(
    ) : EntityDeleteOrUpdateAdapter<GarminResyncRegistration>() {
        override fun createQuery(): String =
            "DELETE FROM `GarminResyncRegistration` WHERE `dayStartTime` = ? AND `dayResyncDone` = ? AND `dataType` = ?"

        override fun bind(
            statement: SQLiteStatement,
            entity: GarminResyncRegistration
        ) {
            statement.bindLong(1, entity.dayStartTime)
            statement.bindLong(2, entity.dayResyncDone)
            statement.bindText(3, entity.dataType)
        }
    }

    companion object {
        /**
         * This is empty because every column is a Long or a String.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
