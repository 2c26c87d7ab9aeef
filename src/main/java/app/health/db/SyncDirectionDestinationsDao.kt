/*
 * Declares the queries on the SyncDirectionDestinationsRef table, whose rows pair a sync direction
 * type with an entity name, and implements them over SQLite statements. Every method gets a
 * connection through performBlocking and passes it to one of two companion helpers or to an
 * adapter field. The execute helper runs a parameterised DELETE, queryRefs maps result rows to
 * references, and the adapters insert or delete whole entities matched on both columns. Arguments
 * are bound as text by position, so the order of placeholders in each SQL string must match the
 * order of the arguments passed with it.
 */
package app.health.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Dao
interface ArchiveStore {

    /**
     * Returns an empty array, not null, when the table has no rows.
     */
    @Query("Select * from SyncDirectionDestinationsRef")
    fun listAll(): Array<SyncDirectionDestinationsRef>

    @Query("Select * from SyncDirectionDestinationsRef WHERE syncDirectionType = :syncDirectionType")
    fun getEntries(syncDirectionType: String): Array<SyncDirectionDestinationsRef>

    /**
     * Each reference is matched on both syncDirectionType and entityName; a reference with no
     * stored row deletes nothing.
     */
    @Delete
    fun removeAll(vararg obj: SyncDirectionDestinationsRef)

    /**
     * A row that conflicts with a stored one on a unique key is replaced instead of raising an
     * error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveAll(vararg syncDirectionDestinationsRef: SyncDirectionDestinationsRef)

    /**
     * Clears every destination of one direction type at once, whatever its entity name.
     */
    @Query("DELETE FROM SyncDirectionDestinationsRef WHERE syncDirectionType = :syncDirectionType")
    fun remove(syncDirectionType: String)

    /**
     * The destination argument is compared with the entityName column; a pair that is not stored
     * deletes nothing.
     */
    @Query("DELETE FROM SyncDirectionDestinationsRef WHERE syncDirectionType = :syncDirectionType AND entityName = :syncDirectionDestination")
    fun removeEntry(syncDirectionType: String, syncDirectionDestination: String)

    /**
     * The sourceName argument is compared with the entityName column; LIMIT 1 together with
     * firstOrNull in the implementation yields null when no pair is stored.
     */
    @Query("Select * from SyncDirectionDestinationsRef WHERE syncDirectionType = :syncDirectionType AND entityName = :sourceName LIMIT 1")
    fun getEntry(
        syncDirectionType: String,
        sourceName: String
    ): SyncDirectionDestinationsRef?

    @Query("DELETE FROM SyncDirectionDestinationsRef WHERE entityName = :destination")
    fun removeByDestination(destination: String)
}

/**
 * Implementation of [ArchiveStore] in the form Room generates. Writes run in a transaction and reads run
 * read-only.
 */
class SyncDirectionDestinationsDao(private val database: RoomDatabase) : ArchiveStore {
    private val insertAdapter: EntityInsertAdapter<SyncDirectionDestinationsRef> =
        object : EntityInsertAdapter<SyncDirectionDestinationsRef>() {
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `SyncDirectionDestinationsRef` (`syncDirectionType`,`entityName`) VALUES (?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: SyncDirectionDestinationsRef) {
                statement.bindText(1, entity.syncDirectionType)
                statement.bindText(2, entity.entityName)
            }
        }

