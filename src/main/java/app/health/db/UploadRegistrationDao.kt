/*
 * Keeps SuuntoUploadRegistration rows, each an uploadID with an activityStartTime, in the
 * SuuntoUploadRegistration table. Inserts and removals run as writable transactions through two
 * adapters. getAll reads the rows back oldest first, and deleteById removes all rows started
 * before a cutoff.
 */
package app.health.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

internal class UploadRegistrationDao(private val db: RoomDatabase): QueueStore {
    private val __insertAdapterOfSuuntoUploadRegistration = UploadRegistrationInsertAdapter()
    private val __deleteAdapterOfSuuntoUploadRegistration = UploadRegistrationDeleteAdapter()
    /**
     * Deletes rows whose activityStartTime is strictly below before. With before = 1000, a row at
     * 999 is removed and a row at 1000 is kept. No match leaves the table unchanged.
     */
    override fun deleteById(before: Long) {
        val _sql: String = "DELETE FROM SuuntoUploadRegistration WHERE activityStartTime < ?"
        return performBlocking(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, before)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    override fun insert(vararg uploadRegistration: SuuntoUploadRegistration) {
        // Uses INSERT OR REPLACE, so a registration that conflicts on a uniqueness constraint
        // replaces the stored row instead of failing.
        return performBlocking(db, false, true) { _connection ->
            __insertAdapterOfSuuntoUploadRegistration.insert(_connection, uploadRegistration)
        }
    }

    override fun update(vararg uploadRegistration: SuuntoUploadRegistration) {
        // Runs the delete adapter for each given registration, removing the rows whose uploadID
        // matches. activityStartTime plays no part in the match.
        return performBlocking(db, false, true) { _connection ->
            __deleteAdapterOfSuuntoUploadRegistration.handleMultiple(_connection, uploadRegistration)
        }
    }

    override fun getAll(): Array<SuuntoUploadRegistration> {
        // Sorted ascending by activityStartTime, so the earliest registration comes first; rows
        // with equal times have no fixed order.
        val _sql: String = "Select * FROM SuuntoUploadRegistration ORDER BY activityStartTime ASC"
        return performBlocking(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfUploadID: Int = getColumnIndexOrThrow(_stmt, "uploadID")
                val _columnIndexOfActivityStartTime: Int = getColumnIndexOrThrow(_stmt,
                        "activityStartTime")
                val _result: MutableList<SuuntoUploadRegistration> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SuuntoUploadRegistration
                    val _tmpUploadID: String
                    _tmpUploadID = _stmt.getText(_columnIndexOfUploadID)
                    val _tmpActivityStartTime: Long
                    _tmpActivityStartTime = _stmt.getLong(_columnIndexOfActivityStartTime)
                    // Each row maps to a registration by column name, so the column order in the
                    // table does not matter.
                    _item = SuuntoUploadRegistration(_tmpUploadID,_tmpActivityStartTime)
                    _result.add(_item)
                }
                _result.toTypedArray()
            } finally {
                _stmt.close()
            }
        }
    }

    private class UploadRegistrationInsertAdapter:
            EntityInsertAdapter<SuuntoUploadRegistration>() {
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `SuuntoUploadRegistration` (`uploadID`,`activityStartTime`) VALUES (?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: SuuntoUploadRegistration) {
            statement.bindText(1, entity.uploadID)
            statement.bindLong(2, entity.activityStartTime)
        }
    }

    private class UploadRegistrationDeleteAdapter:
            EntityDeleteOrUpdateAdapter<SuuntoUploadRegistration>() {
        /**
         * Matches on uploadID alone, so every row with that id is deleted.
         */
        protected override fun createQuery(): String = "DELETE FROM `SuuntoUploadRegistration` WHERE `uploadID` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: SuuntoUploadRegistration) {
            statement.bindText(1, entity.uploadID)
        }
    }

    companion object {
        /**
         * No type converters are needed, as the columns are plain text and integer.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
