package nl.tornebex.healthsync

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import d5.b_2

import app.health.db.AccountStore
import app.health.db.ArchiveStore
import app.health.db.BatchStore
import app.health.db.BulkWriter
import db.CorosUploadRegistrationDao
import app.health.db.CountedStore
import app.health.db.FlagStore
import app.health.db.GroupStore
import app.health.db.ImageStore
import app.health.db.ItemStore
import app.health.db.ListenerStore
import app.health.db.NoteDao
import app.health.db.PrefixStore
import app.health.db.QueueStore
import app.health.db.RangeDao
import app.health.db.RecordDao
import app.health.db.SearchDao
import app.health.db.SessionStore
import app.health.db.SyncDao
import app.health.db.TagStore
import app.health.db.TaskStore

import k5.d_2

/**
 * Room checks the entities listed here against the schema the migrations leave behind, and version
 * must equal the last migration's target, 20. With exportSchema set, each version's schema is
 * written out at build time.
 */
@Database(entities = arrayOf(DataEntity::class, SyncDirection::class, SyncDirSyncSourcesRef::class, SyncDirSyncDestinationsRef::class,
    HeartPointRegistration::class, MoveMinuteRegistration::class, SuuntoUploadRegistration::class, StepRecord::class,
    NutritionRegistration::class, SleepRegistration::class, ActivityRegistration::class, StravaUpdate::class, ResyncRegistration::class,
    WeightDataRecord::class, CorosUploadRegistration::class, GarminResyncRegistration::class),
    version = 20, exportSchema = true)

abstract class HSDatabase : RoomDatabase(){

    abstract fun dataEntityDao(): TaskStore
    abstract fun syncDirectionDao(): TagStore
    abstract fun syncDirSyncSourcesRef(): RecordDao
    abstract fun syncDirSyncDestinationsRef(): SyncDao
    abstract fun heartPointRegistrationDao(): ListenerStore
    abstract fun moveMinuteRegistrationDao(): BulkWriter
    abstract fun suuntoUploadRegistrationDao(): FlagStore
    abstract fun corosUploadRegistrationDao(): CorosUploadRegistrationDao
    abstract fun stepRecordDao(): RangeDao
    abstract fun nutritionRegistrationDao(): QueueStore
    abstract fun sleepRegistrationDao(): GroupStore
    abstract fun activityRegistrationDao(): ArchiveStore
    abstract fun stravaUpdateDao(): AccountStore
    abstract fun resyncRegistrationDao(): PrefixStore
    abstract fun garminResyncRegistrationDao(): SearchDao
    abstract fun weightDao(): CountedStore
    abstract fun syncDirectionNutritionRef(): NoteDao
    abstract fun syncDirSleepSourcesRef(): ItemStore
    abstract fun syncDirSleepDestinationsRef(): SessionStore
    abstract fun syncDirActivitySourcesRef(): ImageStore
    abstract fun syncDirActivityDestinationsRef(): BatchStore

