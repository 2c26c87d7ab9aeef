/*
 * Walks the Polar connection screen. The icon must open flow.polar.com, and a redirect with an
 * issued code and the state healthsync must resolve to PolarActivity. After newIntent, the test
 * waits for the status to read OK. It then checks that PolarSync holds a token the server accepts,
 * user id 1001 and a connected state. It also checks that a POST to /v3/users reached the server
 * and that the stored expiry time lies in the future.
 */
package nl.tornebex.healthsync

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.PolarSync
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
class PolarActivityTest {
    private val host = "www.polaraccesslink.com"

    @Test
    fun redirectCodeConnectsTheScreen() {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(PolarActivity::class.java,
            Intent().putExtra(context.getString(R.string.invoked_by_user), true)).setup()
        val activity = controller.get()
        activity.onClickPolarIcon(View(activity))
        assertEquals("flow.polar.com", shadowOf(activity).nextStartedActivity.data!!.host)

        val redirect = Intent(Intent.ACTION_VIEW,
            Uri.parse("nl.tornebex.healthsync://polar?code=" + server.issueCode(host) + "&state=healthsync"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(PolarActivity::class.java.name, context.packageManager.resolveActivity(redirect, 0)!!.activityInfo.name)
        controller.pause().newIntent(redirect).resume()
        val status = activity.findViewById<TextView>(R.id.polar_connection_status)
        // The status text changes later than the redirect's delivery, so it is polled rather than
        // asserted at once.
        waitUntil { status.text.toString() == context.getString(R.string.ok_button_text) }
        assertTrue(server.isValid(host, PolarSync.getToken(context)))
        assertEquals("1001", PolarSync.getUserId(context))
        assertTrue(PolarSync.isPolarConnected(context))
        // trimEnd('/') accepts the registration path with or without a trailing slash.
        assertTrue(server.requests(host).any { it.method == "POST" && it.path.trimEnd('/') == "/v3/users" })
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getString(R.string.polar_token_expiration_time), 0L)
            > System.currentTimeMillis())
    }
}
