/*
 * Opens and checks the app's Room database and hands out its data access objects. When Room opens
 * the file, the delegate built by createOpenDelegate creates the tables, turns on foreign keys for
 * each connection and compares every live table with the expected layout, stopping at the first
 * mismatch. createInvalidationTracker and clearAllTables name the same tables as the CREATE
 * statements, so observers and clears cover the full schema. Each DAO is built lazily on first
 * request and then shared. getRequiredTypeConverterClasses tells Room which converters each DAO
 * type needs.
 */
package nl.tornebex.healthsync

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import nl.tornebex.healthsync.HSDatabase.Migration10To11
import nl.tornebex.healthsync.HSDatabase.Migration11To12
import nl.tornebex.healthsync.HSDatabase.Migration6To7
import nl.tornebex.healthsync.HSDatabase.Migration7To8
import nl.tornebex.healthsync.HSDatabase.Migration8To9
import nl.tornebex.healthsync.HSDatabase.Migration9To10

import app.health.db.AccountStore
import app.health.db.ActivityIdDao_Impl
import app.health.db.ActivityRegistrationDaoImpl
import app.health.db.ActivitySummaryDao
import app.health.db.ArchiveStore
import app.health.db.BatchStore
import app.health.db.BulkWriter
import app.health.db.CorosUploadDao
import app.health.db.CountedStore
import app.health.db.DataEntityDao
import app.health.db.EntryStore
import app.health.db.FlagStore
import app.health.db.GarminResyncDaoImpl
import app.health.db.GroupStore
import app.health.db.HeartPointRegistrationDao
import app.health.db.ImageStore
import app.health.db.ItemStore
import app.health.db.ListenerStore
import app.health.db.MoveMinuteDao
import app.health.db.NoteDao
import app.health.db.NutritionRegistrationDao
import app.health.db.PrefixStore
import app.health.db.QueueStore
import app.health.db.RangeDao
import app.health.db.RecordDao
import app.health.db.ResyncRegistrationDaoImpl
import app.health.db.RouteDataDao
import app.health.db.SearchDao
import app.health.db.SessionStore
import app.health.db.SleepRegistrationDaoImpl
import app.health.db.StepRecordDao_Impl
import app.health.db.StorageMarker
import app.health.db.StravaUpdateDao
import app.health.db.SyncDao
import app.health.db.SyncDirectionDao_Impl
import app.health.db.SyncDirectionDao2
import app.health.db.SyncDirectionDaoImpl
import app.health.db.SyncDirectionDestinationsDao
import app.health.db.SyncDirectionSourcesDao
import app.health.db.TagStore
import app.health.db.TaskStore
import app.health.db.UploadRegistrationDao
import app.health.db.VirtualActivityDefDao_Impl
import app.health.db.MeasureDeduplicator

import kotlin.reflect.KClass

/**
 * Room database implementation whose schema text, validation rules, tracked tables and cleared
 * tables must all agree table by table; changing a table means editing createAllTables,
 * dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables together.
 */
class HSDatabase_Impl : HSDatabase() {
  /**
   * Holds the MoveMinuteDao built from this database; Kotlin's default lazy is synchronized, so
   * the first call to moveMinuteDao() builds it once and later calls reuse it.
   */
  private val moveMinuteDaoHolder = lazy { MoveMinuteDao(this) }

  /**
   * Holds a HeartPointRegistrationDao, returned as TagStore by heartPointDao(); lazy delays
   * construction until this database object is fully built.
   */
  private val syncDirectionDaoHolder = lazy { HeartPointRegistrationDao(this) }

  /**
   * Holds a VirtualActivityDefDao_Impl, created only when this holder's value is first read.
   */
  private val sleepDaoHolder = lazy { VirtualActivityDefDao_Impl(this) }

  /**
   * Holds the DataEntityDao returned as BatchStore by dataEntityDao().
   */
  private val dataEntityDaoHolder = lazy { DataEntityDao(this) }

  /**
   * Holds a SyncDirectionDaoImpl, returned as GroupStore by syncDirectionDao().
   */
  private val stravaDaoHolder = lazy { SyncDirectionDaoImpl(this) }

  /**
   * Holds a SyncDirectionSourcesDao, returned as AccountStore by syncSourceDao().
   */
  private val weightDaoHolder = lazy { SyncDirectionSourcesDao(this) }

  /**
   * Holds a SyncDirectionDestinationsDao, returned as ArchiveStore by syncDestinationDao().
   */
  private val resyncDaoHolder = lazy { SyncDirectionDestinationsDao(this) }

  /**
   * Holds a SyncDirectionDao_Impl, returned as SearchDao by syncDirectionWithSourcesDao().
   */
  private val garminDaoHolder = lazy { SyncDirectionDao_Impl(this) }

  /**
   * Holds a SyncDirectionDao2, returned as PrefixStore by syncDirectionWithDestinationsDao().
   */
  private val routeDaoHolder = lazy { SyncDirectionDao2(this) }

  /**
   * Holds an UploadRegistrationDao, returned as QueueStore by suuntoUploadDao().
   */
  private val virtuagymDaoHolder = lazy { UploadRegistrationDao(this) }

  /**
   * Holds a StepRecordDao_Impl, returned as RangeDao by stepRecordDao().
   */
  private val activityDaoHolder = lazy { StepRecordDao_Impl(this) }

  /**
   * Holds a NutritionRegistrationDao, returned as SyncDao by nutritionRegistrationDao().
   */
  private val nutritionDaoHolder = lazy { NutritionRegistrationDao(this) }

  /**
   * Holds a SleepRegistrationDaoImpl, returned as FlagStore by sleepRegistrationDao().
   */
  private val stepDaoHolder = lazy { SleepRegistrationDaoImpl(this) }

  /**
   * Holds an ActivityRegistrationDaoImpl, returned as ItemStore by activityRegistrationDao().
   */
  private val heartPointDaoHolder = lazy { ActivityRegistrationDaoImpl(this) }

  /**
   * Holds a StravaUpdateDao, returned as EntryStore by stravaActivityDao().
   */
  private val activitySummaryDaoHolder = lazy { StravaUpdateDao(this) }

  /**
   * Holds a ResyncRegistrationDaoImpl, returned as ListenerStore by resyncRegistrationDao().
   */
  private val uploadDaoHolder = lazy { ResyncRegistrationDaoImpl(this) }

  /**
   * Holds a MeasureDeduplicator, returned as CountedStore by weightDao().
   */
  private val settingsDaoHolder = lazy { MeasureDeduplicator(this) }

  /**
   * Holds a CorosUploadDao, returned as ImageStore by corosUploadDao().
   */
  private val syncDirectionRefDaoHolder = lazy { CorosUploadDao(this) }

  /**
   * Holds a GarminResyncDaoImpl, returned as TaskStore by garminResyncRegistrationDao().
   */
  private val syncDirectionSourceDaoHolder = lazy { GarminResyncDaoImpl(this) }

  /**
   * Holds an ActivitySummaryDao, returned as SessionStore by activityDao().
   */
  private val syncDirectionDestDaoHolder = lazy { ActivitySummaryDao(this) }

  /**
   * Holds an ActivityIdDao_Impl, returned as NoteDao by activityLocationDao().
   */
  private val registrationDaoHolder = lazy { ActivityIdDao_Impl(this) }

  /**
   * Holds a RouteDataDao, returned as BulkWriter by routeDataDao().
   */
  private val registrationTypeDaoHolder = lazy { RouteDataDao(this) }

