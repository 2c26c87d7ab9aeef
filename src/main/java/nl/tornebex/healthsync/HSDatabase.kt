/*
 * Defines the app's Room database: the entity list, the abstract store accessors that Room
 * implements, hand-written SQL migrations for schema versions 1 through 20, and one shared
 * instance per process. Callers get the database through getDatabase or getInstance. These build
 * it once with every migration registered and reuse it on later calls. Each migration class runs
 * raw SQL against the open SupportSQLiteDatabase. Room applies migrations in ascending version
 * order when it finds a chain from the file's version to the declared one, and otherwise rebuilds
 * the file. Only syncStatusDao has a body here: it wraps the database itself.
 */
package nl.tornebex.healthsync

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import app.health.db.AccountStore
import app.health.db.ActivityIDData
import app.health.db.ActivityRegistration
import app.health.db.ActivitySummary
import app.health.db.ArchiveStore
import app.health.db.BatchStore
import app.health.db.BulkWriter
import app.health.db.CorosUploadRegistration
import app.health.db.CountedStore
import app.health.db.DataEntity
import app.health.db.EntryStore
import app.health.db.FlagStore
import app.health.db.GarminResyncRegistration
import app.health.db.GroupStore
import app.health.db.HeartPointRegistration
import app.health.db.ImageStore
import app.health.db.ItemStore
import app.health.db.ListenerStore
import app.health.db.MoveMinuteRegistration
import app.health.db.NoteDao
import app.health.db.NutritionRegistration
import app.health.db.PrefixStore
import app.health.db.QueueStore
import app.health.db.RangeDao
import app.health.db.RecordDao
import app.health.db.ResyncRegistration
import app.health.db.RouteData
import app.health.db.SearchDao
import app.health.db.SessionStore
import app.health.db.SleepRegistration
import app.health.db.StepRecord
import app.health.db.StorageRecord
import app.health.db.StravaUpdate
import app.health.db.SuuntoUploadRegistration
import app.health.db.SyncDao
import app.health.db.SyncDirection
import app.health.db.SyncDirectionDestinationsRef
import app.health.db.SyncDirectionSourcesRef
import app.health.db.SyncStatusDao
import app.health.db.TagStore
import app.health.db.TaskStore
import app.health.db.WeightDataRecord

/**
 * The entities and version are those of the schema HSDatabase_Impl creates and validates, 26. The
 * migrations below reach 20; a file at 20 or later has no path to 26, so the destructive fallback in
 * getDatabase rebuilds it empty. With exportSchema set, each version's schema is
 * written out at build time.
 */
@Database(entities = arrayOf(DataEntity::class, SyncDirection::class, SyncDirectionSourcesRef::class, SyncDirectionDestinationsRef::class,
    HeartPointRegistration::class, MoveMinuteRegistration::class, SuuntoUploadRegistration::class, StepRecord::class,
    NutritionRegistration::class, SleepRegistration::class, ActivityRegistration::class, StravaUpdate::class, ResyncRegistration::class,
    WeightDataRecord::class, CorosUploadRegistration::class, GarminResyncRegistration::class,
    StorageRecord::class, ActivitySummary::class, ActivityIDData::class, RouteData::class),
    version = 26, exportSchema = true)

/**
 * Room generates the concrete subclass, which supplies a body for each abstract accessor below.
 */
abstract class HSDatabase : RoomDatabase(){

