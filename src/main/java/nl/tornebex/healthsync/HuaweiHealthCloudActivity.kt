/*
 * Connects the app to the Huawei Health cloud through OAuth. On resume it inspects the incoming
 * intent and stored preferences for an authorization code, a special auth token, a registration
 * key or a user-switch request, and passes it on to a token exchange. The exchange runs off the
 * main thread, posts the code to a token endpoint, stores the tokens and their end time, and sets
 * the authorized and error flags. A package-restricted broadcast then reaches the receiver
 * registered between onResume and onPause, which refreshes the status and closes the screen on
 * success. Default shared preferences hold the state these paths share, and one-shot keys are
 * cleared as soon as onResume reads them.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.huawei.hms.support.account.AccountAuthManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Arrays
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import nl.tornebex.healthsync.util.ConnectionChecker
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

/**
 * Each path that changes the authorization writes to default shared preferences, and the layout's
 * status, country and progress views are redrawn from those preferences rather than from fields.
 */
class HuaweiHealthCloudActivity : AppCompatActivity()
{

    /**
     * Identifies the HMS account authorization result in onActivityResult; the parameter of that
     * method shadows this field, so the comparison there needs this.requestCode.
     */
    private val requestCode = 2341
    /**
     * The pending notification is cancelled under this id whenever an app link, a switch request
     * or a special token is handled in onResume.
     */
    private val notificationId = 10000
    private var invokedByUser: Boolean = false
    /**
     * Holds the last account check dialog shown by onActivityResult; each new result replaces the
     * reference.
     */
    private var accountDialog: Dialog? = null
    /**
     * Remembers the registration key already exchanged by this instance. When onResume runs again
     * with the same intent, the same key does not start a second token request; a new instance
     * starts with null and will accept it again.
     */
    private var lastRegistrationKey: String? = null

