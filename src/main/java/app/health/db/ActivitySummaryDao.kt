/*
 * Reads and writes ActivitySummary rows through Room's SQLite connection API and implements
 * SessionStore. Each public method passes a block to performBlocking, which supplies the
 * connection. Writes ask for a writable connection inside a transaction, and reads ask for a
 * read-only connection without one. Inserts and deletes go through the two adapter fields, which
 * the companion helpers reach through the DAO instance they receive. Queries prepare their own
 * statements and close them in finally blocks. Delete and existence checks match rows by startTime
 * alone.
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

class ActivitySummaryDao(
    private val database: RoomDatabase,
) : SessionStore {
    /**
     * The insert adapter writes the columns in the order listed in the INSERT. nullif turns a
     * bound startTime of 0 into NULL, so a summary built with startTime 0 is stored with NULL in
     * that column. OR ABORT makes a constraint conflict fail the statement instead of replacing
     * the stored row.
     */
    private val insertAdapter: EntityInsertAdapter<ActivitySummary> =
        object : EntityInsertAdapter<ActivitySummary>() {
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `ActivitySummary` (`startTime`,`endTime`,`activityID`,`activeTime`,`sport`,`subSport`,`hcExerciseType`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

            // Parameter indexes 1 to 7 follow the column list in createQuery, so reordering one
            // requires reordering the other.
            protected override fun bind(statement: SQLiteStatement, entity: ActivitySummary) {
                statement.bindLong(1, entity.startTime)
                statement.bindLong(2, entity.endTime)
                val _tmpActivityID: String? = entity.activityID
                // A null activityID is bound as SQL NULL, and queryAll's isNull check turns it
                // back into null.
                if (_tmpActivityID == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, _tmpActivityID)
                }
                statement.bindLong(4, entity.activeTime)
                // sport and subSport are widened to Long for binding. queryAll narrows them back
                // to Short, so values written from a Short read back unchanged.
                statement.bindLong(5, entity.sport.toLong())
                statement.bindLong(6, entity.subSport.toLong())
                statement.bindLong(7, entity.hcExerciseType.toLong())
            }
        }

    /**
     * The delete adapter matches on startTime only, so every row with the entity's startTime is
     * removed, whatever its other fields hold.
     */
    private val deleteAdapter: EntityDeleteOrUpdateAdapter<ActivitySummary> =
        object : EntityDeleteOrUpdateAdapter<ActivitySummary>() {
            protected override fun createQuery(): String =
                "DELETE FROM `ActivitySummary` WHERE `startTime` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: ActivitySummary) {
                statement.bindLong(1, entity.startTime)
            }
        }

    /**
     * The flags false and true ask for a writable connection and a transaction around the single
     * insert.
     */
    public override fun insert(activitySummary: ActivitySummary) {
        performBlocking(
            database, false, true,
            object : Function1<SQLiteConnection, Unit> {
                override fun invoke(_connection: SQLiteConnection) {
                    insertSummary(this@ActivitySummaryDao, activitySummary, _connection)
                }
            },
        )
    }

    /**
     * Returns an empty list when the table has no rows. No ORDER BY is given, so the row order is
     * whatever SQLite produces.
     */
    public override fun getAll(): List<ActivitySummary> = performBlocking(
        database, true, false,
        object : Function1<SQLiteConnection, List<ActivitySummary>> {
            override fun invoke(_connection: SQLiteConnection): List<ActivitySummary> =
                queryAll("SELECT * FROM ActivitySummary", _connection)
        },
    )

    /**
     * SELECT EXISTS yields 1 or 0 for the given startTime, and queryExists maps that to true or
     * false.
     */
    public override fun exists(startTime: Long): Boolean = performBlocking(
        database, true, false,
        object : Function1<SQLiteConnection, Boolean> {
            override fun invoke(_connection: SQLiteConnection): Boolean {
                val _result: Boolean =
                    queryExists("SELECT EXISTS(SELECT * FROM ActivitySummary WHERE startTime = ?)", startTime, _connection)
                return _result
            }
        },
    )

    public override fun delete(activitySummary: ActivitySummary) {
        performBlocking(
            database, false, true,
            object : Function1<SQLiteConnection, Unit> {
                override fun invoke(_connection: SQLiteConnection) {
                    deleteSummary(this@ActivitySummaryDao, activitySummary, _connection)
                }
            },
        )
    }

    companion object {
        /**
         * The companion helpers take the DAO as a parameter because the adapters are private
         * instance fields.
         */
        private fun insertSummary(dao: ActivitySummaryDao, activitySummary: ActivitySummary, _connection: SQLiteConnection) {
            dao.insertAdapter.insert(_connection, activitySummary)
        }

        private fun deleteSummary(dao: ActivitySummaryDao, activitySummary: ActivitySummary, _connection: SQLiteConnection) {
            dao.deleteAdapter.handle(_connection, activitySummary)
        }

        /**
         * Column positions are looked up by name, so the order of the SELECT * columns doesn't
         * matter. getColumnIndexOrThrow fails if a required column is absent.
         */
        private fun queryAll(_sql: String, _connection: SQLiteConnection): List<ActivitySummary> {
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
                val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
                val _columnIndexOfActivityID: Int = getColumnIndexOrThrow(_stmt, "activityID")
                val _columnIndexOfActiveTime: Int = getColumnIndexOrThrow(_stmt, "activeTime")
                val _columnIndexOfSport: Int = getColumnIndexOrThrow(_stmt, "sport")
                val _columnIndexOfSubSport: Int = getColumnIndexOrThrow(_stmt, "subSport")
                val _columnIndexOfHcExerciseType: Int = getColumnIndexOrThrow(_stmt, "hcExerciseType")
                val _result: MutableList<ActivitySummary> = mutableListOf<ActivitySummary>()
                while (_stmt.step()) {
                    val _item: ActivitySummary
                    val _tmpStartTime: Long
                    _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
                    val _tmpEndTime: Long
                    _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
                    val _tmpActivityID: String?
                    if (_stmt.isNull(_columnIndexOfActivityID)) {
                        _tmpActivityID = null
                    } else {
                        _tmpActivityID = _stmt.getText(_columnIndexOfActivityID)
                    }
                    val _tmpActiveTime: Long
                    _tmpActiveTime = _stmt.getLong(_columnIndexOfActiveTime)
                    val _tmpSport: Short
                    val _tmp: Int
                    // Narrowing from Long to Int and then to Short keeps only the low 16 bits. For
                    // example, a stored 70000 would be read as 4464.
                    _tmp = _stmt.getLong(_columnIndexOfSport).toInt()
                    _tmpSport = _tmp.toShort()
                    val _tmpSubSport: Short
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSubSport).toInt()
                    _tmpSubSport = _tmp_1.toShort()
                    val _tmpHcExerciseType: Int
                    _tmpHcExerciseType = _stmt.getLong(_columnIndexOfHcExerciseType).toInt()
                    _item =
                        ActivitySummary(
                            _tmpStartTime,
                            _tmpEndTime,
                            _tmpActivityID,
                            _tmpActiveTime,
                            _tmpSport,
                            _tmpSubSport,
                            _tmpHcExerciseType
                        )
                    _result.add(_item)
                }
                return _result
            } finally {
                // Closing in finally releases the statement even when a column lookup or a read
                // throws.
                _stmt.close()
            }
        }

        private fun queryExists(
            _sql: String,
            startTime: Long,
            _connection: SQLiteConnection,
        ): Boolean {
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, startTime)
                val _result: Boolean
                // If the statement yields no row at all, the result falls back to false.
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp != 0
                } else {
                    _result = false
                }
                return _result
            } finally {
                _stmt.close()
            }
        }

        /**
         * Reports no type-converter classes for this DAO.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