  /**
   * Builds the callbacks Room runs while opening the database: creating or dropping tables,
   * per-connection setup, migration hooks and the schema check that follows creation or migration.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The arguments are the schema version (26), the identity hash and a legacy hash; the identity
    // hash must equal the value written to room_master_table below, or Room treats the stored
    // schema as different.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(26, "2c93ad1b14c7845a07369bec37ade685",
        "b135b2a630d41086dcf0c9db987351ad") {
      // Runs only for a brand new database file; every statement uses IF NOT EXISTS, so running it
      // again on existing tables creates nothing and changes no data.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The primary key is the pair (startTime, endTime), so rows (100, 200) and (100, 300) can
        // both exist, but a second (100, 200) row violates the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `MoveMinuteRegistration` (`startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `moveMinute` INTEGER NOT NULL, PRIMARY KEY(`startTime`, `endTime`))")
        // Same shape and key as MoveMinuteRegistration, with heartPoint as the stored value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `HeartPointRegistration` (`startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `heartPoint` INTEGER NOT NULL, PRIMARY KEY(`startTime`, `endTime`))")
        // Table name virtua_act_defs differs from its entity class name; the tracker, the clear
        // list and the validation step all use this same table name.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `virtua_act_defs` (`act_id` INTEGER NOT NULL, `act_name` TEXT NOT NULL, PRIMARY KEY(`act_id`))")
        // One row per entityName; all fourteen supported*Mode columns are nullable INTEGERs, so a
        // row can store null for any mode it does not set.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `DataEntity` (`entityName` TEXT NOT NULL, `supportedStepMode` INTEGER, `supportedActivityMode` INTEGER, `supportedActivityHRMode` INTEGER, `supportedSleepHRMode` INTEGER, `supportedSleepMode` INTEGER, `supportedHeartRateMode` INTEGER, `supportedWeightMode` INTEGER, `supportedBloodPressureMode` INTEGER, `supportedBloodSugarMode` INTEGER, `supportedOxygenSaturationMode` INTEGER, `supportedWaterMode` INTEGER, `supportedNutritionMode` INTEGER, `supportedRespirationMode` INTEGER, `supportedTemperatureMode` INTEGER, PRIMARY KEY(`entityName`))")
        // A single-column table whose only column is its key, so each syncDirectionType value
        // appears at most once.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `SyncDirection` (`syncDirectionType` TEXT NOT NULL, PRIMARY KEY(`syncDirectionType`))")
        // Join rows linking a sync direction to an entity; the composite key blocks duplicate
        // pairs, and no foreign key is declared, so SQLite does not check either value against
        // SyncDirection or DataEntity.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `SyncDirectionSourcesRef` (`syncDirectionType` TEXT NOT NULL, `entityName` TEXT NOT NULL, PRIMARY KEY(`syncDirectionType`, `entityName`))")
        // The primary key already serves lookups that start with syncDirectionType; this index
        // serves lookups by entityName alone. It must follow its CREATE TABLE, since SQLite cannot
        // index a table that does not exist yet.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_SyncDirectionSourcesRef_entityName` ON `SyncDirectionSourcesRef` (`entityName`)")
        // Same layout as SyncDirectionSourcesRef, holding the destination side of each sync
        // direction.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `SyncDirectionDestinationsRef` (`syncDirectionType` TEXT NOT NULL, `entityName` TEXT NOT NULL, PRIMARY KEY(`syncDirectionType`, `entityName`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_SyncDirectionDestinationsRef_entityName` ON `SyncDirectionDestinationsRef` (`entityName`)")
        // Keyed by uploadID only, so two uploads may share an activityStartTime.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `SuuntoUploadRegistration` (`uploadID` TEXT NOT NULL, `activityStartTime` INTEGER NOT NULL, PRIMARY KEY(`uploadID`))")
        // The key is (startTime, endTime); the id column is nullable and outside the key, so two
        // rows may share an id value or both leave it null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `StepRecord` (`startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `stepCount` INTEGER NOT NULL, `id` TEXT, PRIMARY KEY(`startTime`, `endTime`))")
        // Keyed by nutritionID, not by time, so several registrations can share one startTime.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `NutritionRegistration` (`startTime` INTEGER NOT NULL, `nutritionID` TEXT NOT NULL, PRIMARY KEY(`nutritionID`))")
        // Keyed by sleepID; startTime is required but may repeat across rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `SleepRegistration` (`startTime` INTEGER NOT NULL, `sleepID` TEXT NOT NULL, PRIMARY KEY(`sleepID`))")
        // endTime is the only nullable column here, so an activity can be stored with a start time
        // but no end time.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ActivityRegistration` (`startTime` INTEGER NOT NULL, `endTime` INTEGER, `activityID` TEXT NOT NULL, PRIMARY KEY(`activityID`))")
        // action has DEFAULT 0, so an INSERT that omits it stores 0; validation expects this
        // default as the string "0".
        connection.execSQL("CREATE TABLE IF NOT EXISTS `StravaUpdate` (`activityID` TEXT NOT NULL, `updateTime` INTEGER NOT NULL, `action` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`activityID`))")
        // Both columns form the key, so one day may have two rows that differ only in
        // dayResyncDone, e.g. (1000, 0) and (1000, 1).
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ResyncRegistration` (`dayStartTime` INTEGER NOT NULL, `dayResyncDone` INTEGER NOT NULL, PRIMARY KEY(`dayStartTime`, `dayResyncDone`))")
        // Keyed by time alone, so a second measurement with the same time value conflicts with the
        // first; every column except weight may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `WeightDataRecord` (`time` INTEGER NOT NULL, `weight` REAL NOT NULL, `height` REAL, `bodyFatPercentage` REAL, `skeletalMusclePerc` REAL, `muscleMassPerc` REAL, PRIMARY KEY(`time`))")
        // Same layout and key as SuuntoUploadRegistration.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `CorosUploadRegistration` (`uploadID` TEXT NOT NULL, `activityStartTime` INTEGER NOT NULL, PRIMARY KEY(`uploadID`))")
        // The three-column key lets one day and resync state appear once per dataType; uat is
        // required but outside the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `GarminResyncRegistration` (`dayStartTime` INTEGER NOT NULL, `dayResyncDone` INTEGER NOT NULL, `dataType` TEXT NOT NULL, `uat` TEXT NOT NULL, PRIMARY KEY(`dayStartTime`, `dayResyncDone`, `dataType`))")
        // startTime is declared INTEGER PRIMARY KEY AUTOINCREMENT, so it aliases the rowid;
        // inserting null there makes SQLite pick a value above any earlier one, and AUTOINCREMENT
        // makes SQLite keep that counter in sqlite_sequence.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ActivitySummary` (`startTime` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `endTime` INTEGER NOT NULL, `activityID` TEXT, `activeTime` INTEGER NOT NULL, `sport` INTEGER NOT NULL, `subSport` INTEGER NOT NULL, `hcExerciseType` INTEGER NOT NULL)")
        // A parent table of activity ids; RouteData rows point at it through ownerIdentifier.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ActivityIDData` (`activityID` TEXT NOT NULL, PRIMARY KEY(`activityID`))")
        // Deleting an ActivityIDData row deletes all RouteData rows with that ownerIdentifier, but
        // only while foreign keys are on, which onOpen sets; timestamp defaults to 0 when an
        // INSERT omits it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `RouteData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ownerIdentifier` TEXT NOT NULL, `timestamp` INTEGER NOT NULL DEFAULT 0, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitude` REAL, FOREIGN KEY(`ownerIdentifier`) REFERENCES `ActivityIDData`(`activityID`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // SQLite does not index foreign key columns on its own; this index supports the cascade
        // lookups and filtering by ownerIdentifier.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_RouteData_ownerIdentifier` ON `RouteData` (`ownerIdentifier`)")
        // Room's bookkeeping table, holding the identity hash it compares on later opens.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row with id 42, so re-running this overwrites the hash
        // instead of adding rows.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2c93ad1b14c7845a07369bec37ade685')")
      }

      // Drops every entity table so Room can recreate the schema, e.g. during a destructive
      // migration; indices go away with their tables, so no DROP INDEX is needed.
      // room_master_table is not dropped here; createAllTables later rewrites its row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `MoveMinuteRegistration`")
        connection.execSQL("DROP TABLE IF EXISTS `HeartPointRegistration`")
        connection.execSQL("DROP TABLE IF EXISTS `virtua_act_defs`")
        connection.execSQL("DROP TABLE IF EXISTS `DataEntity`")
        connection.execSQL("DROP TABLE IF EXISTS `SyncDirection`")
        connection.execSQL("DROP TABLE IF EXISTS `SyncDirectionSourcesRef`")
        connection.execSQL("DROP TABLE IF EXISTS `SyncDirectionDestinationsRef`")
        connection.execSQL("DROP TABLE IF EXISTS `SuuntoUploadRegistration`")
        connection.execSQL("DROP TABLE IF EXISTS `StepRecord`")
        connection.execSQL("DROP TABLE IF EXISTS `NutritionRegistration`")
        connection.execSQL("DROP TABLE IF EXISTS `SleepRegistration`")
        connection.execSQL("DROP TABLE IF EXISTS `ActivityRegistration`")
        connection.execSQL("DROP TABLE IF EXISTS `StravaUpdate`")
        connection.execSQL("DROP TABLE IF EXISTS `ResyncRegistration`")
        connection.execSQL("DROP TABLE IF EXISTS `WeightDataRecord`")
        connection.execSQL("DROP TABLE IF EXISTS `CorosUploadRegistration`")
        connection.execSQL("DROP TABLE IF EXISTS `GarminResyncRegistration`")
        connection.execSQL("DROP TABLE IF EXISTS `ActivitySummary`")
        connection.execSQL("DROP TABLE IF EXISTS `ActivityIDData`")
        connection.execSQL("DROP TABLE IF EXISTS `RouteData`")
      }

      // No extra work after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on each open, after creation or migration has finished.
      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite keeps foreign key enforcement off unless each connection turns it on; without
        // this line the RouteData ON DELETE CASCADE would not run.
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Starts the invalidation tracker on this connection so writes to the tracked tables can
        // notify observers.
        internalInitInvalidationTracker(connection)
      }

      // No extra work after migrations run.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Runs before migrations change the schema.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes the triggers Room keeps FTS tables in sync with, so migrations start without
        // them; createInvalidationTracker declares no FTS shadow tables for this schema.
        dropFtsSyncTriggers(connection)
      }

      // Builds the expected TableInfo for each table, reads the live one with TableInfo.read and
      // compares them; it returns false on the first table that differs, so tables after it are
      // not checked in that run. When every table matches, it returns true.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Column map keyed by column name; TableInfo equality compares these maps, so key order
        // does not affect the result.
        val _columnsMoveMinuteRegistration: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        // Arguments are name, type, notNull, primary key position and default value; position 1
        // here and 2 for endTime match PRIMARY KEY(`startTime`, `endTime`).
        _columnsMoveMinuteRegistration.put("startTime", TableInfo.Column("startTime", "INTEGER", true,
            1, null, 1))
        _columnsMoveMinuteRegistration.put("endTime", TableInfo.Column("endTime", "INTEGER", true, 2,
            null, 1))
        // Position 0 marks a column outside the primary key.
        _columnsMoveMinuteRegistration.put("moveMinute", TableInfo.Column("moveMinute", "INTEGER",
            true, 0, null, 1))
        // Empty set: the DDL declares no foreign keys for this table, and a live table that had
        // any would fail the comparison.
        val _foreignKeysMoveMinuteRegistration: MutableSet<TableInfo.ForeignKey> =
            LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesMoveMinuteRegistration: MutableSet<TableInfo.Index> =
            LinkedHashSet<TableInfo.Index>()
        // Expected layout for MoveMinuteRegistration, built from the three columns above with no
        // foreign keys or indices.
        val _infoMoveMinuteRegistration: TableInfo =
            TableInfo("MoveMinuteRegistration", _columnsMoveMinuteRegistration,
            _foreignKeysMoveMinuteRegistration, _indicesMoveMinuteRegistration)
        // Reads columns, foreign keys and indices of the live table from the database the
        // connection points at.
        val _existingMoveMinuteRegistration: TableInfo =
            TableInfo.read(connection, "MoveMinuteRegistration")
        // Any difference in type, nullability, key position, default, foreign key or index makes
        // the tables unequal.
        if (!_infoMoveMinuteRegistration.equals(_existingMoveMinuteRegistration)) {
          // The failure message puts the table name and entity class before both layouts, so the
          // mismatch can be seen in the log.
          return RoomOpenDelegate.ValidationResult(false,
              "MoveMinuteRegistration(nl.tornebex.healthsync.db.MoveMinuteRegistration).\n Expected:\n"
              + _infoMoveMinuteRegistration + "\n Found:\n" + _existingMoveMinuteRegistration)
        }
        // Same checks as MoveMinuteRegistration, for the heart point table.
        val _columnsHeartPointRegistration: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        _columnsHeartPointRegistration.put("startTime", TableInfo.Column("startTime", "INTEGER", true,
            1, null, 1))
        _columnsHeartPointRegistration.put("endTime", TableInfo.Column("endTime", "INTEGER", true, 2,
            null, 1))
        _columnsHeartPointRegistration.put("heartPoint", TableInfo.Column("heartPoint", "INTEGER",
            true, 0, null, 1))
        val _foreignKeysHeartPointRegistration: MutableSet<TableInfo.ForeignKey> =
            LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesHeartPointRegistration: MutableSet<TableInfo.Index> =
            LinkedHashSet<TableInfo.Index>()
        val _infoHeartPointRegistration: TableInfo =
            TableInfo("HeartPointRegistration", _columnsHeartPointRegistration,
            _foreignKeysHeartPointRegistration, _indicesHeartPointRegistration)
        val _existingHeartPointRegistration: TableInfo =
            TableInfo.read(connection, "HeartPointRegistration")
        if (!_infoHeartPointRegistration.equals(_existingHeartPointRegistration)) {
          return RoomOpenDelegate.ValidationResult(false,
              "HeartPointRegistration(nl.tornebex.healthsync.db.HeartPointRegistration).\n Expected:\n"
              + _infoHeartPointRegistration + "\n Found:\n" + _existingHeartPointRegistration)
        }
        // Expected columns for virtua_act_defs; the local names use the entity name, while the
        // table name passed to TableInfo is virtua_act_defs.
        val _columnsVirtuagymActivityDefinition: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        // act_id is the sole key column, so its position is 1.
        _columnsVirtuagymActivityDefinition.put("act_id", TableInfo.Column("act_id", "INTEGER", true, 1,
            null, 1))
        _columnsVirtuagymActivityDefinition.put("act_name", TableInfo.Column("act_name", "TEXT", true, 0,
            null, 1))
        val _foreignKeysVirtuagymActivityDefinition: MutableSet<TableInfo.ForeignKey> =
            LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesVirtuagymActivityDefinition: MutableSet<TableInfo.Index> =
            LinkedHashSet<TableInfo.Index>()
        val _infoVirtuagymActivityDefinition: TableInfo =
            TableInfo("virtua_act_defs", _columnsVirtuagymActivityDefinition,
            _foreignKeysVirtuagymActivityDefinition, _indicesVirtuagymActivityDefinition)
        val _existingVirtuagymActivityDefinition: TableInfo =
            TableInfo.read(connection, "virtua_act_defs")
        if (!_infoVirtuagymActivityDefinition.equals(_existingVirtuagymActivityDefinition)) {
          return RoomOpenDelegate.ValidationResult(false,
              "virtua_act_defs(nl.tornebex.healthsync.db.VirtuagymActivityDefinition).\n Expected:\n"
              + _infoVirtuagymActivityDefinition + "\n Found:\n"
              + _existingVirtuagymActivityDefinition)
        }
        // Expected columns for DataEntity: entityName is the key and the mode columns all have
        // notNull false, matching the nullable DDL.
        val _columnsDataEntity: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        _columnsDataEntity.put("entityName", TableInfo.Column("entityName", "TEXT", true, 1, null,
            1))
        _columnsDataEntity.put("supportedStepMode", TableInfo.Column("supportedStepMode", "INTEGER",
            false, 0, null, 1))
        _columnsDataEntity.put("supportedActivityMode", TableInfo.Column("supportedActivityMode",
            "INTEGER", false, 0, null, 1))
        _columnsDataEntity.put("supportedActivityHRMode", TableInfo.Column("supportedActivityHRMode",
            "INTEGER", false, 0, null, 1))
        _columnsDataEntity.put("supportedSleepHRMode", TableInfo.Column("supportedSleepHRMode",
            "INTEGER", false, 0, null, 1))
        _columnsDataEntity.put("supportedSleepMode", TableInfo.Column("supportedSleepMode", "INTEGER",
            false, 0, null, 1))
        _columnsDataEntity.put("supportedHeartRateMode", TableInfo.Column("supportedHeartRateMode",
            "INTEGER", false, 0, null, 1))
        _columnsDataEntity.put("supportedWeightMode", TableInfo.Column("supportedWeightMode", "INTEGER",
            false, 0, null, 1))
        _columnsDataEntity.put("supportedBloodPressureMode",
            TableInfo.Column("supportedBloodPressureMode", "INTEGER", false, 0, null,
            1))
        _columnsDataEntity.put("supportedBloodSugarMode", TableInfo.Column("supportedBloodSugarMode",
            "INTEGER", false, 0, null, 1))
        _columnsDataEntity.put("supportedOxygenSaturationMode",
            TableInfo.Column("supportedOxygenSaturationMode", "INTEGER", false, 0, null,
            1))
        _columnsDataEntity.put("supportedWaterMode", TableInfo.Column("supportedWaterMode", "INTEGER",
            false, 0, null, 1))
        _columnsDataEntity.put("supportedNutritionMode", TableInfo.Column("supportedNutritionMode",
            "INTEGER", false, 0, null, 1))
        _columnsDataEntity.put("supportedRespirationMode", TableInfo.Column("supportedRespirationMode",
            "INTEGER", false, 0, null, 1))
        _columnsDataEntity.put("supportedTemperatureMode", TableInfo.Column("supportedTemperatureMode",
            "INTEGER", false, 0, null, 1))
        val _foreignKeysDataEntity: MutableSet<TableInfo.ForeignKey> = LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesDataEntity: MutableSet<TableInfo.Index> = LinkedHashSet<TableInfo.Index>()
        val _infoDataEntity: TableInfo = TableInfo("DataEntity", _columnsDataEntity,
            _foreignKeysDataEntity, _indicesDataEntity)
        val _existingDataEntity: TableInfo = TableInfo.read(connection, "DataEntity")
        if (!_infoDataEntity.equals(_existingDataEntity)) {
          return RoomOpenDelegate.ValidationResult(false,
              "DataEntity(nl.tornebex.healthsync.db.DataEntity).\n Expected:\n" + _infoDataEntity
              + "\n Found:\n" + _existingDataEntity)
        }
        // SyncDirection has one column, which is also its whole key.
        val _columnsSyncDirection: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        _columnsSyncDirection.put("syncDirectionType", TableInfo.Column("syncDirectionType", "TEXT",
            true, 1, null, 1))
        val _foreignKeysSyncDirection: MutableSet<TableInfo.ForeignKey> = LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesSyncDirection: MutableSet<TableInfo.Index> = LinkedHashSet<TableInfo.Index>()
        val _infoSyncDirection: TableInfo = TableInfo("SyncDirection", _columnsSyncDirection,
            _foreignKeysSyncDirection, _indicesSyncDirection)
        val _existingSyncDirection: TableInfo = TableInfo.read(connection, "SyncDirection")
        if (!_infoSyncDirection.equals(_existingSyncDirection)) {
          return RoomOpenDelegate.ValidationResult(false,
              "SyncDirection(nl.tornebex.healthsync.db.SyncDirection).\n Expected:\n"
              + _infoSyncDirection + "\n Found:\n" + _existingSyncDirection)
        }
        // Expected layout of SyncDirectionSourcesRef, with key positions 1 and 2 for the two
        // columns.
        val _columnsSyncDirectionSourcesRef: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        _columnsSyncDirectionSourcesRef.put("syncDirectionType",
            TableInfo.Column("syncDirectionType", "TEXT", true, 1, null, 1))
        _columnsSyncDirectionSourcesRef.put("entityName", TableInfo.Column("entityName", "TEXT", true, 2,
            null, 1))
        val _foreignKeysSyncDirectionSourcesRef: MutableSet<TableInfo.ForeignKey> =
            LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesSyncDirectionSourcesRef: MutableSet<TableInfo.Index> =
            LinkedHashSet<TableInfo.Index>()
        // The expected index must match the DDL: name, not unique (false), column entityName,
        // order ASC.
        _indicesSyncDirectionSourcesRef.add(TableInfo.Index("index_SyncDirectionSourcesRef_entityName",
            false, listOf("entityName"), listOf("ASC")))
        val _infoSyncDirectionSourcesRef: TableInfo = TableInfo("SyncDirectionSourcesRef",
            _columnsSyncDirectionSourcesRef, _foreignKeysSyncDirectionSourcesRef,
            _indicesSyncDirectionSourcesRef)
        val _existingSyncDirectionSourcesRef: TableInfo =
            TableInfo.read(connection, "SyncDirectionSourcesRef")
        if (!_infoSyncDirectionSourcesRef.equals(_existingSyncDirectionSourcesRef)) {
          return RoomOpenDelegate.ValidationResult(false,
              "SyncDirectionSourcesRef(nl.tornebex.healthsync.db.SyncDirectionSourcesRef).\n Expected:\n"
              + _infoSyncDirectionSourcesRef + "\n Found:\n" + _existingSyncDirectionSourcesRef)
        }
        // Same checks as SyncDirectionSourcesRef, including the entityName index.
        val _columnsSyncDirectionDestinationsRef: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        _columnsSyncDirectionDestinationsRef.put("syncDirectionType",
            TableInfo.Column("syncDirectionType", "TEXT", true, 1, null, 1))
        _columnsSyncDirectionDestinationsRef.put("entityName", TableInfo.Column("entityName", "TEXT",
            true, 2, null, 1))
        val _foreignKeysSyncDirectionDestinationsRef: MutableSet<TableInfo.ForeignKey> =
            LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesSyncDirectionDestinationsRef: MutableSet<TableInfo.Index> =
            LinkedHashSet<TableInfo.Index>()
        // The index name here must equal the one in createAllTables exactly, or validation fails
        // even though the index exists.
        _indicesSyncDirectionDestinationsRef.add(TableInfo.Index("index_SyncDirectionDestinationsRef_entityName",
            false, listOf("entityName"), listOf("ASC")))
        val _infoSyncDirectionDestinationsRef: TableInfo =
            TableInfo("SyncDirectionDestinationsRef", _columnsSyncDirectionDestinationsRef,
            _foreignKeysSyncDirectionDestinationsRef, _indicesSyncDirectionDestinationsRef)
        val _existingSyncDirectionDestinationsRef: TableInfo =
            TableInfo.read(connection, "SyncDirectionDestinationsRef")
        if (!_infoSyncDirectionDestinationsRef.equals(_existingSyncDirectionDestinationsRef)) {
          return RoomOpenDelegate.ValidationResult(false,
              "SyncDirectionDestinationsRef(nl.tornebex.healthsync.db.SyncDirectionDestinationsRef).\n Expected:\n"
              + _infoSyncDirectionDestinationsRef + "\n Found:\n"
              + _existingSyncDirectionDestinationsRef)
        }
        // uploadID is key position 1; activityStartTime is required but not part of the key.
        val _columnsSuuntoUploadRegistration: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        _columnsSuuntoUploadRegistration.put("uploadID", TableInfo.Column("uploadID", "TEXT", true, 1,
            null, 1))
        _columnsSuuntoUploadRegistration.put("activityStartTime",
            TableInfo.Column("activityStartTime", "INTEGER", true, 0, null, 1))
        val _foreignKeysSuuntoUploadRegistration: MutableSet<TableInfo.ForeignKey> =
            LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesSuuntoUploadRegistration: MutableSet<TableInfo.Index> =
            LinkedHashSet<TableInfo.Index>()
        val _infoSuuntoUploadRegistration: TableInfo =
            TableInfo("SuuntoUploadRegistration", _columnsSuuntoUploadRegistration,
            _foreignKeysSuuntoUploadRegistration, _indicesSuuntoUploadRegistration)
        val _existingSuuntoUploadRegistration: TableInfo =
            TableInfo.read(connection, "SuuntoUploadRegistration")
        if (!_infoSuuntoUploadRegistration.equals(_existingSuuntoUploadRegistration)) {
          return RoomOpenDelegate.ValidationResult(false,
              "SuuntoUploadRegistration(nl.tornebex.healthsync.db.SuuntoUploadRegistration).\n Expected:\n"
              + _infoSuuntoUploadRegistration + "\n Found:\n"
              + _existingSuuntoUploadRegistration)
        }
        // StepRecord: startTime and endTime take key positions 1 and 2.
        val _columnsStepRecord: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        _columnsStepRecord.put("startTime", TableInfo.Column("startTime", "INTEGER", true, 1, null,
            1))
        _columnsStepRecord.put("endTime", TableInfo.Column("endTime", "INTEGER", true, 2, null,
            1))
        _columnsStepRecord.put("stepCount", TableInfo.Column("stepCount", "INTEGER", true, 0, null,
            1))
        // The id column is nullable and outside the key (position 0), matching `id` TEXT in the
        // DDL.
        _columnsStepRecord.put("id", TableInfo.Column("id", "TEXT", false, 0, null, 1))
        val _foreignKeysStepRecord: MutableSet<TableInfo.ForeignKey> = LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesStepRecord: MutableSet<TableInfo.Index> = LinkedHashSet<TableInfo.Index>()
        val _infoStepRecord: TableInfo = TableInfo("StepRecord", _columnsStepRecord,
            _foreignKeysStepRecord, _indicesStepRecord)
        val _existingStepRecord: TableInfo = TableInfo.read(connection, "StepRecord")
        if (!_infoStepRecord.equals(_existingStepRecord)) {
          return RoomOpenDelegate.ValidationResult(false,
              "StepRecord(nl.tornebex.healthsync.db.StepRecord).\n Expected:\n" + _infoStepRecord
              + "\n Found:\n" + _existingStepRecord)
        }
        // The key is nutritionID (position 1) even though startTime is listed first, matching
        // PRIMARY KEY(`nutritionID`).
        val _columnsNutritionRegistration: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        _columnsNutritionRegistration.put("startTime", TableInfo.Column("startTime", "INTEGER", true, 0,
            null, 1))
        _columnsNutritionRegistration.put("nutritionID", TableInfo.Column("nutritionID", "TEXT", true,
            1, null, 1))
        val _foreignKeysNutritionRegistration: MutableSet<TableInfo.ForeignKey> =
            LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesNutritionRegistration: MutableSet<TableInfo.Index> =
            LinkedHashSet<TableInfo.Index>()
        val _infoNutritionRegistration: TableInfo =
            TableInfo("NutritionRegistration", _columnsNutritionRegistration,
            _foreignKeysNutritionRegistration, _indicesNutritionRegistration)
        val _existingNutritionRegistration: TableInfo =
            TableInfo.read(connection, "NutritionRegistration")
        if (!_infoNutritionRegistration.equals(_existingNutritionRegistration)) {
          return RoomOpenDelegate.ValidationResult(false,
              "NutritionRegistration(nl.tornebex.healthsync.db.NutritionRegistration).\n Expected:\n"
              + _infoNutritionRegistration + "\n Found:\n" + _existingNutritionRegistration)
        }
        // Same pattern as NutritionRegistration, keyed by sleepID.
        val _columnsSleepRegistration: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        _columnsSleepRegistration.put("startTime", TableInfo.Column("startTime", "INTEGER", true, 0, null,
            1))
        _columnsSleepRegistration.put("sleepID", TableInfo.Column("sleepID", "TEXT", true, 1, null,
            1))
        val _foreignKeysSleepRegistration: MutableSet<TableInfo.ForeignKey> =
            LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesSleepRegistration: MutableSet<TableInfo.Index> = LinkedHashSet<TableInfo.Index>()
        val _infoSleepRegistration: TableInfo = TableInfo("SleepRegistration",
            _columnsSleepRegistration, _foreignKeysSleepRegistration, _indicesSleepRegistration)
        val _existingSleepRegistration: TableInfo = TableInfo.read(connection, "SleepRegistration")
        if (!_infoSleepRegistration.equals(_existingSleepRegistration)) {
          return RoomOpenDelegate.ValidationResult(false,
              "SleepRegistration(nl.tornebex.healthsync.db.SleepRegistration).\n Expected:\n"
              + _infoSleepRegistration + "\n Found:\n" + _existingSleepRegistration)
        }
        // ActivityRegistration: activityID is the key.
        val _columnsActivityRegistration: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        _columnsActivityRegistration.put("startTime", TableInfo.Column("startTime", "INTEGER", true, 0,
            null, 1))
        // endTime has notNull false, matching the DDL where it is the only column without NOT
        // NULL.
        _columnsActivityRegistration.put("endTime", TableInfo.Column("endTime", "INTEGER", false, 0,
            null, 1))
        _columnsActivityRegistration.put("activityID", TableInfo.Column("activityID", "TEXT", true, 1,
            null, 1))
        val _foreignKeysActivityRegistration: MutableSet<TableInfo.ForeignKey> =
            LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesActivityRegistration: MutableSet<TableInfo.Index> = LinkedHashSet<TableInfo.Index>()
        val _infoActivityRegistration: TableInfo = TableInfo("ActivityRegistration",
            _columnsActivityRegistration, _foreignKeysActivityRegistration,
            _indicesActivityRegistration)
        val _existingActivityRegistration: TableInfo = TableInfo.read(connection, "ActivityRegistration")
        if (!_infoActivityRegistration.equals(_existingActivityRegistration)) {
          return RoomOpenDelegate.ValidationResult(false,
              "ActivityRegistration(nl.tornebex.healthsync.db.ActivityRegistration).\n Expected:\n"
              + _infoActivityRegistration + "\n Found:\n" + _existingActivityRegistration)
        }
        // StravaUpdate: activityID is the key.
        val _columnsStravaUpdate: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        _columnsStravaUpdate.put("activityID", TableInfo.Column("activityID", "TEXT", true, 1, null,
            1))
        _columnsStravaUpdate.put("updateTime", TableInfo.Column("updateTime", "INTEGER", true, 0, null,
            1))
        // The default value "0" is compared as text with the DDL's DEFAULT 0; dropping the default
        // from either place would cause a mismatch.
        _columnsStravaUpdate.put("action", TableInfo.Column("action", "INTEGER", true, 0, "0",
            1))
        val _foreignKeysStravaUpdate: MutableSet<TableInfo.ForeignKey> = LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesStravaUpdate: MutableSet<TableInfo.Index> = LinkedHashSet<TableInfo.Index>()
        val _infoStravaUpdate: TableInfo = TableInfo("StravaUpdate", _columnsStravaUpdate,
            _foreignKeysStravaUpdate, _indicesStravaUpdate)
        val _existingStravaUpdate: TableInfo = TableInfo.read(connection, "StravaUpdate")
        if (!_infoStravaUpdate.equals(_existingStravaUpdate)) {
          return RoomOpenDelegate.ValidationResult(false,
              "StravaUpdate(nl.tornebex.healthsync.db.StravaUpdate).\n Expected:\n"
              + _infoStravaUpdate + "\n Found:\n" + _existingStravaUpdate)
        }
        // Both ResyncRegistration columns are in the key, at positions 1 and 2.
        val _columnsResyncRegistration: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        _columnsResyncRegistration.put("dayStartTime", TableInfo.Column("dayStartTime", "INTEGER", true,
            1, null, 1))
        _columnsResyncRegistration.put("dayResyncDone", TableInfo.Column("dayResyncDone", "INTEGER",
            true, 2, null, 1))
        val _foreignKeysResyncRegistration: MutableSet<TableInfo.ForeignKey> =
            LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesResyncRegistration: MutableSet<TableInfo.Index> = LinkedHashSet<TableInfo.Index>()
        val _infoResyncRegistration: TableInfo = TableInfo("ResyncRegistration",
            _columnsResyncRegistration, _foreignKeysResyncRegistration,
            _indicesResyncRegistration)
        val _existingResyncRegistration: TableInfo = TableInfo.read(connection, "ResyncRegistration")
        if (!_infoResyncRegistration.equals(_existingResyncRegistration)) {
          return RoomOpenDelegate.ValidationResult(false,
              "ResyncRegistration(nl.tornebex.healthsync.db.ResyncRegistration).\n Expected:\n"
              + _infoResyncRegistration + "\n Found:\n" + _existingResyncRegistration)
        }
        // WeightDataRecord: time is the only key column; weight is the only other NOT NULL column.
        val _columnsWeightDataRecord: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        _columnsWeightDataRecord.put("time", TableInfo.Column("time", "INTEGER", true, 1, null,
            1))
        _columnsWeightDataRecord.put("weight", TableInfo.Column("weight", "REAL", true, 0, null,
            1))
        _columnsWeightDataRecord.put("height", TableInfo.Column("height", "REAL", false, 0, null,
            1))
        _columnsWeightDataRecord.put("bodyFatPercentage", TableInfo.Column("bodyFatPercentage", "REAL",
            false, 0, null, 1))
        _columnsWeightDataRecord.put("skeletalMusclePerc", TableInfo.Column("skeletalMusclePerc", "REAL",
            false, 0, null, 1))
        _columnsWeightDataRecord.put("muscleMassPerc", TableInfo.Column("muscleMassPerc", "REAL", false,
            0, null, 1))
        val _foreignKeysWeightDataRecord: MutableSet<TableInfo.ForeignKey> =
            LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesWeightDataRecord: MutableSet<TableInfo.Index> = LinkedHashSet<TableInfo.Index>()
        val _infoWeightDataRecord: TableInfo = TableInfo("WeightDataRecord",
            _columnsWeightDataRecord, _foreignKeysWeightDataRecord, _indicesWeightDataRecord)
        val _existingWeightDataRecord: TableInfo = TableInfo.read(connection, "WeightDataRecord")
        if (!_infoWeightDataRecord.equals(_existingWeightDataRecord)) {
          return RoomOpenDelegate.ValidationResult(false,
              "WeightDataRecord(nl.tornebex.healthsync.db.WeightDataRecord).\n Expected:\n"
              + _infoWeightDataRecord + "\n Found:\n" + _existingWeightDataRecord)
        }
        // Same checks as SuuntoUploadRegistration, for the CorosUploadRegistration table.
        val _columnsCorosUploadRegistration: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        _columnsCorosUploadRegistration.put("uploadID", TableInfo.Column("uploadID", "TEXT", true, 1,
            null, 1))
        _columnsCorosUploadRegistration.put("activityStartTime",
            TableInfo.Column("activityStartTime", "INTEGER", true, 0, null, 1))
        val _foreignKeysCorosUploadRegistration: MutableSet<TableInfo.ForeignKey> =
            LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesCorosUploadRegistration: MutableSet<TableInfo.Index> =
            LinkedHashSet<TableInfo.Index>()
        val _infoCorosUploadRegistration: TableInfo =
            TableInfo("CorosUploadRegistration", _columnsCorosUploadRegistration,
            _foreignKeysCorosUploadRegistration, _indicesCorosUploadRegistration)
        val _existingCorosUploadRegistration: TableInfo =
            TableInfo.read(connection, "CorosUploadRegistration")
        if (!_infoCorosUploadRegistration.equals(_existingCorosUploadRegistration)) {
          return RoomOpenDelegate.ValidationResult(false,
              "CorosUploadRegistration(nl.tornebex.healthsync.db.CorosUploadRegistration).\n Expected:\n"
              + _infoCorosUploadRegistration + "\n Found:\n" + _existingCorosUploadRegistration)
        }
        // GarminResyncRegistration: the key runs dayStartTime, dayResyncDone, dataType at
        // positions 1, 2, 3.
        val _columnsGarminResyncRegistration: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        _columnsGarminResyncRegistration.put("dayStartTime", TableInfo.Column("dayStartTime", "INTEGER",
            true, 1, null, 1))
        _columnsGarminResyncRegistration.put("dayResyncDone", TableInfo.Column("dayResyncDone",
            "INTEGER", true, 2, null, 1))
        _columnsGarminResyncRegistration.put("dataType", TableInfo.Column("dataType", "TEXT", true, 3,
            null, 1))
        // uat is required (notNull true) but outside the key, so position 0.
        _columnsGarminResyncRegistration.put("uat", TableInfo.Column("uat", "TEXT", true, 0, null,
            1))
        val _foreignKeysGarminResyncRegistration: MutableSet<TableInfo.ForeignKey> =
            LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesGarminResyncRegistration: MutableSet<TableInfo.Index> =
            LinkedHashSet<TableInfo.Index>()
        val _infoGarminResyncRegistration: TableInfo =
            TableInfo("GarminResyncRegistration", _columnsGarminResyncRegistration,
            _foreignKeysGarminResyncRegistration, _indicesGarminResyncRegistration)
        val _existingGarminResyncRegistration: TableInfo =
            TableInfo.read(connection, "GarminResyncRegistration")
        if (!_infoGarminResyncRegistration.equals(_existingGarminResyncRegistration)) {
          return RoomOpenDelegate.ValidationResult(false,
              "GarminResyncRegistration(nl.tornebex.healthsync.db.GarminResyncRegistration).\n Expected:\n"
              + _infoGarminResyncRegistration + "\n Found:\n"
              + _existingGarminResyncRegistration)
        }
        // ActivitySummary: startTime is the key at position 1; AUTOINCREMENT does not appear in
        // TableInfo, so it is not part of this check.
        val _columnsActivitySummary: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        _columnsActivitySummary.put("startTime", TableInfo.Column("startTime", "INTEGER", true, 1, null,
            1))
        _columnsActivitySummary.put("endTime", TableInfo.Column("endTime", "INTEGER", true, 0, null,
            1))
        // activityID is the only nullable column in ActivitySummary.
        _columnsActivitySummary.put("activityID", TableInfo.Column("activityID", "TEXT", false, 0, null,
            1))
        _columnsActivitySummary.put("activeTime", TableInfo.Column("activeTime", "INTEGER", true, 0,
            null, 1))
        _columnsActivitySummary.put("sport", TableInfo.Column("sport", "INTEGER", true, 0, null,
            1))
        _columnsActivitySummary.put("subSport", TableInfo.Column("subSport", "INTEGER", true, 0, null,
            1))
        _columnsActivitySummary.put("hcExerciseType", TableInfo.Column("hcExerciseType", "INTEGER", true,
            0, null, 1))
        val _foreignKeysActivitySummary: MutableSet<TableInfo.ForeignKey> =
            LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesActivitySummary: MutableSet<TableInfo.Index> = LinkedHashSet<TableInfo.Index>()
        val _infoActivitySummary: TableInfo = TableInfo("ActivitySummary",
            _columnsActivitySummary, _foreignKeysActivitySummary, _indicesActivitySummary)
        val _existingActivitySummary: TableInfo = TableInfo.read(connection, "ActivitySummary")
        if (!_infoActivitySummary.equals(_existingActivitySummary)) {
          return RoomOpenDelegate.ValidationResult(false,
              "ActivitySummary(nl.tornebex.healthsync.db.ActivitySummary).\n Expected:\n"
              + _infoActivitySummary + "\n Found:\n" + _existingActivitySummary)
        }
        // ActivityIDData has one column, its key.
        val _columnsActivityIDData: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        _columnsActivityIDData.put("activityID", TableInfo.Column("activityID", "TEXT", true, 1, null,
            1))
        val _foreignKeysActivityIDData: MutableSet<TableInfo.ForeignKey> = LinkedHashSet<TableInfo.ForeignKey>()
        val _indicesActivityIDData: MutableSet<TableInfo.Index> = LinkedHashSet<TableInfo.Index>()
        val _infoActivityIDData: TableInfo = TableInfo("ActivityIDData", _columnsActivityIDData,
            _foreignKeysActivityIDData, _indicesActivityIDData)
        val _existingActivityIDData: TableInfo = TableInfo.read(connection, "ActivityIDData")
        if (!_infoActivityIDData.equals(_existingActivityIDData)) {
          return RoomOpenDelegate.ValidationResult(false,
              "ActivityIDData(nl.tornebex.healthsync.db.ActivityIDData).\n Expected:\n"
              + _infoActivityIDData + "\n Found:\n" + _existingActivityIDData)
        }
        // RouteData: id is the key at position 1.
        val _columnsRouteData: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsRouteData.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsRouteData.put("ownerIdentifier", TableInfo.Column("ownerIdentifier", "TEXT", true, 0,
            null, 1))
        // timestamp is expected with default "0", matching DEFAULT 0 in the DDL.
        _columnsRouteData.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, "0",
            1))
        _columnsRouteData.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null,
            1))
        _columnsRouteData.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null,
            1))
        _columnsRouteData.put("altitude", TableInfo.Column("altitude", "REAL", false, 0, null,
            1))
        // Unlike the other tables, RouteData expects one foreign key.
        val _foreignKeysRouteData: MutableSet<TableInfo.ForeignKey> = LinkedHashSet<TableInfo.ForeignKey>()
        // Arguments are parent table, ON DELETE action, ON UPDATE action, child columns and parent
        // columns; they match FOREIGN KEY(`ownerIdentifier`) REFERENCES
        // `ActivityIDData`(`activityID`) ON UPDATE NO ACTION ON DELETE CASCADE.
        _foreignKeysRouteData.add(TableInfo.ForeignKey("ActivityIDData", "CASCADE", "NO ACTION",
            listOf("ownerIdentifier"), listOf("activityID")))
        val _indicesRouteData: MutableSet<TableInfo.Index> = LinkedHashSet<TableInfo.Index>()
        // A non-unique ascending index on ownerIdentifier, as created right after the RouteData
        // table.
        _indicesRouteData.add(TableInfo.Index("index_RouteData_ownerIdentifier", false,
            listOf("ownerIdentifier"), listOf("ASC")))
        val _infoRouteData: TableInfo = TableInfo("RouteData", _columnsRouteData,
            _foreignKeysRouteData, _indicesRouteData)
        val _existingRouteData: TableInfo = TableInfo.read(connection, "RouteData")
        if (!_infoRouteData.equals(_existingRouteData)) {
          return RoomOpenDelegate.ValidationResult(false,
              "RouteData(nl.tornebex.healthsync.db.RouteData).\n Expected:\n" + _infoRouteData
              + "\n Found:\n" + _existingRouteData)
        }
        // Reached only when all the tables above matched their expected layout.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // Room calls the returned delegate's callbacks when it opens the database.
    return _openDelegate
  }

  /**
   * Lists the tables whose writes notify observers; names must match the CREATE statements
   * exactly, including virtua_act_defs.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Left empty: no FTS tables have shadow tables to map.
    val _shadowTablesMap: MutableMap<String, String> = LinkedHashMap<String, String>()
    // Left empty: no views are declared, so no view depends on these tables.
    val _viewTables: MutableMap<String, Set<String>> =
        LinkedHashMap<String, Set<String>>()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "MoveMinuteRegistration",
        "HeartPointRegistration", "virtua_act_defs", "DataEntity", "SyncDirection",
        "SyncDirectionSourcesRef", "SyncDirectionDestinationsRef", "SuuntoUploadRegistration",
        "StepRecord", "NutritionRegistration", "SleepRegistration", "ActivityRegistration",
        "StravaUpdate", "ResyncRegistration", "WeightDataRecord", "CorosUploadRegistration",
        "GarminResyncRegistration", "ActivitySummary", "ActivityIDData", "RouteData")
  }

  /**
   * Deletes all rows from the listed tables but keeps the tables, indices and room_master_table.
   */
  public override fun clearAllTables() {
    // The true argument tells Room the schema has foreign keys (RouteData to ActivityIDData), so
    // it handles foreign key checks around the deletes; the table list is the same as the
    // tracker's.
    super.performClear(true, "MoveMinuteRegistration", "HeartPointRegistration", "virtua_act_defs",
        "DataEntity", "SyncDirection", "SyncDirectionSourcesRef", "SyncDirectionDestinationsRef",
        "SuuntoUploadRegistration", "StepRecord", "NutritionRegistration", "SleepRegistration",
        "ActivityRegistration", "StravaUpdate", "ResyncRegistration", "WeightDataRecord",
        "CorosUploadRegistration", "GarminResyncRegistration", "ActivitySummary", "ActivityIDData", "RouteData")
  }

