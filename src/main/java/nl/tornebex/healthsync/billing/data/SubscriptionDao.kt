/*
 * Stores and reads subscription status records in the subscriptions table, on the database
 * supplied by SubscriptionPurchasesDatabase_Impl, which creates this object lazily. An insert
 * adapter built in init turns each SubscriptionStatus into one INSERT OR REPLACE row of 14
 * parameters. insert and deleteAll run inside suspending write transactions, and getAll returns a
 * Flow that Room re-runs whenever the subscriptions table changes. Booleans are written as 1 or 0
 * and read back as nonzero-is-true. The two time fields are stored as 64-bit integers without any
 * conversion.
 */
package nl.tornebex.healthsync.billing.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import billing.status.SubscriptionPurchaseDao
import billing.status.SubscriptionStatus
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SubscriptionDao(
  `__db`: RoomDatabase,
) : SubscriptionPurchaseDao {
  private val `__db`: RoomDatabase

  /**
   * Created once in init and shared by every insert call; it carries the column list and the
   * binding order that must agree with each other.
   */
  private val insertionAdapterOfSubscriptionStatus: EntityInsertAdapter<SubscriptionStatus>

  init {
    this.__db = `__db`
    this.insertionAdapterOfSubscriptionStatus = object : EntityInsertAdapter<SubscriptionStatus>() {
      // A primaryKey of 0 becomes NULL through nullif, so the AUTOINCREMENT key column assigns a
      // new id; a nonzero key overwrites the existing row with that key. Parameter positions 1 to
      // 14 follow the column list in the same order.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `subscriptions` (`primaryKey`,`subscriptionStatusJson`,`subAlreadyOwned`,`isLocalPurchase`,`product`,`purchaseToken`,`isEntitlementActive`,`willRenew`,`activeUntilMillisec`,`isGracePeriod`,`isAccountHold`,`isPaused`,`isAcknowledged`,`autoResumeTimeMillis`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills parameters in column order. The nullable JSON text, product and purchaseToken become
      // SQL NULL when absent, each Boolean becomes 1 or 0, and the two millisecond fields are
      // bound as Long as they are.
      protected override fun bind(statement: SQLiteStatement, `entity`: SubscriptionStatus) {
        statement.bindLong(index = 1, value = entity.primaryKey.toLong())
        val _tmpSubscriptionStatusJson: String? = entity.subscriptionStatusJson
        if (_tmpSubscriptionStatusJson == null) {
          statement.bindNull(index = 2)
        } else {
          statement.bindText(index = 2, value = _tmpSubscriptionStatusJson)
        }
        val _tmp: Int = if (entity.subAlreadyOwned) 1 else 0
        statement.bindLong(index = 3, value = _tmp.toLong())
        val _tmp_1: Int = if (entity.isLocalPurchase) 1 else 0
        statement.bindLong(index = 4, value = _tmp_1.toLong())
        val _tmpProduct: String? = entity.product
        if (_tmpProduct == null) {
          statement.bindNull(index = 5)
        } else {
          statement.bindText(index = 5, value = _tmpProduct)
        }
        val _tmpPurchaseToken: String? = entity.purchaseToken
        if (_tmpPurchaseToken == null) {
          statement.bindNull(index = 6)
        } else {
          statement.bindText(index = 6, value = _tmpPurchaseToken)
        }
        val _tmp_2: Int = if (entity.isEntitlementActive) 1 else 0
        statement.bindLong(index = 7, value = _tmp_2.toLong())
        val _tmp_3: Int = if (entity.willRenew) 1 else 0
        statement.bindLong(index = 8, value = _tmp_3.toLong())
        // Bound directly as Long with no narrowing, so the full 64-bit range survives the round
        // trip through getAll.
        statement.bindLong(index = 9, value = entity.activeUntilMillisec)
        val _tmp_4: Int = if (entity.isGracePeriod) 1 else 0
        statement.bindLong(index = 10, value = _tmp_4.toLong())
        val _tmp_5: Int = if (entity.isAccountHold) 1 else 0
        statement.bindLong(index = 11, value = _tmp_5.toLong())
        val _tmp_6: Int = if (entity.isPaused) 1 else 0
        statement.bindLong(index = 12, value = _tmp_6.toLong())
        val _tmp_7: Int = if (entity.isAcknowledged) 1 else 0
        statement.bindLong(index = 13, value = _tmp_7.toLong())
        // Position 14 is the last parameter, matching the fourteenth column in createQuery.
        statement.bindLong(index = 14, value = entity.autoResumeTimeMillis)
      }
    }
  }

  /**
   * Runs the adapter over the whole list inside one write transaction, so a failure partway
   * through leaves none of the list written. Rows whose nonzero primaryKey already exists are
   * replaced.
   */
  public override suspend fun insert(subscriptions: List<SubscriptionStatus>): Unit =
      performSuspending(__db, false, true) { _connection ->
    insertionAdapterOfSubscriptionStatus.insert(_connection, subscriptions)
  }

  /**
   * Empties the table in one write transaction. The statement is closed in finally even if step
   * fails, and the change makes any getAll Flow emit an empty list.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM subscriptions"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Each emission is a fresh list of every row, produced after Room's invalidation tracking
   * reports a write to subscriptions. An empty table gives an empty list, and rows come back in no
   * declared order.
   */
  public override fun getAll(): Flow<List<SubscriptionStatus>> {
    val _sql: String = "SELECT * FROM subscriptions"
    return createFlow(__db, false, arrayOf("subscriptions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are resolved by name before the loop, so a schema without one of these
        // columns throws at once instead of producing partial results.
        val _columnIndexOfPrimaryKey: Int = getColumnIndexOrThrow(_stmt, "primaryKey")
        val _columnIndexOfSubscriptionStatusJson: Int = getColumnIndexOrThrow(_stmt, "subscriptionStatusJson")
        // This looks up the stored column subAlreadyOwned.
        val _columnIndexOfIsSubAlreadyOwned: Int = getColumnIndexOrThrow(_stmt, "subAlreadyOwned")
        val _columnIndexOfIsLocalPurchase: Int = getColumnIndexOrThrow(_stmt, "isLocalPurchase")
        val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
        val _columnIndexOfPurchaseToken: Int = getColumnIndexOrThrow(_stmt, "purchaseToken")
        val _columnIndexOfIsEntitlementActive: Int = getColumnIndexOrThrow(_stmt, "isEntitlementActive")
        val _columnIndexOfIsWillRenew: Int = getColumnIndexOrThrow(_stmt, "willRenew")
        val _columnIndexOfActiveUntilMillisec: Int = getColumnIndexOrThrow(_stmt, "activeUntilMillisec")
        val _columnIndexOfIsGracePeriod: Int = getColumnIndexOrThrow(_stmt, "isGracePeriod")
        val _columnIndexOfIsAccountHold: Int = getColumnIndexOrThrow(_stmt, "isAccountHold")
        val _columnIndexOfIsPaused: Int = getColumnIndexOrThrow(_stmt, "isPaused")
        val _columnIndexOfIsAcknowledged: Int = getColumnIndexOrThrow(_stmt, "isAcknowledged")
        val _columnIndexOfAutoResumeTimeMillis: Int = getColumnIndexOrThrow(_stmt, "autoResumeTimeMillis")
        val _result: MutableList<SubscriptionStatus> = mutableListOf()
        while (_stmt.step()) {
          val _item: SubscriptionStatus
          val _tmpPrimaryKey: Int
          // The key is read as Long and narrowed to Int to fit the entity field.
          _tmpPrimaryKey = _stmt.getLong(_columnIndexOfPrimaryKey).toInt()
          val _tmpSubscriptionStatusJson: String?
          if (_stmt.isNull(_columnIndexOfSubscriptionStatusJson)) {
            _tmpSubscriptionStatusJson = null
          } else {
            _tmpSubscriptionStatusJson = _stmt.getText(_columnIndexOfSubscriptionStatusJson)
          }
          val _tmpIsSubAlreadyOwned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSubAlreadyOwned).toInt()
          // Zero reads as false and any other value as true, which matches the 1 or 0 that bind
          // writes.
          _tmpIsSubAlreadyOwned = _tmp != 0
          val _tmpIsLocalPurchase: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLocalPurchase).toInt()
          _tmpIsLocalPurchase = _tmp_1 != 0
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
          val _tmpIsWillRenew: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsWillRenew).toInt()
          _tmpIsWillRenew = _tmp_3 != 0
          val _tmpActiveUntilMillisec: Long
          // The millisecond timestamps are read as Long unchanged, the reverse of bindLong at
          // positions 9 and 14.
          _tmpActiveUntilMillisec = _stmt.getLong(_columnIndexOfActiveUntilMillisec)
          val _tmpIsGracePeriod: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsGracePeriod).toInt()
          _tmpIsGracePeriod = _tmp_4 != 0
          val _tmpIsAccountHold: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsAccountHold).toInt()
          _tmpIsAccountHold = _tmp_5 != 0
          val _tmpIsPaused: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsPaused).toInt()
          _tmpIsPaused = _tmp_6 != 0
          val _tmpIsAcknowledged: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsAcknowledged).toInt()
          _tmpIsAcknowledged = _tmp_7 != 0
          val _tmpAutoResumeTimeMillis: Long
          _tmpAutoResumeTimeMillis = _stmt.getLong(_columnIndexOfAutoResumeTimeMillis)
          // Arguments are passed by position, so they must follow the SubscriptionStatus
          // constructor order.
          _item = SubscriptionStatus(_tmpPrimaryKey, _tmpSubscriptionStatusJson, _tmpIsSubAlreadyOwned, _tmpIsLocalPurchase, _tmpProduct, _tmpPurchaseToken, _tmpIsEntitlementActive, _tmpIsWillRenew, _tmpActiveUntilMillisec, _tmpIsGracePeriod, _tmpIsAccountHold, _tmpIsPaused, _tmpIsAcknowledged, _tmpAutoResumeTimeMillis)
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
     * Returns an empty list because no column needs a type converter.
     * SubscriptionPurchasesDatabase_Impl registers this list for SubscriptionPurchaseDao.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
