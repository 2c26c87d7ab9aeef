/*
 * Runs a purchase flow that first proves the user owns an email address and then takes payment
 * through the Stripe PaymentSheet. onCreate rebuilds one of three screen states from the default
 * SharedPreferences: address already validated, code email sent within the last 15 minutes, or
 * nothing started yet. It also wires two text watchers, one checking the address format and one
 * comparing a six-digit code with the code stored when validateEmailAddress sent it. A matching
 * code triggers a server status check: an active license is restored locally, otherwise
 * requestPaymentSheet fetches the secrets that presentPaymentSheet needs. The preference keys are
 * the state shared by every step, and changeEmailAddress clears the address, code, timestamps and
 * payment flags.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.stripe.android.PaymentConfiguration
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nl.tornebex.healthsync.util.StripePaymentChecker
import nl.tornebex.healthsync.util.StripePaymentStatus
import nl.tornebex.healthsync.util.Utilities

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom

class StripeCheckoutActivity : AppCompatActivity() {

    /**
     * Created at the end of onCreate; its results arrive in onPaymentSheetResult.
     */
    lateinit var paymentSheet: PaymentSheet
    /**
     * Set only by onPaymentSheetResponse, just before presentPaymentSheet reads it, so reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var customerConfig: PaymentSheet.CustomerConfiguration
    /**
     * Also filled from the payment sheet response; it identifies the payment intent the sheet
     * confirms.
     */
    lateinit var paymentIntentClientSecret: String

    // define entities
    private lateinit var emailInputLayout: TextInputLayout
    private lateinit var verificationCodeInputLayout: TextInputLayout
    private lateinit var emailEditText: TextInputEditText
    private lateinit var verificationCodeEditText: TextInputEditText
    private lateinit var btValidateEmailAddress: Button
    private lateinit var btStartPaymentProcess: Button
    private lateinit var btChangeEmailAddress: Button
    /**
     * In-memory copy of the stripe_email_address preference, set from preferences in onCreate and
     * by validateEmailInput and validateEmailAddress; later non-null assertions depend on one of
     * those having run.
     */
    private var emailAddress: String? = null
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Counts each time the code field reaches six characters. It lives only in this instance, so
     * it starts at zero on every new activity.
     */
    private var verificationAttempts: Int = 0
    private lateinit var verificationExplanation: TextView
    private lateinit var lostActivePayment: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.stripe_checkout_activity)

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // A stored validation time above zero means the address was verified earlier; 0 is both
        // the default and the value written on reset.
        val validatedEmailAddressTime = sharedPreferences.getLong(getString(R.string.stripe_validated_email_address_time), 0)
        val validatedEmailAddress = validatedEmailAddressTime > 0L
        emailAddress = sharedPreferences.getString(getString(R.string.stripe_email_address), null)
        val activeStripePayment = sharedPreferences.getBoolean(getString(R.string.active_stripe_payment),
            false)
        // This local has the same name as the field below, which is why the field is reached
        // through this. later in onCreate.
        val lostActivePayment = sharedPreferences.getBoolean(getString(R.string.lost_active_stripe_payment),
            false)
        Utilities.logMessage(this, "Starting payment preparation process: email validated " + validatedEmailAddress +
                ", active stripe payment " + activeStripePayment + ", lost active payment " + lostActivePayment)

        verificationExplanation = findViewById(R.id.tv_explanation_email_verification)
        verificationCodeInputLayout = findViewById(R.id.til_verification_code)
        verificationCodeEditText = findViewById(R.id.et_verification_code)
        btStartPaymentProcess = findViewById(R.id.bt_start_payment_process)
        btChangeEmailAddress = findViewById(R.id.bt_change_email_address)
        btValidateEmailAddress = findViewById(R.id.bt_validate_email_address)
        // Starts dimmed; validateEmailInput raises it to full opacity and enables it once the
        // typed address matches the email pattern.
        btValidateEmailAddress.alpha = 0.5f
        this.lostActivePayment = findViewById(R.id.tv_explanation_lost_active_payment)
        this.lostActivePayment.visibility = View.GONE
        emailInputLayout = findViewById(R.id.til_email)
        emailEditText = findViewById(R.id.et_email)
        // Runs on every edit, including the setText calls later in onCreate and in
        // changeEmailAddress, so programmatic text changes also go through validateEmailInput.
        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val email = s.toString()
                validateEmailInput(email)
            }

            override fun afterTextChanged(s: Editable?) {
                // Do nothing
            }
        })
        verificationCodeEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The code is checked only when exactly six characters are present, which matches
                // the six-digit codes from generateVerificationCode.
                if (s != null && s.length == 6) {
                    // Every six-character entry counts as an attempt. A matching code is accepted
                    // only on the first or second such entry, and the third one closes the
                    // activity whether or not it matches.
                    verificationAttempts += 1
                    val updatedEmailAddressTime = System.currentTimeMillis()
                    val enteredCode = s.toString()
                    // If no code was stored, the null value never equals the entered text, so the
                    // entry counts as a wrong attempt.
                    val emailValidationCode = sharedPreferences.getString(getString(R.string.stripe_email_validation_code), null)
                    if (emailValidationCode == enteredCode && verificationAttempts < 3) {
                        verificationCodeInputLayout.visibility = View.GONE
                        // Writing the validation time here makes the next onCreate take the
                        // validated branch even if the payment is never finished.
                        sharedPreferences.edit().putLong(getString(R.string.stripe_validated_email_address_time),
                            updatedEmailAddressTime).apply()
                        emailEditText.isEnabled = false
                        verificationExplanation.visibility = View.GONE
                        // The coroutine runs on the main thread; only the network work moves to
                        // Dispatchers.IO, so the UI calls below stay on the main thread.
                        lifecycleScope.launch {
                            var hasActivePayment = false
                            try {
                                hasActivePayment = withContext(Dispatchers.IO) {
                                    // Fetch the payment status
                                    val paymentStatus = StripePaymentChecker(this@StripeCheckoutActivity).fetchPaymentStatus(
                                        emailAddress!!, updatedEmailAddressTime)
                                    // Only LICENSE_ACTIVE counts as an existing purchase; any
                                    // other status leads to a new payment.
                                    paymentStatus == StripePaymentStatus.LICENSE_ACTIVE
                                }
                            }
                            catch (e: Exception) {
                                Utilities.logMessage(this@StripeCheckoutActivity, "Exception launching hasActiveStripePayment: $e")
                            }
                            // If fetchPaymentStatus threw, hasActivePayment is still false, so a
                            // failed check falls through to starting a new payment rather than
                            // restoring a license.
                            if (!hasActivePayment) {
                                // No active Stripe payment found, start the payment process
                                requestPaymentSheet(emailAddress!!, updatedEmailAddressTime)
                            }
                            else {
                                // Active Stripe payment found
                                sharedPreferences.edit().putBoolean(getString(R.string.active_stripe_payment), true).apply()
                                // Restoring a license sets the same two flags that a completed
                                // payment sets in onPaymentSheetResult.
                                sharedPreferences.edit().putBoolean(getString(R.string.unlimited_usage), true).apply()
                                withContext(Dispatchers.IO) {
                                    // Sends the new verification time to the server; errors are
                                    // only logged inside updateVerificationDate.
                                    updateVerificationDate(emailAddress!!, updatedEmailAddressTime)
                                }
                                // Its OK button closes the activity.
                                showLicenseRestoredDialog()
                            }
                        }
                    } else if (verificationAttempts == 3) {
                        // User has entered the wrong code for 3 times:
                        // close activity
                        finish()
                    } else {
                        // A wrong code keeps the code field visible and offers both resending a
                        // code and switching to another address.
                        verificationCodeInputLayout.error = "wrong code"
                        btValidateEmailAddress.visibility = View.VISIBLE
                        btValidateEmailAddress.alpha = 1f
                        btValidateEmailAddress.isEnabled = true
                        btValidateEmailAddress.isClickable = true
                        btChangeEmailAddress.visibility = View.VISIBLE
                    }
                }
                else if (s != null && s.isNotEmpty())
                {
                    // Five or fewer characters means the user is still typing, so an earlier error
                    // and the recovery buttons are cleared.
                    verificationCodeInputLayout.error = null
                    btValidateEmailAddress.visibility = View.GONE
                    btChangeEmailAddress.visibility = View.GONE
                }
                else {
                    verificationCodeInputLayout.error = null
                    btValidateEmailAddress.visibility = View.GONE
                    btChangeEmailAddress.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // Do nothing
            }
        })

        // Set intial visibility and labels
        if (validatedEmailAddress)
        {
            // setText fires the email watcher, which re-enables btValidateEmailAddress for a valid
            // address, so hiding that button must come after this call.
            emailEditText.setText(emailAddress)
            emailEditText.isEnabled = false
            btValidateEmailAddress.visibility = View.GONE
            verificationExplanation.visibility = View.GONE
            if (activeStripePayment) {
                // A confirmed purchase offers only switching to another address, with no payment
                // button.
                btChangeEmailAddress.visibility = View.VISIBLE
            }
            else if (lostActivePayment) {
                // Shows the lost-payment explanation and a fully opaque validate button, so the
                // stored address can be verified again.
                this.lostActivePayment.visibility = View.VISIBLE
                btChangeEmailAddress.visibility = View.VISIBLE
                btValidateEmailAddress.alpha = 1f
                btValidateEmailAddress.visibility = View.VISIBLE
            }
            else {
                // The address is verified but nothing has been paid, so payment can start
                // directly.
                btStartPaymentProcess.visibility = View.VISIBLE
                btChangeEmailAddress.visibility = View.VISIBLE
            }
        }
        else
        {
            // Written by validateEmailAddress when a code email was sent; 0 means none is pending.
            val emailTimeStamp = sharedPreferences.getLong(getString(R.string.stripe_verification_email_sent_time), 0L)
            // if email was sent less than 15 minutes ago
            if (emailTimeStamp > System.currentTimeMillis() - (15 * 60 * 1000)) {
                emailEditText.setText(emailAddress)
                emailEditText.isEnabled = false
                verificationExplanation.visibility = View.VISIBLE
                verificationCodeInputLayout.visibility = View.VISIBLE
                btValidateEmailAddress.visibility = View.GONE
            }
            else {
                // (still) no valid email address entered
                emailEditText.setText("")
                btStartPaymentProcess.visibility = View.GONE
                btChangeEmailAddress.visibility = View.GONE
                // clean up
                sharedPreferences.edit().putString(getString(R.string.stripe_email_address), "").apply()
                sharedPreferences.edit().putString(getString(R.string.stripe_email_validation_code), "").apply()
                sharedPreferences.edit().putLong(getString(R.string.stripe_verification_email_sent_time), 0L).apply()
            }
        }
        // PaymentSheet registers for an activity result, which must happen before the activity is
        // started, so it is built in onCreate and not when payment begins.
        paymentSheet = PaymentSheet(this, ::onPaymentSheetResult)
    }

    /**
     * Asks the backend for payment sheet data for a verified address. The JSON reply is handled
     * asynchronously by onPaymentSheetResponse, which then presents the sheet.
     */
    private fun requestPaymentSheet(emailAddress: String, updatedEmailAddressTime: Long) {
        // Price and currency come from preferences written elsewhere; if they are missing, 0 and
        // "unknown" are sent.
        val productPrice = sharedPreferences.getInt(getString(R.string.stripe_product_price), 0)
        val productCurrency = sharedPreferences.getString(getString(R.string.stripe_product_currency), "unknown")
        Utilities.logMessage(this, "Preparing payment process with email: " + emailAddress +
                " and price: " + productPrice + " " + productCurrency)
        val queryParams = listOf("email" to emailAddress)
        // Only the email is URL-encoded. The verification time lets the backend tie the request to
        // the verification done here.
        val url = "https://api.example/stripe-payment-sheet" +
                "?email=${URLEncoder.encode(emailAddress, "UTF-8")}&" +
                "emailVerifiedAt=$updatedEmailAddressTime&" +
                "price=$productPrice&" +
                "currency=$productCurrency"
        Fuel.get(url, queryParams).responseJson(
            ::onPaymentSheetResponse
        )
    }

    private fun presentPaymentSheet() {
        // Needs paymentIntentClientSecret and customerConfig from onPaymentSheetResponse, and
        // PaymentConfiguration must already be initialised there, so only that callback calls this
        // method.
        paymentSheet.presentWithPaymentIntent(
            paymentIntentClientSecret,
            PaymentSheet.Configuration("Health Sync", customerConfig, null, null, null, null, false)
        )
    }

    /**
     * Returns the screen to the unvalidated state and resets every flow key in preferences, so a
     * later onCreate also starts from the blank branch.
     */
    fun changeEmailAddress(view: View) {
        Utilities.logMessage(this, "Changing Stripe email address")
        lostActivePayment.visibility = View.GONE
        emailEditText.isEnabled = true
        // Clearing the text fires validateEmailInput, which only resets the error on empty input,
        // so the button is dimmed and disabled right after.
        emailEditText.setText("")
        btValidateEmailAddress.visibility = View.VISIBLE
        btValidateEmailAddress.alpha = 0.5f
        btValidateEmailAddress.isEnabled = false
        btValidateEmailAddress.isClickable = false
        btChangeEmailAddress.visibility = View.GONE
        btStartPaymentProcess.visibility = View.GONE
        verificationExplanation.visibility = View.GONE
        verificationCodeInputLayout.visibility = View.GONE
        // Each key is written back to its default: false, an empty string or 0.
        sharedPreferences.edit().putBoolean(getString(R.string.lost_active_stripe_payment), false).apply()
        sharedPreferences.edit().putString(getString(R.string.stripe_email_address), "").apply()
        sharedPreferences.edit().putLong(getString(R.string.stripe_verification_email_sent_time), 0L).apply()
        sharedPreferences.edit().putString(getString(R.string.stripe_email_validation_code), "").apply()
        sharedPreferences.edit().putLong(getString(R.string.stripe_validated_email_address_time), 0L).apply()
        sharedPreferences.edit().putBoolean(getString(R.string.active_stripe_payment), false).apply()
    }

    /**
     * Restarts payment for the stored address and its stored validation time; a null address
     * instead falls back to a full reset through changeEmailAddress.
     */
    fun startPaymentProcess(view: View) {
        val emailAddress = sharedPreferences.getString(getString(R.string.stripe_email_address), null)
        val updatedEmailAddressTime = sharedPreferences.getLong(getString(R.string.stripe_validated_email_address_time), 0)
        if (emailAddress != null)
            requestPaymentSheet(emailAddress, updatedEmailAddressTime)
        else {
            Utilities.logMessage(this, "Stripe email address not set, weird situation, reset")
            changeEmailAddress(view)
        }
    }

    /**
     * Sends a fresh code to the typed address and switches the screen to code entry. An address
     * that fails the email pattern changes nothing except hiding the lost-payment notice.
     */
    fun validateEmailAddress(view: View) {
        emailAddress = emailEditText.text.toString()
        lostActivePayment.visibility = View.GONE
        sharedPreferences.edit().putBoolean(getString(R.string.lost_active_stripe_payment), false).apply()
        val isValidEmail = Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()
        // Same view as the field of the same name; the local copy hides the field inside this
        // method.
        val verificationCodeInputLayout = findViewById<TextInputLayout>(R.id.til_verification_code)
        if (isValidEmail) {
            // generate email validation code
            val emailValidationCodeStr = generateVerificationCode().toString()
            sharedPreferences.edit().putString(getString(R.string.stripe_email_validation_code), emailValidationCodeStr).apply()
            // launch a coroutine job in a background thread
            lifecycleScope.launch(Dispatchers.IO) {
                sendEmailVerificationRequest(emailAddress!!, emailValidationCodeStr)
            }
            verificationCodeInputLayout.visibility = View.VISIBLE
            btValidateEmailAddress.visibility = View.GONE
            verificationExplanation.visibility = View.VISIBLE
            verificationCodeEditText.requestFocus()
            // Clearing the code field fires its watcher with empty text, which resets the error
            // and hides the resend and change buttons.
            verificationCodeEditText.setText("") // clear field
            sharedPreferences.edit().putString(getString(R.string.stripe_email_address), this.emailAddress).apply()
            // This send time lets onCreate resume code entry if the screen is reopened within 15
            // minutes.
            sharedPreferences.edit().putLong(getString(R.string.stripe_verification_email_sent_time), System.currentTimeMillis()).apply()
        }
    }

    /**
     * Its OK button dismisses the dialog and finishes the activity. A touch outside only cancels
     * the dialog, so the activity then stays open.
     */
    private fun showLicenseRestoredDialog() {
        val dlgAlert = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
        dlgAlert.setMessage(getString(R.string.stripe_license_restored_message))
        dlgAlert.setTitle(getString(R.string.stripe_license_restored_title))
        dlgAlert.setIcon(R.mipmap.ic_launcher)
        dlgAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_button_text), { dialog, _ ->
            dialog.dismiss()
            finish()
        })
        dlgAlert.setCanceledOnTouchOutside(true)
        dlgAlert.show()
    }

    /**
     * Built the same way as showLicenseRestoredDialog, with the payment confirmation text.
     */
    private fun showPaymentConfirmationDialog() {
        val dlgAlert = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
        dlgAlert.setMessage(getString(R.string.stripe_payment_confirmation_message))
        dlgAlert.setTitle(getString(R.string.title_stripe_payment_confirmation))
        dlgAlert.setIcon(R.mipmap.ic_launcher)
        dlgAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_button_text), { dialog, _ ->
            dialog.dismiss()
            finish()
        })
        dlgAlert.setCanceledOnTouchOutside(true)
        dlgAlert.show()
    }

    /**
     * Fuel callback for requestPaymentSheet. On success it reads four JSON fields, and org.json
     * getString throws if any of them is missing. Failures are only logged, so no sheet appears.
     */
    private fun onPaymentSheetResponse(request: Request, response: Response, result: Result<*, *>) {
        when (result) {
            is Result.Success<*> -> {
                val responseJson = (result.get() as FuelJson).obj()
                val customerId = responseJson.getString("customer")
                paymentIntentClientSecret = responseJson.getString("paymentIntent")
                val ephemeralKeySecret = responseJson.getString("ephemeralKey")
                // The customer id and ephemeral key together let the sheet act for this customer.
                customerConfig = PaymentSheet.CustomerConfiguration(customerId, ephemeralKeySecret)
                val publishableKey = responseJson.getString("publishableKey")
                // Must run before presentPaymentSheet so the SDK uses the publishable key sent by
                // the backend.
                PaymentConfiguration.init(this, publishableKey)
                Utilities.logMessage(this, "payment process can be started. Customer id: " + customerId)
                presentPaymentSheet()
            }
            else -> {
                Utilities.logMessage(this, "payment sheet call failed: $result")
            }
        }
    }

    /**
     * Canceled and Failed are only logged and leave the screen as it is. Completed stores the
     * license flags locally before telling the server.
     */
    fun onPaymentSheetResult(paymentSheetResult: PaymentSheetResult) {
        when (paymentSheetResult) {
            is PaymentSheetResult.Canceled -> {
                Utilities.logMessage(this, "Stripe payment canceled")
            }
            is PaymentSheetResult.Failed -> Utilities.logMessage(this, "Stripe payment error: ${paymentSheetResult.error}")
            is PaymentSheetResult.Completed -> {
                Utilities.logMessage(this, "Stripe payment completed")
                sharedPreferences.edit().putBoolean(getString(R.string.active_stripe_payment), true).apply()
                sharedPreferences.edit().putBoolean(getString(R.string.unlimited_usage), true).apply()
                // The server confirmation runs in the background while the dialog is already
                // showing, so closing the dialog does not wait for it.
                lifecycleScope.launch(Dispatchers.IO) {
                    confirmPaymentMade()
                }
                showPaymentConfirmationDialog()
            }
        }
    }

    /**
     * Tells the backend a payment was completed. Any status other than 200 records the attempt
     * number and retries. For example, failures with retryCount 0, 1 and 2 store 0, 1 and 2, and
     * the call stops after the third request. An exception is logged and never retried.
     */
    private fun confirmPaymentMade(retryCount: Int = 0) {
        val emailUser = sharedPreferences.getString(getString(R.string.stripe_email_address), null)
        val countryUser = Utilities.getUserCountry(this)
        Utilities.logMessage(this, "Confirm payment with email: " + emailUser + " retry count: " + retryCount)
        try {
            val encodedEmail = emailUser?.let { URLEncoder.encode(it, "UTF-8") }
            val urlStr = "https://api.example/stripe-payment-made?" +
                    "email=$encodedEmail&country=$countryUser"
            val url = URL(urlStr)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.doInput = true
            urlConnection.doOutput = true
            // Only the connect timeout is set, at 5000 ms.
            urlConnection.connectTimeout = 5000
            urlConnection.useCaches = false
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Authorization", "YOUR_AUTHORIZATION_TOKEN")
            urlConnection.connect()
            val responseCode = urlConnection.responseCode
            Utilities.logMessage(this, "http result payment made request: " + responseCode)
            if (responseCode != 200) {
                // keep track of attempts
                sharedPreferences.edit().putInt(getString(R.string.retry_confirm_stripe_payment), retryCount).commit()
                if (retryCount < 2) {
                    confirmPaymentMade(retryCount + 1)
                }
            }
        }
        catch (e: Exception) {
            Utilities.logMessage(this, "exception with payment made request: $e")
        }
    }

    /**
     * Posts the address, code and country to the backend and returns true only on HTTP 200; any
     * exception returns false.
     */
    private fun sendEmailVerificationRequest(userEmail: String, emailValidationCode: String): Boolean {
        var responseCode = 0
        val country = Utilities.getUserCountry(this)
        try {
            var urlStr = "https://api.example/email-verification-request?" +
                    "email=${URLEncoder.encode(userEmail, "UTF-8")}&code=$emailValidationCode&country=$country"
            val url = URL(urlStr)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.doInput = true
            urlConnection.doOutput = true
            urlConnection.connectTimeout = 5000
            urlConnection.useCaches = false
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Authorization", "YOUR_AUTHORIZATION_TOKEN")
            urlConnection.connect()
            responseCode = urlConnection.responseCode
            Utilities.logMessage(this, "http result email verification request: " + responseCode)
        } catch (e: Exception) {
            Utilities.logMessage(this, "exception with email verification request: $e")
            return false
        }
        return responseCode == 200
    }

    // Generate a 6 digit numeric code

    private fun generateVerificationCode(): Int {

        // nextInt(900000) gives 0 to 899999, so the result ranges from 100000 to 999999 and always
        // has six digits.
        return SecureRandom().nextInt(900000) + 100000

    }

    /**
     * Empty text clears the error without enabling anything. A valid address is saved to
     * preferences and the field on each keystroke and enables the validate button. An invalid one
     * shows the error state.
     */
    private fun validateEmailInput(email: String) {
        if (email.isEmpty()) {
            emailInputLayout.isErrorEnabled = false
            emailInputLayout.error = null
        } else {
            val isValidEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches()
            if (!isValidEmail) {
                emailInputLayout.isErrorEnabled = true
                // A single space turns on the error styling without showing a message.
                emailInputLayout.error = " " // Set a non-null error to show the error state
            } else {
                // The address is saved before any code is sent, so preferences can hold an
                // unverified address until validateEmailAddress or a reset overwrites it.
                sharedPreferences.edit().putString(getString(R.string.stripe_email_address), email).apply()
                emailAddress = email
                emailInputLayout.isErrorEnabled = false
                emailInputLayout.error = null
                btValidateEmailAddress.alpha = 1f
                btValidateEmailAddress.isEnabled = true
                btValidateEmailAddress.isClickable = true
            }
        }
    }

    /**
     * Called on Dispatchers.IO after a license is restored. It reports the new verification time
     * to the backend, and both the response code and any exception are only logged.
     */
    private fun updateVerificationDate(userEmail: String, updatedEmailAddressTime: Long) {
        Utilities.logMessage(this, "Update verification date with email: " + userEmail)
        try {
            val urlStr = "https://api.example/update-email-verification-date?" +
                    "email=${URLEncoder.encode(userEmail, "UTF-8")}&verificationDate=$updatedEmailAddressTime"
            val url = URL(urlStr)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.doInput = true
            urlConnection.doOutput = true
            urlConnection.connectTimeout = 5000
            urlConnection.useCaches = false
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Authorization", "YOUR_AUTHORIZATION_TOKEN")
            urlConnection.connect()
            val responseCode = urlConnection.responseCode
            Utilities.logMessage(this, "http result update verification date request: " + responseCode)
        } catch (e: Exception) {
            Utilities.logMessage(this, "exception with update verification date request: $e")
        }
    }

    companion object

}