  /**
   * Returns the migration objects Room adds to any migrations given through the builder; the
   * autoMigrationSpecs map would hold spec instances, and none are required here.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // Filled in ascending order of the numbers in the class names.
    val _autoMigrations: MutableList<Migration> = ArrayList<Migration>()
    // Each Migration object carries its own start and end versions; Room chains them to move an
    // older file forward.
    _autoMigrations.add(Migration6To7())
    _autoMigrations.add(Migration7To8())
    _autoMigrations.add(Migration8To9())
    _autoMigrations.add(Migration9To10())
    _autoMigrations.add(Migration10To11())
    _autoMigrations.add(Migration11To12())
    // Six Migration instances are returned, each built with no arguments.
    return _autoMigrations
  }

  /**
   * Returns an empty set, so Room needs no AutoMigrationSpec instances before it opens the
   * database.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = LinkedHashSet<KClass<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns the shared GarminResyncDaoImpl as TaskStore; every accessor below reads one lazy
   * holder, so repeated calls return the same object.
   */
  public override fun garminResyncRegistrationDao(): TaskStore = syncDirectionSourceDaoHolder.value

  /**
   * Returns the shared HeartPointRegistrationDao as TagStore.
   */
  public override fun heartPointDao(): TagStore = syncDirectionDaoHolder.value

