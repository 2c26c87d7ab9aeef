/*
 * Drives the MedM connect screen end to end under Robolectric. A click on the icon and then the
 * dialog's positive button must open a page on the MedM host. A browsable redirect carrying a code
 * issued by the StandInServer must then resolve back to MedMActivity. Once the activity gets that
 * redirect through pause, newIntent and resume, the test waits for the user id to show the email
 * the server holds. It then checks the status text, the saved token and MedmSync's user id.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import nl.tornebex.healthsync.util.MedmSync
import nl.tornebex.healthsync.util.Utilities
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
class MedMActivityTest {
    private val host = "health.medm.com"

    @Test
    fun redirectCodeConnectsTheScreen() {
        val server = StandInServer.start()
        server.put(host, "email", "walker@example.org")
        val context = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(MedMActivity::class.java,
            Intent().putExtra(context.getString(R.string.invoked_by_user), true)).setup()
        val activity = controller.get()
        activity.onClickIcon(View(activity))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog's click queues work on the main looper, and idling it lets the page be
        // started before nextStartedActivity is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(host, shadowOf(activity).nextStartedActivity.data!!.host)

        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("https://auth.app.example/medm?code=" + server.issueCode(host)))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(MedMActivity::class.java.name, context.packageManager.resolveActivity(redirect, 0)!!.activityInfo.name)
        // Delivering the redirect between pause and resume is how a running activity receives a
        // new intent, and the user id appears later, so the next check polls with waitUntil.
        controller.pause().newIntent(redirect).resume()
        val userId = activity.findViewById<TextView>(R.id.medm_user_id)
        waitUntil { userId.text.toString() == "walker@example.org" }
        assertEquals(context.getString(R.string.ok_button_text), activity.findViewById<TextView>(R.id.medm_connection_status).text.toString())
        assertTrue(server.isValid(host, Utilities.getPrefs(context).getString(context.getString(R.string.medm_token), null)))
        assertEquals("walker@example.org", MedmSync.getUserId(context))
    }
}
