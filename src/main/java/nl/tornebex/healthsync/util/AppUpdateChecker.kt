/*
 * Checks a remote service for newer app versions and for the product price, and keeps payment,
 * update and price state in the default shared preferences. onToggle and checkProductPrice each
 * run at most once per time window, start a one-off coroutine scope, make an HTTP GET, parse a
 * JSON reply and write the results to preferences. The scope is cancelled when the request ends.
 * verifyStripePayment turns the status from StripePaymentChecker into the active-payment,
 * lost-payment and unlimited-usage flags. An update dialog is built on the main thread, and only
 * when the caller asks for one.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.StripeCheckoutActivity
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class AppUpdateChecker(mContext: Context) : ViewActionListener {
    /**
     * Kept for preference access, resource lookups, logging and starting activities, so every
     * method depends on it staying valid.
     */
    private val context: Context = mContext

    /**
     * These checks return fixed values and read no stored state.
     */
    companion object {
        fun isBetaEnabled(): Boolean{
            return false
        }

        fun isTrialActive(): Boolean{
            return false
        }

        fun isDefaultEnabled(): Boolean{
            return true
        }
    }

    fun isSupported(): Boolean{
        return true
    }

    fun isProVersion(): Boolean{
        return false
    }

    fun isLicensed(): Boolean{
        return false
    }

    fun isOfflineMode(): Boolean {
        return false
    }

    /**
     * Runs on the calling thread, so whatever blocking loadPaymentStatus does happens there too.
     */
    fun verifyStripePayment() {
        val stripePaymentChecker = StripePaymentChecker(context)
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Read before the status is loaded so that an active-to-inactive change can be seen below.
        val wasActive = preferences.getBoolean(
            context.getString(
                R.string.active_stripe_payment
            ), false
        )
        try {
            val status = stripePaymentChecker.loadPaymentStatus()
            // The lost flag is set only when a payment that was active is now inactive. A user who
            // never paid gets the active flags cleared but is not marked as lost.
            if (status == StripePaymentStatus.LICENSE_INACTIVE) {
                Utilities.log(context, "no active payment with stripe, previously active: $wasActive")
                if (wasActive) {
                    preferences.edit().putBoolean(
                        context.getString(
                            R.string.lost_active_stripe_payment
                        ), true
                    ).apply()
                }
                preferences.edit().putBoolean(
                    context.getString(
                        R.string.active_stripe_payment
                    ), false
                ).apply()
                // commit writes synchronously, so unlimited_usage is on disk before this method
                // returns.
                preferences.edit().putBoolean(
                    context.getString(
                        R.string.unlimited_usage
                    ), false
                ).commit()
            } else if (status == StripePaymentStatus.LICENSE_ACTIVE) {
                Utilities.log(context, "active payment with stripe")
                preferences.edit().putBoolean(
                    context.getString(
                        R.string.active_stripe_payment
                    ), true
                ).apply()
                preferences.edit().putBoolean(
                    context.getString(
                        R.string.unlimited_usage
                    ), true
                ).commit()
            } else {
                Utilities.log(context, "unknown license status with stripe")
            }
        } catch (e: Exception) {
            Utilities.log(context, "Exception verifying purchase: $e")
        }
    }

    fun openCheckout() {
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, which is
        // not set here, so this needs an Activity context.
        val intent = Intent(context, StripeCheckoutActivity::class.java)
        context.startActivity(intent)
    }

    override fun onClick(view: View) {
    }

    /**
     * showDialog chooses between a dialog on the main thread and recording through Utilities that
     * the update has not been notified yet.
     */
    override fun onToggle(showDialog: Boolean) {
        val prefManager = PreferenceManager.getDefaultSharedPreferences(context)
        // A stored value of 0 means no check was ever recorded, so the elapsed-time test passes at
        // once.
        val latestMillis = prefManager.getLong(context.getString(R.string.last_time_checked_for_update), 0)
        val currentMillis = System.currentTimeMillis()
        // Runs when a forced update is still pending or more than 86,400,000 ms have passed. For
        // example, a last check at 1,000,000 and now 90,000,000 gives 89,000,000, which is above
        // the limit.
        if (prefManager.getBoolean(context.getString(R.string.force_update_required), false) ||
            (currentMillis - latestMillis > ((24 * 60 * 60) * 1000)) // 24 hours has passed
        ) {
            // The time is saved before the request, so a failed request still waits a full day
            // before the next try. The exception is a pending forced update, which retries on
            // every call.
            prefManager.edit().putLong(context.getString(R.string.last_time_checked_for_update), currentMillis).commit()
            val dispatcher = Dispatchers.IO.plus(SupervisorJob())
            // Each call gets its own scope. The SupervisorJob ties it to nothing else, and the
            // finally block cancels it.
            val scope: CoroutineScope = CoroutineScope(dispatcher)
            // The context passed to launch overrides the scope's IO dispatcher, so the blocking
            // network calls run on Dispatchers.Default.
            scope.launch(Dispatchers.Default) {
                var conn: HttpURLConnection? = null
                try {
                    val jsonResponse: String
                    val urlStr = "https://api.example/check-app-version"
                    val url = URL(urlStr)
                    conn = url.openConnection() as HttpURLConnection
                    // Only the connect phase has a timeout. Reading uses the default read timeout.
                    conn.connectTimeout = 5000
                    conn.useCaches = false
                    conn.requestMethod = "GET"
                    conn.setRequestProperty("Authorization", "AUTHORIZATION_TOKEN_PLACEHOLDER")
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.connect()

                    // Read the response
                    val responseCode = conn.responseCode
                    Utilities.log(context, "http result check app version request: $responseCode")

                    // A non-200 reply only logs, and the force flag is left as it was.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        Utilities.log(context, "no update information available: $responseCode")
                    } else {
                        // parse the information
                        val inputStream = conn.inputStream
                        val inputreader = BufferedReader(InputStreamReader(inputStream))
                        val stringBuilder = StringBuilder()
                        var inputline: String?
                        while (inputreader.readLine().also { inputline = it } != null) {
                            stringBuilder.append(inputline)
                        }
                        inputreader.close()
                        inputStream.close()
                        jsonResponse = stringBuilder.toString()
                        // Handle the JSON response here
                        Utilities.log(context, "Received JSON response: $jsonResponse")
                        try {
                            val responseJson = JSONObject(jsonResponse)
                            // Any missing or mistyped key throws JSONException, which the handler
                            // below catches, so no preference is changed for a partial reply.
                            val latestVersion = responseJson.getInt("latest_version_code")
                            val latestVersionName = responseJson.getString("latest_version_name")
                            val updateLink = responseJson.getString("download_url")
                            val changeLog = responseJson.getString("changelog")
                            val forceUpdate = responseJson.getBoolean("force_update")
                            val minimumVersionCode = responseJson.getInt("minimum_version_code")
                            val currentVersionCode = Utilities.getCurrentVersionCode(context)
                            Utilities.log(context,
                                "version info: latest $latestVersion " +
                                        "force update $forceUpdate " +
                                        "minimum version code: $minimumVersionCode"
                            )
                            // A forced update needs both the server flag and a minimum code above
                            // the installed one. For example, installed 40 with minimum 42 and
                            // force true lands here. With force false but latest 45, it falls
                            // through to the normal update branch.
                            if (minimumVersionCode > currentVersionCode && forceUpdate) {
                                Utilities.log(context,
                                    "Force update required for version $latestVersion"
                                )
                                // Setting this flag makes every later onToggle skip the 24-hour
                                // wait until a reply clears it.
                                prefManager.edit().putBoolean(
                                    context.getString(R.string.force_update_required),
                                    true
                                ).commit()
                                if (!showDialog) {
                                    Utilities.setUpdateNotified(context, false)
                                } else {
                                    val mainDispatcher: CoroutineDispatcher =
                                        Dispatchers.Main
                                    // The dialog touches views, so it must be built on the main
                                    // thread. The coroutine waits here until it is shown.
                                    withContext(mainDispatcher) {
                                        showUpdateDialog(
                                            latestVersionName,
                                            updateLink,
                                            true
                                        )
                                    }
                                }
                            } else if (latestVersion > currentVersionCode) {
                                Utilities.log(context, "New update available: $latestVersion")
                                if (!showDialog) {
                                    Utilities.setUpdateNotified(context, false)
                                } else {
                                    val mainDispatcher: CoroutineDispatcher =
                                        Dispatchers.Main
                                    withContext(mainDispatcher) {
                                        showUpdateDialog(
                                            latestVersionName,
                                            updateLink
                                        )
                                    }
                                }
                                // This runs after the dialog is shown or recorded. It clears any
                                // earlier forced state, because the server no longer requires it.
                                prefManager.edit().putBoolean(
                                    context.getString(R.string.force_update_required),
                                    false
                                ).commit()
                            } else {
                                Utilities.log(context, "App is up to date or no update needed.")
                                prefManager.edit().putBoolean(
                                    context.getString(R.string.force_update_required),
                                    false
                                ).commit()
                            }
                        } catch (e: JSONException) {
                            // Handle JSON parsing error
                            Utilities.log(context,
                                "Error parsing JSON response: $e"
                            )
                        }
                    }

                } catch (e: Exception) {
                    Utilities.log(context, "exception with check app version request: $e")
                } finally {
                    // disconnect runs on every path, including failures after the connection was
                    // opened. cancel then ends this call's scope.
                    conn?.disconnect()
                    scope.cancel()
                }
            }
        }
    }

    /**
     * Must be called on the main thread, because it creates and shows a dialog. forceUpdate only
     * chooses the message text. Both variants get the same title and button.
     */
    private fun showUpdateDialog(latestVersionName: String, downloadUrl: String, forceUpdate: Boolean = false) {
        val builder = AlertDialog.Builder(context)
        // The builder is used only to create the dialog. Message, title and button are set on the
        // dialog itself.
        val dialog = builder.create()
        var message = context.getString(R.string.update_required_message, latestVersionName, downloadUrl)
        if (forceUpdate)
            message = context.getString(R.string.force_update_required_message, latestVersionName, downloadUrl)

        val spannableString = SpannableString(message)
        // Linkify marks web and email addresses in the message, including the download URL, as
        // clickable spans.
        Linkify.addLinks(spannableString, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
        dialog.setMessage(spannableString)

        dialog.setTitle(context.getString(R.string.update_required_title))
        dialog.setIcon(R.mipmap.ic_launcher)
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok_button_text), DialogInterface.OnClickListener
        { di: DialogInterface, i: Int ->
            dismissDialog(di, i)
        })

        // With both cancel paths turned off, the OK button is the only way to close the dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // The message view is looked up after show, because the AlertDialog builds its content
        // views when it is shown.
        val textView = dialog.findViewById<View>(android.R.id.message) as TextView
        // Without this movement method, the spans added by Linkify would be shown but would not
        // respond to taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun dismissDialog(di: DialogInterface, i: Int) {
        // The button index is not used. Every positive click just dismisses the dialog.
        di.dismiss()
    }

    fun onStop() {
    }

    fun onProductSelected(product: String)
    {
    }

    fun onActivityAttached(activity: Activity)
    {
    }

    fun onNewIntent(data: Intent)
    {
    }

    fun onActivityResult(data: Intent)
    {
    }

    /**
     * Fetches the price for the user's country and stores the raw amount, the currency and a
     * display string in preferences.
     */
    fun checkProductPrice()
    {
        val prefManager = PreferenceManager.getDefaultSharedPreferences(context)
        val latestMillis = prefManager.getLong(context.getString(R.string.last_time_product_price_checked), 0)
        // A check runs only while the saved time is below the threshold from Utilities. A
        // never-saved 0 starts a check whenever that threshold is positive.
        val shouldCheck = latestMillis < Utilities.priceCheckThreshold()
        // The country code is read on the calling thread, then appended to the request URL as the
        // country query parameter.
        val countryIso = Utilities.getCountry(context)
        if (shouldCheck) {
            val dispatcher = Dispatchers.IO.plus(SupervisorJob())
            val scope: CoroutineScope = CoroutineScope(dispatcher)
            // The same pattern as onToggle: a one-off scope, with the work on Dispatchers.Default
            // and the scope cancelled in finally.
            scope.launch(Dispatchers.Default) {
                try {
                    val jsonResponse: String
                    // send request
                    val urlStr = "https://api.example/check-app-price?country=" + countryIso
                    val url = URL(urlStr)
                    val conn = url.openConnection() as HttpURLConnection
                    conn.connectTimeout = 5000
                    conn.useCaches = false
                    conn.requestMethod = "GET"
                    conn.setRequestProperty("Authorization", "AUTHORIZATION_TOKEN_PLACEHOLDER")
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.connect()

                    // Read the response
                    val responseCode = conn.responseCode
                    Utilities.log(context, "http result check app price request: $responseCode")
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // parse the product information
                        val inpStream = conn.inputStream
                        val reader = BufferedReader(InputStreamReader(inpStream))
                        val stringBuilder = StringBuilder()
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            stringBuilder.append(line)
                        }
                        reader.close()
                        inpStream.close()
                        jsonResponse = stringBuilder.toString()
                        // Handle the JSON response here
                        Utilities.log(context, "Stripe price info JSON response: $jsonResponse")
                        try {
                            val responseJson = JSONObject(jsonResponse)
                            val price = responseJson.getInt("amount")
                            val priceCurrency = responseJson.getString("currency")
                            // The amount and currency are saved before the zero test, so a zero
                            // amount is stored too.
                            prefManager.edit().putInt(
                                context.getString(R.string.stripe_product_price),
                                price
                            ).apply()
                            prefManager.edit().putString(
                                context.getString(R.string.stripe_product_currency),
                                priceCurrency
                            ).commit()

                            // The time is saved only for a non-zero amount, so a zero reply is
                            // fetched again on the next call.
                            if (price != 0)
                                prefManager.edit().putLong(
                                    context.getString(R.string.last_time_product_price_checked),
                                    System.currentTimeMillis()
                                ).commit()

                            // Stays empty when the amount is zero, so purchase_price is cleared in
                            // that case.
                            var displayPrice = ""
                            if (price != 0) {
                                // The amount is in minor units. For example, 1299 with "eur" gives
                                // "12.99 eur". For CNY, a string resource replaces the currency
                                // code. String.format uses the default locale, so the decimal
                                // separator can be a comma.
                                if (priceCurrency.lowercase(Locale.ROOT) == "cny")
                                    displayPrice = String.format(
                                        "%.2f " + context.getString(R.string.cny),
                                        price / 100.0
                                    )
                                else
                                    displayPrice =
                                        String.format("%.2f $priceCurrency", price / 100.0)
                            }

                            prefManager.edit().putString(
                                context.getString(R.string.purchase_price),
                                displayPrice
                            ).commit()
                        } catch (e: JSONException) {
                            // Handle JSON parsing error
                            Utilities.log(context,"Error parsing JSON response: $e")
                        }
                    } else {
                        // A non-200 reply leaves all stored price values and the last-checked time
                        // unchanged.
                        Utilities.log(context, "no price information available: $responseCode")
                    }
                } catch (e: Exception) {
                    Utilities.log(context, "exception with check app price request: $e")
                } finally {
                    // The connection is not disconnected here, and cancelling the scope only ends
                    // this call's coroutine.
                    scope.cancel()
                }
            }
        }
    }
}
