/*
 * Stores and reads one-time product purchase records in the oneTimeProductPurchases table through
 * a Room database passed in at construction. Writes go through one insert adapter built in init;
 * its INSERT OR REPLACE statement maps each entity field to a numbered parameter, and insert and
 * deleteAll run as suspending write transactions. getAll returns a Flow that runs SELECT * and
 * rebuilds entities row by row. The Flow is tied to the table name, so Room re-runs the query
 * after insert or deleteAll change the table. Booleans are stored as 1 or 0 and read back as true
 * for any nonzero value.
 */
package nl.tornebex.healthsync.billing.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import billing.status.OneTimeProductPurchaseStatus
import billing.status.OneTimePurchaseDao
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class OneTimePurchaseDaoImpl(
  `__db`: RoomDatabase,
) : OneTimePurchaseDao {
  private val `__db`: RoomDatabase

  /**
   * Built once in init and reused by every insert call; it holds both the SQL and the order in
   * which entity fields are bound to it.
   */
  private val insertionAdapterOfOneTimeProductPurchaseStatus: EntityInsertAdapter<OneTimeProductPurchaseStatus>

  init {
    this.__db = `__db`
    this.insertionAdapterOfOneTimeProductPurchaseStatus = object :
        EntityInsertAdapter<OneTimeProductPurchaseStatus>() {
      // nullif(?, 0) turns a primaryKey of 0 into NULL, so SQLite assigns a fresh row id; any
      // other key replaces the row that already has that key because of OR REPLACE. The column
      // list and the parameter positions must stay in step with the bind calls below.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `oneTimeProductPurchases` (`primaryKey`,`isLocalPurchase`,`isAlreadyOwned`,`product`,`purchaseToken`,`isEntitlementActive`,`isAcknowledged`,`isConsumed`,`quantity`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      // Binds parameters 1 to 9 in the column order of createQuery. A null product or
      // purchaseToken becomes SQL NULL, and each Boolean becomes 1 or 0, so isConsumed = true
      // binds 1 at position 8.
      protected override fun bind(statement: SQLiteStatement, `entity`: OneTimeProductPurchaseStatus) {
        statement.bindLong(index = 1, value = entity.primaryKey.toLong())
        val _tmp: Int = if (entity.isLocalPurchase) 1 else 0
        statement.bindLong(index = 2, value = _tmp.toLong())
        val _tmp_1: Int = if (entity.isAlreadyOwned) 1 else 0
        statement.bindLong(index = 3, value = _tmp_1.toLong())
        val _tmpProduct: String? = entity.product
        if (_tmpProduct == null) {
          statement.bindNull(index = 4)
        } else {
          statement.bindText(index = 4, value = _tmpProduct)
        }
        val _tmpPurchaseToken: String? = entity.purchaseToken
        if (_tmpPurchaseToken == null) {
          statement.bindNull(index = 5)
        } else {
          statement.bindText(index = 5, value = _tmpPurchaseToken)
        }
        val _tmp_2: Int = if (entity.isEntitlementActive) 1 else 0
        statement.bindLong(index = 6, value = _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isAcknowledged) 1 else 0
        statement.bindLong(index = 7, value = _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isConsumed) 1 else 0
        statement.bindLong(index = 8, value = _tmp_4.toLong())
        statement.bindLong(index = 9, value = entity.quantity.toLong())
      }
    }
  }

  /**
   * The false and true arguments ask for a writable connection inside a transaction, so the whole
   * list is written as one unit. An empty list writes no rows.
   */
  public override suspend fun insert(oneTimeProductPurchases: List<OneTimeProductPurchaseStatus>):
      Unit = performSuspending(__db, false, true) { _connection ->
    insertionAdapterOfOneTimeProductPurchaseStatus.insert(_connection, oneTimeProductPurchases)
  }

  /**
   * Removes every row in one write transaction. The finally block closes the statement even when
   * step throws, and observers of getAll then receive an empty list.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM oneTimeProductPurchases"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The query is built once here and re-run by the Flow each time Room reports a change to
   * oneTimeProductPurchases. An empty table emits an empty list. Row order is whatever SQLite
   * returns, because there is no ORDER BY.
   */
  public override fun getAll(): Flow<List<OneTimeProductPurchaseStatus>> {
    val _sql: String = "SELECT * FROM oneTimeProductPurchases"
    return createFlow(__db, false, arrayOf("oneTimeProductPurchases")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per query run, so a missing column throws
        // before any row is read instead of partway through the loop.
        val _columnIndexOfPrimaryKey: Int = getColumnIndexOrThrow(_stmt, "primaryKey")
        val _columnIndexOfIsLocalPurchase: Int = getColumnIndexOrThrow(_stmt, "isLocalPurchase")
        val _columnIndexOfIsAlreadyOwned: Int = getColumnIndexOrThrow(_stmt, "isAlreadyOwned")
        val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
        val _columnIndexOfPurchaseToken: Int = getColumnIndexOrThrow(_stmt, "purchaseToken")
        val _columnIndexOfIsEntitlementActive: Int = getColumnIndexOrThrow(_stmt, "isEntitlementActive")
        val _columnIndexOfIsAcknowledged: Int = getColumnIndexOrThrow(_stmt, "isAcknowledged")
        val _columnIndexOfIsConsumed: Int = getColumnIndexOrThrow(_stmt, "isConsumed")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _result: MutableList<OneTimeProductPurchaseStatus> = mutableListOf()
        while (_stmt.step()) {
          val _item: OneTimeProductPurchaseStatus
          val _tmpPrimaryKey: Int
          // The column is read as Long and narrowed to Int to match the entity's key type.
          _tmpPrimaryKey = _stmt.getLong(_columnIndexOfPrimaryKey).toInt()
          val _tmpIsLocalPurchase: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLocalPurchase).toInt()
          // Any nonzero stored value reads as true, which matches the 1 that bind writes for true.
          _tmpIsLocalPurchase = _tmp != 0
          val _tmpIsAlreadyOwned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsAlreadyOwned).toInt()
          _tmpIsAlreadyOwned = _tmp_1 != 0
          val _tmpProduct: String?
          if (_stmt.isNull(_columnIndexOfProduct)) {
            _tmpProduct = null
          } else {
            _tmpProduct = _stmt.getText(_columnIndexOfProduct)
          }
          val _tmpPurchaseToken: String?
          if (_stmt.isNull(_columnIndexOfPurchaseToken)) {
            _tmpPurchaseToken = null
          } else {
            _tmpPurchaseToken = _stmt.getText(_columnIndexOfPurchaseToken)
          }
          val _tmpIsEntitlementActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsEntitlementActive).toInt()
          _tmpIsEntitlementActive = _tmp_2 != 0
          val _tmpIsAcknowledged: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsAcknowledged).toInt()
          _tmpIsAcknowledged = _tmp_3 != 0
          val _tmpIsConsumed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsConsumed).toInt()
          _tmpIsConsumed = _tmp_4 != 0
          val _tmpQuantity: Int
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          // Arguments are positional, so their order must match the entity constructor's parameter
          // order.
          _item = OneTimeProductPurchaseStatus(_tmpPrimaryKey, _tmpIsLocalPurchase, _tmpIsAlreadyOwned, _tmpProduct, _tmpPurchaseToken, _tmpIsEntitlementActive, _tmpIsAcknowledged, _tmpIsConsumed, _tmpQuantity)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps straight to an Int, Boolean or String
     * without a converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
