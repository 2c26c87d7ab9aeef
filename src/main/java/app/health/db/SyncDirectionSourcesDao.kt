/*
 * Stores and queries SyncDirectionSourcesRef rows, each a pair of syncDirectionType and
 * entityName. Every public method makes one blocking Room call: deletes and inserts run writable
 * inside a transaction, and lookups run read-only without one. Lookups prepare a statement, bind
 * the text arguments, find the two columns by name and build one SyncDirectionSourcesRef per row.
 * Statements are closed in finally blocks, so a failed bind or step never leaves one open. The
 * adapters only build and bind SQL and keep no per-call data, so one instance of each serves every
 * call.
 */
package app.health.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

internal class SyncDirectionSourcesDao(private val db: RoomDatabase): AccountStore {
    private val __insertAdapterOfSyncDirectionSourcesRef = SyncDirectionSourcesInsertAdapter()
    private val __deleteAdapterOfSyncDirectionSourcesRef = SyncDirectionSourcesDeleteAdapter()
    private val __updateAdapterOfSyncDirectionSourcesRef = SyncDirectionSourcesUpdateAdapter()
    override fun remove(syncDirectionType: String) {
        val _sql: String =
                "DELETE FROM SyncDirectionSourcesRef WHERE syncDirectionType = ?"
        // The second and third arguments ask for a writable connection inside a transaction, which
        // the DELETE needs.
        return performBlocking(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The direction type is the only parameter, at index 1. Rows for every entityName
                // under that type are removed, and no match is not an error.
                _stmt.bindText(_argIndex, syncDirectionType)
                // For a DELETE, step executes the statement, and its boolean result is not needed.
                _stmt.step()
            } finally {
                // Closing in finally frees the prepared statement even when binding or executing
                // throws.
                _stmt.close()
            }
        }
    }

    /**
     * Deletes every row whose entityName equals source, under any syncDirectionType. No rows are
     * added or changed, and zero matches just returns.
     */
    override fun rename(source: String) {
        val _sql: String = "DELETE FROM SyncDirectionSourcesRef WHERE entityName = ?"
        return performBlocking(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, source)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns at most one SyncDirectionSourcesRef, or null if no row has both this syncDirectionType and this
     * entityName.
     */
    override fun find(syncDirectionType: String, sourceName: String): SyncDirectionSourcesRef? {
        val _sql: String =
                "Select * from SyncDirectionSourcesRef WHERE syncDirectionType = ? AND entityName = ? LIMIT 1"
        // The flags ask for a read-only connection without a transaction, as the query only reads.
        return performBlocking(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // sourceName is bound to the entityName placeholder at index 2, after the
                // direction type at index 1.
                _stmt.bindText(_argIndex, syncDirectionType)
                _argIndex = 2
                _stmt.bindText(_argIndex, sourceName)
                // Column positions are looked up by name before stepping. A result without either
                // column throws instead of reading the wrong field.
                val _columnIndexOfSyncDirectionType: Int = getColumnIndexOrThrow(_stmt,
                        "syncDirectionType")
                val _columnIndexOfEntityName: Int = getColumnIndexOrThrow(_stmt, "entityName")
                val _result: SyncDirectionSourcesRef?
                if (_stmt.step()) {
                    val _tmpSyncDirectionType: String
                    _tmpSyncDirectionType = _stmt.getText(_columnIndexOfSyncDirectionType)
                    val _tmpEntityName: String
                    _tmpEntityName = _stmt.getText(_columnIndexOfEntityName)
                    _result = SyncDirectionSourcesRef(_tmpSyncDirectionType,_tmpEntityName)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override fun insertAll(vararg syncDirectionSourcesRef: SyncDirectionSourcesRef) {
        // A vararg of several refs is inserted within one transaction, and an empty vararg writes
        // nothing.
        return performBlocking(db, false, true) { _connection ->
            __insertAdapterOfSyncDirectionSourcesRef.insert(_connection, syncDirectionSourcesRef)
        }
    }

    /**
     * Returns every row for the given direction type, one ref per row, in whatever order SQLite
     * yields, since the query has no ORDER BY.
     */
    override fun findAll(syncDirectionType: String): Array<SyncDirectionSourcesRef> {
        val _sql: String =
                "Select * from SyncDirectionSourcesRef WHERE syncDirectionType = ?"
        return performBlocking(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, syncDirectionType)
                val _columnIndexOfSyncDirectionType: Int = getColumnIndexOrThrow(_stmt,
                        "syncDirectionType")
                val _columnIndexOfEntityName: Int = getColumnIndexOrThrow(_stmt, "entityName")
                val _result: MutableList<SyncDirectionSourcesRef> = mutableListOf()
                // step returns false once the rows run out, so the loop reads each matching row
                // exactly once.
                while (_stmt.step()) {
                    val _item: SyncDirectionSourcesRef
                    val _tmpSyncDirectionType: String
                    _tmpSyncDirectionType = _stmt.getText(_columnIndexOfSyncDirectionType)
                    val _tmpEntityName: String
                    _tmpEntityName = _stmt.getText(_columnIndexOfEntityName)
                    _item = SyncDirectionSourcesRef(_tmpSyncDirectionType,_tmpEntityName)
                    _result.add(_item)
                }
                // With no matching rows the result is an empty array, never null.
                _result.toTypedArray()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Same mapping as findAll, but filtered on entityName, so one source can come back once for
     * each direction type that lists it.
     */
    override fun findByEntity(sourceName: String): Array<SyncDirectionSourcesRef> {
        val _sql: String = "Select * from SyncDirectionSourcesRef WHERE entityName = ?"
        return performBlocking(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // sourceName fills the single placeholder and is compared against the entityName
                // column.
                _stmt.bindText(_argIndex, sourceName)
                val _columnIndexOfSyncDirectionType: Int = getColumnIndexOrThrow(_stmt,
                        "syncDirectionType")
                val _columnIndexOfEntityName: Int = getColumnIndexOrThrow(_stmt, "entityName")
                val _result: MutableList<SyncDirectionSourcesRef> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SyncDirectionSourcesRef
                    val _tmpSyncDirectionType: String
                    _tmpSyncDirectionType = _stmt.getText(_columnIndexOfSyncDirectionType)
                    val _tmpEntityName: String
                    _tmpEntityName = _stmt.getText(_columnIndexOfEntityName)
                    _item = SyncDirectionSourcesRef(_tmpSyncDirectionType,_tmpEntityName)
                    _result.add(_item)
                }
                _result.toTypedArray()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Unfiltered read of the whole table; an empty table gives an empty array.
     */
    override fun listAll(): Array<SyncDirectionSourcesRef> {
        val _sql: String = "Select * from SyncDirectionSourcesRef"
        return performBlocking(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfSyncDirectionType: Int = getColumnIndexOrThrow(_stmt,
                        "syncDirectionType")
                val _columnIndexOfEntityName: Int = getColumnIndexOrThrow(_stmt, "entityName")
                val _result: MutableList<SyncDirectionSourcesRef> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SyncDirectionSourcesRef
                    val _tmpSyncDirectionType: String
                    _tmpSyncDirectionType = _stmt.getText(_columnIndexOfSyncDirectionType)
                    val _tmpEntityName: String
                    _tmpEntityName = _stmt.getText(_columnIndexOfEntityName)
                    _item = SyncDirectionSourcesRef(_tmpSyncDirectionType,_tmpEntityName)
                    _result.add(_item)
                }
                _result.toTypedArray()
            } finally {
                _stmt.close()
            }
        }
    }

    private class SyncDirectionSourcesInsertAdapter: EntityInsertAdapter<SyncDirectionSourcesRef>() {
        /**
         * OR REPLACE means a row that conflicts on a uniqueness constraint is replaced instead of
         * aborting the batch, so inserting an existing pair again does not throw.
         */
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `SyncDirectionSourcesRef` (`syncDirectionType`,`entityName`) VALUES (?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: SyncDirectionSourcesRef) {
            statement.bindText(1, entity.syncDirectionType)
            statement.bindText(2, entity.entityName)
        }
    }

    private class SyncDirectionSourcesDeleteAdapter: EntityDeleteOrUpdateAdapter<SyncDirectionSourcesRef>() {
        /**
         * Deletes match on both columns, so removing ("a", "b") leaves ("a", "c") in place.
         */
        protected override fun createQuery(): String = "DELETE FROM `SyncDirectionSourcesRef` WHERE `syncDirectionType` = ? AND `entityName` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: SyncDirectionSourcesRef) {
            statement.bindText(1, entity.syncDirectionType)
            statement.bindText(2, entity.entityName)
        }
    }

    private class SyncDirectionSourcesUpdateAdapter: EntityDeleteOrUpdateAdapter<SyncDirectionSourcesRef>() {
        protected override fun createQuery(): String = "UPDATE OR ABORT `SyncDirectionSourcesRef` SET `syncDirectionType` = ?,`entityName` = ? WHERE `syncDirectionType` = ? AND `entityName` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: SyncDirectionSourcesRef) {
            statement.bindText(1, entity.syncDirectionType)
            statement.bindText(2, entity.entityName)
            statement.bindText(3, entity.syncDirectionType)
            statement.bindText(4, entity.entityName)
        }
    }

    companion object {
        /**
         * No type converters are needed, as every column read or written here is plain text.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
