package app.health.db

import a5.g_2
import androidx.room.RoomDatabase
import j5.e_2

/**
 * Columns act_id then act_name correspond to bind positions 1 and 2.
 */
private class VirtualActivityDefInsertAdapter : g_2<StorageRecord>() {
    /**
     * INSERT OR IGNORE skips a row that conflicts on a unique key rather than failing.
     */
    protected override fun b(): String =
        "INSERT OR IGNORE INTO `virtua_act_defs` (`act_id`,`act_name`) VALUES (?,?)"

    protected override fun a(statement: e_2, entity: StorageRecord) {
        // Binding this entity always fails.
        throw NullPointerException()
    }
}

internal class VirtualActivityDefDao_Impl(db: RoomDatabase) : VirtualActivityDefDao {
    private val __db: RoomDatabase
    private val insertAdapter: g_2<StorageRecord>

    init {
        this.__db = db
        this.insertAdapter = VirtualActivityDefInsertAdapter()
    }

    public companion object {
        public fun getEmptyList(): List<StorageRecord> {
            return emptyList()
        }
    }
}
