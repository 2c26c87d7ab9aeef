/*
 * Loads the sync directions of one type together with their destination DataEntity rows, joined
 * through the SyncDirectionDestinationsRef junction table, and implements PrefixStore. search runs
 * inside a read-only transaction, so the parent query and the relation query read the same data.
 * querySyncDirections steps the parent query once to collect the distinct syncDirectionType keys
 * into an ArrayMap of empty lists. fillRelationMap then fills those lists from the junction join.
 * Finally the statement is reset and stepped again to pair each SyncDirection with its list, so
 * the map is shared state that fillRelationMap must fill between the two passes.
 */
package app.health.db

import androidx.collection.ArrayMap
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import java.util.ArrayList
import kotlin.reflect.KClass

class SyncDirectionDao2(
    private val database: RoomDatabase,
) : PrefixStore {
    /**
     * For example, searching "x" when one SyncDirection row of type "x" is linked to two
     * DataEntity rows returns one SyncDirectionWithDestinations holding both entities. A type with
     * no row returns an empty list.
     */
    public override fun search(syncDirectionType: String): List<SyncDirectionWithDestinations> = performBlocking(
        database, true, true,
        object : Function1<SQLiteConnection, List<SyncDirectionWithDestinations>> {
            override fun invoke(_connection: SQLiteConnection): List<SyncDirectionWithDestinations> =
                querySyncDirections("SELECT * FROM SyncDirection WHERE syncDirectionType = ?", syncDirectionType, this@SyncDirectionDao2, _connection)
        },
    )

    /**
     * Appends to each list in _map every DataEntity linked to that list's key through the junction
     * table. It changes the lists in place and returns nothing, so callers read the results from
     * the map they passed in.
     */
    private fun fillRelationMap(
        _connection: SQLiteConnection,
        _map: ArrayMap<String, MutableList<DataEntity>>,
    ) {
        val _keySet: Set<String> = _map.keys
        // With no keys there is no IN list to build, so no query runs.
        if (_keySet.isEmpty()) {
            return
        }
        // Large key sets are fetched in batches
        if (_map.size > 999) {
            // A larger map is split into smaller ArrayMaps, and each part is filled by a recursive
            // call. This keeps every IN list within 999 bound parameters, the long-standing SQLite
            // default limit.
            recursiveFetchArrayMap(_map, true, fun(_tmpMap: ArrayMap<String, MutableList<DataEntity>>) {
                fillRelationMap(_connection, _tmpMap)
            },
            )
            return
        }
        val _stringBuilder: StringBuilder = StringBuilder()
        // The query selects the 15 DataEntity columns at indexes 0 to 14 and puts the junction's
        // syncDirectionType last, at index 15. That last column tells each row which map key it
        // belongs to.
        _stringBuilder.append("SELECT `DataEntity`.`entityName` AS `entityName`,`DataEntity`.`supportedStepMode` AS `supportedStepMode`,`DataEntity`.`supportedActivityMode` AS `supportedActivityMode`,`DataEntity`.`supportedActivityHRMode` AS `supportedActivityHRMode`,`DataEntity`.`supportedSleepHRMode` AS `supportedSleepHRMode`,`DataEntity`.`supportedSleepMode` AS `supportedSleepMode`,`DataEntity`.`supportedHeartRateMode` AS `supportedHeartRateMode`,`DataEntity`.`supportedWeightMode` AS `supportedWeightMode`,`DataEntity`.`supportedBloodPressureMode` AS `supportedBloodPressureMode`,`DataEntity`.`supportedBloodSugarMode` AS `supportedBloodSugarMode`,`DataEntity`.`supportedOxygenSaturationMode` AS `supportedOxygenSaturationMode`,`DataEntity`.`supportedWaterMode` AS `supportedWaterMode`,`DataEntity`.`supportedNutritionMode` AS `supportedNutritionMode`,`DataEntity`.`supportedRespirationMode` AS `supportedRespirationMode`,`DataEntity`.`supportedTemperatureMode` AS `supportedTemperatureMode`,_junction.`syncDirectionType` FROM `SyncDirectionDestinationsRef` AS _junction INNER JOIN `DataEntity` ON (_junction.`entityName` = `DataEntity`.`entityName`)")
        _stringBuilder.append(" WHERE _junction.`syncDirectionType` IN (")
        val _inputSize: Int = _keySet.size
        // Adds one placeholder per key, so three keys give IN (?,?,?).
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        // Keys are bound in key-set iteration order starting at index 1, one per placeholder, so
        // the count always matches _inputSize.
        for (_item: String in _keySet) {
            _stmt.bindText(_argIndex, _item)
            _argIndex++
        }
        try {
            // Index 15 is the junction's syncDirectionType, the sixteenth and last item in the
            // SELECT list.
            val _itemKeyIndex: Int = 15
            while (_stmt.step()) {
                val _key: String = _stmt.getText(_itemKeyIndex)
                val _tmpRelation: MutableList<DataEntity>? = _map[_key]
                // A joined row whose key has no list in the map is skipped instead of creating a
                // new entry.
                if (_tmpRelation != null) {
                    val _item_1: DataEntity
                    val _tmpEntityName: String
                    // Column 0 is entityName, which is read as non-null text.
                    _tmpEntityName = _stmt.getText(0)
                    val _tmpSupportedStepMode: Int?
                    if (_stmt.isNull(1)) {
                        _tmpSupportedStepMode = null
                    } else {
                        val _tmp: Int
                        _tmp = _stmt.getLong(1).toInt()
                        _tmpSupportedStepMode = _tmp
                    }
                    val _tmpSupportedActivityMode: Int?
                    if (_stmt.isNull(2)) {
                        _tmpSupportedActivityMode = null
                    } else {
                        val _tmp_1: Int
                        _tmp_1 = _stmt.getLong(2).toInt()
                        _tmpSupportedActivityMode = _tmp_1
                    }
                    val _tmpSupportedActivityHRMode: Int?
                    if (_stmt.isNull(3)) {
                        _tmpSupportedActivityHRMode = null
                    } else {
                        val _tmp_2: Int
                        _tmp_2 = _stmt.getLong(3).toInt()
                        _tmpSupportedActivityHRMode = _tmp_2
                    }
                    val _tmpSupportedSleepHRMode: Int?
                    if (_stmt.isNull(4)) {
                        _tmpSupportedSleepHRMode = null
                    } else {
                        val _tmp_3: Int
                        _tmp_3 = _stmt.getLong(4).toInt()
                        _tmpSupportedSleepHRMode = _tmp_3
                    }
                    val _tmpSupportedSleepMode: Int?
                    if (_stmt.isNull(5)) {
                        _tmpSupportedSleepMode = null
                    } else {
                        val _tmp_4: Int
                        _tmp_4 = _stmt.getLong(5).toInt()
                        _tmpSupportedSleepMode = _tmp_4
                    }
                    val _tmpSupportedHeartRateMode: Int?
                    if (_stmt.isNull(6)) {
                        _tmpSupportedHeartRateMode = null
                    } else {
                        val _tmp_5: Int
                        _tmp_5 = _stmt.getLong(6).toInt()
                        _tmpSupportedHeartRateMode = _tmp_5
                    }
                    val _tmpSupportedWeightMode: Int?
                    if (_stmt.isNull(7)) {
                        _tmpSupportedWeightMode = null
                    } else {
                        val _tmp_6: Int
                        _tmp_6 = _stmt.getLong(7).toInt()
                        _tmpSupportedWeightMode = _tmp_6
                    }
                    val _tmpSupportedBloodPressureMode: Int?
                    if (_stmt.isNull(8)) {
                        _tmpSupportedBloodPressureMode = null
                    } else {
                        val _tmp_7: Int
                        _tmp_7 = _stmt.getLong(8).toInt()
                        _tmpSupportedBloodPressureMode = _tmp_7
                    }
                    val _tmpSupportedBloodSugarMode: Int?
                    if (_stmt.isNull(9)) {
                        _tmpSupportedBloodSugarMode = null
                    } else {
                        val _tmp_8: Int
                        _tmp_8 = _stmt.getLong(9).toInt()
                        _tmpSupportedBloodSugarMode = _tmp_8
                    }
                    val _tmpSupportedOxygenSaturationMode: Int?
                    if (_stmt.isNull(10)) {
                        _tmpSupportedOxygenSaturationMode = null
                    } else {
                        val _tmp_9: Int
                        _tmp_9 = _stmt.getLong(10).toInt()
                        _tmpSupportedOxygenSaturationMode = _tmp_9
                    }
                    val _tmpSupportedWaterMode: Int?
                    if (_stmt.isNull(11)) {
                        _tmpSupportedWaterMode = null
                    } else {
                        val _tmp_10: Int
                        _tmp_10 = _stmt.getLong(11).toInt()
                        _tmpSupportedWaterMode = _tmp_10
                    }
                    val _tmpSupportedNutritionMode: Int?
                    if (_stmt.isNull(12)) {
                        _tmpSupportedNutritionMode = null
                    } else {
                        val _tmp_11: Int
                        _tmp_11 = _stmt.getLong(12).toInt()
                        _tmpSupportedNutritionMode = _tmp_11
                    }
                    val _tmpSupportedRespirationMode: Int?
                    if (_stmt.isNull(13)) {
                        _tmpSupportedRespirationMode = null
                    } else {
                        val _tmp_12: Int
                        _tmp_12 = _stmt.getLong(13).toInt()
                        _tmpSupportedRespirationMode = _tmp_12
                    }
                    val _tmpSupportedTemperatureMode: Int?
                    if (_stmt.isNull(14)) {
                        _tmpSupportedTemperatureMode = null
                    } else {
                        val _tmp_13: Int
                        _tmp_13 = _stmt.getLong(14).toInt()
                        _tmpSupportedTemperatureMode = _tmp_13
                    }
                    // The constructor arguments follow the column indexes 0 to 14 of the SELECT
                    // list, so reordering the columns requires reordering these arguments.
                    _item_1 =
                        DataEntity(
                            _tmpEntityName,
                            _tmpSupportedStepMode,
                            _tmpSupportedActivityMode,
                            _tmpSupportedActivityHRMode,
                            _tmpSupportedSleepHRMode,
                            _tmpSupportedSleepMode,
                            _tmpSupportedHeartRateMode,
                            _tmpSupportedWeightMode,
                            _tmpSupportedBloodPressureMode,
                            _tmpSupportedBloodSugarMode,
                            _tmpSupportedOxygenSaturationMode,
                            _tmpSupportedWaterMode,
                            _tmpSupportedNutritionMode,
                            _tmpSupportedRespirationMode,
                            _tmpSupportedTemperatureMode
                        )
                    // An entity linked to several keys is appended once to each of their lists,
                    // once per matching junction row.
                    _tmpRelation.add(_item_1)
                }
            }
        } finally {
            _stmt.close()
        }
    }

    companion object {
        /**
         * Takes the DAO as a parameter because fillRelationMap is a private instance method.
         */
        private fun querySyncDirections(
            _sql: String,
            syncDirectionType: String,
            dao: SyncDirectionDao2,
            _connection: SQLiteConnection,
        ): List<SyncDirectionWithDestinations> {
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, syncDirectionType)
                val _columnIndexOfSyncDirectionType: Int = getColumnIndexOrThrow(_stmt, "syncDirectionType")
                // Maps each distinct syncDirectionType to an empty list, which fillRelationMap
                // fills before the second pass reads it.
                val _mapped: ArrayMap<String, MutableList<DataEntity>> = ArrayMap()
                while (_stmt.step()) {
                    val _tmpKey: String
                    _tmpKey = _stmt.getText(_columnIndexOfSyncDirectionType)
                    // Repeated keys keep their first list, so parent rows of the same type share
                    // one list object.
                    if (!_mapped.containsKey(_tmpKey)) {
                        _mapped.put(_tmpKey, ArrayList())
                    }
                }
                // reset rewinds the statement so the second loop rereads the same rows. SQLite
                // keeps the bound syncDirectionType across a reset, so nothing is rebound.
                _stmt.reset()
                // This must run after the first pass has collected the keys and before the second
                // pass attaches the lists.
                dao.fillRelationMap(_connection, _mapped)
                val _result: MutableList<SyncDirectionWithDestinations> = mutableListOf<SyncDirectionWithDestinations>()
                while (_stmt.step()) {
                    val _item: SyncDirectionWithDestinations
                    val _tmpParent: SyncDirection
                    val _tmpSyncDirectionType: String
                    _tmpSyncDirectionType = _stmt.getText(_columnIndexOfSyncDirectionType)
                    _tmpParent = SyncDirection(_tmpSyncDirectionType)
                    val _tmpRelation: MutableList<DataEntity>
                    val _tmpKey_1: String
                    _tmpKey_1 = _stmt.getText(_columnIndexOfSyncDirectionType)
                    // getValue throws on a missing key. Every key read here was added during the
                    // first pass over the same rows in the same transaction.
                    _tmpRelation = _mapped.getValue(_tmpKey_1)
                    _item = SyncDirectionWithDestinations(_tmpParent, _tmpRelation)
                    _result.add(_item)
                }
                // When no SyncDirection row matches, both passes see nothing, fillRelationMap
                // returns early, and this list is empty.
                return _result
            } finally {
                // Closing in finally releases the parent statement even if fillRelationMap or a
                // read throws.
                _stmt.close()
            }
        }

        /**
         * Reports no type-converter classes for this DAO.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
