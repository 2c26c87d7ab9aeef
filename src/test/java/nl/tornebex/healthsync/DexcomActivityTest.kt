/*
 * Runs through the Dexcom connection from a disconnected state. The icon click and the dialog
 * confirmation open a country list. Picking position 2 must store "US" and start the authorisation
 * page on the Dexcom sandbox host. A browsable redirect with a code issued by StandInServer is
 * then delivered to the open screen. The test checks the OK status, the country shown and that the
 * token in the Dexcom preferences is one the server accepts.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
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
class DexcomActivityTest {
    private val host = "sandbox-api.dexcom.com"

    @Test
    fun countryChoiceThenRedirectCodeConnectsTheScreen() {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        // The error flag starts true, so an OK status can only come from this redirect.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.dexcom_connection_error), true).commit()
        val controller = Robolectric.buildActivity(DexcomActivity::class.java,
            Intent().putExtra(context.getString(R.string.invoked_by_user), true)).setup()
        val activity = controller.get()
        activity.onClickIcon(View(activity))
        // Confirming the first dialog leads to the country list, which is read from the latest
        // dialog after the looper is idled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val countries = ShadowAlertDialog.getLatestAlertDialog().listView
        // The item at position 2, with id 2, is clicked; the assertions expect this entry to store
        // "US" and to display the usa string.
        countries.performItemClick(countries, 2, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("US", PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.dexcom_country), null))
        // The page is checked after the country choice, so its host follows from the stored
        // country.
        assertEquals(host, shadowOf(activity).nextStartedActivity.data!!.host)

        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("https://server.healthsync.app/dexcom?code=" + server.issueCode(host)))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(DexcomActivity::class.java.name, context.packageManager.resolveActivity(redirect, 0)!!.activityInfo.name)
        // As with a browser returning to the open screen, the code arrives as a new intent on the
        // resumed activity.
        controller.pause().newIntent(redirect).resume()
        val status = activity.findViewById<TextView>(R.id.dexcom_connection_status)
        // The status shows OK only once the exchange completes, so it is polled.
        waitUntil { status.text.toString() == context.getString(R.string.ok_button_text) }
        assertEquals(context.getString(R.string.usa), activity.findViewById<TextView>(R.id.dexcom_country).text.toString())
        // The token is read from the Dexcom preferences, not the default ones, and must be one the
        // server issued for the host.
        assertTrue(server.isValid(host, Utilities.getDexcomPreferences(context).getString(context.getString(R.string.dexcom_token), null)))
    }
}
