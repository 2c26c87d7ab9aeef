/*
 * Checks the activity and day-data writers against a server object that keeps the requests it
 * receives. The first test serves a run from Wahoo and fans it out to nine destinations in one
 * sync pass. It then hands weight, sleep and steps straight to the writers and inspects the kept
 * requests, the outcome of the Strava upload worker and the pending-upload table. The second test
 * shows a weight upload that the server refused succeeding on a later call, after the destination
 * has been connected again.
 */
package nl.tornebex.healthsync

import androidx.work.WorkInfo
import app.health.BodyComposition
import app.health.SessionSummary
import app.health.SleepSession
import app.health.SleepStage
import com.garmin.fit.Sport
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.util.AppLinkHelper
import nl.tornebex.healthsync.util.CoachWattsSync
import nl.tornebex.healthsync.util.FitExporter
import nl.tornebex.healthsync.util.IntervalsIcuSync
import nl.tornebex.healthsync.util.PartnerServiceClient
import nl.tornebex.healthsync.util.RunalyzeSync
import nl.tornebex.healthsync.util.SelfloopsSync
import nl.tornebex.healthsync.util.SmashrunClient
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import java.time.Instant
import java.util.Base64
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class UploadDestinationsTest {

    /** Whether a multipart body carries a FIT file, as it is or gzipped. */
    private fun holdsFit(body: ByteArray): Boolean {
        // ISO-8859-1 maps each byte to one char, so indexes into this text are also byte offsets
        // into the body.
        val text = String(body, Charsets.ISO_8859_1)
        // Offset of the marker that the code takes as the start of a gzipped part, or -1 when the
        // body holds none.
        val gzip = text.indexOf("\u001f\u008b")
        // Because && binds tighter than ||, the body passes in two cases: ".FIT" shows in the raw
        // bytes, or the marker is found and the bytes from it onward show ".FIT" once gunzipped.
        // Decompression runs only in the second case.
        return text.contains(".FIT") || gzip >= 0 &&
                String(GZIPInputStream(body.inputStream(gzip, body.size - gzip)).readBytes(), Charsets.ISO_8859_1).contains(".FIT")
    }

    @Test
    fun aSyncPassUploadsTheSourcesActivityToEachDestinationAndStravaProcessesIt() = runBlocking {
        val server = StandInServer.start()
        // Accounts and connections for the destinations are set up on the server before the pass
        // needs them.
        DestinationConnections.putAccounts(server)
        DestinationConnections.connectEach(server)
        val context = RuntimeEnvironment.getApplication()
        // WorkManager is started so that the upload worker the pass enqueues can run and be
        // inspected through finishedWork later.
        DestinationConnections.startWorkManager(context)

        // Wahoo holds a 45 minute run of an hour ago, its FIT file written by FitExporter on Wahoo's file host
        val start = System.currentTimeMillis() - 3600000L
        // A 45 minute run (2,700,000 ms) of 8,000 m that started one hour ago; its distance is
        // checked later as distance_total 8000.
        val run = SessionSummary(Sport.RUNNING).apply {
            startTime = start
            endTime = start + 2700000L
            activeTime = 2700000L
            elapsedTime = 2700000L
            distance = 8000f
            avgHeartRate = 140
            maxHeartRate = 171
            calories = 600f
        }
        // server.put takes text, so the exported FIT bytes are stored Base64-encoded under the
        // path that the workout's file URL points at.
        server.put("cdn.wahooligan.com", "/files/run.fit",
            Base64.getEncoder().encodeToString(FitExporter.createFitFromActivity(context, run, "run")!!.readBytes()))
        // The workout starts at the run's start instant, and its file URL must match the path
        // stored just above for the FIT to be fetched.
        server.put("api.wahooligan.com", "workouts", JSONArray().put(JSONObject().put("id", 12).put("starts", Instant.ofEpochMilli(start).toString())
            .put("workout_summary", JSONObject().put("file", JSONObject().put("url", "https://cdn.wahooligan.com/files/run.fit")))).toString())
        // Redeeming a freshly issued code gives a token the workouts request is accepted with.
        Utilities.getCredentialPreferences(context).edit()
            .putString(context.getString(R.string.wahoo_token), server.redeem("api.wahooligan.com", server.issueCode("api.wahooligan.com"))).commit()
        SyncSettings.prepareSync(context)
        // One activity source and nine destinations; each destination is checked after the pass.
        SyncSettings.saveSyncDirection(context, "activities_sync_direction", listOf("wahoo"), listOf("strava", "intervals_icu",
            "Selfloops", "CoachWatts", "TrainItAll", "smashrun", "runalyze", "underarmour", "SURVONMD"))

        assertTrue(SyncWorker.runSync(context))

        // day data, handed to the writers as the sources call them
        val weight = BodyComposition(start, 72.5f, 1.8f, 18f)
        // 72.5 kg is the value these writers must pass on; the checks below look for "72.5" in
        // kept bodies or in stored profile data. The !! fails the test if no access token is
        // stored.
        AppLinkHelper.updateWeight(context, AppLinkHelper.getAccessToken(context)!!, weight.weight)
        SmashrunClient.syncWeights(context, SmashrunClient.getToken(context), listOf(weight))
        IntervalsIcuSync.syncWeightRecord(context, weight)
        CoachWattsSync.postWeights(context, listOf(weight))
        // The night starts 8 h (28,800,000 ms) before the run: light sleep for the first 3 h, deep
        // sleep for the next 2 h, REM for the last 3 h.
        val night = start - 28800000L
        val sleep = SleepSession(night, start, listOf(SleepStage(night, night + 10800000L, "light"),
            SleepStage(night + 10800000L, night + 18000000L, "deep"), SleepStage(night + 18000000L, start, "rem")), null)
        IntervalsIcuSync.syncSleep(context, listOf(sleep))
        RunalyzeSync.syncSleep(context, sleepPeriods = listOf(sleep))
        PartnerServiceClient.writeSteps(context, start, 9876)
        IntervalsIcuSync.uploadSteps(context, 9876, start)

        // Seven destinations must receive a POST to a fixed path whose body holds a FIT file. The
        // host is the assert message, so a failure names the destination.
        for ((host, path) in listOf("www.strava.com" to "/api/v3/uploads", "intervals.icu" to "/api/v1/athlete/i42/activities",
            "www.selfloops.com" to "/restapi/public/v5/activities/upload.json", "coachwatts.com" to "/api/workouts/upload-fit",
            "trainitall.com" to "/api/external/v1/fit-files", "api.smashrun.com" to "/v1/my/activities",
            "runalyze.com" to "/api/v1/activities/uploads")) {
            assertTrue(host, server.requests(host).any { it.path == path && it.method == "POST" && holdsFit(it.body) })
        }
        assertTrue(server.requests("api.mapmyfitness.com").any {
            // This body is gunzipped whole, and the run's 8,000 m must appear in it as
            // "distance_total":8000.
            it.path == "/v7.1/workout/" && String(GZIPInputStream(it.body.inputStream()).readBytes()).contains("\"distance_total\":8000")
        })
        assertTrue(server.requests("api.survonmd.com").any { it.path == "/api:i_aac_a7/vitalbridge" })
        // For this host the weight is checked in the profile data the server keeps, not in a
        // request body.
        assertTrue(server.data("www.strava.com", "profile").contains("72.5"))
        assertTrue(server.requests("api.smashrun.com").any { it.path == "/v1/my/body/weight" && it.text().contains("72.5") })
        assertTrue(server.requests("intervals.icu").any { it.path.contains("/wellness") && it.text().contains("72.5") })
        // 28800 is the 8 h night in seconds, and it is expected in a wellness body.
        assertTrue(server.requests("intervals.icu").any { it.path.contains("/wellness") && it.text().contains("28800") })
        assertTrue(server.requests("runalyze.com").any { it.path == "/api/v1/metrics/sleep" })
        assertTrue(server.requests("coachwatts.com").any { it.path == "/api/wellness" && it.text().contains("72.5") })
        // The 9876 steps of start's day must appear in the body sent to the steps-sync path.
        assertTrue(server.requests("partner-bindings.example").any { it.path == "/auth/steps-sync" && it.text().contains("9876") })
        assertTrue(server.requests("intervals.icu").any { it.path.contains("/wellness") && it.text().contains("9876") })

        // StravaUploadWorker polls the upload's status until Strava has processed it
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), DestinationConnections.finishedWork(context, StravaUploadWorker::class.java))
        // A GET on a single upload's own path is the status poll.
        assertTrue(server.requests("www.strava.com").any { it.path.startsWith("/api/v3/uploads/") && it.method == "GET" })
        // After processing, no row may be left in StravaUploads, so the upload is no longer
        // pending.
        Utilities.getDatabaseHelper(context).readableDatabase.rawQuery("SELECT COUNT(*) FROM StravaUploads", null).use {
            it.moveToFirst()
            assertEquals(0, it.getInt(0))
        }
    }

    @Test
    fun aWeightThatSelfloopsRefusedReachesItOnceTheUserConnectsAgain() {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        // Only the Selfloops connection is made for this test.
        DestinationConnections.connectEach(server, SelfloopsActivity::class.java)
        val weight = BodyComposition(System.currentTimeMillis() - 600000L, 71.3f, 1.8f, 18f)
        server.refuse("www.selfloops.com", true)
        // While the server refuses that host, the upload reports failure with false.
        assertFalse(SelfloopsSync.uploadWeightList(context, listOf(weight), false))
        server.refuse("www.selfloops.com", false)

        // Connecting again after the server accepts once more; the same weight list is then
        // offered a second time and must go through.
        DestinationConnections.connectEach(server, SelfloopsActivity::class.java)

        assertTrue(SelfloopsSync.uploadWeightList(context, listOf(weight), false))
    }
}
