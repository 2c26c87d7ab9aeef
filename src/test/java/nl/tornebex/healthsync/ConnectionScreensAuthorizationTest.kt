/*
 * Runs each connection screen through its whole authorisation against StandInServer. For each
 * Screen entry, the first test marks the service disconnected and issues a code on the entry's
 * host. It opens the screen with the intent the entry's redirect function builds and waits until
 * the status leaves the processing text. It then checks the OK status, that the code was sent only
 * once across a pause and resume, the user id shown, and, where a deauthorize action is given,
 * that a reopened screen shows the error status. The second test opens five screens with redirects
 * that carry a state or token value but no code, and each must stay in error.
 */
package nl.tornebex.healthsync

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.huawei.hms.push.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ConnectionScreensAuthorizationTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A screen, the host that issues its code, how the code reaches it, its error flag and what it shows. */
    private class Screen(val type: Class<out Activity>, val host: String, val redirect: (String) -> Intent, val error: Int,
                         val status: Int, val userIdView: Int? = null, val userId: String? = null,
                         val deauthorize: ((Activity) -> Unit)? = null)

    /**
     * link appends the code to a fixed URI prefix, so a prefix ending in "?code=" plus "abc" gives
     * a view intent whose code parameter is "abc".
     */
    private fun link(uri: String) = { code: String -> Intent(Intent.ACTION_VIEW, Uri.parse(uri + code)) }
    /** The code comes by push; the tap on the push service's notification opens the screen. */
    private fun push(key: Int, notification: Int) = { code: String ->
        Robolectric.buildService(HSMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app").addData(app.getString(key), code).build())
        shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(notification).contentIntent).savedIntent
    }
    /**
     * click returns an action that clicks the given button. The trailing Unit gives the lambda the
     * (Activity) -> Unit type the Screen field expects, because performClick returns a Boolean.
     */
    private fun click(button: Int) = { a: Activity -> a.findViewById<View>(button).performClick(); Unit }

    @Test
    fun eachScreenConnectsWithAStandInCodeAndDisconnects() {
        val server = StandInServer.start()
        // The permission is granted so the messaging service can post the notification whose
        // content intent push reads back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        val backend = "backend.example"
        // These user ids are what the screens with a userIdView must show once connected.
        server.put(backend, "ridewithgps user_id", "4711")
        server.put(backend, "vitaalbank user_id", "vb-12")
        server.put(backend, "ihealth user_id", "ih-34")
        server.put(backend, "omron user_id", "om-56")
        server.put(backend, "mfp user_id", "mfp-78")
        // push entries get their code from HSMessagingService and the notification whose id is
        // their second argument; link entries get it from a view intent. Entries without a
        // deauthorize action skip the disconnect check.
        val screens = listOf(
            Screen(RideWithGPSActivity::class.java, backend, link("https://server3.appserver.example/ridewithgps?code="), R.string.ride_connection_error,
                R.id.ride_connection_status, R.id.ride_user_id, "4711", click(R.id.bt_deauthorize_ride)),
            Screen(Concept2Activity::class.java, "auth.example", push(R.string.concept2_registration_key, 9985), R.string.concept2_connection_error,
                R.id.concept2_connection_status, deauthorize = click(R.id.bt_concept2_deauth)),
            Screen(DecathlonActivity::class.java, backend, push(R.string.decathlon_registration_key, 9981), R.string.decathlon_connection_error,
                R.id.decathlon_connection_status, deauthorize = click(R.id.bt_decathlon_deauth)),
            Screen(VirtuaActivity::class.java, backend, link("nl.tornebex.healthsync://virtua?code="), R.string.virtua_connection_error,
                R.id.virtua_connection_status),
            Screen(VitaalBankActivity::class.java, backend, link("nl.tornebex.healthsync://vitaalbank?code="), R.string.vitaal_bank_connection_error,
                R.id.vitaal_bank_connection_status, R.id.vitaal_bank_user_id, "vb-12", click(R.id.bt_vitaal_bank_deauth)),
            Screen(IHealthActivity::class.java, backend, push(R.string.ih_registration_key, 9999), R.string.ihealth_connection_error,
                R.id.ihealth_connection_status, R.id.ihealth_user_id, "ih-34") { (it as IHealthActivity).deauthorizeIHealth(View(it)) },
            Screen(OmronActivity::class.java, backend, link("nl.tornebex.healthsync://omron?code="), R.string.omron_connection_error,
                R.id.omron_connection_status, R.id.omron_user_id, "om-56"),
            Screen(MFPActivity::class.java, backend, push(R.string.mfp_registration_key, 9993), R.string.mfp_connection_error,
                R.id.mfp_connection_status, R.id.mfp_user_id, "mfp-78") { (it as MFPActivity).deauthorize(View(it)) })
        for (screen in screens) {
            val name = screen.type.simpleName
            // not connected yet
            preferences.edit().putBoolean(app.getString(screen.error), true).commit()
            // A fresh code per screen, so the request count below only sees this screen's
            // exchange.
            val code = server.issueCode(screen.host)
            // setClass pins the intent to the screen's class, so the test does not depend on
            // intent resolution; this also applies to the notification's content intent.
            val controller = Robolectric.buildActivity(screen.type, screen.redirect(code).setClass(app, screen.type)).setup()
            val activity = controller.get()
            val status = activity.findViewById<TextView>(screen.status)
            // The status stays on the processing text until the exchange completes, so it is
            // polled. waitFor returns quietly at its deadline and leaves the assertion below to
            // fail.
            waitFor { status.text != app.getString(R.string.processing_oauth_authorization) }
            assertEquals(name, app.getString(R.string.ok_button_text), status.text.toString())
            // the screen resumes again (e.g. back from another screen): the spent code is not sent again
            controller.pause().resume()
            waitFor { status.text != app.getString(R.string.processing_oauth_authorization) }
            // Exactly one request on the host carried this code: setup sent it, and the resume did
            // not. Requests without this code are not counted.
            assertEquals(name, 1, server.requests(screen.host).count { it.param("code") == code })
            if (screen.userIdView != null) {
                assertEquals(name, screen.userId, activity.findViewById<TextView>(screen.userIdView).text.toString())
            }
            // Entries without a deauthorize action end here, and continue moves on to the next
            // screen.
            val deauthorize = screen.deauthorize ?: continue
            // the user opens the screen again and disconnects
            deauthorize(Robolectric.buildActivity(screen.type, Intent().putExtra(app.getString(R.string.invoked_by_user), true)).setup().get())
            // This instance is built without extras, so it shows only the state stored after
            // deauthorising.
            val reopened = Robolectric.buildActivity(screen.type).setup().get()
            assertEquals(name, app.getString(R.string.error_status), reopened.findViewById<TextView>(screen.status).text.toString())
        }
    }

    @Test
    fun aRedirectWithoutItsCodeLeavesEachScreenUnconnected() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        // Each link puts the given value under state or oauth_token instead of code; the host
        // stays empty because no code is issued.
        for (screen in listOf(
            Screen(StravaActivity::class.java, "", link("strava://nl.tornebex.healthsync?state="), R.string.strava_connection_error, R.id.strava_connection_status),
            Screen(FatSecretActivity::class.java, "", link("nl.tornebex.healthsync://fatsecret?oauth_token="), R.string.fatsecret_connection_error,
                R.id.fatsecret_connection_status),
            Screen(GarminActivity::class.java, "", link("nl.tornebex.healthsync://garmin?oauth_token="), R.string.garmin_connection_error,
                R.id.garmin_connection_status),
            Screen(UAActivity::class.java, "", link("nl.tornebex.healthsync://underarmour?state="), R.string.ua_connection_error, R.id.ua_connection_status),
            Screen(VitaalBankActivity::class.java, "", link("nl.tornebex.healthsync://vitaalbank?state="), R.string.vitaal_bank_connection_error,
                R.id.vitaal_bank_connection_status))) {
            // not connected yet
            preferences.edit().putBoolean(app.getString(screen.error), true).commit()
            // The error flag set just before must hold; an OK status would mean the screen
            // connected without a code.
            val activity = Robolectric.buildActivity(screen.type, screen.redirect("x").setClass(app, screen.type)).setup().get()
            assertEquals(screen.type.simpleName, app.getString(R.string.error_status), activity.findViewById<TextView>(screen.status).text.toString())
        }
    }

    /**
     * Polls for up to 10 s. Each round idles the main looper, tests the condition, returns as soon
     * as it holds, and otherwise sleeps 20 ms. At the deadline it returns without failing, so the
     * caller's assertion reports the state at that time.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
    }
}