  /**
   * Returns the shared MoveMinuteDao as RecordDao.
   */
  public override fun moveMinuteDao(): RecordDao = moveMinuteDaoHolder.value

  /**
   * Returns the shared NutritionRegistrationDao as SyncDao.
   */
  public override fun nutritionRegistrationDao(): SyncDao = nutritionDaoHolder.value

  /**
   * Returns the shared ResyncRegistrationDaoImpl as ListenerStore.
   */
  public override fun resyncRegistrationDao(): ListenerStore = uploadDaoHolder.value

  /**
   * Returns the shared RouteDataDao as BulkWriter.
   */
  public override fun routeDataDao(): BulkWriter = registrationTypeDaoHolder.value

  /**
   * Returns the shared SleepRegistrationDaoImpl as FlagStore.
   */
  public override fun sleepRegistrationDao(): FlagStore = stepDaoHolder.value

  /**
   * Returns the shared StepRecordDao_Impl as RangeDao.
   */
  public override fun stepRecordDao(): RangeDao = activityDaoHolder.value

  /**
   * Returns the shared StravaUpdateDao as EntryStore.
   */
  public override fun stravaActivityDao(): EntryStore = activitySummaryDaoHolder.value

  /**
   * Returns the shared UploadRegistrationDao as QueueStore.
   */
  public override fun suuntoUploadDao(): QueueStore = virtuagymDaoHolder.value

