/*
 * Supplies Room with the concrete schema for OneTimePurchasesDatabase: how to create and drop the
 * oneTimeProductPurchases table, how to check an existing file against the expected layout, and
 * which table the invalidation tracker watches. Room calls createOpenDelegate when it opens the
 * database. A fresh file gets createAllTables, every open runs onOpen to start invalidation
 * tracking, and onPreMigrate runs before migrations. The DAO is built on the first
 * getOneTimePurchaseDao call and reused afterwards.
 */
package nl.tornebex.healthsync.billing.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import billing.status.OneTimePurchaseDao

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class OneTimePurchasesDatabase_Impl : OneTimePurchasesDatabase() {
  /**
   * Kotlin's lazy is synchronized by default, so concurrent callers share one DAO instance.
   */
  private val _oneTimePurchaseDao: Lazy<OneTimePurchaseDao> = lazy {
    OneTimePurchaseDaoImpl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version and must match version 1 in the @Database
    // annotation; Room stores the identity hash in room_master_table and compares it with the
    // given hashes on open to detect a changed schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "89b017c3fb9e7cd7439bd5f54ad6b350", "f7e3127fb783436bb2c7f42e461240a2") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // primaryKey autoincrements; the flag columns and quantity are NOT NULL integers, while
        // product and purchaseToken may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `oneTimeProductPurchases` (`primaryKey` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `isLocalPurchase` INTEGER NOT NULL, `isAlreadyOwned` INTEGER NOT NULL, `product` TEXT, `purchaseToken` TEXT, `isEntitlementActive` INTEGER NOT NULL, `isAcknowledged` INTEGER NOT NULL, `isConsumed` INTEGER NOT NULL, `quantity` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '89b017c3fb9e7cd7439bd5f54ad6b350')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the purchases table is dropped; during a destructive migration Room runs this
        // before createAllTables, whose INSERT OR REPLACE then overwrites the stored hash.
        connection.execSQL("DROP TABLE IF EXISTS `oneTimeProductPurchases`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // The table has no full-text index, so this step has nothing of its own to remove.
        dropFtsSyncTriggers(connection)
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsOneTimeProductPurchases: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, type, not-null, primary key position and default value;
        // primaryKey is at position 1, and every other column has 0, meaning it is not part of the
        // key.
        _columnsOneTimeProductPurchases.put("primaryKey", TableInfo.Column("primaryKey", "INTEGER", true, 1,
            null, 1))
        _columnsOneTimeProductPurchases.put("isLocalPurchase", TableInfo.Column("isLocalPurchase", "INTEGER",
            true, 0, null, 1))
        _columnsOneTimeProductPurchases.put("isAlreadyOwned", TableInfo.Column("isAlreadyOwned", "INTEGER", true,
            0, null, 1))
        _columnsOneTimeProductPurchases.put("product", TableInfo.Column("product", "TEXT", false, 0, null, 1))
        _columnsOneTimeProductPurchases.put("purchaseToken", TableInfo.Column("purchaseToken", "TEXT", false, 0,
            null, 1))
        _columnsOneTimeProductPurchases.put("isEntitlementActive", TableInfo.Column("isEntitlementActive",
            "INTEGER", true, 0, null, 1))
        _columnsOneTimeProductPurchases.put("isAcknowledged", TableInfo.Column("isAcknowledged", "INTEGER",
            true, 0, null, 1))
        _columnsOneTimeProductPurchases.put("isConsumed", TableInfo.Column("isConsumed", "INTEGER", true, 0,
            null, 1))
        _columnsOneTimeProductPurchases.put("quantity", TableInfo.Column("quantity", "INTEGER", true, 0, null,
            1))
        val _foreignKeysOneTimeProductPurchases: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOneTimeProductPurchases: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOneTimeProductPurchases: TableInfo = TableInfo("oneTimeProductPurchases",
            _columnsOneTimeProductPurchases, _foreignKeysOneTimeProductPurchases,
            _indicesOneTimeProductPurchases)
        // TableInfo.read inspects the table actually present in the file, and equality covers
        // columns, foreign keys and indices, so any difference, such as product being NOT NULL on
        // disk, fails validation.
        val _existingOneTimeProductPurchases: TableInfo = TableInfo.read(connection,
            "oneTimeProductPurchases")
        if (!_infoOneTimeProductPurchases.equals(_existingOneTimeProductPurchases)) {
          // A false result makes Room refuse to open the database, with this message showing both
          // layouts.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |oneTimeProductPurchases(nl.tornebex.healthsync.billing.data.OneTimeProductPurchaseStatus).
              | Expected:
              |""".trimMargin() + _infoOneTimeProductPurchases + """
              |
              | Found:
              |""".trimMargin() + _existingOneTimeProductPurchases)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    val _db: RoomOpenDelegate = _openDelegate
    return _db
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // There are no shadow tables or views, so only changes to oneTimeProductPurchases are reported
    // to observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "oneTimeProductPurchases")
  }

  public override fun clearAllTables() {
    // false says the schema has no foreign keys, so Room need not switch foreign key checks off
    // while deleting all rows.
    super.performClear(false, "oneTimeProductPurchases")
  }

  /**
   * No automatic migrations exist, and with no manual ones either, every version change falls to
   * the destructive fallback.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = mutableSetOf()

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Lists the converter classes that the DAO implementation reports as needed.
    _typeConvertersMap.put(OneTimePurchaseDao::class, OneTimePurchaseDaoImpl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Each call returns the same DAO built by the lazy field.
   */
  public override fun getOneTimePurchaseDao(): OneTimePurchaseDao = _oneTimePurchaseDao.value
}
