package billing

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import nl.tornebex.healthsync.MainActivity
import nl.tornebex.healthsync.R

/**
 * Keeps the subscription state of the app in the data store and the shared preferences.
 */
class BillingClientLifecycle(private val context: Context) {

    /**
     * Sets, so a purchase that compares equal to one already held is kept only once.
     */
    private val originalSubscriptionsPurchases = mutableSetOf<Purchase>()
    private val pendingSubscriptionsPurchases = mutableSetOf<Purchase>()

    /**
     * Turns the first flag off, the second one on and stores the current time.
     */
    suspend fun switchFlags(
        offKey: Preferences.Key<Boolean>,
        onKey: Preferences.Key<Boolean>,
        timeKey: Preferences.Key<Long>
    ) {
        MainActivity.dataStore(context).edit { preferences ->
            preferences[offKey] = false
            preferences[onKey] = true
            // Written in the same edit as both flags, so they are applied together, as
            // milliseconds since the epoch.
            preferences[timeKey] = System.currentTimeMillis()
        }
    }

    suspend fun enableFlag(key: Preferences.Key<Boolean>) {
        MainActivity.dataStore(context).edit { preferences ->
            preferences[key] = true
        }
    }

    /**
     * Turns the first flag off, the second one on and stores the current time.
     */
    suspend fun switchFlagsAndStamp(
        offKey: Preferences.Key<Boolean>,
        onKey: Preferences.Key<Boolean>,
        timeKey: Preferences.Key<Long>
    ) {
        MainActivity.dataStore(context).edit { preferences ->
            preferences[offKey] = false
            preferences[onKey] = true
            preferences[timeKey] = System.currentTimeMillis()
        }
    }

    suspend fun raiseFlag(key: Preferences.Key<Boolean>) {
        MainActivity.dataStore(context).edit { preferences ->
            preferences[key] = true
        }
    }

    suspend fun storeString(key: Preferences.Key<String>, value: String) {
        MainActivity.dataStore(context).edit { preferences ->
            preferences[key] = value
        }
    }

    suspend fun storeText(key: Preferences.Key<String>, value: String) {
        MainActivity.dataStore(context).edit { preferences ->
            preferences[key] = value
        }
    }

    suspend fun storeValue(key: Preferences.Key<String>, value: String) {
        MainActivity.dataStore(context).edit { preferences ->
            preferences[key] = value
        }
    }

    /**
     * Derives the stored subscription state from the known purchases.
     */
    suspend fun updateSubscriptionState(
        editor: SharedPreferences.Editor,
        presentKey: Preferences.Key<Boolean>,
        pendingKey: Preferences.Key<Boolean>,
        lastCheckKey: Preferences.Key<Long>,
        licenseErrorKey: Preferences.Key<Boolean>,
        licenseValidKey: Preferences.Key<Boolean>
    ) {
        MainActivity.dataStore(context).edit { preferences ->
            if (originalSubscriptionsPurchases.isEmpty() && pendingSubscriptionsPurchases.isEmpty()) {
                preferences[presentKey] = false
                preferences[pendingKey] = false
            } else if (pendingSubscriptionsPurchases.isEmpty()) {
                preferences[presentKey] = true
                preferences[pendingKey] = false
            } else if (originalSubscriptionsPurchases.isEmpty()) {
                // only pending purchases
                preferences[presentKey] = true
                preferences[pendingKey] = true
            }
        }

        // Reads one snapshot of the stored data; later changes are not seen by this call.
        var lastCheck = 0L
        withContext(Dispatchers.IO) {
            val preferences = MainActivity.dataStore(context).data.first()
            lastCheck = preferences[lastCheckKey] ?: 0L
        }

        val pending = pendingSubscriptionsPurchases.isNotEmpty()
        // An error is flagged only after an earlier check stored a time; a missing key reads as 0,
        // so a first run with no purchases never sets the license error.
        if (originalSubscriptionsPurchases.isEmpty() && !pending && lastCheck != 0L) {
            withContext(Dispatchers.IO) {
                MainActivity.dataStore(context).edit { preferences ->
                    preferences[licenseErrorKey] = true
                    preferences[licenseValidKey] = false
                }
                // Passing null to putString removes the key from the shared preferences.
                editor.putString(context.getString(R.string.withings_subscription_sku), null)
                editor.putBoolean(context.getString(R.string.withings_subscription_present), false)
                editor.putBoolean(context.getString(R.string.withings_license_error), true)
                // commit() writes synchronously, which is why this block runs on the IO
                // dispatcher.
                editor.commit()
            }
        } else if (pending) {
            withContext(Dispatchers.IO) {
                MainActivity.dataStore(context).edit { preferences ->
                    preferences[pendingKey] = pending
                    editor.putBoolean(context.getString(R.string.purchase_pending), true)
                    editor.commit()
                }
            }
        } else {
            withContext(Dispatchers.IO) {
                MainActivity.dataStore(context).edit { preferences ->
                    preferences[licenseErrorKey] = false
                }
            }
        }
    }
}