    private val deleteAdapter: EntityDeleteOrUpdateAdapter<SyncDirectionDestinationsRef> =
        object : EntityDeleteOrUpdateAdapter<SyncDirectionDestinationsRef>() {
            protected override fun createQuery(): String =
                "DELETE FROM `SyncDirectionDestinationsRef` WHERE `syncDirectionType` = ? AND `entityName` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: SyncDirectionDestinationsRef) {
                statement.bindText(1, entity.syncDirectionType)
                statement.bindText(2, entity.entityName)
            }
        }

    override fun listAll(): Array<SyncDirectionDestinationsRef> = performBlocking(database, true, false) { _connection ->
        queryRefs(_connection, "Select * from SyncDirectionDestinationsRef")
    }

    override fun getEntries(syncDirectionType: String): Array<SyncDirectionDestinationsRef> =
        performBlocking(database, true, false) { _connection ->
            queryRefs(_connection, "Select * from SyncDirectionDestinationsRef WHERE syncDirectionType = ?", syncDirectionType)
        }

    override fun removeAll(vararg obj: SyncDirectionDestinationsRef) {
        // The vararg arrives as an array and is handed whole to the delete adapter, which binds
        // both columns of each reference.
        performBlocking(database, false, true) { _connection -> deleteAdapter.handleMultiple(_connection, obj) }
    }

    override fun saveAll(vararg syncDirectionDestinationsRef: SyncDirectionDestinationsRef) {
        // Each reference binds syncDirectionType first and entityName second, in the order of the
        // insert column list.
        performBlocking(database, false, true) { _connection -> insertAdapter.insert(_connection, syncDirectionDestinationsRef) }
    }

    override fun remove(syncDirectionType: String) {
        performBlocking(database, false, true) { _connection ->
            execute(_connection, "DELETE FROM SyncDirectionDestinationsRef WHERE syncDirectionType = ?", syncDirectionType)
        }
    }

    override fun removeEntry(syncDirectionType: String, syncDirectionDestination: String) {
        performBlocking(database, false, true) { _connection ->
            execute(_connection, "DELETE FROM SyncDirectionDestinationsRef WHERE syncDirectionType = ? AND entityName = ?",
                syncDirectionType, syncDirectionDestination)
        }
    }

    override fun getEntry(syncDirectionType: String, sourceName: String): SyncDirectionDestinationsRef? =
        performBlocking(database, true, false) { _connection ->
            queryRefs(_connection, "Select * from SyncDirectionDestinationsRef WHERE syncDirectionType = ? AND entityName = ? LIMIT 1",
                syncDirectionType, sourceName).firstOrNull()
        }

    override fun removeByDestination(destination: String) {
        performBlocking(database, false, true) { _connection ->
            execute(_connection, "DELETE FROM SyncDirectionDestinationsRef WHERE entityName = ?", destination)
        }
    }

    companion object {
        /**
         * Empty because both columns are stored as plain text, so no type converter is needed.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()

        /** Binds args to the placeholders in order and runs the statement once. */
        private fun execute(_connection: SQLiteConnection, _sql: String, vararg args: String) {
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Placeholders are 1-based, so args[0] binds to the first one: removeEntry("a",
                // "b") puts a on syncDirectionType and b on entityName.
                args.forEachIndexed { i, arg -> _stmt.bindText(i + 1, arg) }
                // A DELETE returns no rows, so the boolean from step is not read.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }

        /** Binds args like execute and reads every row into a reference. */
        private fun queryRefs(_connection: SQLiteConnection, _sql: String, vararg args: String): Array<SyncDirectionDestinationsRef> {
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                args.forEachIndexed { i, arg -> _stmt.bindText(i + 1, arg) }
                // Columns are looked up by name because Select * fixes no order; if a column is
                // missing, this throws before any row is read.
                val _columnIndexOfSyncDirectionType: Int = getColumnIndexOrThrow(_stmt, "syncDirectionType")
                val _columnIndexOfEntityName: Int = getColumnIndexOrThrow(_stmt, "entityName")
                val _result: MutableList<SyncDirectionDestinationsRef> = mutableListOf()
                // step returns false after the last row, so a query that matches nothing yields an
                // empty array.
                while (_stmt.step()) {
                    _result.add(SyncDirectionDestinationsRef(_stmt.getText(_columnIndexOfSyncDirectionType),
                        _stmt.getText(_columnIndexOfEntityName)))
                }
                return _result.toTypedArray()
            } finally {
                _stmt.close()
            }
        }
    }
}
