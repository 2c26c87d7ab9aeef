package app.health.db

import a5.g_2
import androidx.collection.ArrayMap
import androidx.room.RoomDatabase
import f5.l_2
import j5.b_2
import j5.e_2

private class ActivityIdInsertAdapter : g_2<ActivityIDData>() {
    /**
     * INSERT OR ABORT makes a conflicting activityID fail the statement instead of being replaced
     * or skipped.
     */
    protected override fun b(): String =
        "INSERT OR ABORT INTO `ActivityIDData` (`activityID`) VALUES (?)"

    protected override fun a(statement: e_2, entity: ActivityIDData) {
        statement.T(1, entity.activityID)
    }
}

private class ActivityIdDeleteAdapter : a5.e_2<ActivityIDData>() {
    protected override fun b(): String =
        "DELETE FROM `ActivityIDData` WHERE `activityID` = ?"

    protected override fun a(statement: e_2, entity: ActivityIDData) {
        statement.T(1, entity.activityID)
    }
}

internal class ActivityIdDao_Impl(db: RoomDatabase) : ActivityIdDao {
    private val __db: RoomDatabase
    private val insertAdapter: g_2<ActivityIDData>
    private val deleteAdapter: a5.e_2<ActivityIDData>

    init {
        this.__db = db
        this.insertAdapter = ActivityIdInsertAdapter()
        this.deleteAdapter = ActivityIdDeleteAdapter()
    }

    public override fun insert(activityID: String) {
        f5.b_2.e(this.__db, false, true, object : (b_2) -> Unit {
            public override operator fun invoke(_connection: b_2) {
                ActivityIdDao_Impl.executeWithStringArg(
                    "DELETE FROM ActivityIDData WHERE activityID = ?",
                    activityID,
                    _connection
                )
            }
        })
    }

    /**
     * Goes through the OR ABORT insert adapter, so a conflicting row makes this call fail.
     */
    public override fun addListener(activityIDData: ActivityIDData) {
        f5.b_2.e(this.__db, false, true, object : (b_2) -> Unit {
            public override operator fun invoke(_connection: b_2) {
                ActivityIdDao_Impl.insertActivityIdData(
                    this@ActivityIdDao_Impl,
                    activityIDData,
                    _connection
                )
            }
        })
    }

