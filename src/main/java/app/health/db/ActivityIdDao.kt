/*
 * Reads and writes the ActivityIDData table and loads each activity's RouteData rows through
 * Room's blocking connection API. Each public method passes a lambda to performBlocking, which
 * supplies a SQLiteConnection and chooses read-only or writable access, with or without a
 * transaction. The lambda calls a companion helper that prepares one statement, binds the activity
 * ID, steps it and closes it in finally. getLocations takes two stages: queryActivitiesWithRoutes
 * collects matching IDs into an ArrayMap of empty lists, loadRouteData fills those lists by
 * ownerIdentifier, and a second pass over the same statement pairs each row with its list.
 */
package app.health.db

import androidx.collection.ArrayMap
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Binds the single activityID column; OR ABORT makes a row that breaks a table constraint fail the
 * statement instead of replacing or skipping it.
 */
private class ActivityIdInsertAdapter : EntityInsertAdapter<ActivityIDData>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `ActivityIDData` (`activityID`) VALUES (?)"

    protected override fun bind(statement: SQLiteStatement, entity: ActivityIDData) {
        statement.bindText(1, entity.activityID)
    }
}

/**
 * Matches on activityID alone, so deleting an entity removes every row carrying that ID.
 */
private class ActivityIdDeleteAdapter : EntityDeleteOrUpdateAdapter<ActivityIDData>() {
    protected override fun createQuery(): String =
        "DELETE FROM `ActivityIDData` WHERE `activityID` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ActivityIDData) {
        statement.bindText(1, entity.activityID)
    }
}

internal class ActivityIdDao_Impl(db: RoomDatabase) : NoteDao {
    private val __db: RoomDatabase
    private val insertAdapter: EntityInsertAdapter<ActivityIDData>
    private val deleteAdapter: EntityDeleteOrUpdateAdapter<ActivityIDData>

    init {
        this.__db = db
        this.insertAdapter = ActivityIdInsertAdapter()
        this.deleteAdapter = ActivityIdDeleteAdapter()
    }

    /**
     * Runs a DELETE inside a writable transaction, removing every ActivityIDData row whose
     * activityID equals the argument; finding no matching row is not an error.
     */
    public override fun insert(activityID: String) {
        performBlocking(this.__db, false, true, object : (SQLiteConnection) -> Unit {
            public override operator fun invoke(_connection: SQLiteConnection) {
                ActivityIdDao_Impl.executeWithStringArg(
                    "DELETE FROM ActivityIDData WHERE activityID = ?",
                    activityID,
                    _connection
                )
            }
        })
    }

    /**
     * Writes the entity through insertAdapter on a writable, transactional connection.
     */
    public override fun addListener(activityIDData: ActivityIDData) {
        performBlocking(this.__db, false, true, object : (SQLiteConnection) -> Unit {
            public override operator fun invoke(_connection: SQLiteConnection) {
                ActivityIdDao_Impl.insertActivityIdData(
                    this@ActivityIdDao_Impl,
                    activityIDData,
                    _connection
                )
            }
        })
    }

    /**
     * Runs read-only but inside a transaction, because the activity rows and their routes are read
     * by two separate statements.
     */
    public override fun getLocations(activityID: String): List<ActivityWithRouteData> {
        val result: List<ActivityWithRouteData> = performBlocking(this.__db, true, true, object : (SQLiteConnection) -> List<ActivityWithRouteData> {
            public override operator fun invoke(_connection: SQLiteConnection): List<ActivityWithRouteData> {
                return ActivityIdDao_Impl.queryActivitiesWithRoutes(
                    "SELECT * FROM ActivityIDData WHERE activityID = ?",
                    activityID,
                    this@ActivityIdDao_Impl,
                    _connection
                )
            }
        }) as List<ActivityWithRouteData>
        return result
    }

    public override fun exists(activityID: String): Boolean {
        // Runs read-only without a transaction; performBlocking is typed Any here, so the result
        // is cast to Boolean.
        val result: Any = performBlocking(this.__db, true, false, object : (SQLiteConnection) -> Boolean {
            public override operator fun invoke(_connection: SQLiteConnection): Boolean {
                return ActivityIdDao_Impl.existsForString(
                    "SELECT EXISTS(SELECT * FROM ActivityIDData WHERE activityID = ?)",
                    activityID,
                    _connection
                )
            }
        })
        return result as Boolean
    }

