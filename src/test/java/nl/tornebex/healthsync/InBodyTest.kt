/*
 * Drives the InBody screen through its country choice and OAuth redirect, and carries an InBody
 * weighing to Google Fit in a sync pass. The context and the StandInServer are fields, so each
 * test instance gets its own. accounts is the host under which the server keeps the InBody user
 * id, the measurements and the codes. Results that arrive later are awaited with waitFor, which
 * idles the main looper between checks.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.Storage
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.util.InBodyAuth
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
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
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.time.Instant
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InBodyTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StandInServer.start()
    private val accounts = "inbody-api.example"

    /**
     * Up to 400 rounds of idling the main looper and sleeping 25 ms, about 10 s in all. It returns
     * as soon as the condition holds, and otherwise leaves the outcome to the caller's next
     * assertion.
     */
    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
    }

    @Test
    fun connectFromTheScreenInTheChosenCountry() {
        // The user id that the answered screen should show.
        server.put(accounts, "user_id", "ib-808")
        // invoked_by_user true opens the screen as if the user had chosen it.
        val screen = Robolectric.buildActivity(InBodyActivity::class.java,
            Intent().putExtra(context.getString(R.string.invoked_by_user), true)).setup().get()
        // no country yet: the screen asks for one
        screen.onClickInBodyIcon(screen.window.decorView)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the country list dialog appear after the positive button.
        shadowOf(Looper.getMainLooper()).idle()
        // Country names in the order the list dialog shows them, so indexOf gives Germany's item
        // position.
        val countries = Utilities.getCountryNames(context, Utilities.getInBodyCountries())
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(countries.indexOf("Germany"))
        // With a country chosen, the second tap opens the authorisation page on the eu. host with
        // country DE.
        screen.onClickInBodyIcon(screen.window.decorView)
        val page = shadowOf(screen).nextStartedActivity.data!!
        assertEquals("eu.inbody-api.example", page.host)
        assertEquals("DE", page.getQueryParameter("country"))

        // The app's own scheme brings the code back to a new InBody screen.
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("nl.tornebex.healthsync://inbody?code=" + server.issueCode(accounts)))
        val answered = Robolectric.buildActivity(InBodyActivity::class.java, redirect).setup().get()
        val status = answered.findViewById<TextView>(R.id.inbody_connection_status)
        // The status shows the processing text while the code is exchanged, and the wait ends when
        // it changes.
        waitFor { status.text != context.getString(R.string.processing_oauth_authorization) }
        assertEquals(context.getString(R.string.ok_button_text), status.text.toString())
        assertEquals("ib-808", answered.findViewById<TextView>(R.id.inbody_user_id).text.toString())
        assertEquals("Germany", answered.findViewById<TextView>(R.id.inbody_country).text.toString())
    }

    @Test
    fun anInBodyWeighingReachesGoogleFitInASyncPass() = runBlocking {
        // A weighing three hours (10,800,000 ms) ago: 81.4 kg at 21.5 % body fat.
        val time = System.currentTimeMillis() - 3 * 3600000L
        server.put(accounts, "measurements", JSONArray().put(JSONObject().put("datetime", Instant.ofEpochMilli(time).toString())
            .put("weight", 81.4).put("percentBodyFat", 21.5)).toString())
        // The exchange completes later, so the test waits until the access token is there.
        InBodyAuth.handleAuthorizationCode(context, server.issueCode(accounts))
        waitFor { InBodyAuth.getAccessToken(context) != null }
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "weight_sync_direction", listOf("inbody"), listOf("google_fit"))
        // A default Google account saved in Storage is what getLastSignedInAccount returns below.
        Storage.getInstance(context).saveDefaultGoogleSignInAccount(GoogleSignInAccount.createDefault(), GoogleSignInOptions.DEFAULT_SIGN_IN)

        assertTrue(SyncWorker.runSync(context))

        // Weights are read from a minute before the weighing until now. Exactly one point of 81.4
        // kg has to be there, and the body fat is not part of TYPE_WEIGHT.
        val read = Fitness.getHistoryClient(context, GoogleSignIn.getLastSignedInAccount(context)!!)
            .readData(DataReadRequest.Builder().read(DataType.TYPE_WEIGHT)
                .setTimeRange(time - 60000L, System.currentTimeMillis(), TimeUnit.MILLISECONDS).build())
        assertEquals(listOf(81.4f), read.result.getDataSet(DataType.TYPE_WEIGHT).dataPoints.map { it.getValue(Field.FIELD_WEIGHT).asFloat() })
    }

    @Test
    fun anotherCountryBlocksTheAuthorization() {
        val screen = Robolectric.buildActivity(InBodyActivity::class.java,
            Intent().putExtra(context.getString(R.string.invoked_by_user), true)).setup().get()
        // Opens the country list directly, without the icon.
        screen.onClickCountry(screen.window.decorView)
        val countries = Utilities.getCountryNames(context, Utilities.getInBodyCountries())
        // Choosing the last entry of the list turns the status to error.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(countries.size - 1)
        assertEquals(context.getString(R.string.error_status), screen.findViewById<TextView>(R.id.inbody_connection_status).text.toString())

        screen.onClickInBodyIcon(screen.window.decorView)
        // No authorisation page is started, and the invalid-country dialog is shown instead.
        assertEquals(null, shadowOf(screen).nextStartedActivity)
        assertEquals(context.getString(R.string.invalid_country_title), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
    }
}
