package app.health.db

import a5.g_2
import androidx.room.RoomDatabase
import f5.l_2
import j5.b_2
import j5.e_2

/**
 * INSERT OR REPLACE overwrites a row that conflicts on a unique key instead of failing; column
 * order in the SQL must match bind positions 1 to 4.
 */
private class StepRecordInsertAdapter : g_2<StepRecord>() {
    protected override fun b(): String =
        "INSERT OR REPLACE INTO `StepRecord` (`startTime`,`endTime`,`stepCount`,`id`) VALUES (?,?,?,?)"

    protected override fun a(statement: e_2, entity: StepRecord) {
        statement.e(1, entity.startTime)
        statement.e(2, entity.endTime)
        // Widened to Long for binding, so every Int count survives the round trip through
        // queryRange unchanged.
        statement.e(3, entity.stepCount.toLong())
        val id: String? = entity.recordId
        // recordId is nullable, so null and non-null ids go through separate binding calls at
        // position 4.
        if (id == null) {
            statement.g(4)
        } else {
            statement.T(4, id)
        }
    }
}

/**
 * Rows are matched by the startTime and endTime pair, not by id, so every row sharing both times
 * is deleted.
 */
private class StepRecordDeleteAdapter : a5.e_2<StepRecord>() {
    protected override fun b(): String =
        "DELETE FROM `StepRecord` WHERE `startTime` = ? AND `endTime` = ?"

    protected override fun a(statement: e_2, entity: StepRecord) {
        statement.e(1, entity.startTime)
        statement.e(2, entity.endTime)
    }
}

internal class StepRecordDao_Impl(db: RoomDatabase) : StepRecordDao {
    private val __db: RoomDatabase
    private val insertAdapter: g_2<StepRecord>
    private val deleteAdapter: a5.e_2<StepRecord>

    init {
        this.__db = db
        this.insertAdapter = StepRecordInsertAdapter()
        this.deleteAdapter = StepRecordDeleteAdapter()
    }

    public override fun insertAll(vararg stepRecord: StepRecord) {
        f5.b_2.e(this.__db, false, true, object : (b_2) -> Unit {
            public override operator fun invoke(_connection: b_2) {
                StepRecordDao_Impl.insertAllOnConnection(this@StepRecordDao_Impl, stepRecord, _connection)
            }
        })
    }

    /**
     * Only records lying wholly inside the bounds are removed, both ends inclusive; with 100 to
     * 200, a record 100 to 150 goes but 90 to 150 stays.
     */
    public override fun deleteRange(startTime: Long, endTime: Long) {
        f5.b_2.e(this.__db, false, true, object : (b_2) -> Unit {
            public override operator fun invoke(_connection: b_2) {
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
     * Removes every record starting strictly before timestamp; one starting exactly at timestamp
     * is kept.
     */
    public override fun deleteById(timestamp: Long) {
        f5.b_2.e(this.__db, false, true, object : (b_2) -> Unit {
            public override operator fun invoke(_connection: b_2) {
                StepRecordDao_Impl.executeSingleLong(
                    "Delete from StepRecord WHERE startTime < ?",
                    timestamp,
                    _connection
                )
            }
        })
    }

    /**
     * Uses the same containment rule as deleteRange, so a record crossing either bound is left
     * out; with no match the list is empty.
     */
    public override fun getRange(startTime: Long, endTime: Long): List<StepRecord> {
        val result: List<StepRecord> = f5.b_2.e(this.__db, true, false, object : (b_2) -> List<StepRecord> {
            public override operator fun invoke(_connection: b_2): List<StepRecord> {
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
        public fun getEmptyList(): List<StepRecord> {
            return emptyList()
        }

        private fun queryRange(
            sql: String,
            startTime: Long,
            endTime: Long,
            _connection: b_2
        ): List<StepRecord> {
            val statement: e_2 = _connection.e1(sql)
            try {
                statement.e(1, startTime)
                statement.e(2, endTime)
                val _cursorIndexOfStartTime: Int = l_2.d(statement, "startTime")
                val _cursorIndexOfEndTime: Int = l_2.d(statement, "endTime")
                val _cursorIndexOfStepCount: Int = l_2.d(statement, "stepCount")
                val _cursorIndexOfRecordId: Int = l_2.d(statement, "id")
                val _result: ArrayList<StepRecord> = ArrayList<StepRecord>()
                while (statement.Z0()) {
                    val _tmpStartTime: Long = statement.getLong(_cursorIndexOfStartTime)
                    val _tmpEndTime: Long = statement.getLong(_cursorIndexOfEndTime)
                    // Read as Long and narrowed with toInt, so a stored value outside the Int
                    // range wraps.
                    val _tmpStepCount: Int = statement.getLong(_cursorIndexOfStepCount).toInt()
                    val _tmpRecordId: String?
                    if (statement.isNull(_cursorIndexOfRecordId)) {
                        _tmpRecordId = null
                    } else {
                        _tmpRecordId = statement.Q0(_cursorIndexOfRecordId)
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
            _connection: b_2
        ) {
            val statement: e_2 = _connection.e1(sql)
            try {
                statement.e(1, first)
                statement.e(2, second)
                statement.Z0()
            } finally {
                statement.close()
            }
        }

        private fun executeSingleLong(
            sql: String,
            value: Long,
            _connection: b_2
        ) {
            val statement: e_2 = _connection.e1(sql)
            try {
                statement.e(1, value)
                statement.Z0()
            } finally {
                statement.close()
            }
        }

        private fun insertAllOnConnection(
            dao: StepRecordDao_Impl,
            stepRecords: Array<out StepRecord>,
            _connection: b_2
        ) {
            dao.insertAdapter.e(_connection, stepRecords)
        }
    }
}
