/*
 * Stores SleepRegistration rows, each pairing a sleepID with a startTime, in a Room database, and
 * implements FlagStore over them. Every public method runs its SQL through performBlocking on the
 * held RoomDatabase. Lookups run read-only without a transaction, and writes run inside one.
 * Inserts go through a prebuilt adapter. The lookup and the pruning step each prepare their own
 * statement, then bind, step and close it.
 */
package app.health.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

class SleepRegistrationDaoImpl(
    private val __db: RoomDatabase,
) : FlagStore {
    private val __insertAdapterOfSleepRegistration: EntityInsertAdapter<SleepRegistration> =
        object : EntityInsertAdapter<SleepRegistration>() {
            // OR REPLACE makes an insert that conflicts with a stored key overwrite that row
            // instead of failing.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `SleepRegistration` (`startTime`,`sleepID`) VALUES (?,?)"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: SleepRegistration,
            ) {
                // The bind positions must follow the column order in the query: startTime first,
                // then sleepID.
                statement.bindLong(1, entity.startTime)
                statement.bindText(2, entity.sleepID)
            }
        }

    private val __deleteAdapterOfSleepRegistration: EntityDeleteOrUpdateAdapter<SleepRegistration> =
        object : EntityDeleteOrUpdateAdapter<SleepRegistration>() {
            protected override fun createQuery(): String = "DELETE FROM `SleepRegistration` WHERE `sleepID` = ?"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: SleepRegistration,
            ) {
                statement.bindText(1, entity.sleepID)
            }
        }

    override fun exists(id: String): Boolean {
        val _sql: String = "SELECT EXISTS(SELECT * FROM SleepRegistration WHERE sleepID = ?)"
        // Read-only and outside a transaction, because the query only reads.
        return performBlocking(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                val _result: Boolean
                // EXISTS always yields exactly one row holding 0 or 1, so the else branch only
                // covers a step that returns no row.
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp != 0
                } else {
                    _result = false
                }
                _result
            } finally {
                // Closing in finally releases the statement even when binding or stepping throws.
                _stmt.close()
            }
        }
    }

    override fun insert(vararg sleepRegistration: SleepRegistration) {
        // Every entity passed in one call is written inside the same transaction.
        performBlocking(__db, false, true) { _connection ->
            __insertAdapterOfSleepRegistration.insert(_connection, sleepRegistration)
        }
    }

    override fun deleteById(startTime: Long) {
        // This removes every row whose startTime is strictly below the argument. With 1000, a row
        // at 999 is deleted and a row at 1000 is kept.
        val _sql: String = "Delete from SleepRegistration WHERE startTime < ?"
        return performBlocking(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, startTime)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    companion object {
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
