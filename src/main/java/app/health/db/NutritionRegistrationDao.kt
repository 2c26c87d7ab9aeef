/*
 * Declares the queries on the NutritionRegistration table and implements them over SQLite
 * statements. Each method runs its work through performBlocking on the shared database. Within it,
 * the method prepares a statement, binds its arguments by 1-based position, steps it and closes it
 * in a finally block, so a failed bind or step still frees the statement. Inserts and deletes of
 * whole entities go through the two adapter fields, which hold the SQL text and bind each entity's
 * columns in placeholder order.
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
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Dao
interface SyncDao {
    @Query("SELECT EXISTS(SELECT * FROM NutritionRegistration WHERE nutritionID = :id)")
    fun hasKey(id: String): Boolean

    /**
     * Removes only strictly earlier rows: with startTime 1000, a row at 999 is deleted and a row
     * at 1000 stays.
     */
    @Query("Delete from NutritionRegistration WHERE startTime < :startTime")
    fun deleteBefore(startTime: Long)

    /**
     * Both bounds are inclusive, so from 100 to 200 removes rows at 100 and at 200; a from value
     * larger than to matches nothing.
     */
    @Query("Delete from NutritionRegistration WHERE startTime >= :startTimeFrom AND startTime <= :startTimeTo")
    fun deleteRange(startTimeFrom: Long, startTimeTo: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(nutritionRegistrations: List<NutritionRegistration>)

    @Delete()
    fun remove(nutritionRegistrations: List<NutritionRegistration>)
}

/**
 * Implementation of [SyncDao] in the form Room generates. Writes run in a transaction and reads run read-only.
 */
class NutritionRegistrationDao(private val database: RoomDatabase) : SyncDao {
    /**
     * Binds startTime to the first placeholder and nutritionID to the second, matching the column
     * list; a row that conflicts on a unique key is replaced instead of raising an error.
     */
    private val insertAdapter: EntityInsertAdapter<NutritionRegistration> =
        object : EntityInsertAdapter<NutritionRegistration>() {
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `NutritionRegistration` (`startTime`,`nutritionID`) VALUES (?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: NutritionRegistration) {
                statement.bindLong(1, entity.startTime)
                statement.bindText(2, entity.nutritionID)
            }
        }

    /**
     * Deletes match on nutritionID alone, so an entity whose startTime differs from the stored row
     * still removes that row.
     */
    private val deleteAdapter: EntityDeleteOrUpdateAdapter<NutritionRegistration> =
        object : EntityDeleteOrUpdateAdapter<NutritionRegistration>() {
            protected override fun createQuery(): String =
                "DELETE FROM `NutritionRegistration` WHERE `nutritionID` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: NutritionRegistration) {
                statement.bindText(1, entity.nutritionID)
            }
        }

    override fun hasKey(id: String): Boolean {
        val _sql: String = "SELECT EXISTS(SELECT * FROM NutritionRegistration WHERE nutritionID = ?)"
        return performBlocking(database, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, id)
                // EXISTS yields one row holding 0 or 1, so a match reads 1 and returns true; if no
                // row comes back the result falls back to false.
                if (_stmt.step()) _stmt.getLong(0).toInt() != 0 else false
            } finally {
                _stmt.close()
            }
        }
    }

    override fun deleteBefore(startTime: Long) {
        val _sql: String = "Delete from NutritionRegistration WHERE startTime < ?"
        performBlocking(database, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindLong(1, startTime)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    override fun deleteRange(startTimeFrom: Long, startTimeTo: Long) {
        val _sql: String = "Delete from NutritionRegistration WHERE startTime >= ? AND startTime <= ?"
        performBlocking(database, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindLong(1, startTimeFrom)
                _stmt.bindLong(2, startTimeTo)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    override fun insertAll(nutritionRegistrations: List<NutritionRegistration>) {
        performBlocking(database, false, true) { _connection ->
            insertAdapter.insert(_connection, nutritionRegistrations)
        }
    }

    override fun remove(nutritionRegistrations: List<NutritionRegistration>) {
        performBlocking(database, false, true) { _connection ->
            deleteAdapter.handleMultiple(_connection, nutritionRegistrations)
        }
    }

    companion object {
        /**
         * Empty because every column here binds as a plain Long or String, so no type converter is
         * needed.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
