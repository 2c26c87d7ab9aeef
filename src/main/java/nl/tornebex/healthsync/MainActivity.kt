package nl.tornebex.healthsync

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import nl.tornebex.healthsync.billing.data.OneTimePurchasesDatabase

/**
 * The one Preferences DataStore that holds the purchase and licence state (unlimited_usage,
 * gms_subscription, withings_subscription_present, purchase_pending, prices, ...).
 */
private val Context.statusStore: DataStore<Preferences> by preferencesDataStore(name = "status")

/**
 * The launcher screen. For now it shows the app's name.
 */
class MainActivity : AppCompatActivity() {

    // a dialog shown on this screen that waits for the purchase state (the Withings subscription)
    private var pendingDialog: AlertDialog? = null

    fun getPendingDialog(): AlertDialog? = pendingDialog

    fun setPendingDialog(dialog: AlertDialog?) {
        pendingDialog = dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appName = TextView(this)
        appName.text = getString(R.string.app_name)
        setContentView(appName)
    }

    companion object {
        fun dataStore(context: Context): DataStore<Preferences> = context.applicationContext.statusStore

        fun getDataStore(context: Context): DataStore<Preferences> = dataStore(context)

        fun healthDataStore(context: Context): DataStore<Preferences> = dataStore(context)

        fun getDataStore2(context: Context): DataStore<Preferences> = dataStore(context)

        fun getStatusStore(context: Context): DataStore<Preferences> = dataStore(context)

        /**
         * The one-time purchases database, where a purchase that is no longer pending is written.
         */
        fun getDatabase(context: Context): OneTimePurchasesDatabase = OneTimePurchasesDatabase.getInstance(context)
    }
}
