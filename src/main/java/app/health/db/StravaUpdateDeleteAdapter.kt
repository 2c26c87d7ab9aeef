/*
 * Deletes StravaUpdate rows by activityID. bindEntity fills the single ? of the DELETE with that
 * ID and ignores updateTime and action.
 */
package app.health.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class StravaUpdateDeleteAdapter : EntityDeleteOrUpdateAdapter<StravaUpdate>() {
    protected fun bindEntity(statement: SQLiteStatement, entity: StravaUpdate) {
        statement.bindText(1, entity.activityID)
    }

    override fun createQuery(): String {
        return "DELETE FROM `StravaUpdate` WHERE `activityID` = ?"
    }

    override fun bind(statement: SQLiteStatement, entity: StravaUpdate) {
        bindEntity(statement, entity)
    }
}
