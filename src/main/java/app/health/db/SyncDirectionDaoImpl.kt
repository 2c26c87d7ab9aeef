/*
 * Reads and writes SyncDirection rows, each holding only a syncDirectionType text, through Room,
 * and implements GroupStore over them. Each query method prepares a statement on the connection
 * that performBlocking hands it. It finds the syncDirectionType column by name, maps each row to a
 * SyncDirection and closes the statement in finally. Reads run read-only without a transaction,
 * while inserts run inside one. Inserts use INSERT OR REPLACE, so a row that conflicts with a
 * stored key replaces it rather than failing.
 */
package app.health.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("DEPRECATION", "REDUNDANT_PROJECTION")
class SyncDirectionDaoImpl(
    private val __db: RoomDatabase,
) : GroupStore {
    private val __insertAdapterOfSyncDirection: EntityInsertAdapter<SyncDirection> =
        object : EntityInsertAdapter<SyncDirection>() {
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `SyncDirection` (`syncDirectionType`) VALUES (?)"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: SyncDirection,
            ) {
                statement.bindText(1, entity.syncDirectionType)
            }
        }

    private val __deleteAdapterOfSyncDirection: EntityDeleteOrUpdateAdapter<SyncDirection> =
        object : EntityDeleteOrUpdateAdapter<SyncDirection>() {
            protected override fun createQuery(): String = "DELETE FROM `SyncDirection` WHERE `syncDirectionType` = ?"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: SyncDirection,
            ) {
                statement.bindText(1, entity.syncDirectionType)
            }
        }

    private val __updateAdapterOfSyncDirection: EntityDeleteOrUpdateAdapter<SyncDirection> =
        object : EntityDeleteOrUpdateAdapter<SyncDirection>() {
            protected override fun createQuery(): String {
                return "UPDATE OR ABORT `SyncDirection` SET `syncDirectionType` = ? WHERE `syncDirectionType` = ?"
            }

            protected override fun bind(
                statement: SQLiteStatement,
                entity: SyncDirection,
            ) {
                statement.bindText(1, entity.syncDirectionType)
                statement.bindText(2, entity.syncDirectionType)
            }
        }

    /**
     * This returns every stored direction in the order SQLite yields the rows. An empty table
     * gives an empty array, never null.
     */
    override fun getAll(): Array<SyncDirection> {
            val _sql: String = "Select * from SyncDirection"
            return performBlocking(__db, true, false) { _connection ->
                val _stmt: SQLiteStatement = _connection.prepare(_sql)
                try {
                    // Looking the column up by name rather than by position keeps the mapping
                    // right for SELECT *. The lookup throws if the result has no such column.
                    val _columnIndexOfSyncDirectionType: Int =
                        getColumnIndexOrThrow(
                            _stmt,
                            "syncDirectionType",
                        )
                    val _result: MutableList<SyncDirection> = mutableListOf<SyncDirection>()
                    // Each step advances one row and returns false after the last row, which ends
                    // the loop.
                    while (_stmt.step()) {
                        val _item: SyncDirection
                        val _tmpSyncDirectionType: String
                        _tmpSyncDirectionType = _stmt.getText(_columnIndexOfSyncDirectionType)
                        _item = SyncDirection(_tmpSyncDirectionType)
                        _result.add(_item)
                    }
                    // The rows are gathered in a growable list first, because the count is unknown
                    // until stepping ends. They are then copied into the array the interface
                    // returns.
                    _result.toTypedArray()
                } finally {
                    _stmt.close()
                }
            }
        }

    override fun find(syncDirectionType: String): SyncDirection? {
        // LIMIT 1 stops the query after the first matching row.
        val _sql: String = "Select * from SyncDirection WHERE syncDirectionType = ? LIMIT 1"
        return performBlocking(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Statement arguments are 1-based, so the single placeholder is index 1.
                _stmt.bindText(_argIndex, syncDirectionType)
                val _columnIndexOfSyncDirectionType: Int =
                    getColumnIndexOrThrow(
                        _stmt,
                        "syncDirectionType",
                    )
                val _result: SyncDirection?
                if (_stmt.step()) {
                    val _tmpSyncDirectionType: String
                    _tmpSyncDirectionType = _stmt.getText(_columnIndexOfSyncDirectionType)
                    _result = SyncDirection(_tmpSyncDirectionType)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override fun insert(vararg syncDirection: SyncDirection) {
        // All directions passed in one call are written inside the same transaction, in argument
        // order.
        performBlocking(__db, false, true) { _connection ->
            __insertAdapterOfSyncDirection.insert(_connection, syncDirection)
        }
    }

    companion object {
        /**
         * Returns an empty list because no column here needs a type converter.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