    /**
     * The return types do not follow the accessor names: heartPointDao returns TagStore and
     * routeDataDao returns BulkWriter. What a caller can do depends on the declared type, not the
     * method name.
     */
    abstract fun dataEntityDao(): BatchStore
    abstract fun syncDirectionDao(): GroupStore
    abstract fun syncSourceDao(): AccountStore
    abstract fun syncDestinationDao(): ArchiveStore
    abstract fun heartPointDao(): TagStore
    abstract fun moveMinuteDao(): RecordDao
    abstract fun suuntoUploadDao(): QueueStore
    abstract fun corosUploadDao(): ImageStore
    abstract fun stepRecordDao(): RangeDao
    abstract fun nutritionRegistrationDao(): SyncDao
    abstract fun sleepRegistrationDao(): FlagStore
    abstract fun activityRegistrationDao(): ItemStore
    abstract fun stravaActivityDao(): EntryStore
    abstract fun resyncRegistrationDao(): ListenerStore
    abstract fun garminResyncRegistrationDao(): TaskStore
    abstract fun weightDao(): CountedStore
    abstract fun activityLocationDao(): NoteDao
    abstract fun syncDirectionWithSourcesDao(): SearchDao
    abstract fun activityDao(): SessionStore
    abstract fun syncDirectionWithDestinationsDao(): PrefixStore
    abstract fun routeDataDao(): BulkWriter
    /**
     * Each call constructs a new SyncStatusDao around this database rather than going through
     * Room's generated code.
     */
    fun syncStatusDao(): SyncStatusDao = SyncStatusDao(this)

