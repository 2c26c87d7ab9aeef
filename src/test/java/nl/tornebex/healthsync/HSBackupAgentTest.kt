/*
 * Runs the app's backup agent through a backup and, after clearing preferences, a restore, to
 * check how the restore treats the reinstall counter. A last install 10 days back raises
 * reinstall_count by one, sets first_sync_day to about seven days ago and stamps a new install
 * date. A last install 40 days back resets the count to zero and sets no first_sync_day.
 */
package nl.tornebex.healthsync

import android.app.backup.BackupAgent
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.Utilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.BackupDataInputBuilder
import org.robolectric.shadows.BackupDataOutputFactory

@RunWith(RobolectricTestRunner::class)
class HSBackupAgentTest {

    @Test
    fun restoreWithin31DaysCountsTheReinstallAndBackdatesTheSyncStart() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putInt("reinstall_count", 2).putLong("date_last_install", Utilities.daysAgo(10)).commit()

        // the agent that the manifest names backs the app up ...
        @Suppress("UNCHECKED_CAST")
        val agentClass = Class.forName(app.applicationInfo.backupAgentName) as Class<BackupAgent>
        // The agent class comes from the manifest's backupAgentName, so the test also fails if the
        // manifest names a different agent.
        val agent = Robolectric.buildBackupAgent(agentClass).create().get()
        val output = BackupDataOutputFactory.newInstance()
        // The agent writes its entities into output, which Robolectric records for the restore
        // below.
        agent.onBackup(null, output, null)

        // ... and a reinstall restores it
        prefs.edit().clear().commit()
        // Preferences were just cleared, so only values that went through the backup can come
        // back.
        val input = BackupDataInputBuilder.newBuilder()
        // Replays every entity the backup wrote into the restore input.
        shadowOf(output).entities.forEach { input.addEntity(it) }
        agent.onRestore(input.build(), 1, null)

        assertEquals(3, prefs.getInt("reinstall_count", 0))
        val syncStart = prefs.getLong(app.getString(R.string.first_sync_day), 0L)
        // Allows one minute of slack, since daysAgo is computed here at a different moment than
        // during the restore.
        assertTrue(Math.abs(syncStart - Utilities.daysAgo(7)) < 60_000L)
        assertTrue(prefs.getLong("date_last_install", 0L) > Utilities.daysAgo(1))
    }

    @Test
    fun restoreAfterMoreThan31DaysStartsTheCountAnew() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putInt("reinstall_count", 4).putLong("date_last_install", Utilities.daysAgo(40)).commit()
        val agent = Robolectric.buildBackupAgent(HSBackupAgent::class.java).create().get()
        val output = BackupDataOutputFactory.newInstance()
        agent.onBackup(null, output, null)

        prefs.edit().clear().commit()
        val input = BackupDataInputBuilder.newBuilder()
        shadowOf(output).entities.forEach { input.addEntity(it) }
        agent.onRestore(input.build(), 1, null)

        // The default of -1 makes sure the restore wrote an explicit 0 rather than leaving the key
        // absent.
        assertEquals(0, prefs.getInt("reinstall_count", -1))
        assertFalse(prefs.contains(app.getString(R.string.first_sync_day)))
    }
}
