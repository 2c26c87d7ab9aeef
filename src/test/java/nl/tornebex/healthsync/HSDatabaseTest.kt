/*
 * Tests the Room database HSDatabase on real SQLite files under Robolectric. It covers the
 * singleton and schema version, round trips through the sync-direction, upload, step, route and
 * point DAOs, and the 19 to 20 migration on a hand-built version 19 file. Each test opens the
 * singleton through getInstance. The before and after hook closes it and clears its static
 * instance field, so no open handle or cached data crosses tests.
 */
package nl.tornebex.healthsync

import android.content.Context
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import app.health.db.ActivityIDData
import app.health.db.ActivityRegistration
import app.health.db.CorosUploadRegistration
import app.health.db.DataEntity
import app.health.db.HeartPointRegistration
import app.health.db.MoveMinuteRegistration
import app.health.db.RouteData
import app.health.db.StepRecord
import app.health.db.StravaUpdate
import app.health.db.SuuntoUploadRegistration
import app.health.db.SyncDirection
import app.health.db.SyncDirectionDestinationsRef
import app.health.db.SyncDirectionSourcesRef
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HSDatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    @After
    fun closeDatabase() {
        // the singleton outlives a test; close it and clear it so the next test opens a fresh file
        HSDatabase.getDatabase(context).close()
        // Setting the static field to null makes the next getInstance or getDatabase call build a
        // new instance.
        HSDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Only the name and step mode vary; every other argument is the same fixed value for each
     * entity built here.
     */
    private fun entity(name: String, stepMode: Int?) =
        DataEntity(name, stepMode, 2, 0, 0, 2, 2, 2, 0, 0, 0, 0, 0, null, null)

    @Test
    fun opensAsTheAppGetsIt() {
        val db = HSDatabase.getInstance(context)
        // getInstance and getDatabase must hand out the same object.
        assertSame(db, HSDatabase.getDatabase(context))
        val sqlite = db.openHelper.writableDatabase
        // The opened database must be at schema version 26.
        assertEquals(26, sqlite.version)
        sqlite.query("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'RouteData'").use {
            assertTrue(it.moveToFirst())
        }
    }

    @Test
    fun syncDirectionsRoundTrip() {
        val db = HSDatabase.getInstance(context)
        val entities = db.dataEntityDao()
        entities.insert(entity("garmin", 1), entity("google_fit", 2))
        val garmin = entities.findByName("garmin")!!
        garmin.supportedStepMode = 3
        // update writes the changed step mode 3 back to the stored row.
        entities.update(garmin)
        assertEquals(3, entities.findByName("garmin")!!.supportedStepMode)
        // The update must not touch other columns, so supportedRespirationMode stays null as
        // built.
        assertNull(entities.findByName("garmin")!!.supportedRespirationMode)
        // getAllEntries returns garmin before google_fit, the order they were inserted.
        assertEquals(listOf("garmin", "google_fit"), entities.getAllEntries().map { it.entityName })

        val directions = db.syncDirectionDao()
        directions.insert(SyncDirection("steps_sync_direction"), SyncDirection("sleep_sync_direction"))
        assertEquals(2, directions.getAll().size)
        assertEquals("steps_sync_direction", directions.find("steps_sync_direction")!!.syncDirectionType)

        db.syncSourceDao().insertAll(SyncDirectionSourcesRef("steps_sync_direction", "garmin"))
        db.syncDestinationDao().saveAll(SyncDirectionDestinationsRef("steps_sync_direction", "google_fit"))
        val withSources = db.syncDirectionWithSourcesDao().search("steps_sync_direction")
        // The relation yields full DataEntity rows, and the list must equal the stored garmin
        // entity.
        assertEquals(listOf(entities.findByName("garmin")), withSources.single().sources)
        val withDestinations = db.syncDirectionWithDestinationsDao().search("steps_sync_direction")
        assertEquals("google_fit", withDestinations.single().destinations.single().entityName)
        assertEquals(1, db.syncSourceDao().findByEntity("garmin").size)
        assertTrue(db.syncDestinationDao().getEntry("steps_sync_direction", "google_fit") != null)

        // rename("garmin") is expected to leave no source rows and removeByDestination removes the
        // destination row, so both tables end empty while the direction itself remains with no
        // sources.
        db.syncSourceDao().rename("garmin")
        db.syncDestinationDao().removeByDestination("google_fit")
        assertTrue(db.syncSourceDao().listAll().isEmpty())
        assertTrue(db.syncDestinationDao().listAll().isEmpty())
        assertTrue(db.syncDirectionWithSourcesDao().search("steps_sync_direction").single().sources.isEmpty())
    }

    @Test
    fun uploadRegistrationsRoundTrip() {
        val db = HSDatabase.getInstance(context)
        val suunto = db.suuntoUploadDao()
        suunto.insert(SuuntoUploadRegistration("s2", 2000L), SuuntoUploadRegistration("s1", 1000L))
        // Inserted as s2 then s1 but read back as s1, s2, following the stamps 1000 and 2000.
        assertEquals(listOf("s1", "s2"), suunto.getAll().map { it.uploadID })
        // With 1500, the row stamped 1000 goes and the row stamped 2000 stays.
        suunto.deleteById(1500L)
        assertEquals(listOf("s2"), suunto.getAll().map { it.uploadID })

        val coros = db.corosUploadDao()
        val record = CorosUploadRegistration("c1", 3000L)
        coros.insert(record)
        assertEquals(1, coros.getCount())
        coros.delete(record)
        assertEquals(0, coros.getCount())

        val strava = db.stravaActivityDao()
        strava.insert(StravaUpdate("a1", 10L))
        // Built with two arguments, the stored update reads back with action 0.
        assertEquals(0, strava.getAll().single().action)
        // The delete uses a StravaUpdate built from the id alone, so the row is matched by "a1".
        strava.delete(StravaUpdate("a1"))
        assertTrue(strava.getAll().isEmpty())

        val activities = db.activityRegistrationDao()
        activities.insert(ActivityRegistration(100L, null, "act"))
        // Same start time and id, now with an end time: one row remains and it holds 200, so the
        // second insert replaces the first rather than adding a row.
        activities.insert(ActivityRegistration(100L, 200L, "act"))
        assertEquals(200L, activities.all.single().endTime)
        assertTrue(activities.exists("act"))
    }

    @Test
    fun stepRouteAndPointDataRoundTrip() {
        val db = HSDatabase.getInstance(context)
        val steps = db.stepRecordDao()
        steps.insertAll(StepRecord(0L, 60L, 10, null), StepRecord(60L, 120L, 20, "x"))
        // getRange(0, 120) returns both records in start order.
        assertEquals(listOf(10, 20), steps.getRange(0L, 120L).map { it.stepCount })
        // deleteRange(0, 60) removes the first record only; the second, starting at 60, survives.
        steps.deleteRange(0L, 60L)
        // The remaining record must match field for field, including the trailing "x".
        assertEquals(listOf(StepRecord(60L, 120L, 20, "x")), steps.getRange(0L, 120L))

        val ids = db.activityLocationDao()
        assertFalse(ids.exists("run"))
        // Registers the owner id that the route points below refer to.
        ids.addListener(ActivityIDData("run"))
        db.routeDataDao().insertAll(listOf(
            RouteData(ownerIdentifier = "run", timestamp = 1L, latitude = 52.0, longitude = 5.0),
            RouteData(ownerIdentifier = "run", timestamp = 2L, latitude = 52.1, longitude = 5.1, altitude = null)))
        // getLocations returns one entry for the owner, holding both points.
        val route = ids.getLocations("run").single()
        assertEquals(2, route.locations.size)
        assertNull((route.locations[1] as RouteData).altitude)
        // deleting the activity id cascades to its route points
        ids.insert("run")
        // After ids.insert("run") the owner has no locations and the count below shows no
        // RouteData rows remain.
        assertTrue(ids.getLocations("run").isEmpty())
        db.query("SELECT COUNT(*) FROM RouteData", null).use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }

        db.heartPointDao().insertAll(listOf(HeartPointRegistration(0L, 60L, 2)))
        db.moveMinuteDao().insertAll(listOf(MoveMinuteRegistration(0L, 60L, 1)))
        assertEquals(2, db.heartPointDao().getRange(0L, 60L).single().heartPoint)
        // deleteById(1L) is expected to remove the single move-minute row inserted above.
        db.moveMinuteDao().deleteById(1L)
        assertTrue(db.moveMinuteDao().getInRange(0L, 60L).isEmpty())
    }

    @Test
    fun migration19To20AddsActivityEndTime() {
        val config = SupportSQLiteOpenHelper.Configuration.builder(context).name("v19.db")
            .callback(object : SupportSQLiteOpenHelper.Callback(19) {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    HSDatabase.Migration9To10().migrate(db)
                }
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }).build()
        val helper = FrameworkSQLiteOpenHelperFactory().create(config)
        val db = helper.writableDatabase
        // A row written before the migration, without an end time.
        db.execSQL("INSERT INTO ActivityRegistration (startTime, activityID) VALUES (5, 'a')")
        HSDatabase.Migration19To20().migrate(db)
        val columns = TableInfo.read(db, "ActivityRegistration").columns
        // The new endTime column must be a nullable INTEGER.
        assertFalse(columns.getValue("endTime").notNull)
        assertEquals("INTEGER", columns.getValue("endTime").type)
        db.query("SELECT startTime, endTime FROM ActivityRegistration").use {
            assertTrue(it.moveToFirst())
            assertEquals(5L, it.getLong(0))
            // The existing row keeps its start time and gets a null endTime.
            assertTrue(it.isNull(1))
        }
        // This helper is outside the singleton the hooks reset, so it is closed here.
        helper.close()
    }
}
