/*
 * Exercises SyncSettings against the app's database. Before each test prepareSync seeds the
 * services. After each test the database is closed and the private instance field of HSDatabase is
 * cleared by reflection, so the next test builds a fresh database. The tests save directions as
 * source and destination lists per data type key. They then check the queries for sources,
 * destinations and use, how disconnecting a service prunes directions, and how the seeded read
 * modes decide what resetSyncSource keeps.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.HSDatabase
import nl.tornebex.healthsync.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncSettingsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun seed() {
        SyncSettings.prepareSync(context)
    }

    @After
    fun closeDatabase() {
        HSDatabase.getDatabase(context).close()
        // Without clearing this field, the next test would get the closed database back from the
        // singleton.
        HSDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun directionRules() {
        // One source and one destination, so the direction is stored.
        SyncSettings.saveSyncDirection(context, "steps_sync_direction", listOf("garmin"), listOf("google_fit"))

        assertTrue(SyncSettings.isSyncSource(context, "steps_sync_direction", "garmin"))
        assertTrue(SyncSettings.hasSyncDestination(context, "steps_sync_direction", "google_fit"))
        assertTrue(SyncSettings.hasSyncDirection(context, "steps_sync_direction", "google_fit"))
        assertTrue(SyncSettings.isSyncActive(context, "garmin"))
        // the other side, another data type, a service in no direction
        assertFalse(SyncSettings.isSyncSource(context, "steps_sync_direction", "google_fit"))
        assertFalse(SyncSettings.hasSyncDestination(context, "steps_sync_direction", "garmin"))
        assertFalse(SyncSettings.hasSyncDirection(context, "sleep_sync_direction", "garmin"))
        assertFalse(SyncSettings.isAppUsed(context, "polar"))
        // Only garmin is listed for steps; the destination google_fit does not appear.
        assertEquals(listOf("garmin"), SyncSettings.getSyncDirections(context, "steps_sync_direction").map { it.entityName })

        // one side alone is not stored
        SyncSettings.saveSyncDirection(context, "sleep_sync_direction", listOf("oura"), emptyList())
        assertFalse(SyncSettings.isInvolved(context, "sleep_sync_direction", "oura"))
    }

    @Test
    fun disconnectingAServiceRemovesItsDirections() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // sync_steps_phone is switched on so the test can see disconnect clear it once steps has
        // no source left.
        prefs.edit().putBoolean(context.getString(R.string.sync_steps_phone), true).commit()
        SyncSettings.saveSyncDirection(context, "steps_sync_direction", listOf("garmin"), listOf("google_fit"))
        // Sleep has two sources, so removing garmin still leaves oura and the health_connect
        // destination.
        SyncSettings.saveSyncDirection(context, "sleep_sync_direction", listOf("garmin", "oura"), listOf("health_connect"))

        SyncSettings.disconnect(context, "garmin")

        assertFalse(SyncSettings.isSyncActive(context, "garmin"))
        // steps lost its only source, so its destination went too
        assertFalse(SyncSettings.isAppUsed(context, "google_fit"))
        assertFalse(prefs.getBoolean(context.getString(R.string.sync_steps_phone), true))
        assertTrue(SyncSettings.isSyncedFrom(context, "sleep_sync_direction", "oura"))
        assertTrue(SyncSettings.isSyncedTo(context, "sleep_sync_direction", "health_connect"))
    }

    @Test
    fun seededTableForAServiceThatReadsButDoesNotWrite() {
        // garmin reads steps (mode 1) and has no water access (mode 0)
        val garmin = HSDatabase.getInstance(context).dataEntityDao().findByName("garmin")!!
        assertEquals(1, garmin.supportedStepMode)
        assertTrue(SyncSettings.hasReadSupport(garmin, "steps_sync_direction"))
        assertFalse(SyncSettings.hasReadSupport(garmin, "water_sync_direction"))

        SyncSettings.saveSyncDirection(context, "steps_sync_direction", listOf("garmin"), listOf("google_fit"))
        SyncSettings.saveSyncDirection(context, "water_sync_direction", listOf("garmin"), listOf("google_fit"))
        // resetSyncSource keeps garmin's steps direction, which it can read, and drops the water
        // direction, for which its mode is 0.
        SyncSettings.resetSyncSource(context, "garmin")
        assertTrue(SyncSettings.isSyncSource(context, "steps_sync_direction", "garmin"))
        assertFalse(SyncSettings.isSyncDirection(context, "water_sync_direction", "google_fit"))

        // the update path gives it activity write support
        SyncSettings.enableActivityReadWrite(context, "garmin")
        // The new mode is written to the stored row and read back by name.
        assertEquals(2, HSDatabase.getInstance(context).dataEntityDao().findByName("garmin")!!.supportedActivityMode)
    }
}
