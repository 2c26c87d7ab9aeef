/*
 * Checks that FixHPMMWorker puts heart points recorded in the app database into Google Fit for an
 * exercise the app wrote there. Setup saves a signed-in Google account, routes activities from
 * Google Fit to Strava and enables exercise sync. It then stores a 30 minute run two hours back
 * and registers 12 heart points for the same span. The worker runs once through WorkManager, and
 * the test reads back the heart points in that window.
 */
package nl.tornebex.healthsync

import android.accounts.Account
import androidx.preference.PreferenceManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.health.db.HeartPointRegistration
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.Storage
import nl.tornebex.healthsync.util.GoogleFitSync
import nl.tornebex.healthsync.util.SyncSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FixHPMMWorkerTest {
    @Test
    fun heartPointsMissingInGoogleFitAreToppedUpFromTheDatabase() {
        val context = RuntimeEnvironment.getApplication()
        Storage.getInstance(context).saveDefaultGoogleSignInAccount(
            GoogleSignInAccount.fromAccount(Account("ann@example.com", "com.google")), GoogleSignInOptions.DEFAULT_SIGN_IN)
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "activities_sync_direction", listOf("google_fit"), listOf("strava"))
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.sync_exercise), true).commit()
        // Starts two hours back and lasts 1,800,000 ms, so the whole run lies in the past.
        val start = System.currentTimeMillis() - 7_200_000L
        val end = start + 1_800_000L
        // a run this app wrote to Google Fit, and the heart points it registered for it
        GoogleFitSync.storeExercise(context, start, end, "run", "running", null, 0, false, 1800, 140, 160, 0f, 0f, 300, 5000f)
        HSDatabase.getInstance(context).heartPointDao().insertAll(listOf(HeartPointRegistration(start, end, 12)))

        DestinationConnections.startWorkManager(context)
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(FixHPMMWorker::class.java))
        // finishedWork returns the final states of this worker's runs; exactly one run, ending in
        // SUCCEEDED, is expected.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), DestinationConnections.finishedWork(context, FixHPMMWorker::class.java))

        // Reading one minute past each end catches points stored at the edges; the sum must be
        // exactly 12, neither short nor counted twice.
        assertEquals(12, GoogleFitSync.countHeartPoints(GoogleFitSync.readHeartPoints(context, start - 60_000, end + 60_000)))
    }
}
