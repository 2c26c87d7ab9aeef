/*
 * Stores and queries step-count records in the StepRecord table through Room's blocking API. Each
 * public method wraps one SQL statement in a performBlocking lambda: writes run on a writable
 * connection inside a transaction, while getRange runs read-only without one. Companion helpers
 * prepare the statement, bind the Long bounds in order, step and close in finally. Inserts go
 * through StepRecordInsertAdapter, and the range methods select records by containment within the
 * bounds, not by overlap.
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

/**
 * OR REPLACE: a record that conflicts with a table constraint replaces the existing row instead of
 * failing.
 */
private class StepRecordInsertAdapter : EntityInsertAdapter<StepRecord>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `StepRecord` (`startTime`,`endTime`,`stepCount`,`id`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: StepRecord) {
        statement.bindLong(1, entity.startTime)
        statement.bindLong(2, entity.endTime)
        statement.bindLong(3, entity.stepCount.toLong())
        val id: String? = entity.id
        // id is nullable, so null and non-null ids go through separate binding calls at
        // position 4.
        if (id == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, id)
        }
    }
}

/**
 * Identifies rows by startTime and endTime together, not by id.
 */
private class StepRecordDeleteAdapter : EntityDeleteOrUpdateAdapter<StepRecord>() {
    protected override fun createQuery(): String =
        "DELETE FROM `StepRecord` WHERE `startTime` = ? AND `endTime` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: StepRecord) {
        statement.bindLong(1, entity.startTime)
        statement.bindLong(2, entity.endTime)
    }
}

internal class StepRecordDao_Impl(db: RoomDatabase) : RangeDao {
    private val __db: RoomDatabase
    private val insertAdapter: EntityInsertAdapter<StepRecord>
    private val deleteAdapter: EntityDeleteOrUpdateAdapter<StepRecord>

    init {
        this.__db = db
        this.insertAdapter = StepRecordInsertAdapter()
        this.deleteAdapter = StepRecordDeleteAdapter()
    }

    /**
     * The vararg arrives as an array and is written within one transaction; a call with no records
     * writes nothing.
     */
    public override fun insertAll(vararg stepRecord: StepRecord) {
        performBlocking(this.__db, false, true, object : (SQLiteConnection) -> Unit {
            public override operator fun invoke(_connection: SQLiteConnection) {
                StepRecordDao_Impl.insertAllOnConnection(this@StepRecordDao_Impl, stepRecord, _connection)
            }
        })
    }

    /**
     * Deletes only records lying wholly inside the bounds, both inclusive. Example: with 100 and
     * 200, a record from 100 to 200 is removed, but one from 150 to 250 stays.
     */
    public override fun deleteRange(startTime: Long, endTime: Long) {
        performBlocking(this.__db, false, true, object : (SQLiteConnection) -> Unit {
            public override operator fun invoke(_connection: SQLiteConnection) {
                StepRecordDao_Impl.executeWithTwoLongs(
                    "Delete from StepRecord WHERE startTime >= ? AND endTime <= ?",
                    startTime,
                    endTime,
                    _connection
                )
            }
        })
    }

    /**
     * Removes every record whose startTime is strictly below timestamp: with 1000, a record
     * starting at 999 is removed and one starting at 1000 stays.
     */
    public override fun deleteById(timestamp: Long) {
        performBlocking(this.__db, false, true, object : (SQLiteConnection) -> Unit {
            public override operator fun invoke(_connection: SQLiteConnection) {
                StepRecordDao_Impl.executeSingleLong(
                    "Delete from StepRecord WHERE startTime < ?",
                    timestamp,
                    _connection
                )
            }
        })
    }

    /**
     * Uses the same inclusive containment test as deleteRange, so a record crossing either bound
     * is left out; the untyped performBlocking result is cast to the list type.
     */
    public override fun getRange(startTime: Long, endTime: Long): List<StepRecord> {
        val result: List<StepRecord> = performBlocking(this.__db, true, false, object : (SQLiteConnection) -> List<StepRecord> {
            public override operator fun invoke(_connection: SQLiteConnection): List<StepRecord> {
                return StepRecordDao_Impl.queryRange(
                    "Select * from StepRecord WHERE startTime >= ? AND endTime <= ?",
                    startTime,
                    endTime,
                    _connection
                )
            }
        }) as List<StepRecord>
        return result
    }

    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> {
            return emptyList()
        }

        private fun queryRange(
            sql: String,
            startTime: Long,
            endTime: Long,
            _connection: SQLiteConnection
        ): List<StepRecord> {
            val statement: SQLiteStatement = _connection.prepare(sql)
            try {
                statement.bindLong(1, startTime)
                statement.bindLong(2, endTime)
                // Columns are located by name, so the SELECT * column order doesn't matter; a
                // missing column throws before any row is read.
                val _cursorIndexOfStartTime: Int = getColumnIndexOrThrow(statement, "startTime")
                val _cursorIndexOfEndTime: Int = getColumnIndexOrThrow(statement, "endTime")
                val _cursorIndexOfStepCount: Int = getColumnIndexOrThrow(statement, "stepCount")
                val _cursorIndexOfRecordId: Int = getColumnIndexOrThrow(statement, "id")
                val _result: ArrayList<StepRecord> = ArrayList<StepRecord>()
                while (statement.step()) {
                    val _tmpStartTime: Long = statement.getLong(_cursorIndexOfStartTime)
                    val _tmpEndTime: Long = statement.getLong(_cursorIndexOfEndTime)
                    // toInt keeps only the low 32 bits of the stored value.
                    val _tmpStepCount: Int = statement.getLong(_cursorIndexOfStepCount).toInt()
                    val _tmpRecordId: String?
                    if (statement.isNull(_cursorIndexOfRecordId)) {
                        _tmpRecordId = null
                    } else {
                        _tmpRecordId = statement.getText(_cursorIndexOfRecordId)
                    }
                    val _item = StepRecord(_tmpStartTime, _tmpEndTime, _tmpStepCount, _tmpRecordId)
                    _result.add(_item)
                }
                return _result
            } finally {
                statement.close()
            }
        }

        private fun executeWithTwoLongs(
            sql: String,
            first: Long,
            second: Long,
            _connection: SQLiteConnection
        ) {
            // Binds the two bounds in order, steps once and closes even if step throws.
            val statement: SQLiteStatement = _connection.prepare(sql)
            try {
                statement.bindLong(1, first)
                statement.bindLong(2, second)
                statement.step()
            } finally {
                statement.close()
            }
        }

        private fun executeSingleLong(
            sql: String,
            value: Long,
            _connection: SQLiteConnection
        ) {
            val statement: SQLiteStatement = _connection.prepare(sql)
            try {
                statement.bindLong(1, value)
                statement.step()
            } finally {
                statement.close()
            }
        }

        private fun insertAllOnConnection(
            dao: StepRecordDao_Impl,
            stepRecords: Array<out StepRecord>,
            _connection: SQLiteConnection
        ) {
            // The adapter binds and steps each record in turn on this connection.
            dao.insertAdapter.insert(_connection, stepRecords)
        }
    }
}
