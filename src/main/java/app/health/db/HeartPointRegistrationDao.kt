/*
 * Stores HeartPointRegistration rows (startTime, endTime, heartPoint) through Room's SQLite
 * connection API and implements TagStore. Writes run on a writable connection inside a transaction
 * through performBlocking, and the range read uses a read-only connection. Batch inserts go
 * through the insert adapter, which replaces conflicting rows. The delete and the range query
 * prepare their own statements, inline or in a companion helper, and close them in finally blocks.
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

class HeartPointRegistrationDao(
    private val database: RoomDatabase,
) : TagStore {
    /**
     * OR REPLACE means a row that conflicts with a stored one replaces it, so the batch does not
     * fail on that conflict.
     */
    private val insertAdapter: EntityInsertAdapter<HeartPointRegistration> =
        object : EntityInsertAdapter<HeartPointRegistration>() {
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `HeartPointRegistration` (`startTime`,`endTime`,`heartPoint`) VALUES (?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: HeartPointRegistration) {
                statement.bindLong(1, entity.startTime)
                statement.bindLong(2, entity.endTime)
                statement.bindLong(3, entity.heartPoint.toLong())
            }
        }

    /**
     * The delete adapter matches on both startTime and endTime, so a row is removed only when both
     * values equal the entity's.
     */
    private val deleteAdapter: EntityDeleteOrUpdateAdapter<HeartPointRegistration> =
        object : EntityDeleteOrUpdateAdapter<HeartPointRegistration>() {
            protected override fun createQuery(): String =
                "DELETE FROM `HeartPointRegistration` WHERE `startTime` = ? AND `endTime` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: HeartPointRegistration) {
                statement.bindLong(1, entity.startTime)
                statement.bindLong(2, entity.endTime)
            }
        }

    /**
     * Every row in the list is inserted inside one transaction. An empty list writes nothing.
     */
    public override fun insertAll(hps: List<HeartPointRegistration>) {
        performBlocking(
            database, false, true,
            object : Function1<SQLiteConnection, Unit> {
                override fun invoke(_connection: SQLiteConnection) {
                    insertAll(this@HeartPointRegistrationDao, hps, _connection)
                }
            },
        )
    }

    /**
     * Removes every row whose startTime is strictly below the argument, not only one with an equal
     * value. For example, an argument of 1000 deletes a row starting at 999 but keeps one starting
     * at 1000.
     */
    public override fun deleteById(startTime: Long) {
        performBlocking(
            database, false, true,
            object : Function1<SQLiteConnection, Unit> {
                override fun invoke(_connection: SQLiteConnection) {
                    val _sql: String = "Delete from HeartPointRegistration WHERE startTime < ?"
                    val _stmt: SQLiteStatement = _connection.prepare(_sql)
                    try {
                        var _argIndex: Int = 1
                        _stmt.bindLong(_argIndex, startTime)
                        // A single step runs the DELETE, which returns no rows to read.
                        _stmt.step()
                    } finally {
                        _stmt.close()
                    }
                }
            },
        )
    }

    /**
     * Returns only rows that lie wholly inside the window. For a window of 100..200, a row
     * spanning 120..200 is returned, but a row spanning 90..150 is not, because its start comes
     * before the window.
     */
    public override fun getRange(startTime: Long, endTime: Long): List<HeartPointRegistration> =
        performBlocking(
            database, true, false,
            object : Function1<SQLiteConnection, List<HeartPointRegistration>> {
                override fun invoke(_connection: SQLiteConnection): List<HeartPointRegistration> =
                    queryInRange("Select * from HeartPointRegistration WHERE startTime >= ? AND endTime <= ?", startTime, endTime, _connection)
            },
        )

    companion object {
        private fun insertAll(dao: HeartPointRegistrationDao, hps: List<HeartPointRegistration>, _connection: SQLiteConnection) {
            dao.insertAdapter.insert(_connection, hps)
        }

        private fun queryInRange(
            _sql: String,
            startTime: Long,
            endTime: Long,
            _connection: SQLiteConnection,
        ): List<HeartPointRegistration> {
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Bind indexes follow the placeholder order in the SQL, with the window start at 1
                // and the window end at 2.
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, startTime)
                _argIndex = 2
                _stmt.bindLong(_argIndex, endTime)
                // Column positions are looked up by name after binding, and each lookup throws if
                // its column is absent.
                val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
                val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
                val _columnIndexOfHeartPoint: Int = getColumnIndexOrThrow(_stmt, "heartPoint")
                val _result: MutableList<HeartPointRegistration> = mutableListOf<HeartPointRegistration>()
                while (_stmt.step()) {
                    val _item: HeartPointRegistration
                    val _tmpStartTime: Long
                    _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
                    val _tmpEndTime: Long
                    _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
                    val _tmpHeartPoint: Int
                    // heartPoint is stored as an integer and narrowed from Long to Int.
                    _tmpHeartPoint = _stmt.getLong(_columnIndexOfHeartPoint).toInt()
                    _item = HeartPointRegistration(_tmpStartTime, _tmpEndTime, _tmpHeartPoint)
                    _result.add(_item)
                }
                return _result
            } finally {
                // Closing in finally releases the statement even when a read throws partway
                // through the rows.
                _stmt.close()
            }
        }

        // Reports no type-converter classes for this DAO.
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