    /**
     * Receives the package-only update broadcast sent by sendTokenRequest. Registration happens in
     * onResume and removal in onPause, so updates are applied only while the screen is in the
     * foreground.
     */
    private val connectionReceiver = object : BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent)
        {
            // Passing true lets updateConnectionStatus close the screen when the exchange left the
            // user authorized with no error.
            updateConnectionStatus(true)
        }
    }

    /**
     * Builds and shows the dialog that reports the account check, with three cases. account=true
     * and correct=true shows the correct-account text, and OK closes the screen. account=true and
     * correct=false shows the wrong-account text and adds a cancel button that disconnects and
     * closes. When account is false the correct flag is ignored and only the unknown-account text
     * with OK is shown.
     */
    private fun showAccountCheckDialog(account: Boolean, correct: Boolean): Dialog
    {
        val alertDialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle)
        var message: String = ""
        if ((account == true) && (correct == true)) message = getString(R.string.hh_correct_account_message)
        if ((account == true) && (correct == false)) message = getString(R.string.hh_wrong_account_message)
        if (account == false) message = getString(R.string.hh_unknown_account_message)
        val messageToDisplay = SpannableString(message)
        // Turns web addresses and e-mail addresses in the message into links. The
        // LinkMovementMethod set below makes them clickable.
        Linkify.addLinks(messageToDisplay, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
        alertDialog.setMessage(messageToDisplay)
        alertDialog.setTitle(getString(R.string.title_activity_huawei_health))
        alertDialog.setIcon(R.mipmap.ic_launcher)

        //Add the buttons
        if ((account == true) && (correct == false))
        {
            // button cancel
            alertDialog.setNegativeButton(getString(R.string.cancel_button_text)) { dialog, _ ->
                dialog.dismiss()
                // close hh
                SyncSettings.disconnectApp(this, "huawei_health")
                // Cancelling after a wrong-account result disconnects the Huawei Health connection
                // before leaving, so the mismatched authorization is not kept.
                this.finish()
            }

        }

        // button ok
        alertDialog.setPositiveButton(getString(R.string.ok_button_text)) { dialog, _ ->
            dialog.dismiss()
            // close hh
            if ((account == true) && (correct == true))
            {
                // OK only leaves the screen when the account matched; in the other cases the user
                // stays on the screen to act on the message.
                this.finish()
            }

        }

        alertDialog.setCancelable(true)
        val dialog = alertDialog.show()
        // The message TextView exists only after show() has inflated the dialog, so this lookup
        // must come after the show call.
        val msgTv = dialog.findViewById<View>(android.R.id.message) as TextView
        msgTv.movementMethod = LinkMovementMethod.getInstance()
        return dialog
    }

    /**
     * Asks ConnectionChecker to fetch the country in the activity's lifecycle scope, then
     * immediately displays whatever country is currently stored. It does not wait for the fetch,
     * so the text reflects the preference at the time of the read.
     */
    private fun refreshCountry()
    {
        ConnectionChecker.retrieveHuaweiCountry(this, lifecycleScope)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val country = sharedPref.getString(getString(R.string.hh_country), null)
        // A null value and an empty string both count as unavailable. In that case the country
        // text is blanked and the status shows the error text.
        val countryAvailable = !country.isNullOrEmpty()
        val textCountry = findViewById<TextView>(R.id.hh_country)
        val textStatus =
            findViewById<TextView>(R.id.huawei_health_connection_status)
                if (countryAvailable)
                {
                    textCountry.text = country
                }
                else
                {
                    textCountry.text = ""
                    textStatus.text = getString(R.string.error_status)
                }
    }

    private fun setProgressVisible(visible: Boolean)
    {
        val progressIndicator = findViewById<ProgressBar>(R.id.progress_indicator)
        if (visible)
        {
            progressIndicator.visibility = View.VISIBLE
        }
        else
        {
            // INVISIBLE rather than GONE keeps the indicator's space in the layout, so nearby
            // views do not shift when it toggles.
            progressIndicator.visibility = View.INVISIBLE
        }
    }

    /**
     * Redraws the status and country from preferences. The status shows OK only when the
     * authorized flag is true and the connection error flag is false; for example, authorized=true
     * with error=true shows the error text. It also hides the progress indicator that the
     * token-exchange paths turned on.
     */
    private fun updateConnectionStatus(invokedByReceiver: Boolean)
    {
        this.setProgressVisible(false)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val authorized = sharedPref.getBoolean(getString(R.string.huawei_health_authorized), false)
        val connectionError =
            sharedPref.getBoolean(getString(R.string.huawei_health_connection_error), false)
        val rest_api_open_id =
            sharedPref.getString(getString(R.string.hh_rest_api_open_id), null)
        Utilities.writeLog(
            this, "hh cloud activity" + " update data invoked, error: " + connectionError
        )

        val textStatus =
            findViewById<TextView>(R.id.huawei_health_connection_status)

        if ((authorized) && !connectionError)
        {
            textStatus.text = getString(R.string.ok_button_text)
        }
        else
        {
            textStatus.text = getString(R.string.error_status)
        }

        // show country
        val country = sharedPref.getString(getString(R.string.hh_country), "")
        val textCountry = findViewById<TextView>(R.id.hh_country)
        textCountry.text = country

        // finish if invoked by receiver
        if (invokedByReceiver && authorized && !connectionError)
        {
            // Only the broadcast path closes the screen. A call from onResume leaves the screen
            // open so the user can see the result.
            this.finish()
        }
    }

    /**
     * Clears both received-link flags and then deauthorizes both the huawei_health and
     * huawei_drive entries before closing. A later authorization therefore starts without stale
     * link state.
     */
    fun deauthorizeHuaweiHealth(view: View?)
    {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val edit = sharedPref.edit()
        // reset flags
        edit.putBoolean(getString(R.string.direct_huawei_account_reset_link_received), false)
        edit.putBoolean(getString(R.string.direct_huawei_app_link_received), false)
        // commit writes synchronously, so the flags are cleared before the deauthorization calls
        // below run.
        edit.commit()

        // close hh
        SyncSettings.deauthorizeApp(this, "huawei_health")
        SyncSettings.deauthorizeApp(this, "huawei_drive")
        this.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val edit = sharedPref.edit()
        // process the authorization result and obtain an authorization Result object
        if (requestCode == this.requestCode)
        {
            this.setProgressVisible(false)
            // Parses the HMS account result from the returned intent. On success it compares the
            // account's open id with the open id stored for the REST API.
            val authAccountTask = AccountAuthManager.parseAuthResultFromIntent(data)
            if (authAccountTask.isSuccessful)
            {
                // the account authorization is successful
                val account = authAccountTask.result
                Utilities.writeLog(
                    applicationContext,
                    "on activity result: check HH is authorized: " + account.openId
                )

                val rest_api_open_id =
                    sharedPref.getString(getString(R.string.hh_rest_api_open_id), null)

                // Matching ids record a completed, successful check. Two non-null ids that differ
                // record a completed, failed check. Any missing id, including an unset stored id,
                // marks the check as not yet done.
                if ((rest_api_open_id != null) && (rest_api_open_id == account.openId))
                {
                    // authorization account check is ok
                    Utilities.writeLog(this, "hh open id check ok")
                    edit.putBoolean(getString(R.string.hh_account_check_not_done_yet), false)
                    edit.putBoolean(getString(R.string.hh_account_check_result_is_ok), true)
                    accountDialog = this.showAccountCheckDialog(true, true)
                }
                else if ((rest_api_open_id != null) && (account.openId != null))
                {
                    // authorization account check is wrong
                    Utilities.writeLog(this, "hh open id check error")
                    edit.putBoolean(getString(R.string.hh_account_check_not_done_yet), false)
                    edit.putBoolean(getString(R.string.hh_account_check_result_is_ok), false)
                    // Both ids are known but differ, for example stored "A" and signed-in "B". The
                    // dialog therefore offers cancel, which disconnects the app.
                    accountDialog = this.showAccountCheckDialog(true, false)
                }
                else
                {
                    // authorization account check result is undefined
                    Utilities.writeLog(this, "hh open id check undefined")
                    edit.putBoolean(getString(R.string.hh_account_check_result_is_ok), false)
                    edit.putBoolean(getString(R.string.hh_account_check_not_done_yet), true)
                    // With no stored id there is nothing to compare against, so the result is
                    // treated as unknown rather than wrong.
                    accountDialog = this.showAccountCheckDialog(false, false)
                }
                // The single commit covers whichever branch ran. A failed authorization writes
                // nothing.
                edit.commit()
            }
            else
            {
                // the account authorization fails.
                Utilities.writeLog(applicationContext, "huawei check not authorized")
            }

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun onClickCountry(view: View?)
    {
        this.refreshCountry()
    }

    /**
     * Shows a confirmation dialog; choosing OK starts the Huawei authorization flow through
     * ConnectionChecker, and cancel only dismisses it.
     */
    fun onClickIcon(view: View?)
    {
        val alertDialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            alertDialog.setMessage(
                getString(R.string.hh_initialization_with_switch_account_notification_message)
            )
        }
        else
        {
            alertDialog.setMessage(
                getString(R.string.hh_initialization_with_switch_account_notification_message)
            )
        }
        alertDialog.setTitle(getString(R.string.title_activity_huawei_health))
        alertDialog.setIcon(R.mipmap.ic_launcher)

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_button_text)) {
                dialog, _ ->
            dialog.dismiss()
            ConnectionChecker.initializeHuaweiAuthorization(this)
        }

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button_text)) {
                dialog, _ ->
            dialog.dismiss()
        }

        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // add support for new edge-2-edge behavior
        enableEdgeToEdge()
        // enableEdgeToEdge is called before super.onCreate, and the content view is set after it.
        // The do_account_check and do_account_fix extras are only logged here, and any processing
        // happens in onResume.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_huawei_health_cloud)
        if (intent.getBooleanExtra("do_account_check", false))
        {
            Utilities.writeLog(
                this, "hh cloud act started by main for account check"
            )
        }
        else if (intent.getBooleanExtra("do_account_fix", false))
        {
            Utilities.writeLog(
                this, "hh cloud act started by main for account fix"
            )
        }
    }

    /**
     * Storing the new intent matters because onResume, which follows onNewIntent, reads intent to
     * find the app link, the token or the extras; without it the stale launch intent would be
     * processed again.
     */
    override fun onNewIntent(intent: Intent)
    {
        super.onNewIntent(intent)
        // set new intent to current
        setIntent(intent)
    }

    override fun onPause()
    {
        super.onPause()
        // Pairs with the registration in onResume. Each pause removes the receiver that the
        // previous resume added.
        this.unregisterReceiver(connectionReceiver)
    }

    /**
     * Chooses at most one authorization source per resume, in this priority: app link with code,
     * then app link with state or a switch token, then a special token, then a registration key
     * plus a backup code, then a switch extra plus the switch flag, then the backup code alone,
     * then the switch flag alone. If no branch marks processed, the status is simply redrawn.
     */
    override fun onResume()
    {
        super.onResume()
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val edit = sharedPref.edit()
        var processed = false
        invokedByUser = false
        // RECEIVER_NOT_EXPORTED stops other apps from delivering this action. Together with
        // setPackage on the sender side, only this app's broadcasts arrive.
        ContextCompat.registerReceiver(
            this, connectionReceiver,
            IntentFilter("nl.tornebex.healthsync.HUAWEICONNECTIONSETTINGSUPDATE"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        var authToken = sharedPref.getString(getString(R.string.huawei_auth_token), null)
        Utilities.writeLog(this, "invoking HHCloudActivity on resume")
        val hhIntent = intent
        val codeBackup = sharedPref.getString(
            getString(R.string.hh_authorization_code_to_be_processed),
            null
        )
        // The backup code and the switch flag are read into locals and then cleared at once. Each
        // one is acted on at most once even if a later step fails or the screen resumes again.
        edit.putString(getString(R.string.hh_authorization_code_to_be_processed), null)
        val switchUser: Boolean =
            sharedPref.getBoolean(getString(R.string.hh_switch_user_to_be_processed), false)
        // set switch user to false for further processing
        edit.putBoolean(getString(R.string.hh_switch_user_to_be_processed), false)
        edit.commit()

        // notification manager used to cancel the pending notification
        val manager = NotificationManagerCompat.from(this)
        Utilities.writeDebugLog(
            this, "HHCloudActivity" +
                    " intent is not null: " + (hhIntent != null) + "  backup is: " + codeBackup
        )
        Utilities.writeDebugLog(
            this, "HHCloudActivity" +
                    " intent data: " + hhIntent.data
        )

        // The code path matches an app link whose authority is the server host and that carries a
        // code query parameter. It starts the exchange, then discards any stored auth token and
        // clears the intent's data so a later resume does not reuse the same link.
        if ((hhIntent.data?.authority == "server.example")
            &&
            (hhIntent.data?.getQueryParameter("code") != null)
        )
        {
            // code received via app-link - set flag to true
            edit.putBoolean(getString(R.string.direct_huawei_app_link_received), true)
            edit.commit()
            val intentCode = hhIntent.data?.getQueryParameter("code")
            Utilities.writeDebugLog(this, "hh intent code received: $intentCode")
            manager.cancel(notificationId)
            if (intentCode != null)
            {
                val textStatus =
                    findViewById<TextView>(R.id.huawei_health_connection_status)
                textStatus.text = getString(R.string.processing_oauth_authorization)
                this.setProgressVisible(true)
                processed = true
                // Starts the exchange on a background thread. The thread's result reaches this
                // screen only through the update broadcast.
                startTokenRequest(this, intentCode)
            }
            manager.cancel(notificationId)
            // remove authorization backup token for future authorizations
            edit.putString(getString(R.string.hh_authorization_code_to_be_processed), null)
            edit.commit()
            if (authToken != null)
            {
                edit.remove(getString(R.string.huawei_auth_token)).commit()
                authToken = null
            }
            // remove intent data
            intent.data = null
        }
        else if ((hhIntent.data?.authority == "server.example")
            && (hhIntent.data?.getQueryParameter("state") != null)
            || (authToken != null)
            && (authToken.contains("healthsync_hh_switch"))
        )
        {
            // The condition above groups as (link with state) || (token containing the switch
            // marker), because && binds tighter than ||. This branch comes before the general
            // token branch, since a switch token also contains "healthsync" and would otherwise be
            // treated as a code token.
            edit.putBoolean(getString(R.string.direct_huawei_account_reset_link_received), true)
            edit.commit()
            Utilities.writeLog(this, "hh state code received")
            manager.cancel(notificationId)
            ConnectionChecker.switchHuaweiUser(this, lifecycleScope)
            manager.cancel(notificationId)
            // remove authorization backup token for future authorizations
            edit.putString(getString(R.string.hh_authorization_code_to_be_processed), null)
            edit.commit()
            if (authToken != null)
            {
                edit.remove(getString(R.string.huawei_auth_token)).commit()
                authToken = null
            }
            // remove intent data
            intent.data = null
        }
        else if ((authToken != null) && authToken.contains("healthsync"))
        {
            Utilities.writeLog(
                this,
                "processing special auth token - retrieve code from server"
            )
            val coroutineScope = lifecycleScope
            // retrieve code from server as backup and remove code received via token
            coroutineScope.launch(Dispatchers.IO) {
                // Runs on the IO dispatcher because the code retrieval and the token exchange both
                // do network work. sendTokenRequest is called directly here instead of through
                // startTokenRequest, since this coroutine is already off the main thread.
                var intentCode = ConnectionChecker.retrieveHuaweiCode(this@HuaweiHealthCloudActivity, authToken)
                // retry once
                if (intentCode == null)
                {
                    // A null result is retried exactly once; after a second null, only a log entry
                    // is written and the screen keeps showing processing.
                    intentCode = ConnectionChecker.retrieveHuaweiCode(this@HuaweiHealthCloudActivity, authToken)
                }
                if (intentCode != null)
                {
                    sendTokenRequest(this@HuaweiHealthCloudActivity, intentCode)
                }
                else
                {
                    Utilities.writeLog(
                        this@HuaweiHealthCloudActivity, "no code received"
                    )
                }
            }
            manager.cancel(notificationId)
            val textStatus =
                findViewById<TextView>(R.id.huawei_health_connection_status)
            textStatus.text = getString(R.string.processing_oauth_authorization)
            this.setProgressVisible(true)
            // remove authorization backup token for future authorizations
            edit.putString(getString(R.string.hh_authorization_code_to_be_processed), null)
            edit.commit()
            // The stored token is removed right away. The coroutine keeps using its captured copy,
            // so removal does not affect the request in progress.
            edit.remove(getString(R.string.huawei_auth_token)).commit()
            processed = true
        }
        else if (hhIntent.hasExtra(getString(R.string.hh_registration_key))
            && (codeBackup != null)
        )
        {
            // code received via registration key and intent - set flag to false
            edit.putBoolean(getString(R.string.direct_huawei_app_link_received), false)
            edit.commit()
            Utilities.writeDebugLog(
                this,
                "hh cloud code received: "
                        + hhIntent.getStringExtra(getString(R.string.hh_registration_key))
            )
            val registrationKey = hhIntent.getStringExtra(getString(R.string.hh_registration_key))
            // A non-null key that differs from the last one handled starts an exchange. For
            // example, key "k1" on the first resume is exchanged, and "k1" again on a second
            // resume of the same instance is skipped.
            if ((registrationKey != null) && ((lastRegistrationKey == null) ||
                        (lastRegistrationKey != registrationKey))
            )
            {
                lastRegistrationKey = registrationKey
                val textStatus =
                    findViewById<TextView>(R.id.huawei_health_connection_status)
                textStatus.text = getString(R.string.processing_oauth_authorization)
                this.setProgressVisible(true)
                processed = true
                startTokenRequest(this, registrationKey)
            }
        }
        else if (hhIntent.hasExtra(getString(R.string.hh_switch_user_to_be_processed))
            && switchUser
        )
        {
            // A switch is acted on only when the intent carries the switch extra and the stored
            // flag was set. The flag has already been reset above.
            Utilities.writeLog(this, "hh cloud switch user received ")
            ConnectionChecker.switchHuaweiUser(this, lifecycleScope)
        }
        else if (codeBackup != null)
        {
            // code received via intent as backup - set flag to false
            Utilities.writeLog(this, "hh authorization backup code present")
            edit.putBoolean(getString(R.string.direct_huawei_app_link_received), false)
            edit.commit()
            val textStatus =
                findViewById<TextView>(R.id.huawei_health_connection_status)
            textStatus.text = getString(R.string.processing_oauth_authorization)
            this.setProgressVisible(true)
            processed = true
            // A fallback used when no link or token arrived but an earlier step saved an
            // authorization code in preferences.
            startTokenRequest(this, codeBackup)
        }
        else if (switchUser)
        {
            Utilities.writeLog(this, "hh switch user backup code present")
            // close hh
            ConnectionChecker.switchHuaweiUser(this, lifecycleScope)
        }
        // invoked_by_user is read from the current intent after the branches run; the intent's
        // data may already have been cleared by then.
        if (intent.getBooleanExtra(getString(R.string.invoked_by_user), false))
            invokedByUser = true
        // refresh country and hh status if nothing was processed
        if (!processed)
        {
            // Branches that started an exchange leave the status showing processing until the
            // broadcast arrives. Every other outcome redraws the stored status immediately.
            updateConnectionStatus(false)
        }
    }

    companion object
    {
        // Wraps sendTokenRequest in a new thread so callers on the main thread never do network
        // work. Any throwable that escapes the method's own catch of Exception, such as an Error,
        // is logged by the handler instead of crashing the process.
        fun startTokenRequest(context: Context, code: String)
        {
            val tokenThread = TokenThread(context, code)
            tokenThread.uncaughtExceptionHandler =
                Thread.UncaughtExceptionHandler { _, ex ->
                    Utilities.writeLog(
                        context, "exception while sending hh token message: " + Utilities.exceptionToString(ex)
                    )
                }
            tokenThread.start()
        }

        // sends the token request off the calling thread
        private class TokenThread internal constructor(
            private val context: Context,
            private val code: String
        ) : Thread()
        {
            override fun run()
            {
                sendTokenRequest(context, code)
            }
        }

        // Exchanges an authorization code for tokens with a blocking HTTP POST and records the
        // outcome in preferences. A 4xx or 5xx response sets the error flag and broadcasts. A 200
        // response stores the tokens, sets authorized and broadcasts. Any other status, or an
        // exception, sets the error flag without a broadcast.
        fun sendTokenRequest(context: Context, authorizationCode: String)
        {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val preferences = Utilities.getTokenPreferences(context)
            val edit = sharedPref.edit()
            val editPrefs = preferences.edit()
            try
            {
                val builder =
                    Uri.Builder().appendQueryParameter(
                        "code", authorizationCode
                    )
                // The code is sent as a URL-encoded query parameter rather than in the request
                // body. Uri.Builder escapes any characters in the code that are reserved in URLs.
                val params = builder.build().encodedQuery
                val urlString = "https://server3.example/huawei-token/?$params"
                val url = URL(urlString)
                val urlConnection = url.openConnection() as HttpURLConnection
                // Only the connect timeout is set to five seconds. The read timeout keeps its
                // default.
                urlConnection.connectTimeout = 5000
                urlConnection.doInput = true
                urlConnection.useCaches = false
                urlConnection.requestMethod = "POST"
                urlConnection.setRequestProperty("Authorization", "YOUR_AUTHORIZATION_KEY")
                urlConnection.setRequestProperty(
                    "Content-Type", "application/x-www-form-urlencoded"
                )

                urlConnection.connect()
                val httpResult: Int = urlConnection.responseCode
                // On a 4xx/5xx the error body is logged and the UI is told to refresh, then the
                // method returns. No token is written on this path; only the connection error flag is set.
                if (httpResult >= 400)
                {
                    val reader = InputStreamReader(urlConnection.errorStream)
                    val buffReader = BufferedReader(reader)
                    val output = StringBuilder()
                    var line: String?
                    while (buffReader.readLine().also { line = it } != null)
                    {
                        output.append(line)
                    }
                    buffReader.close()
                    reader.close()
                    Utilities.writeLog(
                        context,
                        "httpresult error for hh token request: $httpResult" + " error message: $output"
                    )
                    edit.putBoolean(context.getString(R.string.huawei_health_connection_error), true)
                    edit.commit()

                    // Update UI
                    val explicitIntent = Intent()
                    explicitIntent.action = "nl.tornebex.healthsync.HUAWEICONNECTIONSETTINGSUPDATE"
                    // make intent only receivable by itself
                    explicitIntent.setPackage(context.packageName)
                    context.sendBroadcast(explicitIntent)
                    return
                }
                // Only the first line of the body is read, so the JSON response is expected on a
                // single line.
                val tokenReader = BufferedReader(InputStreamReader(urlConnection.inputStream))
                val tokenOutput = tokenReader.readLine()
                Utilities.writeDebugLog(context, "hh cloud token response length: ${tokenOutput?.length}")
                tokenReader.close()

                // Responses of 10 characters or fewer, or an empty body, are not parsed. No tokens
                // are stored, but the status code below still decides the flags.
                if (tokenOutput != null && tokenOutput.length > 10)
                {
                    val result = JSONObject(tokenOutput)
                    val oAuth2Token = result.getString("access_token")
                    val refreshToken = result.getString("refresh_token")
                    // check if scopes are ok
                    val scopeList = result.getString("scope")
                    // The space-separated scope string is split into words for checking. For
                    // example, "a b c" becomes an iterator over three entries. The outcome only
                    // sets the scope error flag and does not stop the tokens from being saved.
                    val scopeIterator = Arrays.stream(scopeList!!.split(" ".toRegex()).toTypedArray()).iterator()
                    val countingOk: Boolean = ConnectionChecker.checkHuaweiScopes(context, scopeIterator)
                    if (countingOk)
                    {
                        Utilities.writeLog(context, "hh cloud token response scope is ok")
                        edit.putLong(
                            context.getString(
                                R.string.last_time_hh_cloud_scope_checked
                            ), System.currentTimeMillis()
                        )
                        edit.putBoolean(
                            context.getString(R.string.huawei_health_scope_error), false
                        )
                        edit.commit()
                    }
                    else
                    {
                        Utilities.writeLog(
                            context, "hh cloud token response scope is wrong"
                        )
                        edit.putBoolean(
                            context.getString(R.string.huawei_health_scope_error), true
                        )
                        edit.commit()
                    }
                    // expires_in is in seconds, and the end time is stored as milliseconds since
                    // the epoch in a string. For example, 3600 becomes 3,600,000 ms added to the
                    // current time.
                    val tokenLifeSpan = (result.getInt("expires_in") * 1000)
                    val tokenEndTime =
                        java.util.Calendar.getInstance().timeInMillis + tokenLifeSpan
                    val tokenEndTimeString = tokenEndTime.toString()
                    // update shared pref with received token
                    editPrefs.putString(context.getString(R.string.hh_access_token), oAuth2Token)
                    editPrefs.putString(context.getString(R.string.hh_refresh_token), refreshToken)
                    // Tokens go to the separate token preferences, while the end time and flags go
                    // to the default preferences. The two commits are separate writes.
                    editPrefs.commit()
                    edit.putString(
                        context.getString(R.string.hh_token_end_time_string),
                        tokenEndTimeString
                    )
                    edit.commit()

                    ConnectionChecker.processHuaweiTokenUpdate(context)
                }

                val response = urlConnection.responseMessage
                // Only exactly 200 counts as success. A 201 or 204 would still store any parsed
                // tokens, but it would set the connection error flag and send no broadcast.
                if (httpResult == 200)
                {
                    Utilities.writeLog(context, "token request result is ok: $response")
                    // save that http result was ok
                    edit.putBoolean(context.getString(R.string.huawei_health_connection_error), false)
                    // set flag in preferences to indicate that user is authorized
                    edit.putBoolean(context.getString(R.string.huawei_health_authorized), true)
                    edit.commit()
                    val messagingId = sharedPref.getString(
                        context.getString(R.string.firebase_token), null
                    )
                    if (messagingId == null)
                    {
                        Utilities.writeLog(
                            context, "no messaging id for hh user"
                        )
                    }

                    // Update UI
                    val explicitIntent = Intent()
                    explicitIntent.action = "nl.tornebex.healthsync.HUAWEICONNECTIONSETTINGSUPDATE"
                    // make intent only receivable by itself
                    explicitIntent.setPackage(context.packageName)
                    // This broadcast reaches connectionReceiver, which redraws the status and
                    // closes the screen if it is in the foreground.
                    context.sendBroadcast(explicitIntent)
                }
                else
                {
                    Utilities.writeLog(
                        context, "hh cloud token request result is wrong"
                    )
                    edit.putBoolean(context.getString(R.string.huawei_health_connection_error), true)
                    edit.commit()
                }
            }
            catch (ex: Exception)
            {
                Utilities.writeLog(
                    context, "error with hh cloud token request: $ex"
                )
                // save that token request was not ok
                edit.putBoolean(context.getString(R.string.huawei_health_connection_error), true)
                // Any exception, such as a timeout, malformed JSON or a missing JSON key, ends
                // here. Tokens written before the failure stay in place, but no broadcast is sent,
                // so an open screen keeps showing processing until it is resumed again.
                edit.commit()
            }
        }
    }

}
