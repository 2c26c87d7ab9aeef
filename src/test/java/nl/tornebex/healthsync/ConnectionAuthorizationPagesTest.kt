/*
 * Tests the authorisation flows from the screen side. The first test clicks the connect icon of
 * Virtua, Omron and VitaalBank, takes the page each one started, and checks through
 * assertRedirectsTo that its redirect_uri resolves back to the same screen. The second test
 * switches the iHealth region twice, then checks the stored interface and the error status. The
 * third test feeds a refused VitaalBank redirect and an unissued Decathlon code. It checks that
 * both screens end in error and that no request reached the VitaalBank token path.
 */
package nl.tornebex.healthsync

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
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
class ConnectionAuthorizationPagesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theAuthorisationPagesRedirectBackToTheirScreens() {
        // The Omron screen is built after these values are committed, so it reads a chosen country
        // and country code at setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.omron_country), "Netherlands")
            .putString(app.getString(R.string.omron_country_code), "NL").commit()
        val virtua = Robolectric.buildActivity(VirtuaActivity::class.java).setup().get()
        virtua.onClickVirtuaIcon(View(virtua))
        assertRedirectsTo(virtua)
        val omron = Robolectric.buildActivity(OmronActivity::class.java).setup().get()
        omron.onClickOmronIcon(View(omron))
        assertRedirectsTo(omron)
        val vitaalBank = Robolectric.buildActivity(VitaalBankActivity::class.java).setup().get()
        vitaalBank.onClickIcon(View(vitaalBank))
        // VitaalBank asks through a dialog before opening the page. Its positive button is
        // clicked, and the main looper is idled so the started page is recorded before
        // assertRedirectsTo reads it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertRedirectsTo(vitaalBank)
    }

    /** The page the screen opened names a redirect that resolves to the screen. */
    private fun assertRedirectsTo(screen: Activity) {
        // nextStartedActivity takes the next recorded started intent and removes it, so each call
        // sees the page opened by the screen that was just clicked.
        val page = shadowOf(app).nextStartedActivity.data!!
        // A code query is appended as a service would add one. If the page had no redirect_uri,
        // getQueryParameter gives null and the string becomes "null?code=1", which resolves to
        // nothing and fails on the !! below.
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(page.getQueryParameter("redirect_uri") + "?code=1"))
        val resolved = app.packageManager.resolveActivity(redirect.addCategory(Intent.CATEGORY_BROWSABLE), 0)
        // The page URI is the message, so a failure shows which authorisation page named the wrong
        // redirect.
        assertEquals(page.toString(), screen.javaClass.name, resolved!!.activityInfo.name)
    }

    @Test
    fun anotherIHealthRegionNeedsANewAuthorisation() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        // The connection error flag is cleared first, so the error status checked at the end can
        // only come from the region change.
        preferences.edit().putBoolean(app.getString(R.string.ihealth_connection_error), false).commit()
        val screen = Robolectric.buildActivity(IHealthActivity::class.java).setup().get()
        // the picker lists Europe and other countries, then the United States
        for ((item, region) in listOf(1 to app.getString(R.string.usa), 0 to app.getString(R.string.europe_and_other))) {
            // Each round opens the region picker, clicks the item at the given index, and idles
            // the looper so the choice reaches the region view.
            screen.onClickRegion(View(screen))
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(region, screen.findViewById<TextView>(R.id.ihealth_region).text.toString())
        }
        // After the United States and then Europe and other are chosen, the stored interface is 1;
        // the default of 0 would show if nothing had been written.
        assertEquals(1, preferences.getInt(app.getString(R.string.ihealth_interface), 0))
        assertEquals(app.getString(R.string.error_status),
            screen.findViewById<TextView>(R.id.ihealth_connection_status).text.toString())
    }

    @Test
    fun aRefusedAuthorisationLeavesTheScreenDisconnected() {
        val server = StandInServer.start()
        // tokenRequests counts the backend's requests on the VitaalBank token path. It is a
        // lambda, so each call counts again.
        val tokenRequests = { server.requests("backend.example").count { it.path == "/vitaalbank-token/" } }
        // The count before the test lets the final check ignore requests left by earlier work in
        // the same run.
        val before = tokenRequests()
        // The redirect carries an access_denied error and no code.
        val denied = Intent(Intent.ACTION_VIEW, Uri.parse("nl.tornebex.healthsync://vitaalbank?error=access_denied"))
        val vitaalBank = Robolectric.buildActivity(VitaalBankActivity::class.java, denied).setup().get()
        assertEquals(app.getString(R.string.error_status),
            vitaalBank.findViewById<TextView>(R.id.vitaal_bank_connection_status).text.toString())
        // a code the service never issued
        val pushed = Intent().putExtra(app.getString(R.string.decathlon_registration_key), "not-issued")
        // Decathlon receives the code as an extra under its registration key, the same way a push
        // hands it over.
        val decathlon = Robolectric.buildActivity(DecathlonActivity::class.java, pushed).setup().get()
        val status = decathlon.findViewById<TextView>(R.id.decathlon_connection_status)
        val end = System.currentTimeMillis() + 10000
        // The test polls for up to 10 s while the status still shows the processing text, idling
        // the main looper so posted results reach the view. If the deadline passes, the assertion
        // below fails with the text shown at that point.
        while (status.text == app.getString(R.string.processing_oauth_authorization) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(app.getString(R.string.error_status), status.text.toString())
        // Equal counts mean neither refusal caused a request on the VitaalBank token path.
        assertEquals(before, tokenRequests())
    }
}
