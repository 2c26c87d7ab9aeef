/*
 * Implements BatchStore for DataEntity rows on a RoomDatabase. Each public method passes a lambda
 * to performBlocking, which supplies a SQLiteConnection and blocks the caller until the work is
 * done. Writes go through the adapter fields, which hold the SQL text and bind entity properties
 * to numbered parameters. Reads prepare their SQL in the companion helpers and build a DataEntity
 * from each result row, column by column. The helpers receive the DAO as an argument so they can
 * reach its private adapters. The reader and the adapters use the same fifteen column names, so a
 * renamed column makes getColumnIndexOrThrow fail at query time.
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
 * The database is used only as the target of performBlocking. Apart from it, the DAO holds just
 * the adapter objects, which are created once per DAO instance.
 */
class DataEntityDao(private val database: RoomDatabase) : BatchStore {
    /**
     * This adapter has no connection of its own. Each insert call hands it the connection that
     * performBlocking opened, so one instance can serve every call.
     */
    private val insertAdapter: EntityInsertAdapter<DataEntity> = DataEntityInsertAdapter()
    private val deleteAdapter: EntityDeleteOrUpdateAdapter<DataEntity> = DataEntityDeleteAdapter()
    /**
     * Binds sixteen parameters: the fifteen columns for SET, then entityName again for the WHERE
     * clause. A row is therefore matched by the entity's current name.
     */
    private val updateAdapter: EntityDeleteOrUpdateAdapter<DataEntity> = DataEntityUpdateAdapter()

    // Writes the rows through the INSERT OR REPLACE adapter.
    override fun insert(vararg dataEntity: DataEntity) {
        // The flags ask for a writable connection inside a transaction, so a vararg batch is
        // committed together, or not at all if any row throws. An empty call writes nothing.
        performBlocking(database, false, true) { _connection: SQLiteConnection -> insertEntities(this, dataEntity, _connection) }
    }

    /**
     * Returns every row sorted by entityName ascending, or an empty array when the table is empty.
     * The flags ask for a read-only connection with no transaction around the single SELECT.
     */
    override fun getAllEntries(): Array<DataEntity> {
        return performBlocking(database, true, false) { _connection: SQLiteConnection -> queryAllEntities("Select * FROM DataEntity ORDER BY entityName ASC", _connection) }
    }

    // Writes the rows through the UPDATE OR ABORT adapter.
    override fun update(vararg dataEntity: DataEntity) {
        // Uses the same writable transaction as insert. An entity whose entityName has no stored
        // row matches nothing and is not inserted, and no error is raised for it.
        performBlocking(database, false, true) { _connection: SQLiteConnection -> updateEntities(this, dataEntity, _connection) }
    }

    /**
     * Looks up one entity by exact name. The name is bound as a parameter rather than joined into
     * the SQL text. With LIMIT 1 and the single step in queryEntityByName, at most one row is
     * read, and the result is null when nothing matches.
     */
    override fun findByName(name: String): DataEntity? {
        return performBlocking(database, true, false) { _connection: SQLiteConnection -> queryEntityByName("Select * from DataEntity WHERE entityName = ? LIMIT 1", name, _connection) }
    }

