/*
 * Drives HSMessagingService under Robolectric the way the push provider would. Each check builds a
 * RemoteMessage whose data keys are app string resources, hands it to a newly created service, and
 * then reads the effects back through WorkManager, the notification manager, the screen a
 * notification tap opens, stored preferences, and the requests and data recorded by a
 * StandInServer. That server issues and redeems authorization codes per host, so the tests can
 * both feed codes to screens and confirm afterwards that the codes were spent. Screens connect
 * asynchronously, so the tests poll with waitUntil before asserting.
 */
package nl.tornebex.healthsync

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.huawei.hms.push.RemoteMessage
import nl.tornebex.healthsync.util.ActivityWriter
import nl.tornebex.healthsync.util.AppLinkHelper
import nl.tornebex.healthsync.util.CoachWattsSync
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
import nl.tornebex.healthsync.util.WithingsSync
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.time.Instant

/**
 * JUnit builds a new instance of this class for each test method, so every test gets its own
 * context fields and its own started server.
 */
@RunWith(RobolectricTestRunner::class)
class HSMessagingServiceTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val server = StandInServer.start()

    /**
     * Maps the string resource for key to value, adds each further pair in more the same way, and
     * delivers the message to onMessageReceived. Because keys are resource ids resolved through
     * getString, the pushes follow whatever key names the app's resources define.
     */
    private fun push(key: Int, value: String, vararg more: Pair<Int, String>) {
        val message = RemoteMessage.Builder("app").addData(context.getString(key), value)
        for ((k, v) in more) message.addData(context.getString(k), v)
        // A new service is created for every push, and create() runs its onCreate before the
        // message is handled.
        Robolectric.buildService(HSMessagingService::class.java).create().get().onMessageReceived(message.build())
    }

    @Test
    fun pushesScheduleTheSyncOpenTheServiceScreenAndReRegisterTheToken() {
        // Both executors run each job inline on the calling thread, so work that a push enqueues
        // is already recorded when the next assertion runs.
        val configuration = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
        // From here on, WorkManager.getInstance returns this test instance, which the push's
        // scheduling reaches.
        WorkManagerImpl.setDelegate(TestWorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor)))
        // Without this grant the service could not post the Coros notification that is read back
        // below.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // Withings has new weights for a range: the range is kept for the pass and a sync is scheduled
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "weight_sync_direction", listOf("withings"), listOf("google_fit"))
        // Start and end are pushed in epoch seconds: 1700000000 to 1700086400 spans 86400 seconds,
        // one day.
        push(R.string.withings_update_key, "1", R.string.withings_update_start_time to "1700000000",
            R.string.withings_update_end_time to "1700086400")
        // The kept range is in milliseconds: the pushed end of 1700086400 seconds reads back as
        // 1700086400000, and single() also requires that exactly one range was kept.
        assertEquals(1700086400000L, WithingsSync.getUnprocessedUpdates(context).single().endTime)
        // Exactly one work entry under this unique name shows that one sync was scheduled.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("health_sync_start_worker_unique_01").get().size)

        // Coros's registration result: a notification whose tap opens the screen with the code, which connects it
        server.put("open.coros.com", "openId", "coros-walker")
        // The registration push carries a fresh code issued by the Coros host.
        push(R.string.coros_registration_key, server.issueCode("open.coros.com"))
        // Takes the notification posted under id 9994 and the Intent saved in its content
        // PendingIntent, which is what a tap would send.
        val tap = shadowOf(shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(9994).contentIntent).savedIntent
        // setup() takes the screen through create, start and resume with the tapped Intent, which
        // hands it the pushed code.
        val screen = Robolectric.buildActivity(CorosActivity::class.java, tap).setup().get()
        val status = screen.findViewById<TextView>(R.id.coros_connection_status)
        // The screen exchanges the code off the test thread, so the status is polled until it
        // shows the OK text.
        waitUntil { status.text == context.getString(R.string.ok_button_text) }
        assertEquals(context.getString(R.string.ok_button_text), status.text.toString())

        // a new push token reaches Garmin's registration at the backend
        val garminToken = server.redeem("apis.garmin.com", server.issueCode("apis.garmin.com"))
        // commit() writes synchronously, so the token is stored before the service reads it.
        prefs.edit().putString(context.getString(R.string.garmin_user_access_token), garminToken).commit()
        SyncSettings.saveSyncDirection(context, "activities_sync_direction", listOf("garmin"), listOf("strava"))
        Robolectric.buildService(HSMessagingService::class.java).create().get().onNewToken("push-2")
        // Searches every request the backend host received for a garmin-register-token path that
        // carries token=push-2.
        assertTrue(server.requests("backend.example").any { it.path.startsWith("/garmin-register-token/") && it.param("token") == "push-2" })
        // The default of true makes this strict: the flag must be stored and false, so the
        // registration left no connection error behind.
        assertEquals(false, prefs.getBoolean(context.getString(R.string.garmin_connection_error), true))
    }

    @Test
    fun eachServicesRegistrationPushPostsANotificationThatOpensItsScreenConnected() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        DestinationConnections.putAccounts(server)
        server.put("backend.example", "ihealth user_id", "ih-34")
        server.put("backend.example", "mfp user_id", "mfp-78")
        // the push's key, the screen it opens, the host that issues the code, the screen's status and the notification
        class Service(val key: Int, val screen: Class<out Activity>, val host: String, val status: Int, val notification: Int)
        val services = listOf(
            Service(R.string.wahoo_registration_key, WahooActivity::class.java, "api.wahooligan.com", R.id.wahoo_connection_status, 9984),
            Service(R.string.concept2_registration_key, Concept2Activity::class.java, "auth.example", R.id.concept2_connection_status, 9985),
            Service(R.string.decathlon_registration_key, DecathlonActivity::class.java, "backend.example", R.id.decathlon_connection_status, 9981),
            Service(R.string.dexcom_registration_key, DexcomActivity::class.java, "sandbox-api.dexcom.com", R.id.dexcom_connection_status, 9981),
            Service(R.string.ih_registration_key, IHealthActivity::class.java, "backend.example", R.id.ihealth_connection_status, 9999),
            Service(R.string.mfp_registration_key, MFPActivity::class.java, "backend.example", R.id.mfp_connection_status, 9993),
            Service(R.string.selfloops_registration_key, SelfloopsActivity::class.java, "www.selfloops.com", R.id.selfloops_connection_status, 9989),
            Service(R.string.coachwatts_registration_key, CoachWattsActivity::class.java, "coachwatts.com", R.id.coachwatts_connection_status, 9990),
            Service(R.string.trainitall_registration_key, TrainItAllActivity::class.java, "trainitall.com", R.id.trainitall_connection_status, 9989),
            Service(R.string.survon_registration_key, SurvonActivity::class.java, "api.survonmd.com", R.id.survon_connection_status, 9988))
        // CoachWatts and TrainItAll keep their code verifier when the user starts the authorization
        CoachWattsSync.startCoachWattsAuthorization(Robolectric.buildActivity(CoachWattsActivity::class.java).setup().get())
        // Both authorizations run before any push, so the code exchanges inside the loop find a
        // stored verifier.
        ActivityWriter.authorize(Robolectric.buildActivity(TrainItAllActivity::class.java).setup().get())
        for (service in services) {
            // The screen's simple name labels each assertion, so a failure names the service.
            val name = service.screen.simpleName
            val code = server.issueCode(service.host)
            push(service.key, code)
            val tap = shadowOf(shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(service.notification).contentIntent).savedIntent
            // The tap must open the service's own screen.
            assertEquals(name, service.screen.name, tap.component!!.className)
            val status = Robolectric.buildActivity(service.screen, tap).setup().get().findViewById<TextView>(service.status)
            // Waiting only until the processing text is gone lets an error status end the wait
            // too, and the next assertion then fails on it.
            waitUntil { status.text != context.getString(R.string.processing_oauth_authorization) }
            assertEquals(name, context.getString(R.string.ok_button_text), status.text.toString())
            // the screen spent the pushed code on its tokens
            assertEquals(name, null, server.redeem(service.host, code))
        }
    }

    @Test
    fun aStravaActivityPushedByItsWebhookReachesTheDestinationInTheNextPass() = runBlocking {
        val api = "www.strava.com"
        // Stores one Run activity with id 4711 on the Strava host. It started two hours before
        // now, lasted 1800 s elapsed and 1750 s moving, and covers 5000 m.
        server.put(api, "activities", JSONArray().put(JSONObject().put("id", "4711").put("type", "Run").put("name", "Morning run")
            .put("start_date", Instant.now().minusSeconds(7200).toString()).put("elapsed_time", 1800).put("moving_time", 1750)
            .put("distance", 5000.0)).toString())
        // connecting Strava subscribes the athlete to the backend's webhook with this device's push token
        server.put(api, "profile", """{"id":"4711"}""")
        // The push token is set first, because connecting Strava subscribes the athlete with
        // whatever token the device holds.
        Robolectric.buildService(HSMessagingService::class.java).create().get().onNewToken("push-strava")
        AppLinkHelper.requestAccessToken(context, server.issueCode(api))
        // The subscription happens asynchronously, so the test waits for the registered flag
        // before checking the server.
        waitUntil { prefs.getBoolean(context.getString(R.string.strava_athlete_registered_for_subscription), false) }
        // The server recorded the subscription for athlete 4711 under the token given above.
        assertEquals("push-strava", server.data(api, "subscription 4711"))
        // A Wahoo token redeemed from a fresh code is stored in the encrypted preferences, where
        // the pass reads destination tokens.
        Utilities.encryptedPrefs(context).edit().putString(context.getString(R.string.wahoo_token),
            server.redeem("api.wahooligan.com", server.issueCode("api.wahooligan.com"))).commit()
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "activities_sync_direction", listOf("strava"), listOf("wahoo"))

        // Counting the Wahoo requests first lets the check below look only at requests made after
        // this point.
        val before = server.requests("api.wahooligan.com").size
        // A webhook push whose action is create, for activity 4711.
        push(R.string.strava_sub_action, "create", R.string.strava_activity_id to "4711")
        // runSync returns a Boolean, and the pass must report true.
        assertTrue(SyncWorker.runSync(context))

        // Exactly one workout file upload reached Wahoo during the pass.
        assertEquals(1, server.requests("api.wahooligan.com").drop(before).count { it.path == "/v1/workout_file_uploads" })
        // No Strava activity rows remain in the database after the pass.
        assertEquals(0, HSDatabase.getDatabase(context).stravaActivityDao().getAll().size)
    }
}
