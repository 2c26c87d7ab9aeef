/*
 * Checks the FatSecret OAuth flow end to end. Tapping the icon opens the authorize page with a
 * request token. A browsable callback carrying that token and a verifier issued by StandInServer
 * is routed by the manifest back to FatSecretActivity, and the running instance exchanges it for
 * an access token. The test passes when the status shows the OK text and the stored token is one
 * the server accepts.
 */
package nl.tornebex.healthsync

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import nl.tornebex.healthsync.util.Utilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class FatSecretActivityTest {
    /**
     * Host name under which StandInServer issues the verifier and later checks the access token.
     */
    private val auth = "authentication.fatsecret.com"

    @Test
    fun consentCallbackExchangesTheSignedRequestTokenForAnAccessToken() {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(FatSecretActivity::class.java,
            Intent().putExtra(context.getString(R.string.invoked_by_user), true)).setup()
        val activity = controller.get()
        val status = activity.findViewById<TextView>(R.id.fatsecret_connection_status)
        assertEquals(context.getString(R.string.error_status), status.text.toString())
        activity.onClickFatSecretIcon(View(activity))
        var page: Intent? = null
        // The authorize page is opened after background work, so the test polls until a started
        // activity is recorded.
        waitUntil { page = shadowOf(activity).nextStartedActivity; page != null }
        assertEquals("/oauth/authorize", page!!.data!!.path)
        val requestToken = page!!.data!!.getQueryParameter("oauth_token")

        val callback = Intent(Intent.ACTION_VIEW, Uri.parse("nl.tornebex.healthsync://fatsecret?oauth_token=$requestToken&oauth_verifier=" + server.issueCode(auth)))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // Proves the manifest's intent filter sends this scheme and host to FatSecretActivity;
        // without it the browser redirect would not reach the app.
        assertEquals(FatSecretActivity::class.java.name, context.packageManager.resolveActivity(callback, 0)!!.activityInfo.name)
        // Delivers the callback to the existing instance through onNewIntent rather than to a
        // fresh activity, so the exchange runs in the instance that started the flow.
        controller.pause().newIntent(callback).resume()
        waitUntil { status.text.toString() == context.getString(R.string.ok_button_text) }
        // The access token is read from encrypted preferences, where the exchange is expected to
        // keep it.
        val token = Utilities.getEncryptedPreferences(context).getString(context.getString(R.string.fatsecret_user_access_token), null)
        assertTrue(server.isValid(auth, token))
    }
}
