/*
 * Writes, prunes and range-queries MoveMinuteRegistration rows, each holding a startTime, an
 * endTime and a moveMinute count, behind the RecordDao interface. Writes run through
 * performBlocking in a writable transaction, and reads run on a read-only connection without one.
 * Batch inserts go through an adapter with a fixed INSERT OR REPLACE statement. The delete and the
 * range query prepare their SQL inline, bind their arguments by position and close the statement
 * in a finally block.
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

internal class MoveMinuteDao(private val database: RoomDatabase) : RecordDao {

    private val __insertAdapter = MoveMinuteInsertAdapter()

    private val __deleteStatement = MoveMinuteDeleteAdapter()

    /**
     * The whole list is inserted within one transaction, and an incoming row that conflicts with
     * an existing one on a unique constraint replaces it. An empty list writes nothing.
     */
    override fun insertAll(mms: List<MoveMinuteRegistration>) {
        performBlocking(database, false, true
        ) { connection ->
            insertMoveMinutesInTx(this, mms, connection)
        }
    }

    /**
     * Deletes each row whose startTime is strictly earlier than the argument, whatever its
     * endTime; with 500, a row starting at 499 goes and a row starting at 500 stays.
     */
    override fun deleteById(startTime: Long) {
        performBlocking(database, false, true
        ) { connection ->
            val connection_1 = connection
            deleteMoveMinutesBeforeInTx(
                sql = "Delete from MoveMinuteRegistration WHERE startTime < ?",
                startTime = startTime,
                connection = connection_1,
            )
        }
    }

    /**
     * Returns only rows lying wholly inside the range, with both bounds inclusive: for 100 to 200,
     * a row spanning 100–200 is returned, but a row spanning 90–150 or 150–210 is not. The SQL has
     * no ORDER BY, so it fixes no order for the rows.
     */
    override fun getInRange(startTime: Long, endTime: Long): List<MoveMinuteRegistration> {
        return performBlocking(database, true, false
        ) { connection ->
            queryMoveMinutesBetweenInTx(
                sql = "Select * from MoveMinuteRegistration WHERE startTime >= ? AND endTime <= ?",
                startTime = startTime,
                endTime = endTime,
                connection = connection,
            )
        }
    }

    private class MoveMinuteInsertAdapter :
        EntityInsertAdapter<MoveMinuteRegistration>() {

        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `MoveMinuteRegistration` (`startTime`,`endTime`,`moveMinute`) VALUES (?,?,?)"

        override fun bind(statement: SQLiteStatement, o: MoveMinuteRegistration) {
            bindEntity(statement, o)
        }

        protected fun bindEntity(statement: SQLiteStatement, entity: MoveMinuteRegistration) {
            statement.bindLong(1, entity.startTime)
            statement.bindLong(2, entity.endTime)
            // moveMinute is an Int in the entity but is bound as a Long here, and it is narrowed
            // back with toInt when read.
            statement.bindLong(3, entity.moveMinute.toLong())
        }
    }

    private class MoveMinuteDeleteAdapter :
        EntityDeleteOrUpdateAdapter<MoveMinuteRegistration>() {

        /**
         * Matches a row by the pair startTime and endTime; moveMinute does not take part.
         */
        protected override fun createQuery(): String =
            "DELETE FROM `MoveMinuteRegistration` WHERE `startTime` = ? AND `endTime` = ?"

        override fun bind(statement: SQLiteStatement, o: MoveMinuteRegistration) {
            bindEntity(statement, o)
        }

        protected fun bindEntity(statement: SQLiteStatement, entity: MoveMinuteRegistration) {
            statement.bindLong(1, entity.startTime)
            statement.bindLong(2, entity.endTime)
        }
    }

    private fun insertMoveMinutesInTx(
        `this`: MoveMinuteDao,
        mms: List<MoveMinuteRegistration>,
        connection: SQLiteConnection
    ) {
        `this`.__insertAdapter.insert(connection, mms)
    }

    private fun queryMoveMinutesBetweenInTx(
        sql: String,
        startTime: Long,
        endTime: Long,
        connection: SQLiteConnection
    ): List<MoveMinuteRegistration> {
        val connection_1 = connection
        val statement = connection_1.prepare(sql)
        var argIndex = 1
        try {

            // The first ? is the lower startTime bound and the second is the upper endTime bound,
            // matching their order in the SQL.
            statement.bindLong(argIndex, startTime)
            argIndex = 2
            statement.bindLong(argIndex, endTime)
            val startTimeIndex = getColumnIndexOrThrow(statement, "startTime")
            val endTimeIndex = getColumnIndexOrThrow(statement, "endTime")
            val moveMinuteIndex = getColumnIndexOrThrow(statement, "moveMinute")
            val result = ArrayList<MoveMinuteRegistration>()

            while (statement.step()) {
                val item = MoveMinuteRegistration(
                    startTime = statement.getLong(startTimeIndex),
                    endTime = statement.getLong(endTimeIndex),
                    moveMinute = statement.getLong(moveMinuteIndex).toInt()
                )
                result.add(item)
            }

            return result
        } finally {
            statement.close()
        }
    }

    private fun deleteMoveMinutesBeforeInTx(sql: String, startTime: Long, connection: SQLiteConnection) {
        val connection_1 = connection
        val statement = connection_1.prepare(sql)
        try {
            var argIndex = 1

            statement.bindLong(argIndex, startTime)
            statement.step()
        } finally {
            statement.close()
        }
    }

    companion object {
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
