/*
 * Persists billing results. Five of the six private suspend writers update two stores: first the
 * DataStore from MainActivity.dataStore(context), under a typed key the caller passes in, and then
 * a caller-supplied SharedPreferences.Editor, under keys taken from string resources, which they
 * commit. Because the DataStore edit is awaited first, the SharedPreferences values are written
 * only after it completes. If the edit throws, commit is never reached. Nothing in this class
 * reads either store back.
 */
package nl.tornebex.healthsync.billing

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.android.billingclient.api.Purchase
import nl.tornebex.healthsync.MainActivity
import nl.tornebex.healthsync.R

/**
 * The context is the only state; it reaches the DataStore and turns each SharedPreferences key
 * resource into its string.
 */
class BillingClientLifecycle private constructor(private val context: Context) {

   /**
    * Stores one string under the given key in the DataStore only; SharedPreferences is not
    * touched.
    */
   private suspend fun writeValue(
        key: Preferences.Key<String>,
       value: String
    ){
        MainActivity.dataStore(context).edit {
            it[key] = value
        }
    }
    private suspend fun writeWithingsPriceSave(
        WithingsSubsPrice: SharedPreferences.Editor,
        withingsSubsPrice: String,
        withingsSubsPriceValue: Preferences.Key<String>
    ){
        MainActivity.dataStore(context).edit {
            it[withingsSubsPriceValue] = withingsSubsPrice
        }
        WithingsSubsPrice.putString(
            context.getString(R.string.withings_subscription_price),
            withingsSubsPrice)
        // commit writes synchronously and returns a Boolean, which is discarded here.
        WithingsSubsPrice.commit()
    }

    /**
     * The stored SKU is the sku1 argument, not a value read from the purchase; the token and order
     * id do come from the purchase.
     */
    private suspend fun writePurchaseTokenSave(
        PurchaseToken: SharedPreferences.Editor,
        purchase: Purchase,
        sku1: String,
        UnlimitedUsageUsageValue: Preferences.Key<Boolean>
    ){
        MainActivity.dataStore(context).edit {
            it[UnlimitedUsageUsageValue] = true
        }
        PurchaseToken.putString(
            context.getString(R.string.purchase_token),
            purchase.purchaseToken
        )
        PurchaseToken.putString(
            context.getString(R.string.purchase_sku),
            sku1
        )
        PurchaseToken.putString(
            context.getString(R.string.gms_order_id),
            purchase.orderId
        )
        PurchaseToken.putBoolean(
            context.getString(R.string.unlimited_usage),
            true
        )
        PurchaseToken.commit()
    }


    /**
     * Clears the license error and sets the subscription as present in both stores. The SKU is
     * purchase.skus[0], so an empty list throws IndexOutOfBoundsException after the DataStore edit
     * has already completed, leaving SharedPreferences uncommitted.
     */
    private suspend fun writeWithingsPurchaseSave(
        WithingsPurchase: SharedPreferences.Editor,
        purchase: Purchase,
        LicenseErrorValue: Preferences.Key<Boolean>,
        SubscriptionPresentValue: Preferences.Key<Boolean>
    ){
        MainActivity.dataStore(context).edit {
            it[LicenseErrorValue] = false
            it[SubscriptionPresentValue] = true
        }
        WithingsPurchase.putString(
            context.getString(R.string.withings_subscription_sku),
            purchase.skus[0]
        )
        WithingsPurchase.putBoolean(
            context.getString(R.string.withings_license_error),
            false
        )
        WithingsPurchase.putBoolean(
            context.getString(R.string.withings_subscription_present),
            true
        )
        WithingsPurchase.commit()
    }

    /**
     * Writes the same two flags as writeWithingsPurchaseSave, but without a SKU, so no Purchase is
     * needed.
     */
    private suspend fun writeWithingsLicense(
        WithingsLicense: SharedPreferences.Editor,
        LicenseValue: Preferences.Key<Boolean>,
        SubPresentValue: Preferences.Key<Boolean>
    ){
        MainActivity.dataStore(context).edit {
            it[LicenseValue] = false
            it[SubPresentValue] = true
        }
        WithingsLicense.putBoolean(
            context.getString(R.string.withings_license_error),
            false
        )
        WithingsLicense.putBoolean(
            context.getString(R.string.withings_subscription_present),
            true
        )
        WithingsLicense.commit()
    }

    /**
     * Writes the same fields as writePurchaseTokenSave, but takes token, SKU and order id as plain
     * strings.
     */
    private suspend fun writePurchaseSave(
        PurchaseToken: SharedPreferences.Editor,
        token: String,
        sku: String,
        orderId: String,
        UnlimitedUseValue: Preferences.Key<Boolean>
    ){
        MainActivity.dataStore(context).edit {
            it[UnlimitedUseValue] = true
        }
        PurchaseToken.putString(
            context.getString(R.string.purchase_token),
            token
        )
        PurchaseToken.putString(
            context.getString(R.string.purchase_sku),
            sku
        )
        PurchaseToken.putString(
            context.getString(R.string.gms_order_id),
            orderId
        )
        PurchaseToken.putBoolean(
            context.getString(R.string.unlimited_usage),
            true
        )
        PurchaseToken.commit()
    }

}