    /**
     * Every supported*Mode column is a nullable INTEGER, so a row needs only entityName. IF NOT
     * EXISTS turns the statement into a no-op if the table is already there.
     */
    class Migration1To2: Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `DataEntity` (`entityName` TEXT NOT NULL, " +
                        "`supportedStepMode` INTEGER, `supportedActivityMode` INTEGER, " +
                        "`supportedActivityHRMode` INTEGER, " +
                        "`supportedSleepHRMode` INTEGER, " +
                        "`supportedSleepMode` INTEGER, `supportedHeartRateMode` INTEGER, " +
                        "`supportedWeightMode` INTEGER, `supportedBloodPressureMode` INTEGER, " +
                        "`supportedBloodSugarMode` INTEGER, " +
                        "`supportedOxygenSaturationMode` INTEGER, " +
                        "`supportedWaterMode` INTEGER, `supportedNutritionMode` INTEGER, " +
                        "PRIMARY KEY(`entityName`))"
            )
        }

    }

    class Migration2To3: Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `SyncDirection` " +
                        "(`syncDirectionType` TEXT NOT NULL, PRIMARY KEY(`syncDirectionType`))"
            )
            // The composite key lets each pairing of a direction with an entity appear at most
            // once. For example, inserting the same syncDirectionType and entityName twice
            // conflicts.
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `SyncDirectionSourcesRef` " +
                        "(`syncDirectionType` TEXT NOT NULL, `entityName` TEXT NOT NULL, " +
                        "PRIMARY KEY(`syncDirectionType`, `entityName`))"
            )
            // The primary key already covers lookups that lead with syncDirectionType. This
            // separate index serves lookups by entityName alone. Its name follows Room's
            // index_<table>_<column> form, which Room compares when it validates the schema.
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_SyncDirectionSourcesRef_entityName` " +
                        "ON `SyncDirectionSourcesRef` (`entityName`)"
            )
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `SyncDirectionDestinationsRef` " +
                        "(`syncDirectionType` TEXT NOT NULL, `entityName` TEXT NOT NULL, " +
                        "PRIMARY KEY(`syncDirectionType`, `entityName`))"
            )
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_SyncDirectionDestinationsRef_entityName` " +
                        "ON `SyncDirectionDestinationsRef` (`entityName`)"
            )
        }

    }

    /**
     * The key is the interval. A second row with the same startTime and endTime conflicts even if
     * heartPoint differs, while rows that share only startTime can coexist.
     */
    class Migration3To4: Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `HeartPointRegistration` (`startTime` INTEGER NOT " +
                        "NULL, `endTime` INTEGER NOT NULL, `heartPoint` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`startTime`, `endTime`))"
            )
        }
    }

    /**
     * This table has the same shape and key as HeartPointRegistration, with moveMinute in place of
     * heartPoint.
     */
    class Migration4To5: Migration(4, 5) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `MoveMinuteRegistration` (`startTime` INTEGER NOT " +
                        "NULL, `endTime` INTEGER NOT NULL, `moveMinute` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`startTime`, `endTime`))"
            )
        }
    }

    /**
     * The key is uploadID alone, so several uploads may share one activityStartTime.
     */
    class Migration5To6: Migration(5, 6) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `SuuntoUploadRegistration` (`uploadID` TEXT " +
                        "NOT NULL, `activityStartTime` INTEGER NOT NULL, PRIMARY KEY(`uploadID`))"
            )
        }
    }

    /**
     * The nullable id column is not part of the key, so uniqueness still rests on the startTime
     * and endTime interval.
     */
    class Migration6To7: Migration(6, 7) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `StepRecord` (`startTime` INTEGER NOT " +
                        "NULL, `endTime` INTEGER NOT NULL, `stepCount` INTEGER NOT NULL, " +
                        "`id` TEXT, PRIMARY KEY(`startTime`, `endTime`))"
            )
        }
    }

    /**
     * The key is the nutritionID text, so startTime values may repeat across rows.
     */
    class Migration7To8: Migration(7, 8) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `NutritionRegistration` (`startTime` INTEGER " +
                        "NOT NULL, `nutritionID` TEXT NOT NULL, PRIMARY KEY(`nutritionID`))"
            )
        }
    }

    /**
     * The key is sleepID, so two sleep rows may start at the same time.
     */
    class Migration8To9: Migration(8, 9) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `SleepRegistration` (`startTime` INTEGER " +
                        "NOT NULL, `sleepID` TEXT NOT NULL, PRIMARY KEY(`sleepID`))"
            )
        }
    }

    /**
     * The key is activityID, and startTime is not unique. A nullable endTime column is added
     * later, at 19 to 20.
     */
    class Migration9To10: Migration(9, 10) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `ActivityRegistration` (`startTime` INTEGER " +
                        "NOT NULL, `activityID` TEXT NOT NULL, PRIMARY KEY(`activityID`))"
            )
        }
    }

    /**
     * Keyed on activityID, so this table holds at most one row per activity, whatever its
     * updateTime.
     */
    class Migration10To11: Migration(10, 11) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `StravaUpdate` (`updateTime` INTEGER " +
                        "NOT NULL, `activityID` TEXT NOT NULL, PRIMARY KEY(`activityID`))"
            )
        }
    }

    /**
     * The new column is nullable, so rows already in DataEntity read NULL for it.
     */
    class Migration11To12: Migration(11, 12) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "ALTER TABLE `DataEntity` ADD COLUMN `supportedRespirationMode` INTEGER")
        }
    }

    /**
     * SQLite requires a non-null default when adding a NOT NULL column. Every existing
     * StravaUpdate row gets action 0.
     */
    class Migration12To13: Migration(12, 13) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "ALTER TABLE `StravaUpdate` ADD COLUMN `action` INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * ResyncDay is keyed on dayStartTime alone, so each day has at most one row.
     */
    class Migration13To14: Migration(13, 14) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `ResyncDay` (`dayStartTime` INTEGER NOT NULL, `dayResyncDone` INTEGER NOT NULL, PRIMARY KEY(`dayStartTime`))")
        }
    }
    /**
     * The rows in ResyncDay are dropped, not copied. The DROP has no IF EXISTS, so it relies on 13
     * to 14 having created the table.
     */
    class Migration14To15: Migration(14, 15) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "DROP TABLE `ResyncDay`")
            // With dayResyncDone in the key, one day can hold two rows. For example, day 1000 with
            // done 0 and day 1000 with done 1 no longer conflict.
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `ResyncRegistration` (`dayStartTime` INTEGER NOT NULL, `dayResyncDone` INTEGER NOT NULL, PRIMARY KEY(`dayStartTime`, `dayResyncDone`))")
        }
    }

    /**
     * The key is time, so there is one weight reading per timestamp.
     */
    class Migration15To16: Migration(15, 16) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `WeightDataRecord` (`time` INTEGER NOT NULL, `weight` REAL NOT NULL, PRIMARY KEY(`time`))")
        }
    }
    /**
     * SQLite's ALTER TABLE adds one column per statement, hence four calls. Existing rows get NULL
     * in all four new REAL columns.
     */
    class Migration16To17: Migration(16, 17) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE `WeightDataRecord` ADD COLUMN `height` REAL")
            database.execSQL("ALTER TABLE `WeightDataRecord` ADD COLUMN `bodyFatPercentage` REAL")
            database.execSQL("ALTER TABLE `WeightDataRecord` ADD COLUMN `skeletalMusclePerc` REAL")
            database.execSQL("ALTER TABLE `WeightDataRecord` ADD COLUMN `muscleMassPerc` REAL")
        }
    }

    /**
     * This table has the same shape and key as SuuntoUploadRegistration.
     */
    class Migration17To18: Migration(17, 18) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `CorosUploadRegistration` (`uploadID` TEXT " +
                        "NOT NULL, `activityStartTime` INTEGER NOT NULL, PRIMARY KEY(`uploadID`))"
            )
        }
    }

    /**
     * uat is not in the key. A row with the same dayStartTime, dayResyncDone and dataType as an
     * existing one conflicts even if its uat differs.
     */
    class Migration18To19: Migration(18, 19) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `GarminResyncRegistration` (`dayStartTime` INTEGER NOT NULL, `dayResyncDone` INTEGER NOT NULL, `dataType` TEXT NOT NULL, `uat` TEXT NOT NULL, PRIMARY KEY(`dayStartTime`, `dayResyncDone`, `dataType`))")
        }
    }

    /**
     * Activity rows stored before this step get a NULL endTime.
     */
    class Migration19To20: Migration(19, 20) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "ALTER TABLE `ActivityRegistration` ADD COLUMN `endTime` INTEGER")
        }
    }

    /**
     * Holds the single instance and the migration objects passed to the builder.
     */
    companion object {
        // For Singleton instantiation
        @Volatile private var instance: HSDatabase? = null

        /**
         * Same result as getDatabase. Both names return the one shared instance.
         */
        fun getInstance(context: Context): HSDatabase = getDatabase(context)

        fun getDatabase(context: Context): HSDatabase {
            // This is double-checked locking on the @Volatile field. The unlocked read returns
            // quickly once the database is built. The second read inside the lock stops two
            // threads that both saw null from building two databases.
            return instance ?: synchronized(this) {
                // The builder takes applicationContext, so the shared instance does not hold on to
                // the caller's activity. Destructive fallback covers any version with no migration
                // chain. allowMainThreadQueries lifts Room's check that otherwise throws when a
                // query runs on the main thread.
                val db = instance ?: Room.databaseBuilder(context.applicationContext,
                    HSDatabase::class.java, "first_database")
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
                    MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12,
                    MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17,
                    MIGRATION_17_18, MIGRATION_18_19, MIGRATION_19_20)
                    .fallbackToDestructiveMigration(true)
                    .allowMainThreadQueries()
                    .build()
                // The field is set inside the lock, so later callers take the unlocked fast path.
                instance = db
                db
            }
        }

        /**
         * These are created when the companion object initializes, before any getDatabase call can
         * read them. The classes hold no fields, so one shared object per step is enough.
         */
        private val MIGRATION_1_2 = Migration1To2()
        private val MIGRATION_2_3 = Migration2To3()
        private val MIGRATION_3_4 = Migration3To4()
        private val MIGRATION_4_5 = Migration4To5()
        private val MIGRATION_5_6 = Migration5To6()
        private val MIGRATION_6_7 = Migration6To7()
        private val MIGRATION_7_8 = Migration7To8()
        private val MIGRATION_8_9 = Migration8To9()
        private val MIGRATION_9_10 = Migration9To10()
        private val MIGRATION_10_11 = Migration10To11()
        private val MIGRATION_11_12 = Migration11To12()
        private val MIGRATION_12_13 = Migration12To13()
        private val MIGRATION_13_14 = Migration13To14()
        private val MIGRATION_14_15 = Migration14To15()
        private val MIGRATION_15_16 = Migration15To16()
        private val MIGRATION_16_17 = Migration16To17()
        private val MIGRATION_17_18 = Migration17To18()
        private val MIGRATION_18_19 = Migration18To19()
        private val MIGRATION_19_20 = Migration19To20()
    }

}
