/*
 * Loads SyncDirection rows of one type together with the DataEntity sources linked to them through
 * the SyncDirectionSourcesRef junction table. The parent statement is stepped twice. The first
 * pass gathers the distinct syncDirectionType keys into a map of empty lists, and populateEntities
 * then fills those lists with one joined IN query. The second pass builds one
 * SyncDirectionWithSources per parent row from the filled map. Key sets above the bind-parameter
 * limit are split and fetched batch by batch.
 */
package app.health.db

import androidx.collection.ArrayMap
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
internal class SyncDirectionDao_Impl(
    private val __db: RoomDatabase
) : SearchDao {

    /**
     * Both flags are true: the work is read-only yet wrapped in one transaction that spans the
     * parent query and the junction query.
     */
    override fun search(syncDirectionType: String): List<SyncDirectionWithSources> {
        return performBlocking(__db, true, true
        ) { connection ->
            queryBySyncDirection(
                sql = "SELECT * FROM SyncDirection WHERE syncDirectionType = ?",
                syncDirectionType = syncDirectionType,
                dao = this,
                connection = connection,
            )
        }
    }

    companion object {
        /**
         * Returns an empty list, so this DAO declares no type converters.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }

    private fun queryBySyncDirection(
        sql: String,
        syncDirectionType: String,
        dao: SyncDirectionDao_Impl,
        connection: SQLiteConnection
    ): List<SyncDirectionWithSources> {
        val connection_1 = connection
        val statement = connection_1.prepare(sql)
        val result = ArrayList<SyncDirectionWithSources>()

        try {
            var argIndex = 1
            statement.bindText(argIndex, syncDirectionType)
            val syncDirectionTypeIndex = getColumnIndexOrThrow(statement, "syncDirectionType")
            // Keys are parent syncDirectionType values, each mapped to the list of sources to
            // fill. Since the query filters on one type, the map holds at most that one key after
            // the first pass, and none when no row matches.
            val tmpMap = ArrayMap<String, MutableList<DataEntity>>()

            while (statement.step()) {
                val tmpKey = statement.getText(syncDirectionTypeIndex)
                // Duplicate parent rows share one entry, so the related query asks for each key
                // only once.
                if (!tmpMap.containsKey(tmpKey)) {
                    tmpMap.put(
                        tmpKey,
                        ArrayList<DataEntity>()
                    )
                }
            }

            // reset rewinds the statement to before its first row while keeping the bound
            // syncDirectionType, so the second pass walks the same result set again.
            statement.reset()
            dao.populateEntities(
                connection = connection_1,
                map = tmpMap,
            )
            while (statement.step()) {
                // getValue throws on a missing key, but every key read here was added during the
                // first pass; rows with the same key receive the same list instance.
                val parent = tmpMap.getValue(statement.getText(syncDirectionTypeIndex))
                val item = SyncDirectionWithSources(
                    syncDirection = SyncDirection(statement.getText(syncDirectionTypeIndex)),
                    sources = parent as List<DataEntity>
                )
                result.add(item)
            }

            return result
        } finally {
            statement.close()
        }
    }

    /**
     * Fills each list in the map with the DataEntity rows joined to its key, changing the lists in
     * place rather than returning anything; an empty map means no query runs at all.
     */
    private fun populateEntities(
        connection: SQLiteConnection,
        map: ArrayMap<String, MutableList<DataEntity>>
    ) {
        val connection_1 = connection
        if (map.isEmpty()) {
            return
        }
        // Large key sets are fetched recursively in smaller batches.
        if (map.size > 999) {
            // 999 matches SQLite's traditional default limit on host parameters per statement.
            // Larger maps are split into smaller maps, and each one is passed back through
            // populateEntitiesInTx to this method, where it takes the direct path below.
            recursiveFetchArrayMap(
                map,
                true,
            ) { tmpMap ->
                populateEntitiesInTx(
                    `this` = this,
                    connection = connection_1,
                    tmpMap = tmpMap,
                )
            }
            return
        }

        val sql = buildString {
            append(
                "SELECT `DataEntity`.`entityName` AS `entityName`,`DataEntity`.`supportedStepMode` AS `supportedStepMode`,`DataEntity`.`supportedActivityMode` AS `supportedActivityMode`,`DataEntity`.`supportedActivityHRMode` AS `supportedActivityHRMode`,`DataEntity`.`supportedSleepHRMode` AS `supportedSleepHRMode`,`DataEntity`.`supportedSleepMode` AS `supportedSleepMode`,`DataEntity`.`supportedHeartRateMode` AS `supportedHeartRateMode`,`DataEntity`.`supportedWeightMode` AS `supportedWeightMode`,`DataEntity`.`supportedBloodPressureMode` AS `supportedBloodPressureMode`,`DataEntity`.`supportedBloodSugarMode` AS `supportedBloodSugarMode`,`DataEntity`.`supportedOxygenSaturationMode` AS `supportedOxygenSaturationMode`,`DataEntity`.`supportedWaterMode` AS `supportedWaterMode`,`DataEntity`.`supportedNutritionMode` AS `supportedNutritionMode`,`DataEntity`.`supportedRespirationMode` AS `supportedRespirationMode`,`DataEntity`.`supportedTemperatureMode` AS `supportedTemperatureMode`,_junction.`syncDirectionType` FROM `SyncDirectionSourcesRef` AS _junction INNER JOIN `DataEntity` ON (_junction.`entityName` = `DataEntity`.`entityName`) WHERE _junction.`syncDirectionType` IN ("
            )
            // One placeholder per key: a map of three keys produces IN (?,?,?), and the loop below
            // binds the keys to positions 1, 2 and 3 in the map's iteration order.
            val size = map.size
            appendPlaceholders(
                this,
                size,
            )
            append(")")
        }
        val statement = connection_1.prepare(sql)
        var argIndex = 1
        for (directionType in map.keys) {
            statement.bindText(argIndex, directionType)
            argIndex++
        }

        try {
            // Column 15 holds the junction's syncDirectionType.
            val itemKeyIndex = 15

            while (statement.step()) {
                val tmpKey = statement.getText(itemKeyIndex)
                // Rows whose junction key is not in the map are skipped. An entity linked to two
                // requested keys is read once per key and added to both lists as separate objects.
                val list = map.get(tmpKey)
                if (list != null) {
                    // Columns 0 to 14 follow the order of the SELECT list, and each supported mode
                    // column is nullable: SQL NULL becomes a Kotlin null, and any other value is
                    // read as a Long and narrowed to Int.
                    val item = DataEntity(
                        entityName = statement.getText(0),
                        supportedStepMode = if (statement.isNull(1)) {
                            null
                        } else {
                            statement.getLong(1).toInt()
                        },
                        supportedActivityMode = if (statement.isNull(2)) {
                            null
                        } else {
                            statement.getLong(2).toInt()
                        },
                        supportedActivityHRMode = if (statement.isNull(3)) {
                            null
                        } else {
                            statement.getLong(3).toInt()
                        },
                        supportedSleepHRMode = if (statement.isNull(4)) {
                            null
                        } else {
                            statement.getLong(4).toInt()
                        },
                        supportedSleepMode = if (statement.isNull(5)) {
                            null
                        } else {
                            statement.getLong(5).toInt()
                        },
                        supportedHeartRateMode = if (statement.isNull(6)) {
                            null
                        } else {
                            statement.getLong(6).toInt()
                        },
                        supportedWeightMode = if (statement.isNull(7)) {
                            null
                        } else {
                            statement.getLong(7).toInt()
                        },
                        supportedBloodPressureMode = if (statement.isNull(8)) {
                            null
                        } else {
                            statement.getLong(8).toInt()
                        },
                        supportedBloodSugarMode = if (statement.isNull(9)) {
                            null
                        } else {
                            statement.getLong(9).toInt()
                        },
                        supportedOxygenSaturationMode = if (statement.isNull(10)) {
                            null
                        } else {
                            statement.getLong(10).toInt()
                        },
                        supportedWaterMode = if (statement.isNull(11)) {
                            null
                        } else {
                            statement.getLong(11).toInt()
                        },
                        supportedNutritionMode = if (statement.isNull(12)) {
                            null
                        } else {
                            statement.getLong(12).toInt()
                        },
                        supportedRespirationMode = if (statement.isNull(13)) {
                            null
                        } else {
                            statement.getLong(13).toInt()
                        },
                        supportedTemperatureMode = if (statement.isNull(14)) {
                            null
                        } else {
                            statement.getLong(14).toInt()
                        }
                    )
                    list.add(item)
                }
            }
        } finally {
            statement.close()
        }
    }

    /**
     * Forwards one batch from recursiveFetchArrayMap back into populateEntities on the same
     * connection.
     */
    private fun populateEntitiesInTx(
        `this`: SyncDirectionDao_Impl,
        connection: SQLiteConnection,
        tmpMap: ArrayMap<String, MutableList<DataEntity>>
    ) {
        `this`.populateEntities(
            connection = connection,
            map = tmpMap,
        )
    }
}
