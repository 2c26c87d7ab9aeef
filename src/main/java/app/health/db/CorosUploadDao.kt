package app.health.db

import a5.e_2
import a5.g_2
import androidx.room.RoomDatabase
import f5.l_2
import j5.b_2

/**
 * Stores upload registrations, each holding an uploadID and the start time of its activity.
 */
internal class CorosUploadDao(private val database: RoomDatabase) : ImageStore {

    private val __insertAdapter = CorosUploadInsertAdapter()

    private val __deleteStatement = CorosUploadDeleteAdapter()

    override fun insert(vararg uploadRegistration: CorosUploadRegistration) {
        f5.b_2.e(database, false, true
        ) { connection ->
            insertRegistrationsInTx(this, uploadRegistration, connection)
        }
    }

    /**
     * Rows come back oldest activity first; an empty table gives an empty array.
     */
    override fun getAll(): Array<CorosUploadRegistration> {
        return f5.b_2.e(database, true, false
        ) { connection ->
            queryRegistrations(
                sql = "Select * FROM CorosUploadRegistration ORDER BY activityStartTime ASC",
                connection = connection,
            )
        }
    }

    /**
     * Removes each given registration by matching uploadID only. Its activityStartTime is not
     * compared, and no row is written.
     */
    override fun update(vararg uploadRegistration: CorosUploadRegistration) {
        f5.b_2.e(database, false, true
        ) { connection ->
            deleteRegistrationsInTx(this, uploadRegistration, connection)
        }
    }

    /**
     * Removes every row whose activityStartTime is strictly below the argument, not a single id.
     * With 1000, a row at 999 goes and a row at 1000 stays.
     */
    override fun deleteById(activityStartTime: Long) {
        f5.b_2.e(database, false, true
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
        return f5.b_2.e(database, true, false
        ) { connection ->
            queryRegistrationCount(
                sql = "SELECT COUNT(*) FROM CorosUploadRegistration",
                connection = connection,
            )
        }
    }

    private class CorosUploadInsertAdapter :
        g_2() {

        protected override fun b(): String =
            "INSERT OR REPLACE INTO `CorosUploadRegistration` (`uploadID`,`activityStartTime`) VALUES (?,?)"

        override fun a(statement: j5.e_2, o: Any?) {
            bindEntity(statement, o as CorosUploadRegistration)
        }

        protected fun bindEntity(statement: j5.e_2, entity: CorosUploadRegistration) {
            // Parameter indexes are 1-based and follow the column list in the INSERT text.
            // Reordering one without the other swaps the values.
            statement.T(1, entity.uploadID)
            statement.e(2, entity.activityStartTime)
        }
    }

    private class CorosUploadDeleteAdapter :
        e_2() {

        protected override fun b(): String =
            "DELETE FROM `CorosUploadRegistration` WHERE `uploadID` = ?"

        override fun a(statement: j5.e_2, o: Any?) {
            bindEntity(statement, o as CorosUploadRegistration)
        }

        protected fun bindEntity(statement: j5.e_2, entity: CorosUploadRegistration) {
            statement.T(1, entity.uploadID)
        }
    }

    private fun insertRegistrationsInTx(
        `this`: CorosUploadDao,
        registrations: Array<out CorosUploadRegistration>,
        connection: b_2
    ) {
        `this`.__insertAdapter.e(connection, registrations)
    }

    private fun deleteRegistrationsInTx(
        `this`: CorosUploadDao,
        registrations: Array<out CorosUploadRegistration>,
        connection: b_2
    ) {
        `this`.__deleteStatement.d(connection, registrations)
    }

    private fun queryRegistrations(sql: String, connection: b_2): Array<CorosUploadRegistration> {
        val connection_1 = connection
        val statement = connection_1.e1(sql)
        try {
            val uploadIDIndex = l_2.d(statement, "uploadID")
            val activityStartTimeIndex = l_2.d(statement, "activityStartTime")
            val result = ArrayList<CorosUploadRegistration>()

            while (statement.Z0()) {
                val item = CorosUploadRegistration(
                    uploadID = statement.Q0(uploadIDIndex),
                    activityStartTime = statement.getLong(activityStartTimeIndex)
                )
                result.add(item)
            }

            return result.toTypedArray()
        } finally {
            statement.close()
        }
    }

    private fun deleteRegistrationsBeforeInTx(sql: String, activityStartTime: Long, connection: b_2) {
        val connection_1 = connection
        val statement = connection_1.e1(sql)
        try {
            var argIndex = 1

            statement.e(argIndex, activityStartTime)
            statement.Z0()
        } finally {
            statement.close()
        }
    }

    private fun queryRegistrationCount(sql: String, connection: b_2): Int {
        val connection_1 = connection
        val statement = connection_1.e1(sql)
        try {
            // No row yields 0. The count is narrowed to Int, so a count above Int.MAX_VALUE would
            // not survive.
            return if (statement.Z0()) statement.getLong(0).toInt() else 0
        } finally {
            statement.close()
        }
    }

    companion object {
        fun emptyList(): List<CorosUploadRegistration> = ih.v_2.l()
    }
}