    /**
     * These helpers take the DAO explicitly. As companion members they can still read its private
     * adapter fields.
     */
    companion object {
        /**
         * This DAO needs no type converters.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
        /**
         * Runs the UPDATE once per entity on the given connection. It relies on the transaction
         * opened by update so that the whole batch commits or rolls back as one.
         */
        private fun updateEntities(
            dao: DataEntityDao,
            dataEntity: Array<out DataEntity>,
            _connection: SQLiteConnection
        ) {
            // handleMultiple runs the statement for each array element and returns how many rows
            // changed. That count is not passed back to the caller of update.
            dao.updateAdapter.handleMultiple(_connection, dataEntity)
        }

        /**
         * Writes each entity with INSERT OR REPLACE. If the new row conflicts with an existing one
         * on a unique constraint, SQLite deletes the old row and stores the new one, so inserting
         * a changed entity overwrites instead of failing.
         */
        private fun insertEntities(
            dao: DataEntityDao,
            dataEntity: Array<out DataEntity>,
            _connection: SQLiteConnection
        ) {
            dao.insertAdapter.insert(_connection, dataEntity)
        }

        /**
         * Steps through every result row and builds one DataEntity per row. The statement is
         * closed in finally, so it is released even when a column lookup or a read throws.
         */
        private fun queryAllEntities(
            sql: String,
            _connection: SQLiteConnection
        ): Array<DataEntity> {
            val _stmt: SQLiteStatement = _connection.prepare(sql)
            try {
                // Column positions are looked up by name once, before the loop, and reused for
                // every row. This is why the SQL can use SELECT * without depending on the table's
                // column order. A missing column throws here, before any row is read.
                val _columnIndexOfEntityName: Int =
                    getColumnIndexOrThrow(_stmt, "entityName")
                val _columnIndexOfSupportedStepMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedStepMode")
                val _columnIndexOfSupportedActivityMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedActivityMode")
                val _columnIndexOfSupportedActivityHRMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedActivityHRMode")
                val _columnIndexOfSupportedSleepHRMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedSleepHRMode")
                val _columnIndexOfSupportedSleepMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedSleepMode")
                val _columnIndexOfSupportedHeartRateMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedHeartRateMode")
                val _columnIndexOfSupportedWeightMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedWeightMode")
                val _columnIndexOfSupportedBloodPressureMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedBloodPressureMode")
                val _columnIndexOfSupportedBloodSugarMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedBloodSugarMode")
                val _columnIndexOfSupportedOxygenSaturationMode: Int = getColumnIndexOrThrow(
                    _stmt, "supportedOxygenSaturationMode"
                )
                val _columnIndexOfSupportedWaterMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedWaterMode")
                val _columnIndexOfSupportedNutritionMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedNutritionMode")
                val _columnIndexOfSupportedRespirationMode: Int = getColumnIndexOrThrow(
                    _stmt,
                    "supportedRespirationMode"
                )
                val _columnIndexOfSupportedTemperatureMode: Int = getColumnIndexOrThrow(
                    _stmt,
                    "supportedTemperatureMode"
                )
                // Rows are gathered in a list because their count is known only when step returns
                // false. The list is copied to an array at the end.
                val _result = mutableListOf<DataEntity>()
                // step returns true while a row is available. On an empty table the body never
                // runs and an empty array is returned.
                while (_stmt.step()) {
                    val _item: DataEntity
                    val _tmpEntityName: String
                    // entityName is read with no null check. Every other column is nullable and
                    // checked below.
                    _tmpEntityName = _stmt.getText(_columnIndexOfEntityName)
                    val _tmpSupportedStepMode: Int?
                    if (_stmt.isNull(_columnIndexOfSupportedStepMode)) {
                        _tmpSupportedStepMode = null
                    } else {
                        // Values come back as 64-bit integers and are narrowed with toInt, which
                        // keeps only the low 32 bits. For example, 5 stays 5, but 4294967301 (2^32
                        // + 5) also comes back as 5.
                        _tmpSupportedStepMode =
                            _stmt.getLong(_columnIndexOfSupportedStepMode).toInt()
                    }
                    val _tmpSupportedActivityMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedActivityMode
                        )
                    ) {
                        _tmpSupportedActivityMode = null
                    } else {
                        _tmpSupportedActivityMode =
                            _stmt.getLong(_columnIndexOfSupportedActivityMode).toInt()
                    }
                    val _tmpSupportedActivityHRMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedActivityHRMode
                        )
                    ) {
                        _tmpSupportedActivityHRMode = null
                    } else {
                        _tmpSupportedActivityHRMode =
                            _stmt.getLong(_columnIndexOfSupportedActivityHRMode).toInt()
                    }
                    val _tmpSupportedSleepHRMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedSleepHRMode
                        )
                    ) {
                        _tmpSupportedSleepHRMode = null
                    } else {
                        _tmpSupportedSleepHRMode =
                            _stmt.getLong(_columnIndexOfSupportedSleepHRMode).toInt()
                    }
                    val _tmpSupportedSleepMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedSleepMode
                        )
                    ) {
                        _tmpSupportedSleepMode = null
                    } else {
                        _tmpSupportedSleepMode =
                            _stmt.getLong(_columnIndexOfSupportedSleepMode).toInt()
                    }
                    val _tmpSupportedHeartRateMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedHeartRateMode
                        )
                    ) {
                        _tmpSupportedHeartRateMode = null
                    } else {
                        _tmpSupportedHeartRateMode =
                            _stmt.getLong(_columnIndexOfSupportedHeartRateMode).toInt()
                    }
                    val _tmpSupportedWeightMode: Int?
                    if (_stmt.isNull(_columnIndexOfSupportedWeightMode)) {
                        _tmpSupportedWeightMode = null
                    } else {
                        _tmpSupportedWeightMode = _stmt.getLong(_columnIndexOfSupportedWeightMode).toInt()
                    }
                    val _tmpSupportedBloodPressureMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedBloodPressureMode
                        )
                    ) {
                        _tmpSupportedBloodPressureMode = null
                    } else {
                        _tmpSupportedBloodPressureMode =
                            _stmt.getLong(_columnIndexOfSupportedBloodPressureMode).toInt()
                    }
                    val _tmpSupportedBloodSugarMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedBloodSugarMode
                        )
                    ) {
                        _tmpSupportedBloodSugarMode = null
                    } else {
                        _tmpSupportedBloodSugarMode =
                            _stmt.getLong(_columnIndexOfSupportedBloodSugarMode).toInt()
                    }
                    val _tmpSupportedOxygenSaturationMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedOxygenSaturationMode
                        )
                    ) {
                        _tmpSupportedOxygenSaturationMode = null
                    } else {
                        _tmpSupportedOxygenSaturationMode =
                            _stmt.getLong(_columnIndexOfSupportedOxygenSaturationMode).toInt()
                    }
                    val _tmpSupportedWaterMode: Int?
                    if (_stmt.isNull(_columnIndexOfSupportedWaterMode)) {
                        _tmpSupportedWaterMode = null
                    } else {
                        _tmpSupportedWaterMode = _stmt.getLong(_columnIndexOfSupportedWaterMode).toInt()
                    }
                    val _tmpSupportedNutritionMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedNutritionMode
                        )
                    ) {
                        _tmpSupportedNutritionMode = null
                    } else {
                        _tmpSupportedNutritionMode =
                            _stmt.getLong(_columnIndexOfSupportedNutritionMode).toInt()
                    }
                    val _tmpSupportedRespirationMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedRespirationMode
                        )
                    ) {
                        _tmpSupportedRespirationMode = null
                    } else {
                        _tmpSupportedRespirationMode =
                            _stmt.getLong(_columnIndexOfSupportedRespirationMode).toInt()
                    }
                    val _tmpSupportedTemperatureMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedTemperatureMode
                        )
                    ) {
                        _tmpSupportedTemperatureMode = null
                    } else {
                        _tmpSupportedTemperatureMode =
                            _stmt.getLong(_columnIndexOfSupportedTemperatureMode).toInt()
                    }
                    // Arguments are passed by position in the constructor's order. Fourteen of
                    // them share the type Int?, so two swapped values would still compile and land
                    // in the wrong fields.
                    _item = DataEntity(
                        _tmpEntityName, _tmpSupportedStepMode, _tmpSupportedActivityMode,
                        _tmpSupportedActivityHRMode, _tmpSupportedSleepHRMode, _tmpSupportedSleepMode,
                        _tmpSupportedHeartRateMode, _tmpSupportedWeightMode, _tmpSupportedBloodPressureMode,
                        _tmpSupportedBloodSugarMode, _tmpSupportedOxygenSaturationMode,
                        _tmpSupportedWaterMode, _tmpSupportedNutritionMode, _tmpSupportedRespirationMode,
                        _tmpSupportedTemperatureMode,
                    )
                    _result.add(_item)
                }
                // toTypedArray copies the collected list into the array that getAllEntries
                // returns.
                return _result.toTypedArray()
            } finally {
                _stmt.close()
            }
        }

        /**
         * Maps rows the same way as queryAllEntities, but for at most one row matching the bound
         * name. A change to the column set has to be made in both readers to keep them in step.
         */
        private fun queryEntityByName(
            sql: String,
            name: String,
            _connection: SQLiteConnection,
        ): DataEntity? {
            // The statement is prepared on each call and closed in finally, so nothing is cached
            // between lookups.
            val _stmt: SQLiteStatement = _connection.prepare(sql)
            try {
                // SQLite parameter indexes start at 1, which matches the single ? in the lookup
                // SQL.
                var _argIndex = 1
                _stmt.bindText(_argIndex, name)
                // Column positions are resolved after binding and before stepping. A missing
                // column throws here, even when no row would match.
                val _columnIndexOfEntityName: Int =
                    getColumnIndexOrThrow(_stmt, "entityName")
                val _columnIndexOfSupportedStepMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedStepMode")
                val _columnIndexOfSupportedActivityMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedActivityMode")
                val _columnIndexOfSupportedActivityHRMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedActivityHRMode")
                val _columnIndexOfSupportedSleepHRMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedSleepHRMode")
                val _columnIndexOfSupportedSleepMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedSleepMode")
                val _columnIndexOfSupportedHeartRateMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedHeartRateMode")
                val _columnIndexOfSupportedWeightMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedWeightMode")
                val _columnIndexOfSupportedBloodPressureMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedBloodPressureMode")
                val _columnIndexOfSupportedBloodSugarMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedBloodSugarMode")
                val _columnIndexOfSupportedOxygenSaturationMode: Int = getColumnIndexOrThrow(
                    _stmt, "supportedOxygenSaturationMode"
                )
                val _columnIndexOfSupportedWaterMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedWaterMode")
                val _columnIndexOfSupportedNutritionMode: Int =
                    getColumnIndexOrThrow(_stmt, "supportedNutritionMode")
                val _columnIndexOfSupportedRespirationMode: Int = getColumnIndexOrThrow(
                    _stmt,
                    "supportedRespirationMode"
                )
                val _columnIndexOfSupportedTemperatureMode: Int = getColumnIndexOrThrow(
                    _stmt,
                    "supportedTemperatureMode"
                )
                val _result: DataEntity?
                if (_stmt.step()) {
                    // Reading uses the same isNull checks and toInt narrowing as queryAllEntities,
                    // so out-of-range values wrap the same way here.
                    val _tmpEntityName: String
                    _tmpEntityName = _stmt.getText(_columnIndexOfEntityName)
                    val _tmpSupportedStepMode: Int?
                    if (_stmt.isNull(_columnIndexOfSupportedStepMode)) {
                        _tmpSupportedStepMode = null
                    } else {
                        _tmpSupportedStepMode =
                            _stmt.getLong(_columnIndexOfSupportedStepMode).toInt()
                    }
                    val _tmpSupportedActivityMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedActivityMode
                        )
                    ) {
                        _tmpSupportedActivityMode = null
                    } else {
                        _tmpSupportedActivityMode =
                            _stmt.getLong(_columnIndexOfSupportedActivityMode).toInt()
                    }
                    val _tmpSupportedActivityHRMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedActivityHRMode
                        )
                    ) {
                        _tmpSupportedActivityHRMode = null
                    } else {
                        _tmpSupportedActivityHRMode =
                            _stmt.getLong(_columnIndexOfSupportedActivityHRMode).toInt()
                    }
                    val _tmpSupportedSleepHRMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedSleepHRMode
                        )
                    ) {
                        _tmpSupportedSleepHRMode = null
                    } else {
                        _tmpSupportedSleepHRMode =
                            _stmt.getLong(_columnIndexOfSupportedSleepHRMode).toInt()
                    }
                    val _tmpSupportedSleepMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedSleepMode
                        )
                    ) {
                        _tmpSupportedSleepMode = null
                    } else {
                        _tmpSupportedSleepMode =
                            _stmt.getLong(_columnIndexOfSupportedSleepMode).toInt()
                    }
                    val _tmpSupportedHeartRateMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedHeartRateMode
                        )
                    ) {
                        _tmpSupportedHeartRateMode = null
                    } else {
                        _tmpSupportedHeartRateMode =
                            _stmt.getLong(_columnIndexOfSupportedHeartRateMode).toInt()
                    }
                    val _tmpSupportedWeightMode: Int?
                    if (_stmt.isNull(_columnIndexOfSupportedWeightMode)) {
                        _tmpSupportedWeightMode = null
                    } else {
                        _tmpSupportedWeightMode = _stmt.getLong(_columnIndexOfSupportedWeightMode).toInt()
                    }
                    val _tmpSupportedBloodPressureMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedBloodPressureMode
                        )
                    ) {
                        _tmpSupportedBloodPressureMode = null
                    } else {
                        _tmpSupportedBloodPressureMode =
                            _stmt.getLong(_columnIndexOfSupportedBloodPressureMode).toInt()
                    }
                    val _tmpSupportedBloodSugarMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedBloodSugarMode
                        )
                    ) {
                        _tmpSupportedBloodSugarMode = null
                    } else {
                        _tmpSupportedBloodSugarMode =
                            _stmt.getLong(_columnIndexOfSupportedBloodSugarMode).toInt()
                    }
                    val _tmpSupportedOxygenSaturationMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedOxygenSaturationMode
                        )
                    ) {
                        _tmpSupportedOxygenSaturationMode = null
                    } else {
                        _tmpSupportedOxygenSaturationMode =
                            _stmt.getLong(_columnIndexOfSupportedOxygenSaturationMode).toInt()
                    }
                    val _tmpSupportedWaterMode: Int?
                    if (_stmt.isNull(_columnIndexOfSupportedWaterMode)) {
                        _tmpSupportedWaterMode = null
                    } else {
                        _tmpSupportedWaterMode = _stmt.getLong(_columnIndexOfSupportedWaterMode).toInt()
                    }
                    val _tmpSupportedNutritionMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedNutritionMode
                        )
                    ) {
                        _tmpSupportedNutritionMode = null
                    } else {
                        _tmpSupportedNutritionMode =
                            _stmt.getLong(_columnIndexOfSupportedNutritionMode).toInt()
                    }
                    val _tmpSupportedRespirationMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedRespirationMode
                        )
                    ) {
                        _tmpSupportedRespirationMode = null
                    } else {
                        _tmpSupportedRespirationMode =
                            _stmt.getLong(_columnIndexOfSupportedRespirationMode).toInt()
                    }
                    val _tmpSupportedTemperatureMode: Int?
                    if (_stmt.isNull(
                            _columnIndexOfSupportedTemperatureMode
                        )
                    ) {
                        _tmpSupportedTemperatureMode = null
                    } else {
                        _tmpSupportedTemperatureMode =
                            _stmt.getLong(_columnIndexOfSupportedTemperatureMode).toInt()
                    }
                    _result = DataEntity(
                            _tmpEntityName, _tmpSupportedStepMode, _tmpSupportedActivityMode,
                        _tmpSupportedActivityHRMode, _tmpSupportedSleepHRMode, _tmpSupportedSleepMode,
                        _tmpSupportedHeartRateMode, _tmpSupportedWeightMode, _tmpSupportedBloodPressureMode,
                        _tmpSupportedBloodSugarMode, _tmpSupportedOxygenSaturationMode,
                        _tmpSupportedWaterMode, _tmpSupportedNutritionMode, _tmpSupportedRespirationMode,
                        _tmpSupportedTemperatureMode,
                    )
                } else {
                    // With no row for the name, findByName returns null instead of throwing.
                    _result = null
                }
                return _result
            } finally {
                // Closing in finally releases the statement on the found path, the not-found path,
                // and any path where binding or mapping throws.
                _stmt.close()
            }
        }
    }
}
