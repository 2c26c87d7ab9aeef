/*
 * Checks that picking a sync frequency in the settings screen updates the preference summary, the
 * stored interval and the periodic sync work. Before each test, WorkManager is swapped for its
 * test implementation with executors that run tasks inline, so enqueued work is visible as soon as
 * the click returns. The test taps the frequency row in the preference list and picks an entry in
 * its dialog. It then reads back the summary, the interval in minutes, the tried_workmanager flag
 * and the period of the unique work.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.os.Looper
import android.widget.ListView
import androidx.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import nl.tornebex.healthsync.util.Utilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Before
    fun workManager() {
        // Both executors run each Runnable at once on the calling thread. setDelegate makes
        // WorkManager.getInstance return this test instance.
        val configuration = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
        WorkManagerImpl.setDelegate(TestWorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
            WorkManagerTaskExecutor(configuration.taskExecutor)))
    }

    @Suppress("DEPRECATION")
    @Test
    fun choosingASyncFrequencyShowsItAndReschedulesTheSync() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // The flag is set to true first, so the later assertFalse shows that changing the
        // frequency resets it.
        prefs.edit().putBoolean(activity.getString(R.string.tried_workmanager), true).commit()
        val fragment = activity.fragmentManager.findFragmentById(R.id.settings_container) as SettingsFragment
        val key = activity.getString(R.string.pref_sync_frequency_key)
        assertEquals("Sync every 1 hour", fragment.findPreference(key).summary)

        // tap the frequency row, then "30 minutes" in its dialog
        val list = fragment.view!!.findViewById<ListView>(android.R.id.list)
        // The row is found by identity with the preference object rather than a fixed index,
        // because its position depends on the rows above it.
        val row = (0 until list.adapter.count).first { list.adapter.getItem(it) === fragment.findPreference(key) }
        list.performItemClick(null, row, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 3 of the dialog's list is the one the summary check below expects as 30 minutes.
        shadowOf(dialog).clickOnItem(3)
        // the preference closes its dialog by a post to the dialog's window, which Robolectric doesn't attach
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Sync every 30 minutes", fragment.findPreference(key).summary)
        assertEquals(30, Utilities.getSyncIntervalMinutes(activity))
        assertFalse(prefs.getBoolean(activity.getString(R.string.tried_workmanager), true))
        val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("health_sync_start_worker_unique_01").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // 30 minutes is 30 × 60 000 = 1 800 000 ms as the repeat interval.
        assertEquals(30 * 60_000L, work.periodicityInfo!!.repeatIntervalMillis)
    }
}
