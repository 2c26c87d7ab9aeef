/*
 * Deletes DataEntity rows by name. Only entityName is bound, to the single ? of the DELETE, so the
 * entity's other properties play no part in choosing the row.
 */
package app.health.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class DataEntityDeleteAdapter : EntityDeleteOrUpdateAdapter<DataEntity>() {
    protected fun bindEntity(statement: SQLiteStatement, entity: DataEntity) {
        statement.bindText(1, entity.entityName)
    }

    override fun createQuery(): String {
        return "DELETE FROM `DataEntity` WHERE `entityName` = ?"
    }

    override fun bind(statement: SQLiteStatement, entity: DataEntity) {
        bindEntity(statement, entity)
    }
}