    /**
     * Pairs each matching ActivityIDData row with the RouteData rows whose ownerIdentifier equals
     * its activityID.
     */
    public override fun getByName(activityID: String): List<ActivityWithRouteData> {
        val result: List<ActivityWithRouteData> = f5.b_2.e(this.__db, true, true, object : (b_2) -> List<ActivityWithRouteData> {
            public override operator fun invoke(_connection: b_2): List<ActivityWithRouteData> {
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

    /**
     * SELECT EXISTS yields one 0 or 1 column; any nonzero value counts as true.
     */
    public override fun exists(activityID: String): Boolean {
        val result: Any = f5.b_2.e(this.__db, true, false, object : (b_2) -> Boolean {
            public override operator fun invoke(_connection: b_2): Boolean {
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
     * Fills each list in map with RouteData whose ownerIdentifier equals the key; a key with no
     * routes keeps its empty list.
     */
    private fun loadRouteData(_connection: b_2, map: ArrayMap<String, ArrayList<RouteData>>) {
        var i: Int
        var _stmt: e_2
        val keys: MutableSet<String> = map.keys
        // With no keys there is nothing to look up, so no IN list is built.
        if (keys.isEmpty()) {
            return
        }
        val _tmpMap = map
        // SQLite's usual default limit on bound parameters is 999, so a larger map is handed to
        // f5.i_2.a whose callback re-enters this method; past this check one statement binds at
        // most 999 keys.
        if (_tmpMap.size > 999) {
            f5.i_2.a(_tmpMap, true, object : (ArrayMap<String, ArrayList<RouteData>>) -> Unit {
                public override operator fun invoke(_tmpMap: ArrayMap<String, ArrayList<RouteData>>) {
                    ActivityIdDao_Impl.loadRouteDataChunked(this@ActivityIdDao_Impl, _connection, _tmpMap)
                }
            })
            return
        }
        val _stringBuilder: StringBuilder = StringBuilder()
        // The positional reads 0 to 5 below depend on this column order; change both together.
        _stringBuilder.append("SELECT `id`,`ownerIdentifier`,`timestamp`,`latitude`,`longitude`,`altitude` FROM `RouteData` WHERE `ownerIdentifier` IN (")
        val _inputSize: Int = keys.size
        f5.p_2.a(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        _stmt = _connection.e1(_sql)
        // Parameters are numbered from 1, one per key in set iteration order.
        i = 1
        for (_item in keys) {
            _stmt.T(i, _item)
            i++
        }
        try {
            val _itemKeyIndex: Int = l_2.c(_stmt, "ownerIdentifier")
            // With no ownerIdentifier index every list is left as it was.
            if (_itemKeyIndex == -1) {
                return
            }
            while (_stmt.Z0()) {
                val _tmpKey: String = _stmt.Q0(_itemKeyIndex)
                val _tmpRelationCollection: ArrayList<RouteData>? = map.get(_tmpKey)
                // Rows whose owner is not a key in map are skipped.
                if (_tmpRelationCollection != null) {
                    // The id is narrowed from Long to Int.
                    val _tmpId: Int = _stmt.getLong(0).toInt()
                    val _tmpOwnerIdentifier: String = _stmt.Q0(1)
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
        public fun getEmptyList(): List<ActivityWithRouteData> {
            return emptyList()
        }

        private fun loadRouteDataChunked(
            dao: ActivityIdDao_Impl,
            _connection: b_2,
            _tmpMap: ArrayMap<String, ArrayList<RouteData>>
        ) {
            dao.loadRouteData(_connection, _tmpMap)
        }

        private fun existsForString(sql: String, activityID: String, _connection: b_2): Boolean {
            var _result: Boolean = false
            val statement: e_2 = _connection.e1(sql)
            try {
                statement.T(1, activityID)
                if (statement.Z0()) {
                    val tmp: Int = statement.getLong(0).toInt()
                    _result = if (tmp != 0) true else false
                }
                return _result
            } finally {
                statement.close()
            }
        }

        private fun executeWithStringArg(sql: String, activityID: String, _connection: b_2) {
            val statement: e_2 = _connection.e1(sql)
            try {
                statement.T(1, activityID)
                statement.Z0()
            } finally {
                statement.close()
            }
        }

        private fun insertActivityIdData(
            dao: ActivityIdDao_Impl,
            activityIDData: ActivityIDData,
            _connection: b_2
        ) {
            dao.insertAdapter.d(_connection, activityIDData)
        }

        /**
         * Reads the same statement twice: once to collect activityIDs, then after reset to build
         * results with their routes.
         */
        private fun queryActivitiesWithRoutes(
            sql: String,
            activityID: String,
            dao: ActivityIdDao_Impl,
            _connection: b_2
        ): List<ActivityWithRouteData> {
            val statement: e_2 = _connection.e1(sql)
            try {
                statement.T(1, activityID)
                val _cursorIndexOfActivityID: Int = l_2.d(statement, "activityID")
                val _collectionRoute: ArrayMap<String, ArrayList<RouteData>> = ArrayMap()
                while (statement.Z0()) {
                    val _tmpKey: String = statement.Q0(_cursorIndexOfActivityID)
                    // Repeated activityIDs share one list, so duplicate rows get the same route
                    // list object.
                    if (!_collectionRoute.containsKey(_tmpKey)) {
                        _collectionRoute.put(_tmpKey, ArrayList())
                    }
                }
                statement.reset()
                // Routes must be loaded before the second pass, which reads them back with
                // getValue.
                dao.loadRouteData(_connection, _collectionRoute)
                val _result: ArrayList<ActivityWithRouteData> = ArrayList<ActivityWithRouteData>()
                while (statement.Z0()) {
                    val _tmpActivity: ActivityIDData = ActivityIDData(statement.Q0(_cursorIndexOfActivityID))
                    // getValue throws for an absent key; every key read here was added in the
                    // first pass.
                    val _tmpRouteCollection: MutableList<RouteData> = _collectionRoute.getValue(statement.Q0(_cursorIndexOfActivityID))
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