    class Migration1To2: b_2(1, 2) {
        override fun b(database: d_2) {
            // Columns added by later steps, such as supportedRespirationMode in 11→12, must stay
            // out of this CREATE. A table created with them would make that later ALTER fail on a
            // duplicate column.
            database.Q(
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

    class Migration2To3: b_2(2, 3) {
        override fun b(database: d_2) {
            database.Q(
                "CREATE TABLE IF NOT EXISTS `SyncDirection` " +
                        "(`syncDirectionType` TEXT NOT NULL, PRIMARY KEY(`syncDirectionType`))"
            )
            database.Q(
                "CREATE TABLE IF NOT EXISTS `SyncDirectionSourcesRef` " +
                        "(`syncDirectionType` TEXT NOT NULL, `entityName` TEXT NOT NULL, " +
                        "PRIMARY KEY(`syncDirectionType`, `entityName`))"
            )
            // The primary key starts with syncDirectionType, so it cannot serve lookups by
            // entityName alone; this index covers those.
            database.Q(
                "CREATE INDEX IF NOT EXISTS `index_SyncDirectionSourcesRef_entityName` " +
                        "ON `SyncDirectionSourcesRef` (`entityName`)"
            )
            database.Q(
                "CREATE TABLE IF NOT EXISTS `SyncDirectionDestinationsRef` " +
                        "(`syncDirectionType` TEXT NOT NULL, `entityName` TEXT NOT NULL, " +
                        "PRIMARY KEY(`syncDirectionType`, `entityName`))"
            )
            // Same reason as the sources index: the composite key does not help queries on
            // entityName alone.
            database.Q(
                "CREATE INDEX IF NOT EXISTS `index_SyncDirectionDestinationsRef_entityName` " +
                        "ON `SyncDirectionDestinationsRef` (`entityName`)"
            )
        }

    }

    class Migration3To4: b_2(3, 4) {
        override fun b(database: d_2) {
            // Key (startTime, endTime) allows several rows with the same start time as long as
            // their end times differ. A repeated identical interval is a key conflict.
            database.Q(
                "CREATE TABLE IF NOT EXISTS `HeartPointRegistration` (`startTime` INTEGER NOT " +
                        "NULL, `endTime` INTEGER NOT NULL, `heartPoint` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`startTime`, `endTime`))"
            )
        }
    }

    class Migration4To5: b_2(4, 5) {
        override fun b(database: d_2) {
            database.Q(
                "CREATE TABLE IF NOT EXISTS `MoveMinuteRegistration` (`startTime` INTEGER NOT " +
                        "NULL, `endTime` INTEGER NOT NULL, `moveMinute` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`startTime`, `endTime`))"
            )
        }
    }

    class Migration5To6: b_2(5, 6) {
        override fun b(database: d_2) {
            database.Q(
                "CREATE TABLE IF NOT EXISTS `SuuntoUploadRegistration` (`uploadID` TEXT " +
                        "NOT NULL, `activityStartTime` INTEGER NOT NULL, PRIMARY KEY(`uploadID`))"
            )
        }
    }

    class Migration6To7: b_2(6, 7) {
        override fun b(database: d_2) {
            // id is nullable, unlike the key columns, so a record can be stored before it has one.
            database.Q(
                "CREATE TABLE IF NOT EXISTS `StepRecord` (`startTime` INTEGER NOT " +
                        "NULL, `endTime` INTEGER NOT NULL, `stepCount` INTEGER NOT NULL, " +
                        "`id` TEXT, PRIMARY KEY(`startTime`, `endTime`))"
            )
        }
    }

    class Migration7To8: b_2(7, 8) {
        override fun b(database: d_2) {
            database.Q(
                "CREATE TABLE IF NOT EXISTS `NutritionRegistration` (`startTime` INTEGER " +
                        "NOT NULL, `nutritionID` TEXT NOT NULL, PRIMARY KEY(`nutritionID`))"
            )
        }
    }

    class Migration8To9: b_2(8, 9) {
        override fun b(database: d_2) {
            database.Q(
                "CREATE TABLE IF NOT EXISTS `SleepRegistration` (`startTime` INTEGER " +
                        "NOT NULL, `sleepID` TEXT NOT NULL, PRIMARY KEY(`sleepID`))"
            )
        }
    }

    class Migration9To10: b_2(9, 10) {
        override fun b(database: d_2) {
            database.Q(
                "CREATE TABLE IF NOT EXISTS `ActivityRegistration` (`startTime` INTEGER " +
                        "NOT NULL, `activityID` TEXT NOT NULL, PRIMARY KEY(`activityID`))"
            )
        }
    }

    class Migration10To11: b_2(10, 11) {
        override fun b(database: d_2) {
            database.Q(
                "CREATE TABLE IF NOT EXISTS `StravaUpdate` (`updateTime` INTEGER " +
                        "NOT NULL, `activityID` TEXT NOT NULL, PRIMARY KEY(`activityID`))"
            )
        }
    }

    class Migration11To12: b_2(11, 12) {
        override fun b(database: d_2) {
            database.Q(
                "ALTER TABLE `DataEntity` ADD COLUMN `supportedRespirationMode` INTEGER")
        }
    }

    class Migration12To13: b_2(12, 13) {
        override fun b(database: d_2) {
            // SQLite only adds a NOT NULL column when it has a non-null default; existing updates
            // get action 0.
            database.Q(
                "ALTER TABLE `StravaUpdate` ADD COLUMN `action` INTEGER NOT NULL DEFAULT 0")
        }
    }

    class Migration13To14: b_2(13, 14) {
        override fun b(database: d_2) {
            database.Q(
                "CREATE TABLE IF NOT EXISTS `ResyncDay` (`dayStartTime` INTEGER NOT NULL, `dayResyncDone` INTEGER NOT NULL, PRIMARY KEY(`dayStartTime`))")
        }
    }
    class Migration14To15: b_2(14, 15) {
        override fun b(database: d_2) {
            // Rows in ResyncDay are not copied, so ResyncRegistration starts empty after this
            // step. DROP without IF EXISTS relies on 13→14 having created the table.
            database.Q(
                "DROP TABLE `ResyncDay`")
            // With dayResyncDone in the key, the same day can hold one row per flag value, e.g.
            // (day, 0) and (day, 1).
            database.Q(
                "CREATE TABLE IF NOT EXISTS `ResyncRegistration` (`dayStartTime` INTEGER NOT NULL, `dayResyncDone` INTEGER NOT NULL, PRIMARY KEY(`dayStartTime`, `dayResyncDone`))")
        }
    }

    class Migration15To16: b_2(15, 16) {
        override fun b(database: d_2) {
            database.Q(
                "CREATE TABLE IF NOT EXISTS `WeightDataRecord` (`time` INTEGER NOT NULL, `weight` REAL NOT NULL, PRIMARY KEY(`time`))")
        }
    }
    class Migration16To17: b_2(16, 17) {
        override fun b(database: d_2) {
            // SQLite's ADD COLUMN adds one column per statement, hence four statements. All four
            // are nullable, so existing weight rows keep NULL in them.
            database.Q("ALTER TABLE `WeightDataRecord` ADD COLUMN `height` REAL")
            database.Q("ALTER TABLE `WeightDataRecord` ADD COLUMN `bodyFatPercentage` REAL")
            database.Q("ALTER TABLE `WeightDataRecord` ADD COLUMN `skeletalMusclePerc` REAL")
            database.Q("ALTER TABLE `WeightDataRecord` ADD COLUMN `muscleMassPerc` REAL")
        }
    }

    class Migration17To18: b_2(17, 18) {
        override fun b(database: d_2) {
            // Same shape as SuuntoUploadRegistration: one row per uploadID.
            database.Q(
                "CREATE TABLE IF NOT EXISTS `CorosUploadRegistration` (`uploadID` TEXT " +
                        "NOT NULL, `activityStartTime` INTEGER NOT NULL, PRIMARY KEY(`uploadID`))"
            )
        }
    }

    class Migration18To19: b_2(18, 19) {
        override fun b(database: d_2) {
            // The key adds dataType, so one day gets a separate row per data type and done flag.
            // uat is required on every row.
            database.Q(
                "CREATE TABLE IF NOT EXISTS `GarminResyncRegistration` (`dayStartTime` INTEGER NOT NULL, `dayResyncDone` INTEGER NOT NULL, `dataType` TEXT NOT NULL, `uat` TEXT NOT NULL, PRIMARY KEY(`dayStartTime`, `dayResyncDone`, `dataType`))")
        }
    }

    class Migration19To20: b_2(19, 20) {
        override fun b(database: d_2) {
            database.Q(
                "ALTER TABLE `ActivityRegistration` ADD COLUMN `endTime` INTEGER")
        }
    }

    companion object {
        // For Singleton instantiation
        @Volatile private var instance: HSDatabase? = null

        /**
         * Returns the process-wide instance and builds it on the first call.
         */
        fun getDatabase(context: Context): HSDatabase {
            return instance ?: synchronized(this) {
                // applicationContext keeps the singleton from holding on to an activity.
                // "first_database" names the stored file; renaming it would open a new, empty
                // database.
                val db = Room.databaseBuilder(context.applicationContext,
                    HSDatabase::class.java, "first_database")
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
                    MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12,
                    MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17,
                    MIGRATION_17_18, MIGRATION_18_19, MIGRATION_19_20)
                    .f(true)
                    .c()
                    .d()
                // Assigned only after building finishes, so a reader of the volatile field sees
                // either null or a complete database.
                instance = db
                db
            }
        }

        /**
         * Every step from 1 to 20 has to be passed to addMigrations. A gap leaves databases at
         * that version with no path to 20.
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
