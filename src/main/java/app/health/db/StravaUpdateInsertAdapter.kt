/*
 * Binds a StravaUpdate to an INSERT OR REPLACE in column order: activityID as text, updateTime as
 * a 64-bit integer, and action widened from Int to Long. A row that conflicts on a unique
 * constraint is replaced rather than raising an error.
 */
package app.health.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class StravaUpdateInsertAdapter : EntityInsertAdapter<StravaUpdate>() {
    protected fun bindEntity(statement: SQLiteStatement, entity: StravaUpdate) {
        statement.bindText(1, entity.activityID)
        statement.bindLong(2, entity.updateTime)
        statement.bindLong(3, entity.action.toLong())
    }

    override fun createQuery(): String {
        return "INSERT OR REPLACE INTO `StravaUpdate` (`activityID`,`updateTime`,`action`) VALUES (?,?,?)"
    }

    override fun bind(statement: SQLiteStatement, entity: StravaUpdate) {
        bindEntity(statement, entity)
    }
}