  /**
   * Returns the shared SyncDirectionDaoImpl as GroupStore.
   */
  public override fun syncDirectionDao(): GroupStore = stravaDaoHolder.value

  /**
   * Returns the shared SyncDirectionDestinationsDao as ArchiveStore.
   */
  public override fun syncDestinationDao(): ArchiveStore = resyncDaoHolder.value

  /**
   * Returns the shared SyncDirectionSourcesDao as AccountStore.
   */
  public override fun syncSourceDao(): AccountStore = weightDaoHolder.value

  /**
   * Returns the shared SyncDirectionDao2 as PrefixStore.
   */
  public override fun syncDirectionWithDestinationsDao(): PrefixStore = routeDaoHolder.value

  /**
   * Returns the shared SyncDirectionDao_Impl as SearchDao.
   */
  public override fun syncDirectionWithSourcesDao(): SearchDao = garminDaoHolder.value

  /**
   * Returns the shared MeasureDeduplicator as CountedStore.
   */
  public override fun weightDao(): CountedStore = settingsDaoHolder.value

  /**
   * Maps each DAO type to the converter classes its implementation reports, so Room can check that
   * the needed converters are present when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    // One entry per DAO type; putting the same key twice would keep only the later list.
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> =
        LinkedHashMap<KClass<*>, List<KClass<*>>>()
    // Each entry pairs a DAO type with the getRequiredConverters() of the class built for that
    // type in the holders above.
    _typeConvertersMap.put(RecordDao::class, MoveMinuteDao.getRequiredConverters())
    _typeConvertersMap.put(TagStore::class, HeartPointRegistrationDao.getRequiredConverters())
    // StorageMarker is paired with VirtualActivityDefDao_Impl, the class held by sleepDaoHolder.
    _typeConvertersMap.put(StorageMarker::class, VirtualActivityDefDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BatchStore::class, DataEntityDao.getRequiredConverters())
    _typeConvertersMap.put(GroupStore::class, SyncDirectionDaoImpl.getRequiredConverters())
    _typeConvertersMap.put(AccountStore::class, SyncDirectionSourcesDao.getRequiredConverters())
    _typeConvertersMap.put(ArchiveStore::class, SyncDirectionDestinationsDao.getRequiredConverters())
    _typeConvertersMap.put(SearchDao::class, SyncDirectionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PrefixStore::class, SyncDirectionDao2.getRequiredConverters())
    _typeConvertersMap.put(QueueStore::class, UploadRegistrationDao.getRequiredConverters())
    _typeConvertersMap.put(RangeDao::class, StepRecordDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncDao::class, NutritionRegistrationDao.getRequiredConverters())
    _typeConvertersMap.put(FlagStore::class, SleepRegistrationDaoImpl.getRequiredConverters())
    // ItemStore is paired with ActivityRegistrationDaoImpl, matching activityRegistrationDao().
    _typeConvertersMap.put(ItemStore::class, ActivityRegistrationDaoImpl.getRequiredConverters())
    _typeConvertersMap.put(EntryStore::class, StravaUpdateDao.getRequiredConverters())
    _typeConvertersMap.put(ListenerStore::class, ResyncRegistrationDaoImpl.getRequiredConverters())
    _typeConvertersMap.put(CountedStore::class, MeasureDeduplicator.getRequiredConverters())
    _typeConvertersMap.put(ImageStore::class, CorosUploadDao.getRequiredConverters())
    _typeConvertersMap.put(TaskStore::class, GarminResyncDaoImpl.getRequiredConverters())
    // SessionStore is paired with ActivitySummaryDao, matching activityDao().
    _typeConvertersMap.put(SessionStore::class, ActivitySummaryDao.getRequiredConverters())
    _typeConvertersMap.put(NoteDao::class, ActivityIdDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BulkWriter::class, RouteDataDao.getRequiredConverters())
    // The map has 22 entries, one per DAO implementation built by the holders.
    return _typeConvertersMap
  }

  /**
   * Returns the shared ActivityIdDao_Impl as NoteDao.
   */
  public override fun activityLocationDao(): NoteDao = registrationDaoHolder.value

  /**
   * Returns the shared ActivityRegistrationDaoImpl as ItemStore.
   */
  public override fun activityRegistrationDao(): ItemStore = heartPointDaoHolder.value

  /**
   * Returns the shared ActivitySummaryDao as SessionStore.
   */
  public override fun activityDao(): SessionStore = syncDirectionDestDaoHolder.value

  /**
   * Returns the shared CorosUploadDao as ImageStore.
   */
  public override fun corosUploadDao(): ImageStore = syncDirectionRefDaoHolder.value

  /**
   * Returns the shared DataEntityDao as BatchStore.
   */
  public override fun dataEntityDao(): BatchStore = dataEntityDaoHolder.value
}
