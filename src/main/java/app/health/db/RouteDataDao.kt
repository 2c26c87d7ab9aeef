/*
 * Inserts lists of RouteData rows into the RouteData table. Each call runs one blocking Room
 * operation in a writable transaction and binds every row through the same insert adapter.
 */
package app.health.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

internal class RouteDataDao(private val db: RoomDatabase): BulkWriter {
    private val __insertAdapterOfRouteData = RouteDataInsertAdapter()
    /**
     * An empty list writes nothing. A row that fails the OR ABORT insert throws out of the
     * transaction, so the call fails instead of returning normally.
     */
    override fun insertAll(routeDataList: List<RouteData>) {
        return performBlocking(db, false, true) { _connection ->
            __insertAdapterOfRouteData.insert(_connection, routeDataList)
        }
    }

    private class RouteDataInsertAdapter: EntityInsertAdapter<RouteData>() {
        /**
         * nullif(?, 0) writes NULL into id when the entity's id is 0; any other id is stored as
         * given. OR ABORT turns a constraint conflict into a failed statement.
         */
        protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `RouteData` (`id`,`ownerIdentifier`,`timestamp`,`latitude`,`longitude`,`altitude`) VALUES (nullif(?, 0),?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: RouteData) {
            statement.bindLong(1, entity.id.toLong())
            statement.bindText(2, entity.ownerIdentifier)
            statement.bindLong(3, entity.timestamp)
            statement.bindDouble(4, entity.latitude)
            statement.bindDouble(5, entity.longitude)
            // A null altitude is stored as SQL NULL in column 6, so the nullable field round-trips
            // without a placeholder number.
            val _tmpAltitude: Double? = entity.altitude
            if (_tmpAltitude == null) {
                statement.bindNull(6)
            } else {
                statement.bindDouble(6, _tmpAltitude)
            }
        }
    }

    companion object {
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