    /**
     * Fills each list in map with the RouteData rows whose ownerIdentifier equals its key,
     * mutating the lists in place so callers read results from the map they passed; an empty map
     * returns before any statement is prepared.
     */
    private fun loadRouteData(_connection: SQLiteConnection, map: ArrayMap<String, ArrayList<RouteData>>) {
        var i: Int
        var _stmt: SQLiteStatement
        val keys: MutableSet<String> = map.keys
        if (keys.isEmpty()) {
            return
        }
        val _tmpMap = map
        // SQLite's usual default limit on bound parameters is 999, so a larger map is handed to
        // recursiveFetchArrayMap whose callback re-enters this method; past this check one
        // statement binds at most 999 keys.
        if (_tmpMap.size > 999) {
            recursiveFetchArrayMap(_tmpMap, true, object : (ArrayMap<String, ArrayList<RouteData>>) -> Unit {
                public override operator fun invoke(_tmpMap: ArrayMap<String, ArrayList<RouteData>>) {
                    // Each chunk comes back through loadRouteData at or under the limit, so it
                    // takes the single-statement path below.
                    ActivityIdDao_Impl.loadRouteDataChunked(this@ActivityIdDao_Impl, _connection, _tmpMap)
                }
            })
            return
        }
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("SELECT `id`,`ownerIdentifier`,`timestamp`,`latitude`,`longitude`,`altitude` FROM `RouteData` WHERE `ownerIdentifier` IN (")
        val _inputSize: Int = keys.size
        // Example: three keys give IN (?,?,?), bound below to positions 1 to 3 in the key set's
        // iteration order.
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        _stmt = _connection.prepare(_sql)
        i = 1
        for (_item in keys) {
            _stmt.bindText(i, _item)
            i++
        }
        try {
            val _itemKeyIndex: Int = getColumnIndex(_stmt, "ownerIdentifier")
            // With no ownerIdentifier column in the result the lists stay empty, and finally still
            // closes the statement.
            if (_itemKeyIndex == -1) {
                return
            }
            while (_stmt.step()) {
                val _tmpKey: String = _stmt.getText(_itemKeyIndex)
                // Finds the list to append to; a row whose owner has no key in map is skipped.
                val _tmpRelationCollection: ArrayList<RouteData>? = map.get(_tmpKey)
                if (_tmpRelationCollection != null) {
                    // Columns are read by position in SELECT-list order; id arrives as a Long and
                    // toInt keeps only its low 32 bits.
                    val _tmpId: Int = _stmt.getLong(0).toInt()
                    val _tmpOwnerIdentifier: String = _stmt.getText(1)
                    val _tmpTimestamp: Long = _stmt.getLong(2)
                    val _tmpLatitude: Double = _stmt.getDouble(3)
                    val _tmpLongitude: Double = _stmt.getDouble(4)
                    val _tmpAltitude: Double?
                    if (_stmt.isNull(5)) {
                        _tmpAltitude = null
                    } else {
                        _tmpAltitude = _stmt.getDouble(5)
                    }
                    val _item_1 = RouteData(_tmpId, _tmpOwnerIdentifier, _tmpTimestamp, _tmpLatitude, _tmpLongitude, _tmpAltitude)
                    _tmpRelationCollection.add(_item_1)
                }
            }
        } finally {
            _stmt.close()
        }
    }

    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> {
            return emptyList()
        }

        private fun loadRouteDataChunked(
            dao: ActivityIdDao_Impl,
            _connection: SQLiteConnection,
            _tmpMap: ArrayMap<String, ArrayList<RouteData>>
        ) {
            dao.loadRouteData(_connection, _tmpMap)
        }

        /**
         * SELECT EXISTS yields one row holding 0 or 1, so any non-zero value maps to true; if step
         * gives no row the initial false is returned.
         */
        private fun existsForString(sql: String, activityID: String, _connection: SQLiteConnection): Boolean {
            var _result: Boolean = false
            val statement: SQLiteStatement = _connection.prepare(sql)
            try {
                statement.bindText(1, activityID)
                if (statement.step()) {
                    val tmp: Int = statement.getLong(0).toInt()
                    _result = if (tmp != 0) true else false
                }
                return _result
            } finally {
                statement.close()
            }
        }

        /**
         * Binds the single ID parameter, steps once and closes; any result rows are ignored, which
         * suits the DELETE passed in by insert.
         */
        private fun executeWithStringArg(sql: String, activityID: String, _connection: SQLiteConnection) {
            val statement: SQLiteStatement = _connection.prepare(sql)
            try {
                statement.bindText(1, activityID)
                statement.step()
            } finally {
                statement.close()
            }
        }

        private fun insertActivityIdData(
            dao: ActivityIdDao_Impl,
            activityIDData: ActivityIDData,
            _connection: SQLiteConnection
        ) {
            dao.insertAdapter.insert(_connection, activityIDData)
        }

        private fun queryActivitiesWithRoutes(
            sql: String,
            activityID: String,
            dao: ActivityIdDao_Impl,
            _connection: SQLiteConnection
        ): List<ActivityWithRouteData> {
            val statement: SQLiteStatement = _connection.prepare(sql)
            try {
                statement.bindText(1, activityID)
                val _cursorIndexOfActivityID: Int = getColumnIndexOrThrow(statement, "activityID")
                // One entry per distinct activityID; the containsKey check makes a repeated ID
                // reuse its list rather than replace it.
                val _collectionRoute: ArrayMap<String, ArrayList<RouteData>> = ArrayMap()
                while (statement.step()) {
                    val _tmpKey: String = statement.getText(_cursorIndexOfActivityID)
                    if (!_collectionRoute.containsKey(_tmpKey)) {
                        _collectionRoute.put(_tmpKey, ArrayList())
                    }
                }
                // reset rewinds the same prepared statement without clearing its binding, so the
                // second loop re-reads the same rows.
                statement.reset()
                // Routes are loaded between the passes so the lookups below find filled lists.
                dao.loadRouteData(_connection, _collectionRoute)
                val _result: ArrayList<ActivityWithRouteData> = ArrayList<ActivityWithRouteData>()
                while (statement.step()) {
                    val _tmpActivity: ActivityIDData = ActivityIDData(statement.getText(_cursorIndexOfActivityID))
                    // getValue throws for an absent key, but every key read here was added in the
                    // first pass; two rows both with ID a would give two results sharing one list.
                    val _tmpRouteCollection: MutableList<RouteData> = _collectionRoute.getValue(statement.getText(_cursorIndexOfActivityID))
                    val _item = ActivityWithRouteData(_tmpActivity, _tmpRouteCollection)
                    _result.add(_item)
                }
                return _result
            } finally {
                statement.close()
            }
        }
    }
}
