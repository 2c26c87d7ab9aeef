/*
 * Runs through the Coros connection. The icon click and the dialog confirmation start an
 * authorisation page on the Coros host. A browsable redirect carrying a code issued by
 * StandInServer must then resolve to CorosActivity, and it is delivered to the screen that is
 * already running. The test waits until the user id the server holds is shown, then checks the OK
 * status and that the access token CorosSync stored is one the server accepts.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import nl.tornebex.healthsync.util.CorosSync
import org.junit.Assert.assertEquals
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
class CorosActivityTest {
    private val host = "open.coros.com"

    @Test
    fun redirectCodeConnectsTheScreen() {
        val server = StandInServer.start()
        // openId is the user id the screen must show once the code has been exchanged.
        server.put(host, "openId", "coros-walker")
        val context = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(CorosActivity::class.java,
            Intent().putExtra(context.getString(R.string.invoked_by_user), true)).setup()
        val activity = controller.get()
        activity.onClickIcon(View(activity))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Only the host of the started page is checked, showing the authorisation goes to Coros.
        assertEquals(host, shadowOf(activity).nextStartedActivity.data!!.host)

        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("https://server.healthsync.app/coros?code=" + server.issueCode(host)))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(CorosActivity::class.java.name, context.packageManager.resolveActivity(redirect, 0)!!.activityInfo.name)
        // pause, newIntent and resume mimic the browser returning to the open screen, so the code
        // arrives as a new intent instead of through a fresh create.
        controller.pause().newIntent(redirect).resume()
        val userId = activity.findViewById<TextView>(R.id.coros_user_id)
        // The user id appears only after the exchange completes, so the test waits for it before
        // checking the status.
        waitUntil { userId.text.toString() == "coros-walker" }
        assertEquals(context.getString(R.string.ok_button_text), activity.findViewById<TextView>(R.id.coros_connection_status).text.toString())
        // isValid checks the token stored by CorosSync against the tokens the server issued for
        // the host.
        assertTrue(server.isValid(host, CorosSync.getAccessToken(context)))
    }
}
