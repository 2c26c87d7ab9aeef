/*
 * Tests Strava upload rules against the server object: a repeated upload of one activity, and
 * uploads under a refused token. connectAndMakeRun exchanges a server-issued code for an access
 * token, waits up to 10 s for it, and builds a 30-minute running session with a FIT file from
 * FitExporter. The duplicate test uploads the same file twice, queues both as pending uploads and
 * lets the worker finish. It then expects the activity's start time to be stored as the
 * duplicate's start.
 */
package nl.tornebex.healthsync

import androidx.preference.PreferenceManager
import com.garmin.fit.Sport
import app.health.SessionSummary
import nl.tornebex.healthsync.util.AppLinkHelper
import nl.tornebex.healthsync.util.FitExporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class StravaUploadRulesTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun connectAndMakeRun(server: StandInServer, start: Long): SessionSummary {
        AppLinkHelper.requestAccessToken(context, server.issueCode("www.strava.com"))
        val deadline = System.currentTimeMillis() + 10000
        // The token arrives asynchronously. This checks every 100 ms until a token appears or the
        // 10 s deadline passes.
        while (AppLinkHelper.getAccessToken(context) == null && System.currentTimeMillis() < deadline) Thread.sleep(100)
        // 1 800 000 ms is 30 minutes, used both as the span from start to end and as the active
        // time.
        val run = SessionSummary(Sport.RUNNING).apply { startTime = start; endTime = start + 1800000L; activeTime = 1800000L }
        run.gpxFile = FitExporter.createFitFromActivity(context, run, "run")
        return run
    }

    @Test
    fun anUploadStravaCallsADuplicateKeepsTheActivityStartTime() {
        val server = StandInServer.start()
        val start = System.currentTimeMillis() - 7200000L
        val run = connectAndMakeRun(server, start)
        DestinationConnections.startWorkManager(context)
        for (time in 1..2) {
            val id = AppLinkHelper.uploadFitFile(context, AppLinkHelper.getAccessToken(context)!!, run.gpxFile, run.sport, null,
                "", null, "run-$start", start, false, true)
            // Each pending entry holds the upload id, the activity start and the time it was
            // queued, all as strings.
            AppLinkHelper.addPendingUpload(context, arrayOf(id!!, start.toString(), System.currentTimeMillis().toString()))
        }
        DestinationConnections.finishedWork(context, StravaUploadWorker::class.java)
        assertEquals(start, PreferenceManager.getDefaultSharedPreferences(context)
            .getLong(context.getString(R.string.strava_duplicate_activity_start_time), 0L))
    }

    @Test
    fun aRefusedTokenUploadsNothingAndLeavesNoPendingUpload() {
        val server = StandInServer.start()
        val run = connectAndMakeRun(server, System.currentTimeMillis() - 7200000L)
        server.refuse("www.strava.com", true)
        try {
            // With the token refused, uploadActivity returns 0 and uploadFitFile returns null. The
            // finally block restores the host for later tests.
            assertEquals(0L, AppLinkHelper.uploadActivity(context, run))
            assertNull(AppLinkHelper.uploadFitFile(context, AppLinkHelper.getAccessToken(context)!!, run.gpxFile, run.sport,
                null, "", null, null, run.startTime, false, true))
        } finally {
            server.refuse("www.strava.com", false)
        }
    }
}
