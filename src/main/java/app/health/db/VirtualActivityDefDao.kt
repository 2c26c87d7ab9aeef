/*
 * Pairs a Room database with an insert adapter for the virtua_act_defs table whose SQL uses INSERT
 * OR IGNORE, so a row that conflicts with a table constraint would be skipped rather than replace
 * the existing one. The DAO class declares no query or write methods of its own and requires no
 * type converters.
 */
package app.health.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

private class VirtualActivityDefInsertAdapter : EntityInsertAdapter<StorageRecord>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `virtua_act_defs` (`act_id`,`act_name`) VALUES (?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: StorageRecord) {
        // Binding this entity always fails.
        throw NullPointerException()
    }
}

internal class VirtualActivityDefDao_Impl(db: RoomDatabase) : StorageMarker {
    private val __db: RoomDatabase
    private val insertAdapter: EntityInsertAdapter<StorageRecord>

    init {
        this.__db = db
        this.insertAdapter = VirtualActivityDefInsertAdapter()
    }

    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> {
            return emptyList()
        }
    }
}
