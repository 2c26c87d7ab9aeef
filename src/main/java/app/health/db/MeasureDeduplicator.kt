/*
 * Keeps WeightDataRecord body measurement rows in a Room table, with bulk insert, full read, a
 * count and a delete over a closed time range. insertAll uses INSERT OR REPLACE, so a record that
 * conflicts with a stored key overwrites that row rather than adding a second one. Float fields
 * are widened to double when bound and narrowed back to Float when read, because SQLite holds them
 * as REAL. Writes run in a transaction, reads run read-only, and each call closes its own prepared
 * statement.
 */
package app.health.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

class MeasureDeduplicator(private val database: RoomDatabase) : CountedStore {
    private val insertAdapter: EntityInsertAdapter<WeightDataRecord> = WeightDataInsertAdapter()
    private val deleteAdapter: EntityDeleteOrUpdateAdapter<WeightDataRecord> = WeightDataDeleteAdapter()

    /**
     * The whole list is written in one transaction scope, and an empty list writes nothing.
     */
    override fun insertAll(weights: List<WeightDataRecord>) {
        performBlocking(database, false, true) { _connection ->
            insertAdapter.insert(_connection, weights)
        }
    }
    /**
     * Both bounds are inclusive. With startTime 100 and endTime 200, rows at time 100, 150 and 200
     * are removed, while rows at 99 and 201 stay. When startTime is greater than endTime, no row
     * matches.
     */
    override fun deleteRange(startTime: Long, endTime: Long) {
        performBlocking(database, false, true) { _connection ->
            val _sql: String = "Delete from WeightDataRecord WHERE time >= ? AND time <= ?"
            val _stmt = _connection.prepare(_sql)
            try {
                var _argIndex = 1
                _stmt.bindLong(_argIndex, startTime)
                _argIndex = 2
                _stmt.bindLong(_argIndex, endTime)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }
    /**
     * Returns every row, in the order SQLite yields them because no ORDER BY is given.
     */
    override fun getAll(): List<WeightDataRecord> {
        val _sql: String = "SELECT * FROM WeightDataRecord"
        return performBlocking(database, true, false) { _connection ->
            val _stmt = _connection.prepare(_sql)
            try {
                // Each index is resolved by name once before the loop, and a missing column throws
                // before any row is read.
                val _columnIndexOfTime = getColumnIndexOrThrow(_stmt, "time")
                val _columnIndexOfWeight = getColumnIndexOrThrow(_stmt, "weight")
                val _columnIndexOfHeight = getColumnIndexOrThrow(_stmt, "height")
                val _columnIndexOfBodyFatPercentage =
                    getColumnIndexOrThrow(_stmt, "bodyFatPercentage")
                val _columnIndexOfSkeletalMusclePerc =
                    getColumnIndexOrThrow(_stmt, "skeletalMusclePerc")
                val _columnIndexOfMuscleMassPerc = getColumnIndexOrThrow(_stmt, "muscleMassPerc")
                val _result: MutableList<WeightDataRecord> = mutableListOf()
                while (_stmt.step()) {
                    val _item: WeightDataRecord
                    val _tmpTime: Long
                    _tmpTime = _stmt.getLong(_columnIndexOfTime)
                    val _tmpWeight: Float
                    // weight is read without a NULL check, while the four optional fields below
                    // keep SQL NULL as null.
                    _tmpWeight = _stmt.getDouble(_columnIndexOfWeight).toFloat()
                    val _tmpHeight: Float?
                    if (_stmt.isNull(_columnIndexOfHeight)) {
                        _tmpHeight = null
                    } else {
                        // Reading with getDouble and then toFloat returns a value written from a
                        // Float unchanged, for example 72.5, because the Float to double round
                        // trip is exact.
                        _tmpHeight = _stmt.getDouble(_columnIndexOfHeight).toFloat()
                    }
                    val _tmpBodyFatPercentage: Float?
                    if (_stmt.isNull(_columnIndexOfBodyFatPercentage)) {
                        _tmpBodyFatPercentage = null
                    } else {
                        _tmpBodyFatPercentage = _stmt.getDouble(_columnIndexOfBodyFatPercentage).toFloat()
                    }
                    val _tmpSkeletalMusclePerc: Float?
                    if (_stmt.isNull(_columnIndexOfSkeletalMusclePerc)) {
                        _tmpSkeletalMusclePerc = null
                    } else {
                        _tmpSkeletalMusclePerc =
                            _stmt.getDouble(_columnIndexOfSkeletalMusclePerc).toFloat()
                    }
                    val _tmpMuscleMassPerc: Float?
                    if (_stmt.isNull(_columnIndexOfMuscleMassPerc)) {
                        _tmpMuscleMassPerc = null
                    } else {
                        _tmpMuscleMassPerc = _stmt.getDouble(_columnIndexOfMuscleMassPerc).toFloat()
                    }
                    _item = WeightDataRecord(
                        _tmpTime,
                        _tmpWeight,
                        _tmpHeight,
                        _tmpBodyFatPercentage,
                        _tmpSkeletalMusclePerc,
                        _tmpMuscleMassPerc
                    )
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing in finally releases the statement even if mapping a row throws.
                _stmt.close()
            }
        }
    }
    /**
     * COUNT(weight) counts only rows whose weight is not NULL. It always returns one row, so the
     * else branch is a fallback, and the Long result is narrowed to Int.
     */
    override fun getCount(): Int {
        val _sql: String = "SELECT COUNT(weight) FROM WeightDataRecord"
        return performBlocking(database, true, false) { _connection ->
            val _stmt = _connection.prepare(_sql)
            try {
                val _result: Int
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }
    private class WeightDataInsertAdapter() : EntityInsertAdapter<WeightDataRecord>() {
        override fun createQuery(): String =
            "INSERT OR REPLACE INTO `WeightDataRecord` (`time`,`weight`,`height`,`bodyFatPercentage`,`skeletalMusclePerc`,`muscleMassPerc`) VALUES (?,?,?,?,?,?)"

        /**
         * Binds six parameters in the column order of createQuery, and a null optional field is
         * bound as SQL NULL rather than as a number.
         */
        override fun bind(statement: SQLiteStatement, entity: WeightDataRecord) {
            statement.bindLong(1, entity.time)
            statement.bindDouble(2, entity.weight.toDouble())
            val _tmpHeight: Float? = entity.height
            if (_tmpHeight == null) {
                statement.bindNull(3)
            } else {
                statement.bindDouble(3, _tmpHeight.toDouble())
            }
            val _tmpBodyFatPercentage: Float? = entity.bodyFatPercentage
            if (_tmpBodyFatPercentage == null) {
                statement.bindNull(4)
            } else {
                statement.bindDouble(4, _tmpBodyFatPercentage.toDouble())
            }
            val _tmpSkeletalMusclePerc: Float? = entity.skeletalMusclePerc
            if (_tmpSkeletalMusclePerc == null) {
                statement.bindNull(5)
            } else {
                statement.bindDouble(5, _tmpSkeletalMusclePerc.toDouble())
            }
            val _tmpMuscleMassPerc: Float? = entity.muscleMassPerc
            if (_tmpMuscleMassPerc == null) {
                statement.bindNull(6)
            } else {
                statement.bindDouble(6, _tmpMuscleMassPerc.toDouble())
            }
        }
    }

    /**
     * Matches a row by time alone.
     */
    private class WeightDataDeleteAdapter() : EntityDeleteOrUpdateAdapter<WeightDataRecord>() {
        override fun createQuery(): String =
            "DELETE FROM `WeightDataRecord` WHERE `time` = ?"

        override fun bind(statement: SQLiteStatement, entity: WeightDataRecord) {
            statement.bindLong(1, entity.time)
        }
    }

    companion object {
        /**
         * This is empty because every column maps directly to a Long, a Float or a nullable Float.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
