/*
 * Checks how the Huawei Health cloud screen gains and loses its REST API connection. Each test
 * starts a StandInServer and brings a code from issueCode to the screen by one route: a browser
 * redirect, a push message extra, or a direct sendTokenRequest call. It then reads the outcome
 * through ConnectionChecker and the token and default preferences. The redirect, push and switch
 * tests use waitUntil, because the screen finishes or starts its next activity only after its work
 * on the code or link has ended.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.ConnectionChecker
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class HuaweiHealthCloudActivityTest {
    /**
     * Host whose openId, scope and authorisation codes the tests set on the server.
     */
    private val host = "health-api.cloud.huawei.com"

    @Test
    fun redirectCodeConnectsHuaweiHealth() {
        val server = StandInServer.start()
        // The openId the server hands back, expected later in the default preferences.
        server.put(host, "openId", "hh-open-id-1")
        val context = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(HuaweiHealthCloudActivity::class.java).setup()
        val activity = controller.get()
        val status = activity.findViewById<TextView>(R.id.huawei_health_connection_status)
        assertEquals(context.getString(R.string.error_status), status.text.toString())
        assertFalse(ConnectionChecker.isConnected(context))

        // The icon shows a dialog. Its positive button leads to the authorisation page, which is
        // started once the main looper has run.
        activity.onClickIcon(View(activity))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("oauth-login.cloud.huawei.com", shadowOf(activity).nextStartedActivity.data!!.host)

        // The redirect that the login page returns to, carrying a freshly issued code.
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("https://server.example/huawei-health?code=" + server.issueCode(host)))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // The manifest has to route a browsable link of this form to this screen, or
        // resolveActivity finds another activity or none.
        assertEquals(HuaweiHealthCloudActivity::class.java.name, context.packageManager.resolveActivity(redirect, 0)!!.activityInfo.name)
        // Pausing, delivering the redirect as a new intent and resuming is how the already open
        // screen receives it.
        controller.pause().newIntent(redirect).resume()
        waitUntil { activity.isFinishing }
        assertEquals(context.getString(R.string.ok_button_text), status.text.toString())
        assertTrue(ConnectionChecker.isConnected(context))
        // The stored access token has to be one that the server recognises for this host.
        assertTrue(server.isValid(host, Utilities.getTokenPreferences(context).getString(context.getString(R.string.hh_access_token), null)))
        assertEquals("hh-open-id-1", PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.hh_rest_api_open_id), null))
    }

    @Test
    fun codeOfThePushMessageConnectsHuaweiHealth() {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        // as the push message leaves it: the code kept as backup, and the screen's intent carrying it
        val code = server.issueCode(host)
        // The code kept under hh_authorization_code_to_be_processed and the same code in the
        // hh_registration_key extra.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.hh_authorization_code_to_be_processed), code).commit()
        val push = Intent(context, HuaweiHealthCloudActivity::class.java).putExtra(context.getString(R.string.hh_registration_key), code)
        val activity = Robolectric.buildActivity(HuaweiHealthCloudActivity::class.java, push).setup().get()
        waitUntil { activity.isFinishing }
        assertTrue(ConnectionChecker.isConnected(context))
        // After the exchange the kept code is gone.
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.hh_authorization_code_to_be_processed), null))
    }

    @Test
    fun accountSwitchLinkDropsTheTokensAndOpensTheAuthorisationAgain() {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        // The connection starts as a redeemed token plus the authorized flag, which together make
        // ConnectionChecker report a connection.
        Utilities.getTokenPreferences(context).edit()
            .putString(context.getString(R.string.hh_access_token), server.redeem(host, server.issueCode(host))).commit()
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.huawei_health_authorized), true).commit()
        assertTrue(ConnectionChecker.isConnected(context))

        // A link with state=switch and no code.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://server.example/huawei-health?state=switch"))
        val activity = Robolectric.buildActivity(HuaweiHealthCloudActivity::class.java, link).setup().get()
        // peekNextStartedActivity leaves the intent in place, so nextStartedActivity below still
        // returns it.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("oauth-login.cloud.huawei.com", shadowOf(activity).nextStartedActivity.data!!.host)
        // Dropping the token is what ends the connection here.
        assertNull(Utilities.getTokenPreferences(context).getString(context.getString(R.string.hh_access_token), null))
        assertFalse(ConnectionChecker.isConnected(context))
    }

    @Test
    fun aRefusedTokenRequestMarksTheConnectionError() {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        // The authorized flag is set first, so the test shows a refused request turning a
        // connection marked authorized into no connection.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.huawei_health_authorized), true).commit()
        // Requests to server3.example are refused only during the call. The finally block lifts
        // the refusal even if sendTokenRequest throws.
        server.refuse("server3.example", true)
        try {
            HuaweiHealthCloudActivity.sendTokenRequest(context, server.issueCode(host))
        } finally {
            server.refuse("server3.example", false)
        }
        assertFalse(ConnectionChecker.isConnected(context))
    }

    @Test
    fun aTokenWithoutTheNeededScopesMarksTheScopeError() {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A weight direction to huawei_health with weight sync on decides which scopes the token
        // needs.
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "weight_sync_direction", listOf("med_m"), listOf("huawei_health"))
        prefs.edit().putBoolean(context.getString(R.string.sync_weight), true).commit()
        // the user granted step reads only; a weight destination needs the weight and body fat write scopes
        server.put(host, "scope", "openid https://www.huawei.com/healthkit/step.read")

        // The token is granted without the write scopes, so the scope error is set while the
        // connection still counts.
        HuaweiHealthCloudActivity.sendTokenRequest(context, server.issueCode(host))
        assertTrue(prefs.getBoolean(context.getString(R.string.huawei_health_scope_error), false))
        assertTrue(ConnectionChecker.isConnected(context))

        // The server now reports both write scopes. hasRequiredScopes checks again and writes the
        // flag back as false, which the default of true in the check below would otherwise hide.
        server.put(host, "scope", "openid https://www.huawei.com/healthkit/heightweight.write https://www.huawei.com/healthkit/bodyfat.write")
        assertTrue(ConnectionChecker.hasRequiredScopes(context, true))
        assertFalse(prefs.getBoolean(context.getString(R.string.huawei_health_scope_error), true))
    }
}
