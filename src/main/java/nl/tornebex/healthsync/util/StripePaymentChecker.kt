/*
 * Checks whether a license is active by sending a stored email address and its verification time
 * to an HTTP endpoint. loadPaymentStatus reads both values from the default shared preferences and
 * hands them to fetchPaymentStatus. That method issues a blocking GET request and maps the
 * response code to a StripePaymentStatus. Any failure along the way is logged and reported as
 * UNKNOWN_LICENSE_STATUS.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import nl.tornebex.healthsync.R

class StripePaymentChecker(private val context: Context) {

    /**
     * Requires an email address to be saved already, because the !! throws when the preference is
     * missing; an absent verification time is sent as 0.
     */
    fun loadPaymentStatus(): StripePaymentStatus {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val emailAddress = prefs.getString(context.getString(R.string.stripe_email_address), null)
        val verificationDate = prefs.getLong(context.getString(R.string.stripe_validated_email_address_time), 0)

        return fetchPaymentStatus(emailAddress!!, verificationDate)
    }

    /**
     * Runs on the calling thread and blocks until the server answers or the connection fails.
     * Exceptions are caught, so callers only ever get a status and never an exception.
     */
    fun fetchPaymentStatus(emailAddress: String, verificationDate: Long): StripePaymentStatus {
        try {
            val url = URL("https://payments.example/check-stripe-payment?email=" + URLEncoder.encode(emailAddress, "UTF-8") +
                    "&verificationDate=" + verificationDate)

            ((url.openConnection()) as HttpURLConnection).apply {
                // This 5000 ms limit covers only establishing the connection; no read timeout is
                // set here.
                connectTimeout = 5000
                useCaches = false
                requestMethod = "GET"
                setRequestProperty("Authorization", "YOUR_AUTHORIZATION_TOKEN")
                connect()

                // check result
                val httpResult = responseCode
                Utilities.writeLog(context, "http result active payment verification request: " + httpResult)

                // 200 or 201 means active, 404 or 409 means inactive, and any other code, such as
                // 500, gives UNKNOWN_LICENSE_STATUS.
                return when {
                    (httpResult == 200) or (httpResult == 201) ->
                        StripePaymentStatus.LICENSE_ACTIVE
                    (httpResult == 404) or (httpResult == 409) ->
                        StripePaymentStatus.LICENSE_INACTIVE
                    else ->
                        StripePaymentStatus.UNKNOWN_LICENSE_STATUS
                }
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "exception with active payment verification request: " + e)
            return StripePaymentStatus.UNKNOWN_LICENSE_STATUS
        }
    }

}
