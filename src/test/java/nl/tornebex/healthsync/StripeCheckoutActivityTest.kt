/*
 * Exercises the Stripe checkout screen: email verification against the payment backend, and the
 * limit on wrong codes. The first test opens the checkout from MainActivity through
 * AppUpdateChecker. It checks that an empty address sends nothing, that a filled-in address
 * reveals the code field and makes the backend store a mail, and that entering the mailed code
 * leads to a payment-sheet request with the same email. waitFor keeps idling the main looper
 * because the backend calls complete off the main thread. No purchase completes, so both payment
 * preferences stay false.
 */
package nl.tornebex.healthsync

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.preference.PreferenceManager
import com.google.android.material.textfield.TextInputLayout
import nl.tornebex.healthsync.util.AppUpdateChecker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PaymentBackendService.BACKEND
import standin.PaymentBackendService.PAYMENTS
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class StripeCheckoutActivityTest {

    /**
     * Polls for up to 15 s, idling the main looper every 50 ms so posted UI updates run. It idles
     * once more at the end and fails the test if the condition still does not hold.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(condition())
    }

    @Test
    fun verifiedEmailReachesTheBackendWhichAnswersUnpaid() {
        val server = StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppUpdateChecker(main).openCheckout()
        val activity = Robolectric.buildActivity(StripeCheckoutActivity::class.java,
            shadowOf(main).nextStartedActivity).setup().get()
        val email = activity.findViewById<EditText>(R.id.et_email)
        val validate = activity.findViewById<Button>(R.id.bt_validate_email_address)
        val code = activity.findViewById<EditText>(R.id.et_verification_code)
        // The request count is taken before any click, so the empty-address check can show that no
        // request was added.
        val mails = server.requests(BACKEND).size

        // an empty address is refused: no code is asked for or mailed
        validate.performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.til_verification_code).visibility)
        assertEquals(mails, server.requests(BACKEND).size)

        email.setText("runner@example.org")
        validate.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.til_verification_code).visibility)
        waitFor { server.data(BACKEND, "mail runner@example.org") != null }

        // the code from the mail: the payment check answers unpaid, so the checkout asks for a payment sheet
        code.setText(server.data(BACKEND, "mail runner@example.org"))
        waitFor { server.requests(BACKEND).any { it.path == "/stripe-payment-sheet" } }
        assertEquals("runner@example.org", server.requests(PAYMENTS).last().param("email"))

        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertFalse(prefs.getBoolean(app.getString(R.string.unlimited_usage), false))
        assertFalse(prefs.getBoolean(app.getString(R.string.active_stripe_payment), false))
    }

    @Test
    fun threeWrongCodesCloseTheCheckout() {
        val activity = Robolectric.buildActivity(StripeCheckoutActivity::class.java).setup().get()
        val code = activity.findViewById<EditText>(R.id.et_verification_code)
        // Each six-digit value is checked as soon as it is set. The first wrong code puts the
        // error on the field, and the third wrong code closes the activity.
        code.setText("000000")
        assertEquals("wrong code", activity.findViewById<TextInputLayout>(R.id.til_verification_code).error)
        code.setText("000001")
        code.setText("000002")
        assertTrue(activity.isFinishing)
    }
}
