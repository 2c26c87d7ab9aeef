package nl.tornebex.healthsync.util

import android.content.Context
import android.net.Uri
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.R
import java.net.HttpURLConnection
import java.net.URL

/**
 * The Huawei build's licence: the purchase that the Huawei store reported (purchase_token and
 * purchase_sku, from the push message) is checked with the app's licence server. Only a licence
 * that the server confirms gives unlimited use.
 */
class LicenseManager(private val context: Context) {

    fun checkPurchases() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val token = prefs.getString(context.getString(R.string.purchase_token), null)
        val sku = prefs.getString(context.getString(R.string.purchase_sku), null)
        val licensed = token != null && sku != null && isLicensed(token, sku)
        Utilities.writeLog(context, "h lic check, licensed: $licensed")
        val editor = prefs.edit().putBoolean(context.getString(R.string.purchase_pending), false)
        if (licensed) editor.putBoolean(context.getString(R.string.unlimited_usage), true)
        editor.commit()
    }

    private fun isLicensed(token: String, sku: String): Boolean {
        return try {
            val query = Uri.Builder().appendQueryParameter("token", token).appendQueryParameter("sku", sku)
                .appendQueryParameter("id", Utilities.getPrefsKeyA(context)).build().encodedQuery
            val connection = URL("https://backend.example/huawei-license-check/?$query").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 10000
            connection.responseCode == 200
        } catch (e: Exception) {
            Utilities.writeLog(context, "h lic check failed: $e")
            false
        }
    }
}
