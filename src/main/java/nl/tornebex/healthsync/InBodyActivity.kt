/*
 * Shows the InBody connection status with the stored user id and country, lets the user pick a
 * country, and completes the OAuth redirect. The chosen country fixes which interface number (1, 2
 * or 3) is stored. onResume registers a broadcast receiver, reads a "code" query parameter from
 * intent data with the app's own scheme and passes it to InBodyAuth; if there is no code, it
 * refreshes the view with updateStatus. The ".INBODYCONNECTIONSETTINGSUPDATE" broadcast refreshes
 * the status and may forward to InitializationActivity or MainActivity. Authorization starts only
 * once a non-empty country is stored, otherwise the user is sent to the country picker.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.InBodyAuth
import nl.tornebex.healthsync.util.Utilities

class InBodyActivity: AppCompatActivity() {

    /**
     * Reset to false on each onResume and set to true only from the invoked_by_user extra; the
     * receiver uses it to decide whether to stay.
     */
    private var invokedByUser = false

    private val connectionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            // someone indicated that the InBody connection might have changed
            updateStatus()

            // check if the activity was invoked from initialisation screen
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@InBodyActivity)
            var initializationRunning =
                sharedPref.getBoolean(getString(R.string.initialization_running), false)
            val connError =
                sharedPref.getBoolean(getString(R.string.inbody_connection_error), false)
            val invokedByUser = invokedByUser
            // The screen stays open when initialization is not running and either the user opened
            // it or a connection error is stored. For example, running false, invokedByUser false
            // and error true stays and shows the error; running true always moves on.
            if ((!initializationRunning) and (invokedByUser or connError)) {
                return
            }

            // else invoke the next activity

            // Check if initialization completed
            val initializationStatus =
                sharedPref.getInt(getString(R.string.initialization), -1)

            // Launch InitializationActivity
            val newActivity = if (initializationStatus != 99) { // initialization not completed
                // A missing initialization key reads as -1, which is not 99, so it lands here.
                Intent(this@InBodyActivity, InitializationActivity::class.java)
            } else {
                Intent(this@InBodyActivity, MainActivity::class.java)
            }

            // Clears the activities above an existing instance of the target instead of stacking a
            // new one.
            newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            startActivity(newActivity)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inbody)
        // A recreated screen has already handled any authorization code in its intent.
        if (savedInstanceState != null) {
            // With the data cleared, the scheme check in onResume finds nothing after a recreation
            // such as a rotation.
            intent?.data = null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // onResume reads the most recent intent
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registerReceiver call in onResume; unregistering without it throws
        // IllegalArgumentException.
        unregisterReceiver(connectionReceiver)
    }

    override fun onResume() {
        super.onResume()
        // Cleared before the intent is read so that only the current intent's extra can set it.
        invokedByUser = false
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within this app.
        ContextCompat.registerReceiver(this, connectionReceiver, IntentFilter("nl.tornebex.healthsync.INBODYCONNECTIONSETTINGSUPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED)

        val intent = intent
        var processIntent = false
        if ((intent != null) && (intent.data != null)) {
            val uri = intent.data
            // Only redirects that use the app's own scheme are read. A URI with that scheme ending
            // in "?code=abc" yields "abc", while a missing parameter gives null and nothing is
            // processed.
            if (uri!!.scheme == "nl.tornebex.healthsync") {
                val code = uri.getQueryParameter("code")
                if (code != null) {
                    val tv: TextView = findViewById(R.id.inbody_connection_status)
                    tv.text = getString(R.string.processing_oauth_authorization)
                    InBodyAuth.handleAuthorizationCode(this, code)
                    // The code can be used only once.
                    intent.data = null
                    // Skips updateStatus below, so the processing text stays until the receiver
                    // refreshes the view.
                    processIntent = true
                }
            }
        }

        // check if invoked by the user
        if (intent != null) {
            val byUser = intent.getBooleanExtra(getString(R.string.invoked_by_user), false)
            // Only ever sets the flag to true here; a false or missing extra keeps the reset value
            // from the top of onResume.
            if (byUser)
                invokedByUser = byUser
        }

        // if no new auth intent is being processed, update the values in the view directly
        if (!processIntent) {
            // Without a pending code, the view shows the stored state at once.
            updateStatus()
        }
    }

    // return true if status = OK otherwise return false
    private fun updateStatus(): Boolean {
        // Reads the error flag (default false) and the stored user id and country (default "").
        // With no error, it shows OK with both values and returns true. With an error, it rewrites
        // the flag as true and shows only the error status, leaving the user id and country views
        // untouched, and returns false.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val connError = sharedPref.getBoolean(getString(R.string.inbody_connection_error), false)
        val statusView:TextView = findViewById(R.id.inbody_connection_status)
        val userIdView:TextView = findViewById(R.id.inbody_user_id)
        val countryView:TextView = findViewById(R.id.inbody_country)
        val userIdValue = sharedPref.getString(getString(R.string.inbody_user_id), "")
        val country = sharedPref.getString(getString(R.string.inbody_country), "")
        if (!connError) {
            // display connection settings (OK)
            statusView.text = getString(R.string.ok_button_text)
            userIdView.text = userIdValue
            countryView.text = country
            Utilities.log(this, "InBody activity update data invoked: ok")
            return true
        } else {
            // connection error: keep the error flag set and show the error status
            val editor = sharedPref.edit()
            editor.putBoolean(getString(R.string.inbody_connection_error), true)
            editor.apply()
            statusView.text = getString(R.string.error_status)
            Utilities.log(this, "InBody activity update data invoked, connection error")
            return false
        }
    }

    /**
     * This method shows a dialog in which the user picks a country
     */
    fun showCountryPicker() {
        // get country list
        val countryList = Utilities.getCountryNames(this, Utilities.getInBodyCountries())
        // The selection handler treats the last entry of this list as the "other country" choice.
        val dialogAdapter = ArrayAdapter<String>(this,
            android.R.layout.simple_list_item_1, countryList)
        dialogAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.select_country_title))

        // set cancel option
        builder.setNegativeButton(
            getString(R.string.cancel_button_text)){
                dialog, _ ->
                    dialog.dismiss()
        }

        // add a list
        builder.setAdapter(dialogAdapter) { _, which ->
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

            val editor = sharedPref.edit()

            // For example, with 10 entries, index 9 clears the country name and code, sets the
            // connection error and shows the error status. The stored inbody_interface keeps its
            // earlier value.
            if (which == countryList.size-1) {// last item: other country
                Utilities.log(this, "selected other country")
                editor.putString(getString(R.string.inbody_country), "")
                editor.putString(getString(R.string.inbody_country_code), "")
                editor.putBoolean(getString(R.string.inbody_connection_error), true)
                editor.apply()
                val countryView:TextView = findViewById(R.id.inbody_country)
                countryView.text = ""
                val statusView:TextView = findViewById(R.id.inbody_connection_status)
                statusView.text = getString(R.string.error_status)
            } else {
                editor.putString(
                    getString(R.string.inbody_country),
                    countryList[which]
                )
                // The code is found from the displayed country name and drives the interface
                // choice below.
                val countryCodeList = Utilities.getCountryCode(countryList[which])
                editor.putString(getString(R.string.inbody_country_code), countryCodeList)
                // store the interface to be used for this country
                val interface1List = Utilities.getInBodyInterface1Countries()
                // The lists are checked in the order 1, 2, 3, and the first match wins. A code in
                // none of them writes no interface value, so the previous inbody_interface stays.
                if (interface1List.contains(countryCodeList)) {
                    editor.putInt(getString(R.string.inbody_interface), 1)
                } else {
                    val interface2List = Utilities.getInBodyInterface2Countries()
                    if (interface2List.contains(countryCodeList)) {
                        editor.putInt(getString(R.string.inbody_interface), 2)
                    } else {
                        val interface3List = Utilities.getInBodyInterface3Countries()
                        if (interface3List.contains(countryCodeList)) {
                            editor.putInt(getString(R.string.inbody_interface), 3)
                        }
                    }
                }
                // A single apply writes the name, the code and any interface value together.
                editor.apply()
                val myInputText:TextView = findViewById(R.id.inbody_country)
                myInputText.text = countryList[which]
                Utilities.log(this, "country: ${countryList[which]} code:$countryCodeList")
            }
        }
        builder.show()
    }

    @Suppress("UNUSED_PARAMETER")
    /**
     * This method handles clicks on the country_input element
     */
    fun onClickCountry(view: View) {
        showCountryPicker()
    }


    @Suppress("UNUSED_PARAMETER")
    /**
     * This method handles clicks on the InBody icon
     * It initializes an InBody connection
     */
    fun onClickInBodyIcon(view: View) {
        // Authorization needs a stored, non-empty country; a null or "" value leads to the dialog
        // below instead.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val country = sharedPref.getString(getString(R.string.inbody_country), "")
        if ((country != null) && (country != "")) {
            // A country was found, so start the InBody connection process
            InBodyAuth.startAuthorization(this)
        } else {
            // The country setting could not be read or is empty
            // Display a message
            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
            alertDialog.setTitle(getString(R.string.invalid_country_title))
            alertDialog.setMessage(getString(R.string.invalid_country_message))
            alertDialog.setNegativeButton(getString(R.string.cancel_button_text)) { dialog, which ->
                dialog.dismiss()
            }

            // This button opens the country picker, so the user can set the missing country and
            // then tap the icon again.
            alertDialog.setPositiveButton(getString(R.string.select_country_title)) { dialog, _ ->
                showCountryPicker()
                dialog.dismiss()
            }

            alertDialog.show()
        }
    }
}
