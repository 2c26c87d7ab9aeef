/*
 * Stores and reads CorosUploadRegistration rows, each pairing an uploadID text with an
 * activityStartTime number, behind the ImageStore interface. Every public method hands its work to
 * Room's performBlocking, which supplies a connection and, for the writing methods, wraps the work
 * in a transaction. Inserts and entity deletes go through two private adapters that own their
 * prepared SQL and bind fields by position. The two queries and the time-based delete prepare
 * their own statement and close it in a finally block.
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

internal class CorosUploadDao(private val database: RoomDatabase) : ImageStore {

    private val __insertAdapter = CorosUploadInsertAdapter()

    private val __deleteStatement = CorosUploadDeleteAdapter()

    /**
     * Runs writable and inside one transaction, so the whole vararg batch is written together.
     * Because the adapter uses INSERT OR REPLACE, a registration that conflicts with an existing
     * row on a unique constraint replaces that row instead of failing.
     */
    override fun insert(vararg uploadRegistration: CorosUploadRegistration) {
        performBlocking(database, false, true
        ) { connection ->
            insertRegistrationsInTx(this, uploadRegistration, connection)
        }
    }

    /**
     * Read-only and outside a transaction; the rows come back sorted by activityStartTime
     * ascending, and an empty table yields an empty array.
     */
    override fun getAll(): Array<CorosUploadRegistration> {
        return performBlocking(database, true, false
        ) { connection ->
            queryRegistrations(
                sql = "Select * FROM CorosUploadRegistration ORDER BY activityStartTime ASC",
                connection = connection,
            )
        }
    }

    /**
     * Each registration is matched only on its uploadID, so its activityStartTime plays no part in
     * which row is removed.
     */
    override fun delete(vararg uploadRegistration: CorosUploadRegistration) {
        performBlocking(database, false, true
        ) { connection ->
            deleteRegistrationsInTx(this, uploadRegistration, connection)
        }
    }

    /**
     * Removes every row whose activityStartTime is strictly below the argument: with an argument
     * of 1000, a row at 999 is deleted and a row at 1000 is kept.
     */
    override fun deleteById(activityStartTime: Long) {
        performBlocking(database, false, true
        ) { connection ->
            val connection_1 = connection
            deleteRegistrationsBeforeInTx(
                sql = "DELETE FROM CorosUploadRegistration WHERE activityStartTime < ?",
                activityStartTime = activityStartTime,
                connection = connection_1,
            )
        }
    }

    override fun getCount(): Int {
        return performBlocking(database, true, false
        ) { connection ->
            queryRegistrationCount(
                sql = "SELECT COUNT(*) FROM CorosUploadRegistration",
                connection = connection,
            )
        }
    }

    private class CorosUploadInsertAdapter :
        EntityInsertAdapter<CorosUploadRegistration>() {

        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `CorosUploadRegistration` (`uploadID`,`activityStartTime`) VALUES (?,?)"

        override fun bind(statement: SQLiteStatement, o: CorosUploadRegistration) {
            bindEntity(statement, o)
        }

        protected fun bindEntity(statement: SQLiteStatement, entity: CorosUploadRegistration) {
            // Parameter positions are 1-based and follow the column list in createQuery: uploadID
            // is bound to the first ? and activityStartTime to the second.
            statement.bindText(1, entity.uploadID)
            statement.bindLong(2, entity.activityStartTime)
        }
    }

    private class CorosUploadDeleteAdapter :
        EntityDeleteOrUpdateAdapter<CorosUploadRegistration>() {

        protected override fun createQuery(): String =
            "DELETE FROM `CorosUploadRegistration` WHERE `uploadID` = ?"

        override fun bind(statement: SQLiteStatement, o: CorosUploadRegistration) {
            bindEntity(statement, o)
        }

        protected fun bindEntity(statement: SQLiteStatement, entity: CorosUploadRegistration) {
            statement.bindText(1, entity.uploadID)
        }
    }

    private fun insertRegistrationsInTx(
        `this`: CorosUploadDao,
        registrations: Array<out CorosUploadRegistration>,
        connection: SQLiteConnection
    ) {
        `this`.__insertAdapter.insert(connection, registrations)
    }

    private fun deleteRegistrationsInTx(
        `this`: CorosUploadDao,
        registrations: Array<out CorosUploadRegistration>,
        connection: SQLiteConnection
    ) {
        `this`.__deleteStatement.handleMultiple(connection, registrations)
    }

    /**
     * Column positions are looked up by name once, before stepping, and getColumnIndexOrThrow
     * throws if the result lacks either column; each stepped row becomes one registration.
     */
    private fun queryRegistrations(sql: String, connection: SQLiteConnection): Array<CorosUploadRegistration> {
        val connection_1 = connection
        val statement = connection_1.prepare(sql)
        try {
            val uploadIDIndex = getColumnIndexOrThrow(statement, "uploadID")
            val activityStartTimeIndex = getColumnIndexOrThrow(statement, "activityStartTime")
            val result = ArrayList<CorosUploadRegistration>()

            while (statement.step()) {
                val item = CorosUploadRegistration(
                    uploadID = statement.getText(uploadIDIndex),
                    activityStartTime = statement.getLong(activityStartTimeIndex)
                )
                result.add(item)
            }

            return result.toTypedArray()
        } finally {
            statement.close()
        }
    }

    private fun deleteRegistrationsBeforeInTx(sql: String, activityStartTime: Long, connection: SQLiteConnection) {
        val connection_1 = connection
        val statement = connection_1.prepare(sql)
        try {
            var argIndex = 1

            statement.bindLong(argIndex, activityStartTime)
            statement.step()
        } finally {
            statement.close()
        }
    }

    private fun queryRegistrationCount(sql: String, connection: SQLiteConnection): Int {
        val connection_1 = connection
        val statement = connection_1.prepare(sql)
        try {
            // COUNT(*) returns a single row, which is read from column 0 and narrowed from Long to
            // Int; the 0 branch only applies if no row comes back.
            return if (statement.step()) statement.getLong(0).toInt() else 0
        } finally {
            statement.close()
        }
    }

    companion object {
        /**
         * Returns an empty list, so this DAO declares no type converters.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
