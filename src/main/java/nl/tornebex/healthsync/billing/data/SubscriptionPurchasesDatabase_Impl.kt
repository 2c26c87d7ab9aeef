/*
 * Provides SubscriptionPurchasesDatabase with its single subscriptions table on schema version 1
 * and hands out one shared SubscriptionDao. The open delegate is the hook Room calls when it opens
 * the file: it creates the table and identity record for a new database, starts invalidation
 * tracking on open, and checks before use that the existing table matches the expected columns.
 * The invalidation tracker is registered for subscriptions only, and that is what lets the DAO's
 * getAll Flow re-query after writes. The database declares no automatic migrations and no type
 * converters.
 */
package nl.tornebex.healthsync.billing.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import billing.status.SubscriptionPurchaseDao
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SubscriptionPurchasesDatabase_Impl : SubscriptionPurchasesDatabase() {
  /**
   * Created on first access and then reused, so every caller of getSubscriptionPurchaseDao shares
   * one DAO and its insert adapter.
   */
  private val subscriptionDaoLazy = lazy<SubscriptionDao> {
    SubscriptionDao(this)
  }

  /**
   * Version 1 is the schema version. The first string is also written into room_master_table when
   * the tables are created, and the delegate compares the stored value against it.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate = object : RoomOpenDelegate(1,
      "1b1d324adcd63270368dd9d3c2e08211", "66f9da6cfe17564a95f7765d0857faa6") {
    // The column types and NOT NULL flags here must match onValidateSchema exactly, or a database
    // created by this code would fail its own validation.
    public override fun createAllTables(connection: SQLiteConnection) {
      connection.execSQL(
          "CREATE TABLE IF NOT EXISTS `subscriptions` (`primaryKey` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `subscriptionStatusJson` TEXT, `subAlreadyOwned` INTEGER NOT NULL, `isLocalPurchase` INTEGER NOT NULL, `product` TEXT, `purchaseToken` TEXT, `isEntitlementActive` INTEGER NOT NULL, `willRenew` INTEGER NOT NULL, `activeUntilMillisec` INTEGER NOT NULL, `isGracePeriod` INTEGER NOT NULL, `isAccountHold` INTEGER NOT NULL, `isPaused` INTEGER NOT NULL, `isAcknowledged` INTEGER NOT NULL, `autoResumeTimeMillis` INTEGER NOT NULL)")
      connection.execSQL(
          "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
      // OR REPLACE keeps a single identity row even if this runs against a file that already has
      // one.
      connection.execSQL(
          "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1b1d324adcd63270368dd9d3c2e08211')")
    }

    // Only subscriptions is dropped; room_master_table is left in place.
    public override fun dropAllTables(connection: SQLiteConnection) {
      connection.execSQL("DROP TABLE IF EXISTS `subscriptions`")
    }

    public override fun onCreate(connection: SQLiteConnection) {
    }

    // Invalidation tracking must be set up on every open; without it, getAll Flows would not
    // re-emit after writes.
    public override fun onOpen(connection: SQLiteConnection) {
      internalInitInvalidationTracker(connection)
    }

    public override fun onPostMigrate(connection: SQLiteConnection) {
    }

    // Removes full-text sync triggers before a migration runs; this schema declares no full-text
    // tables, so there is nothing here for it to act on.
    public override fun onPreMigrate(connection: SQLiteConnection) {
      dropFtsSyncTriggers(connection)
    }

    // Builds the expected column set, with no foreign keys or indices, and compares it with what
    // SQLite reports for the existing subscriptions table.
    public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
      val _columnsSubscriptions: MutableMap<String, TableInfo.Column> = mutableMapOf()
      _columnsSubscriptions.put("primaryKey", TableInfo.Column(name = "primaryKey", type = "INTEGER",
          notNull = true, primaryKeyPosition = 1, defaultValue = null,
          createdFrom = TableInfo.CREATED_FROM_ENTITY))
      _columnsSubscriptions.put("subscriptionStatusJson", TableInfo.Column(name =
          "subscriptionStatusJson", type = "TEXT", notNull = false,
          primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
      _columnsSubscriptions.put("subAlreadyOwned", TableInfo.Column(name = "subAlreadyOwned", type =
          "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue =
          null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
      _columnsSubscriptions.put("isLocalPurchase", TableInfo.Column(name = "isLocalPurchase", type =
          "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue =
          null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
      _columnsSubscriptions.put("product", TableInfo.Column(name = "product", type = "TEXT",
          notNull = false, primaryKeyPosition = 0, defaultValue = null,
          createdFrom = TableInfo.CREATED_FROM_ENTITY))
      _columnsSubscriptions.put("purchaseToken", TableInfo.Column(name = "purchaseToken", type =
          "TEXT", notNull = false, primaryKeyPosition = 0, defaultValue = null,
          createdFrom = TableInfo.CREATED_FROM_ENTITY))
      _columnsSubscriptions.put("isEntitlementActive", TableInfo.Column(name =
          "isEntitlementActive", type = "INTEGER", notNull = true,
          primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
      _columnsSubscriptions.put("willRenew", TableInfo.Column(name = "willRenew", type = "INTEGER",
          notNull = true, primaryKeyPosition = 0, defaultValue = null,
          createdFrom = TableInfo.CREATED_FROM_ENTITY))
      _columnsSubscriptions.put("activeUntilMillisec", TableInfo.Column(name =
          "activeUntilMillisec", type = "INTEGER", notNull = true,
          primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
      _columnsSubscriptions.put("isGracePeriod", TableInfo.Column(name = "isGracePeriod", type =
          "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue =
          null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
      _columnsSubscriptions.put("isAccountHold", TableInfo.Column(name = "isAccountHold", type =
          "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue =
          null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
      _columnsSubscriptions.put("isPaused", TableInfo.Column(name = "isPaused", type = "INTEGER",
          notNull = true, primaryKeyPosition = 0, defaultValue = null,
          createdFrom = TableInfo.CREATED_FROM_ENTITY))
      _columnsSubscriptions.put("isAcknowledged", TableInfo.Column(name = "isAcknowledged", type =
          "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue =
          null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
      _columnsSubscriptions.put("autoResumeTimeMillis", TableInfo.Column(name =
          "autoResumeTimeMillis", type = "INTEGER", notNull = true,
          primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
      val _foreignKeysSubscriptions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
      val _indicesSubscriptions: MutableSet<TableInfo.Index> = mutableSetOf()
      val _infoSubscriptions: TableInfo = TableInfo("subscriptions", _columnsSubscriptions,
          _foreignKeysSubscriptions, _indicesSubscriptions)
      val _existingSubscriptions: TableInfo = read(connection, "subscriptions")
      // Equality covers column names, types, nullability and primary-key position. A difference in
      // any one of them, such as product being declared NOT NULL, fails validation.
      if (!_infoSubscriptions.equals(_existingSubscriptions)) {
        // The failure message prints both table descriptions under Expected and Found so the
        // mismatching column can be seen.
        return RoomOpenDelegate.ValidationResult(false, """
            |subscriptions(nl.tornebex.healthsync.billing.data.SubscriptionStatus).
            | Expected:
            |""".trimMargin() + _infoSubscriptions + """
            |
            | Found:
            |""".trimMargin() + _existingSubscriptions)
      }
      return RoomOpenDelegate.ValidationResult(true, null)
    }
  }

  public override fun clearAllTables() {
    // Clears only the subscriptions table; the false argument indicates no foreign-key handling is
    // needed.
    super.performClear(false, "subscriptions")
  }

  /**
   * Returns an empty list, so any future schema change needs a migration supplied elsewhere.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // subscriptions is the only observed table, so only writes to it notify Flows.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "subscriptions")
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps the DAO interface to the converter list the DAO reports, which is empty.
    _typeConvertersMap.put(SubscriptionPurchaseDao::class, SubscriptionDao.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Each call returns the same lazily created SubscriptionDao.
   */
  public override fun getSubscriptionPurchaseDao(): SubscriptionPurchaseDao = subscriptionDaoLazy.value
}
