package app.health.db

import a5.e_2
import a5.g_2
import androidx.room.RoomDatabase
import f5.l_2
import j5.b_2

internal class MoveMinuteDao(private val database: RoomDatabase) : RecordDao {

    private val __insertAdapter = MoveMinuteInsertAdapter()

    private val __deleteStatement = MoveMinuteDeleteAdapter()

    override fun insertAll(mms: List<BloodPressurePoint>) {
        f5.b_2.e(database, false, true
        ) { connection ->
            insertMoveMinutesInTx(this, mms, connection)
        }
    }

    /**
     * Removes every row whose startTime is strictly below the argument; rows starting exactly at
     * it are kept.
     */
    override fun deleteById(startTime: Long) {
        f5.b_2.e(database, false, true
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
     * Only rows lying wholly inside the window match: both bounds are inclusive, and endTime is
     * checked against the upper bound. With 100 and 200, a row spanning 150 to 210 is left out,
     * while one spanning 100 to 200 is returned.
     */
    override fun getInRange(startTime: Long, endTime: Long): List<BloodPressurePoint> {
        return f5.b_2.e(database, true, false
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
        g_2() {

        protected override fun b(): String =
            "INSERT OR REPLACE INTO `MoveMinuteRegistration` (`startTime`,`endTime`,`moveMinute`) VALUES (?,?,?)"

        override fun a(statement: j5.e_2, o: Any?) {
            bindEntity(statement, o as BloodPressurePoint)
        }

        protected fun bindEntity(statement: j5.e_2, entity: BloodPressurePoint) {
            statement.e(1, entity.startTime)
            statement.e(2, entity.endTime)
            // moveMinute is widened to Long for binding and narrowed back with toInt on read, so
            // any Int value round-trips unchanged.
            statement.e(3, entity.moveMinute.toLong())
        }
    }

    private class MoveMinuteDeleteAdapter :
        e_2() {

        protected override fun b(): String =
            "DELETE FROM `MoveMinuteRegistration` WHERE `startTime` = ? AND `endTime` = ?"

        override fun a(statement: j5.e_2, o: Any?) {
            bindEntity(statement, o as BloodPressurePoint)
        }

        protected fun bindEntity(statement: j5.e_2, entity: BloodPressurePoint) {
            statement.e(1, entity.startTime)
            statement.e(2, entity.endTime)
        }
    }

    private fun insertMoveMinutesInTx(
        `this`: MoveMinuteDao,
        mms: List<BloodPressurePoint>,
        connection: b_2
    ) {
        `this`.__insertAdapter.c(connection, mms)
    }

    private fun queryMoveMinutesBetweenInTx(
        sql: String,
        startTime: Long,
        endTime: Long,
        connection: b_2
    ): List<BloodPressurePoint> {
        val connection_1 = connection
        val statement = connection_1.e1(sql)
        var argIndex = 1
        try {

            // Bind order matches the placeholders. The first ? is the lower startTime bound and
            // the second is the endTime bound.
            statement.e(argIndex, startTime)
            argIndex = 2
            statement.e(argIndex, endTime)
            val startTimeIndex = l_2.d(statement, "startTime")
            val endTimeIndex = l_2.d(statement, "endTime")
            val moveMinuteIndex = l_2.d(statement, "moveMinute")
            val result = ArrayList<BloodPressurePoint>()

            while (statement.Z0()) {
                val item = BloodPressurePoint(
                    startTime = statement.getLong(startTimeIndex),
                    endTime = statement.getLong(endTimeIndex),
                    moveMinute = statement.getLong(moveMinuteIndex).toInt()
                )
                result.add(item)
            }

            // An empty match gives an empty list, never null.
            return result
        } finally {
            statement.close()
        }
    }

    private fun deleteMoveMinutesBeforeInTx(sql: String, startTime: Long, connection: b_2) {
        val connection_1 = connection
        val statement = connection_1.e1(sql)
        try {
            var argIndex = 1

            statement.e(argIndex, startTime)
            statement.Z0()
        } finally {
            statement.close()
        }
    }

    companion object {
        fun emptyList(): List<BloodPressurePoint> = ih.v_2.l()
    }
}
