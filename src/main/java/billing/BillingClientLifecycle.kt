/*
 * Connects to the Play Billing library, reads product prices and owned purchases, and mirrors the
 * resulting entitlement flags into two preference data stores and the default shared preferences.
 * One instance, obtained through getInstance, acts as lifecycle observer and as listener for every
 * billing callback. onCreate starts the client, onBillingSetupFinished requests product details
 * and, when a check is due, purchases, and each purchase reply feeds processPurchases.
 * processPurchases chains the subscription and one-time purchase queries through the checkSubs and
 * checkOtp flags, so the final entitlement decision runs only after both replies have arrived.
 * Owned purchases are then published on subsState and otpState, and a client started in the
 * background is closed again.
 */
package billing

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams

import java.text.DateFormat
import java.time.Instant
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nl.tornebex.healthsync.MainActivity
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.util.BuildFlavor
import nl.tornebex.healthsync.util.PartnerServiceClient
import nl.tornebex.healthsync.util.SurvonSync
import nl.tornebex.healthsync.util.Utilities

/**
 * Keeps the subscription state of the app in the data store and the shared preferences.
 */
class BillingClientLifecycle private constructor(
        private val context: Context,
        private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    ) : DefaultLifecycleObserver, PurchasesUpdatedListener,
    BillingClientStateListener,
    ProductDetailsResponseListener, PurchasesResponseListener {

    /**
     * Holds the process-wide instance and the product ids requested from the store.
     */
    companion object {
        /**
         * The instance keeps the Context passed to getInstance for as long as it lives, hence the
         * lint suppression; onDestroy clears it. Volatile makes the unlocked read in getInstance
         * see a fully published instance.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: BillingClientLifecycle? = null

        /**
         * Requested as subs product details by querySubProductDetails; its size is also the
         * expected count quoted in handleProductDetails's log text.
         */
        private val subscriptionSkus = listOf("health_sync_usage_fee_2", "health_sync_withings_subscription")
        /**
         * Requested as inapp product details by queryOtpDetails.
         */
        private val oneTimeSkus = listOf("sync_health_usage_one_time_purchase")

        /**
         * Double-checked locking: the unlocked read returns an existing instance without taking
         * the lock, and the second check inside the lock stops two threads that both saw null from
         * building two instances. Only the thread that enters the lock logs the start message.
         */
        fun getInstance(applicationContext: Context): BillingClientLifecycle =
                instance ?: synchronized(this) {
                    Utilities.log(applicationContext,"start BillingClientLifecycle")
                    instance ?: BillingClientLifecycle(applicationContext).also { instance = it }
                }

      }

    /**
     * Null until the first startBillingClient call, and replaced by a new client on every call;
     * every use goes through ?. so calls made before a start do nothing.
     */
    internal var billingClient: BillingClient? = null

    /**
     * Number of disconnects seen; retryConnection gets the incremented value, so the retry delay
     * grows by one second per disconnect and retries stop after the third.
     */
    private var retryCount = 0

    /**
     * Set once a subscription purchase query has been sent in the current round; together with
     * checkOtp it tells processPurchases whether both queries have answered. Volatile because
     * billing callbacks and coroutines on Dispatchers.Default both read and write it.
     */
    @Volatile
    private var checkSubs = false

    /**
     * Same role as checkSubs for the one-time (inapp) purchase query.
     */
    @Volatile
    private var checkOtp = false

    /**
     * True when startBillingClient was called with runningInBackground; the client is closed and
     * this is reset once a purchase round ends or setup finds that no check is due.
     */
    private var startedInBackground = false

    /**
     * Last non-empty purchase lists per category. processPurchases replaces a list only when the
     * new reply holds matching purchases, so the subs reply does not wipe what the inapp reply
     * found, and the other way round.
     */
    private var subPurchases: List<Purchase> = emptyList()
    private var usageFeePurchases: List<Purchase> = emptyList()
    private var withingsPurchases: List<Purchase> = emptyList()
    private var otpPurchases: List<Purchase> = emptyList()
    private var otpPendingPurchases: List<Purchase> = emptyList()

    /**
     * Mutable flows fed at the end of each processPurchases run; exposed read-only through
     * subsState and otpState.
     */
    private val subsFlow = MutableStateFlow<List<Purchase>>(emptyList())
    private val otpFlow = MutableStateFlow<List<Purchase>>(emptyList())

    /**
     * Emits the cached subscription purchases after each processing run.
     */
    val subsState: StateFlow<List<Purchase>> = subsFlow.asStateFlow()

    /**
     * Emits the cached owned one-time purchases after each processing run.
     */
    val otpState: StateFlow<List<Purchase>> = otpFlow.asStateFlow()

    /**
     * Filled with postValue from processProductDetails, which works from any thread, because
     * product detail replies need not arrive on the main thread.
     */
    val usageFeeDetails = MutableLiveData<ProductDetails>()

    val inAppDetails = MutableLiveData<ProductDetails>()

    val withingsDetails = MutableLiveData<ProductDetails>()

    /**
     * Read by updateSubscriptionState to decide the present and pending flags.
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
        // All three writes happen in one edit transaction, so readers of the data store never see
        // the off flag cleared without the on flag raised and the time stamped.
        MainActivity.dataStore(context).edit { preferences ->
            preferences[offKey] = false
            preferences[onKey] = true
            preferences[timeKey] = System.currentTimeMillis()
        }
    }

    /**
     * Sets one boolean key to true in MainActivity.dataStore, overwriting any earlier value.
     */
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
        // Same single-transaction write as switchFlags: off flag false, on flag true, and the
        // current epoch milliseconds under timeKey.
        MainActivity.dataStore(context).edit { preferences ->
            preferences[offKey] = false
            preferences[onKey] = true
            preferences[timeKey] = System.currentTimeMillis()
        }
    }

    /**
     * Sets the key to true in MainActivity.dataStore, just as enableFlag does.
     */
    suspend fun raiseFlag(key: Preferences.Key<Boolean>) {
        MainActivity.dataStore(context).edit { preferences ->
            preferences[key] = true
        }
    }

    /**
     * Writes value under key in MainActivity.dataStore, replacing any earlier value.
     */
    suspend fun storeString(key: Preferences.Key<String>, value: String) {
        MainActivity.dataStore(context).edit { preferences ->
            preferences[key] = value
        }
    }

    /**
     * Writes value under key in MainActivity.dataStore, replacing any earlier value.
     */
    suspend fun storeText(key: Preferences.Key<String>, value: String) {
        MainActivity.dataStore(context).edit { preferences ->
            preferences[key] = value
        }
    }

    /**
     * Writes value under key in MainActivity.dataStore, replacing any earlier value.
     */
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
        // Maps the two purchase sets onto present and pending: both empty gives false/false, only
        // originals gives true/false, only pending gives true/true. When both sets hold purchases
        // none of the branches matches and neither key is written.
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

        // Zero stands for a lastCheckKey that was never stored; the first branch below needs a
        // non-zero value, so a first run is not treated as a lost license.
        var lastCheck = 0L
        withContext(Dispatchers.IO) {
            // first() takes the current snapshot of the store and stops collecting.
            val preferences = MainActivity.dataStore(context).data.first()
            lastCheck = preferences[lastCheckKey] ?: 0L
        }

        val pending = pendingSubscriptionsPurchases.isNotEmpty()
        // No purchases, nothing pending and a check on record: the license error is raised in the
        // data store, and the Withings sku, present flag and error flag are mirrored in shared
        // preferences with a blocking commit, which is why this runs on Dispatchers.IO.
        if (originalSubscriptionsPurchases.isEmpty() && !pending && lastCheck != 0L) {
            withContext(Dispatchers.IO) {
                MainActivity.dataStore(context).edit { preferences ->
                    preferences[licenseErrorKey] = true
                    preferences[licenseValidKey] = false
                }
                editor.putString(context.getString(R.string.withings_subscription_sku), null)
                editor.putBoolean(context.getString(R.string.withings_subscription_present), false)
                editor.putBoolean(context.getString(R.string.withings_license_error), true)
                editor.commit()
            }
        } else if (pending) {
            // Pending purchases only raise the pending flag, in the data store and in shared
            // preferences; the license error flag keeps its value.
            withContext(Dispatchers.IO) {
                MainActivity.dataStore(context).edit { preferences ->
                    preferences[pendingKey] = pending
                    editor.putBoolean(context.getString(R.string.purchase_pending), true)
                    editor.commit()
                }
            }
        } else {
            // Otherwise, with purchases present or no check on record, the license error is
            // cleared.
            withContext(Dispatchers.IO) {
                MainActivity.dataStore(context).edit { preferences ->
                    preferences[licenseErrorKey] = false
                }
            }
        }
    }

    /**
     * Routes each product by type: inapp products fill inAppDetails and the purchase price, and
     * subs products are matched by id to usageFeeDetails or withingsDetails with their lowest
     * price. Each price goes to healthDataStore and is mirrored into shared preferences inside a
     * launched coroutine, so this method returns before the writes finish. Products of other types
     * or unknown ids are skipped.
     */
    private fun processProductDetails(productDetails: List<ProductDetails>) {
        Utilities.log(context,"found product details #" + productDetails.size)
        var i = 0
        while (i < productDetails.size) {
            val product: ProductDetails = productDetails[i]
            // A fresh editor per product; each launched coroutine commits only the editor of its
            // own product.
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            when (product.productType) {
                "inapp" -> {
                    inAppDetails.postValue(product)
                    // An inapp product without one-time offer details stores an empty price
                    // string.
                    val price = product.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
                    val priceKey = stringPreferencesKey(context.getString(R.string.purchase_price))
                    Utilities.log(context,"found inapp details with ${product.productId} - ${product.name} and price $price")
                    scope.launch {
                        MainActivity.healthDataStore(context).edit {
                            it[priceKey] = price
                        }
                        editor.putString(context.getString(R.string.purchase_price), price)
                        editor.commit()
                    }
                }
                "subs" -> {
                    // For subscriptions the cheapest pricing phase across all offers is shown; see
                    // getLowestPrice.
                    val price = getLowestPrice(product)
                    Utilities.log(context,"found sub details with ${product.productId} - ${product.name} and lowest price $price")
                    when (product.productId) {
                        "health_sync_usage_fee_2" -> {
                            usageFeeDetails.postValue(product)
                            val priceKey = stringPreferencesKey(context.getString(R.string.subscription_price))
                            scope.launch {
                                MainActivity.healthDataStore(context).edit {
                                    it[priceKey] = price
                                }
                                editor.putString(context.getString(R.string.subscription_price), price)
                                editor.commit()
                            }
                        }
                        "health_sync_withings_subscription" -> {
                            withingsDetails.postValue(product)
                            val priceKey = stringPreferencesKey(context.getString(R.string.withings_subscription_price))
                            scope.launch {
                                MainActivity.healthDataStore(context).edit {
                                    it[priceKey] = price
                                }
                                editor.putString(context.getString(R.string.withings_subscription_price), price)
                                editor.commit()
                            }
                        }
                        "sync_health_usage_fee" -> {
                            // This id is not in subscriptionSkus; if it is returned it is logged
                            // and otherwise ignored.
                            Utilities.log(context,"found sync_health_usage_fee with product details: ignore")
                        }
                    }
                }
            }
            i++
        }
    }

    /**
     * Scans every pricing phase of every offer and keeps the formatted price of the phase with the
     * smallest priceAmountMicros. Example: phases of 0 micros (a free trial) and 4,990,000 micros
     * give the trial's formatted price. Ties keep the phase seen first because the comparison is
     * strict. With a null or empty offer list the empty string is returned.
     */
    private fun getLowestPrice(productDetails: ProductDetails): String {
        var result = ""
        var price = Long.MAX_VALUE
        val offersList = productDetails.subscriptionOfferDetails
        if (offersList != null && offersList.isNotEmpty()) {
            for (offer in productDetails.subscriptionOfferDetails!!) {
                for (pricingPhase in offer.pricingPhases.pricingPhaseList) {
                    if (pricingPhase.priceAmountMicros < price) {
                        price = pricingPhase.priceAmountMicros
                        result = pricingPhase.formattedPrice
                    }
                }
            }
        }
        return result
    }

    /**
     * Turns each purchase into stored entitlement flags. Acknowledged purchases are judged by
     * order id: ids containing GPA grant the Withings license or unlimited usage, and other ids
     * grant only when the purchase is more than a year old. Unacknowledged purchases in PURCHASED
     * state are acknowledged first and then granted; any other state, such as PENDING, is only
     * counted. The three counters feed the summary log at the end.
     */
    private suspend fun acknowledgePurchases(purchases: List<Purchase>) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        var acked = 0
        var almostAcked = 0
        var unAcked = 0
        for (purchase in purchases) {
            when (purchase.isAcknowledged) {
                true -> {
                    ++acked
                    Utilities.log(context,"ack p: " + purchase.orderId)
                    val token = purchase.purchaseToken
                    val orderId = purchase.orderId
                    val time = purchase.purchaseTime
                    // Only the first product id is used below; further ids of a multi-product
                    // purchase only show up in this log line.
                    if (purchase.products.size > 1) {
                        Utilities.log(context,"multiple products: " + purchase.products.size)
                    }
                    val productId = purchase.products[0]

                    // A null orderId gives null here, which is not true, so such purchases take
                    // the else branch.
                    if (orderId?.contains("GPA") == true) {
                        Utilities.log(context,"purch ok: " + orderId)

                        // The Withings subscription clears the license error, sets present and
                        // stamps the time in healthDataStore, then mirrors the error and present
                        // flags into shared preferences.
                        if (null != productId && productId == "health_sync_withings_subscription") {
                            Utilities.log(context,"purch W ")

                            val lastSuscriptionPresent = context.getString(R.string.withings_license_error)
                            val licenseErrorKey = booleanPreferencesKey(lastSuscriptionPresent)
                            val subscriptionPresent = context.getString(R.string.withings_subscription_present)
                            val subscriptionPresentKey = booleanPreferencesKey(subscriptionPresent)
                            val lastTimePresentKey = longPreferencesKey(context.getString(R.string.withings_license_last_time_present_key))

                            scope.launch {
                                MainActivity.healthDataStore(context).edit {
                                    it[licenseErrorKey] = false
                                    it[subscriptionPresentKey] = true
                                    it[lastTimePresentKey] = System.currentTimeMillis()
                                }
                                editor.putBoolean(context.getString(R.string.withings_license_error),false)
                                editor.putBoolean(context.getString(R.string.withings_subscription_present),true)
                                editor.commit()
                            }

                        } else {
                            // Every other GPA order grants unlimited usage and stores its token,
                            // sku and order id in shared preferences.
                            val unlimitedUsageKey = booleanPreferencesKey(context.getString(R.string.unlimited_usage))
                            scope.launch {
                                MainActivity.healthDataStore(context).edit {
                                    it[unlimitedUsageKey] = true
                                }
                                editor.putString(context.getString(R.string.purchase_token),token)
                                editor.putString(context.getString(R.string.purchase_sku),productId)
                                editor.putString(context.getString(R.string.gms_order_id),orderId)
                                editor.putBoolean(context.getString(R.string.unlimited_usage),true)
                                editor.commit()
                            }

                            val iapReceivedKey = context.getString(R.string.iap_received_by_server)
                            // The purchase is reported through Utilities.logPurchase only while
                            // iap_received_by_server is false, so the report repeats on each run
                            // until that flag is set.
                            val iapReceived = prefs.getBoolean(iapReceivedKey,false)

                            if (!iapReceived && productId != null) {
                                Utilities.logPurchase(context, productId, orderId, token)
                            }
                        }
                    } else {
                        Utilities.log(context,"purch strange: " + orderId + " at time utc: " + Instant.ofEpochMilli(time))
                        // New money voucher?
                        val now = System.currentTimeMillis()
                        // One year is 365 × 24 × 3600 × 1000 = 31,536,000,000 ms. A purchase made
                        // before now minus that span is granted: one made 400 days ago passes, one
                        // made 200 days ago is only logged above. The order id is stored with a
                        // voucher prefix, and only shared preferences are written here, not
                        // healthDataStore.
                        val thresholdYears = 365L*24L*3600L*1000L // 1 year
                        val diff = now - thresholdYears
                        if (time < diff) {
                            editor.putString(context.getString(R.string.purchase_token),token)
                            editor.putString(context.getString(R.string.purchase_sku),productId)
                            val purchaseOrderId = "GPA - voucher?: $orderId"
                            editor.putString(context.getString(R.string.gms_order_id),purchaseOrderId)
                            editor.putBoolean(context.getString(R.string.unlimited_usage),true)
                            editor.commit()
                        }
                    }

                }
                else -> {
                    // Only fully purchased items are acknowledged. acknowledgePurchase suspends,
                    // so the loop waits for it before storing the grant.
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        val token = purchase.purchaseToken
                        acknowledgePurchase(token)
                        ++almostAcked
                        Utilities.log(context,"almost ack p: " + purchase.orderId)
                        if (purchase.products.size > 1) {
                            Utilities.log(context,"error: multiple products")
                        }
                        val productId = purchase.products[0]
                        if (null != productId && productId == "health_sync_withings_subscription") {
                            Utilities.log(context,"ack purch W")
                            val licenseErrorKey = booleanPreferencesKey(context.getString(R.string.withings_license_error))
                            val subscriptionPresentKey = booleanPreferencesKey(context.getString(R.string.withings_subscription_present))
                            val lastTimePresentKey = longPreferencesKey(context.getString(R.string.withings_license_last_time_present_key))
                            scope.launch {
                                MainActivity.healthDataStore(context).edit {
                                    it[licenseErrorKey] = false
                                    it[subscriptionPresentKey] = true
                                    it[lastTimePresentKey] = System.currentTimeMillis()
                                }
                                // Unlike the acknowledged Withings branch, this path also stores
                                // the Withings sku.
                                editor.putString(context.getString(R.string.withings_subscription_sku), purchase.products[0])
                                editor.putBoolean(context.getString(R.string.withings_license_error),false)
                                editor.putBoolean(context.getString(R.string.withings_subscription_present),true)
                                editor.commit()
                            }
                        } else {
                            // Non-Withings purchases are reported without checking
                            // iap_received_by_server, granted unlimited usage, and the sync
                            // settings switched off at the end of the free trial are restored.
                            Utilities.logPurchase(context, productId, purchase.orderId, purchase.purchaseToken)
                            val unlimitedUsageKey = booleanPreferencesKey(context.getString(R.string.unlimited_usage))
                            scope.launch {
                                MainActivity.healthDataStore(context).edit {
                                    it[unlimitedUsageKey] = true
                                }
                                editor.putString(context.getString(R.string.purchase_token),purchase.purchaseToken)
                                editor.putString(context.getString(R.string.purchase_sku),productId)
                                editor.putString(context.getString(R.string.gms_order_id),purchase.orderId)
                                editor.putBoolean(context.getString(R.string.unlimited_usage),true)
                                editor.commit()
                            }
                            restoreSyncSettings(context)
                        }
                    } else {
                        // PENDING and other states are neither acknowledged nor granted.
                        ++unAcked
                        Utilities.log(context,"not ack p: " + purchase.orderId)
                    }

                }
            }
        }
        Utilities.log(context,"log ack status: acked = $acked  almost acked = $almostAcked unacked = $unAcked")
    }

    /**
     * Logs each product id received and hands the list on; an empty list still reaches
     * processProductDetails, which then only logs a count of zero. expectedSize is used for the
     * log text alone.
     */
    private fun handleProductDetails(productDetails: List<ProductDetails>) {
        val expectedSize = subscriptionSkus.size
        if (productDetails.isEmpty()) {
            Utilities.log(context,"processProductDetails: " +
                "Expected $expectedSize, Found null ProductDetails. " +
                        "Check to see if the products you requested are correctly published " +
                        "in the Google Play Console.")
            processProductDetails(emptyList())
        } else {
            for (product in productDetails) {
                Utilities.log(context,"billing product: " + product.productId)
            }
            processProductDetails(productDetails)
        }
    }

    /**
     * Call acknowledge on purchases to avoid user from being refunded.
     *
     * @param purchases list of purchases to check and process.
     *
     */
    private fun processPurchases(purchases: List<Purchase>?,
                                 stopAtEndIfInBackground: Boolean = false) {
        Utilities.log(context,"process purchases: " + purchases?.size + " purchase(s) with stop at end if background: "+stopAtEndIfInBackground)
        // A null list, as passed from onPurchasesUpdated, does nothing beyond the log line above.
        if (purchases != null) {
            // All work runs in a coroutine on the class scope, so callers return at once and the
            // flows update later.
            scope.launch {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                val sharedPrefs = Utilities.sharedPreferences(context)
                val editor = prefs.edit()
                // subs matches both usage-fee ids and the Withings id, so a Withings purchase also
                // counts as a subscription; usageFees and withings are subsets of subs.
                val subs = purchases.filter { purch ->
                    purch.products.any {
                        it in listOf("sync_health_usage_fee","health_sync_usage_fee_2","health_sync_withings_subscription")
                    }
                }
                val withings = purchases.filter { purch ->
                    purch.products.any {
                        it in listOf("health_sync_withings_subscription")
                    }
                }
                val usageFees = purchases.filter { purch ->
                    purch.products.any {
                        it in listOf("sync_health_usage_fee","health_sync_usage_fee_2")
                    }
                }
                if (usageFees.isNotEmpty()) {
                    usageFeePurchases = usageFees
                }
                if (subs.isNotEmpty()) {
                    subPurchases = subs
                }
                if (withings.isNotEmpty()) {
                    withingsPurchases = withings
                }
                // One-time purchases are split by state: owned ones feed the entitlement, pending
                // ones only drive the purchase_pending flag further down.
                val otpOwned = purchases.filter { purch ->
                    purch.products.contains("sync_health_usage_one_time_purchase") &&
                    purch.purchaseState == Purchase.PurchaseState.PURCHASED
                }
                if (otpOwned.isNotEmpty()) {
                    otpPurchases = otpOwned
                }
                val otpPending = purchases.filter { purch ->
                    purch.products.contains("sync_health_usage_one_time_purchase") &&
                    purch.purchaseState == Purchase.PurchaseState.PENDING
                }
                if (otpPending.isNotEmpty()) {
                    otpPendingPurchases = otpPending
                }
                // Chains the two purchase queries. From setup, queryAllValidPurchases sets
                // checkSubs and queries subs; that reply arrives with checkOtp false, so checkOtp
                // is set and the inapp query sent; the inapp reply finds both flags set and takes
                // the else branch. Starting from onPurchasesUpdated with both flags false, the
                // inapp query goes first and the subs query second. Each reply comes back here
                // through onQueryPurchasesResponse.
                if (!checkOtp || !checkSubs) {
                    if (!checkOtp) {
                        checkOtp = true
                        queryOneTimeProductPurchases()
                    } else if (!checkSubs) {
                        checkSubs = true
                        querySubscriptionPurchases()
                    }
                } else {
                    // Runs once per round, after both replies. An HMS build with no Play one-time
                    // or usage-fee purchase drops the stored Play order id and skips the rest.
                    if (BuildFlavor.isHMS && otpPurchases.isEmpty() && usageFeePurchases.isEmpty()) {
                        Utilities.log(context, "hms - no need to process empty gms")
                        val orderId = context.getString(R.string.gms_order_id)
                        editor.putString(orderId, null)
                        editor.commit()
                    } else if (sharedPrefs.getBoolean(context.getString(R.string.moveme_check), false) &&
                        PartnerServiceClient.isPartnerSyncEnabled(context)) {
                        // With the partner check flag set and partner sync in use, Play purchases
                        // do not decide entitlement.
                        Utilities.log(context, "mm - no need to process gms")
                    } else if (sharedPrefs.getBoolean(context.getString(R.string.survon_check), false) &&
                        SurvonSync.isAnySyncDirectionSurvon(context)) {
                        // Same skip when the Survon check flag is set and a sync direction uses
                        // Survon.
                        Utilities.log(context, "survon - no need to process gms")
                    } else {
                        // Records whether any usage fee and any subscription purchase exist; edit
                        // suspends, so the write completes before the checks below run.
                        val unlimitedKey = booleanPreferencesKey(context.getString(R.string.gms_unlimited_usage))
                        val subKey = booleanPreferencesKey(context.getString(R.string.gms_subscription))
                        MainActivity.healthDataStore(context).edit {
                            it[unlimitedKey] = usageFeePurchases.isNotEmpty()
                            it[subKey] = subPurchases.isNotEmpty()
                        }
                        // With neither a one-time purchase nor a usage fee, unlimited usage is
                        // cleared in shared preferences.
                        if (otpPurchases.isEmpty() && usageFeePurchases.isEmpty()) {
                            editor.putBoolean(context.getString(R.string.unlimited_usage),false)
                            editor.commit()
                        }

                        // The Withings license flags are only reconsidered when no purchase
                        // carries the Withings subscription.
                        if (withingsPurchases.isEmpty()) {
                            val lastTimePresentKey = longPreferencesKey(context.getString(R.string.withings_license_last_time_present_key))
                            var lastTime = 0L
                            val timeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)
                            scope.launch {
                                lastTime = MainActivity.healthDataStore(context).data.first()[lastTimePresentKey] ?: 0L
                            }
                            Utilities.log(context,"W sub is empty, last time present: " + timeFormat.format(lastTime))
                            if (lastTime >= Utilities.ignoreWindowMillis()) {
                                Utilities.log(context, "ignore missing W sub, last time present: " + timeFormat.format(lastTime))
                            } else {
                                val lastNoSubKey = booleanPreferencesKey(context.getString(R.string.withings_license_error))
                                val subPresentKey = booleanPreferencesKey(context.getString(R.string.withings_subscription_present))
                                scope.launch {
                                    MainActivity.healthDataStore(context).edit {
                                        it[lastNoSubKey] = true
                                        it[subPresentKey] = false
                                    }
                                    editor.putBoolean(context.getString(R.string.withings_license_error),true)
                                    editor.putBoolean(context.getString(R.string.withings_subscription_present),false)
                                    editor.commit()
                                }
                            }
                        }

                        // Subscriptions and owned one-time purchases are acknowledged and granted;
                        // pending ones are left out.
                        val purchaseList = ArrayList<Purchase>()
                        purchaseList.addAll(subPurchases)
                        purchaseList.addAll(otpPurchases)

                        acknowledgePurchases(purchaseList)

                        // isHmsPurchase needs both the is_hms_purchase flag and the stored sku
                        // being the HMS one-time product id.
                        val purchaseSku = prefs.getString(context.getString(R.string.purchase_sku), null)
                        val isHmsPurchase = prefs.getBoolean(context.getString(R.string.is_hms_purchase), false) &&
                                "health_sync_one_time_purchase" == purchaseSku
                        val purchaseOrderId = prefs.getString(context.getString(R.string.purchase_order_id), null)
                        // The order ids fall back in a chain: gms_order_id defaults to
                        // subscription_order_id, which defaults to purchase_order_id, so
                        // gmsOrderId is null only when all three are missing.
                        val subscriptionOrderId = prefs.getString(context.getString(R.string.subscription_order_id), purchaseOrderId)
                        val gmsOrderId = prefs.getString(context.getString(R.string.gms_order_id), subscriptionOrderId)
                        // Whole days since Utilities.startTime: 8 days 23 hours gives 8 and is not
                        // logged, 9 days gives 9 and is.
                        val daysSinceStart = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - Utilities.startTime(context))
                        if (otpPurchases.isEmpty() && subPurchases.isEmpty() && daysSinceStart > 8L) {
                            Utilities.logImportant(context, "pur sku: " + purchaseSku + "  hms pur: " + isHmsPurchase +
                                    "  pID: " + purchaseOrderId + "  s orp: " + subscriptionOrderId + " gpa: " + gmsOrderId)
                        }
                        // Final decision, reached only when no Play one-time or usage-fee purchase
                        // exists. With no stored order id of any kind, no HMS purchase and none of
                        // the private, partner or Survon check flags set, unlimited usage is
                        // revoked with an asynchronous apply.
                        if (!isHmsPurchase && otpPurchases.isEmpty() && usageFeePurchases.isEmpty() && gmsOrderId == null &&
                            !prefs.getBoolean(context.getString(R.string.private_p_check), false) &&
                            !sharedPrefs.getBoolean(context.getString(R.string.moveme_check), false) &&
                            !sharedPrefs.getBoolean(context.getString(R.string.survon_check), false)) {
                            Utilities.logImportant(context, "not unlimited anymore")
                            editor.putBoolean(context.getString(R.string.unlimited_usage), false)
                            editor.apply()
                        } else if (isHmsPurchase && otpPurchases.isEmpty() && usageFeePurchases.isEmpty() &&
                            (gmsOrderId == null || !gmsOrderId.contains("GPA")) &&
                            (purchaseOrderId?.length ?: 0) > 10 &&
                            !prefs.getBoolean(context.getString(R.string.private_p_check), false) &&
                            !sharedPrefs.getBoolean(context.getString(R.string.moveme_check), false) &&
                            !sharedPrefs.getBoolean(context.getString(R.string.survon_check), false)) {
                            // An HMS purchase without a GPA order id and with a stored purchase
                            // order id longer than 10 characters keeps unlimited usage; a null id
                            // counts as length 0 and fails the test, an 11-character id passes.
                            Utilities.log(context, "assume hms")
                            editor.putBoolean(context.getString(R.string.unlimited_usage), true)
                            editor.apply()
                        } else if (otpPurchases.isEmpty() && usageFeePurchases.isEmpty() &&
                            !sharedPrefs.getBoolean(context.getString(R.string.moveme_check), false) &&
                            !sharedPrefs.getBoolean(context.getString(R.string.survon_check), false) &&
                            gmsOrderId != null && gmsOrderId.contains("GPA")) {
                            // A GPA order id without a matching Play purchase changes nothing;
                            // only the last order check time, stored sku and ids are logged.
                            val lastCheck = prefs.getLong(context.getString(R.string.last_time_order_checked), 0L)
                            val dateTimeFormat = DateFormat.getDateTimeInstance()
                            Utilities.log(context, "order check with last check: " + dateTimeFormat.format(lastCheck))
                            val storedSku = prefs.getString(context.getString(R.string.purchase_sku), null)
                            Utilities.log(context, "undetermined order info: " + gmsOrderId + " with psKU: " + storedSku +
                                    " and pID: " + purchaseOrderId)
                        }
                    }

                    // Resets the round so the next processPurchases call starts a fresh subs and
                    // inapp pair.
                    checkOtp = false
                    checkSubs = false
                }

                // GMS builds mirror the pending state of the first cached pending one-time
                // purchase; otpPendingPurchases holds the last non-empty pending list seen.
                val pendingKey = booleanPreferencesKey(context.getString(R.string.purchase_pending))
                if (BuildFlavor.isGMS && otpPendingPurchases.isNotEmpty()) {
                    val purchase = otpPendingPurchases[0]
                    val pending = purchase.purchaseState == Purchase.PurchaseState.PENDING
                    Utilities.log(context, "otp pending: " + pending + " order id: " + purchase.orderId)
                    scope.launch {
                        MainActivity.healthDataStore(context).edit {
                            it[pendingKey] = pending
                        }
                        editor.putBoolean(context.getString(R.string.purchase_pending), pending)
                        editor.commit()
                    }
                } else if (BuildFlavor.isGMS) {
                    scope.launch {
                        MainActivity.healthDataStore(context).edit {
                            it[pendingKey] = false
                        }
                        editor.putBoolean(context.getString(R.string.purchase_pending), false)
                        editor.commit()
                    }
                }
                Utilities.log(context, "emit purchases: otp #" + otpPurchases.size + " sub #" + subPurchases.size +
                        " pending #" + otpPendingPurchases.size)
                // The cached lists are emitted, not this reply's lists, so subscribers see the
                // latest non-empty list of each category.
                otpFlow.emit(otpPurchases)
                subsFlow.emit(subPurchases)

                // The reply to the second query of a round arrives with stopAtEndIfInBackground
                // true, so a background start closes the client after that reply.
                if (startedInBackground && stopAtEndIfInBackground) {
                    Utilities.log(context, "bcl started in background && stop at end")
                    startedInBackground = false
                    stopBillingClient()
                }
            }
            return
        }

        val endbackgroundAction = {
            if (startedInBackground && stopAtEndIfInBackground) {
                Utilities.log(context,"bcl started in background && stop at end escape route")
                startedInBackground = false
                stopBillingClient()
            }
        }
    }

    /**
     * Query Google Play Billing for existing subscription purchases and process them.
     */
    private fun queryAllValidPurchases() {
            // A client that exists but is not ready skips the round. With no client at all,
            // isReady gives null, not false, so the code goes on and the query below does nothing.
            if (billingClient?.isReady == false) {
                Utilities.log(context,"query all valid purchases: BillingClient is not ready, skip for now")
                return
            }

        // Marks the subscription query as sent, so its reply makes processPurchases send the inapp
        // query next.
        checkSubs = true

        querySubscriptionPurchases()
    }

    /**
     * Requests details of the one-time products; the reply goes to onProductDetailsResponse, which
     * also receives the subscription reply, and each reply is handled on its own by product type.
     */
    private fun queryOtpDetails() {
        Utilities.log(context,"query otp details")
        val productQueryBuilder = QueryProductDetailsParams.newBuilder()
        val products = oneTimeSkus.map { sku ->
            QueryProductDetailsParams.Product.newBuilder().setProductId(sku)
                .setProductType("inapp").build()
        }

        productQueryBuilder.setProductList(products)
        billingClient?.queryProductDetailsAsync(productQueryBuilder.build(),this)
    }

    /**
     * Builds one subs product entry per id in subscriptionSkus, two with the current list; the
     * reply also goes to onProductDetailsResponse.
     */
    private fun querySubProductDetails() {
        Utilities.log(context,"query sub prod details")
        val productQueryBuilder = QueryProductDetailsParams.newBuilder()
        val products = mutableListOf<QueryProductDetailsParams.Product>()
        subscriptionSkus.forEach { sku ->
           products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku)
               .setProductType("subs").build())
        }
        Utilities.log(context,"sub prod list #" + products.size)
        productQueryBuilder.setProductList(products)
        billingClient?.queryProductDetailsAsync(productQueryBuilder.build(),this)
    }

    /**
     * Undoes the end-of-trial switch-off: when sync_options_disabled_end_of_free_trial is set,
     * each of the twelve backup flags is copied back into its live sync key, a missing backup
     * counting as false, and the marker is cleared so the restore happens once. apply() writes
     * asynchronously.
     */
    private fun restoreSyncSettings(context:Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this.context)
        val editor = prefs.edit()

        val restore = prefs.getBoolean(context.getString(R.string.sync_options_disabled_end_of_free_trial), false)

        if (restore) {
            Utilities.log(context,"restore backup of sync settings")

            val syncHr = prefs.getBoolean(context.getString(R.string.sync_hr_backup), false)
            val syncBp = prefs.getBoolean(context.getString(R.string.sync_blood_pressure_backup), false)
            val syncBs = prefs.getBoolean(context.getString(R.string.sync_blood_sugar_backup), false)
            val syncBo = prefs.getBoolean(context.getString(R.string.sync_oxygen_saturation_backup), false)
            val syncRess = prefs.getBoolean(context.getString(R.string.sync_respiration_backup), false)
            val syncWg = prefs.getBoolean(context.getString(R.string.sync_weight_backup), false)
            val syncWt = prefs.getBoolean(context.getString(R.string.sync_water_backup), false)
            val syncBf = prefs.getBoolean(context.getString(R.string.sync_body_fat_backup), false)
            val syncNn = prefs.getBoolean(context.getString(R.string.sync_nutrition_backup), false)
            val syncSl = prefs.getBoolean(context.getString(R.string.sync_sleep_backup), false)
            val syncEx = prefs.getBoolean(context.getString(R.string.sync_exercise_backup), false)
            val syncPs = prefs.getBoolean(context.getString(R.string.sync_steps_phone_backup), false)

            editor.putBoolean(context.getString(R.string.sync_hr), syncHr)
            editor.putBoolean(context.getString(R.string.sync_blood_pressure), syncBp)
            editor.putBoolean(context.getString(R.string.sync_blood_sugar), syncBs)
            editor.putBoolean(context.getString(R.string.sync_oxygen_saturation), syncBo)
            editor.putBoolean(context.getString(R.string.sync_respiration), syncRess)
            editor.putBoolean(context.getString(R.string.sync_weight), syncWg)
            editor.putBoolean(context.getString(R.string.sync_water), syncWt)
            editor.putBoolean(context.getString(R.string.sync_body_fat), syncBf)
            editor.putBoolean(context.getString(R.string.sync_nutrition), syncNn)
            editor.putBoolean(context.getString(R.string.sync_sleep), syncSl)
            editor.putBoolean(context.getString(R.string.sync_exercise), syncEx)
            editor.putBoolean(context.getString(R.string.sync_steps_phone), syncPs)

            editor.putBoolean(context.getString(R.string.sync_options_disabled_end_of_free_trial), false)
            editor.apply()
        }

    }

    private fun retryConnection(number: Int) {
        Utilities.log(context,"billing client retry " + number)

        // Retries 1, 2 and 3 wait 1000, 2000 and 3000 ms; a fourth disconnect passes 4 and only
        // logs. Each retry calls startBillingClient(false), which builds a new client and clears
        // startedInBackground.
        if (number <= 3) {
            // retry after 1, 2, or 3 seconds delay
            scope.launch {
                delay((1000 * number).toLong())
                startBillingClient(false)
            }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        Utilities.log(context, "bcl on create")
        // Builds of neither the Play nor the HMS flavor never start billing.
        if (!BuildFlavor.isGMS && !BuildFlavor.isHMS) {
            return
        }
        startBillingClient()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        Utilities.log(context, "bcl on destroy")
        // Clearing the singleton lets the next getInstance build a fresh instance with a new
        // client.
        stopBillingClient()
        instance = null
    }

    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>) {
        Utilities.log(context,"on query purchases response, purch list #" + purchases.size + " checkSubs: "+checkSubs+" checkOTP: "+checkOtp)
        // endState is read before processPurchases runs, so it is true only for the reply to the
        // second query of a round, when both flags are already set.
        val endState = checkSubs && checkOtp
        processPurchases(purchases, endState)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()

        // last_time_unlimit_check throttles purchase checks for users who already have unlimited
        // usage.
        val lastTimeKey = context.getString(R.string.last_time_unlimit_check)
        val lastTimeCheck = prefs.getLong(lastTimeKey,0)
        val unlimitedKey = context.getString(R.string.unlimited_usage)
        val unlimited = prefs.getBoolean(unlimitedKey,false)

        Utilities.log(context,"onBillingSetupFinished: $responseCode $debugMessage unlim: $unlimited last unlim check utc: "+Instant.ofEpochMilli(lastTimeCheck))
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Prices are fetched only on GMS builds; the purchase check below runs for any flavor
            // that reaches setup.
            if (BuildFlavor.isGMS) {
                querySubProductDetails()
                queryOtpDetails()
            }
            // 12 × 3600 × 1000 = 43,200,000 ms. Purchases are checked when unlimited usage is off
            // or the last check is older than 12 h: unlimited with a check 13 h ago re-queries,
            // one 2 h ago does not. The check time is stamped before the replies arrive.
            val weekHalfSeconds = 12L*3600L*1000L // half day
            val weekHalfAgo = System.currentTimeMillis()-weekHalfSeconds
            if (!unlimited || lastTimeCheck < weekHalfAgo) {
                queryAllValidPurchases()
                editor.putLong(lastTimeKey,System.currentTimeMillis())
                editor.commit()
            } else {
                // No check due: a background start closes the client now, since no purchase round
                // will do it later.
                if (startedInBackground) {
                    Utilities.log(context,"billing check started in background, stop")
                    startedInBackground = false
                    stopBillingClient()
                }
            }

        }
    }

    override fun onBillingServiceDisconnected() {
        Utilities.log(context,"onBillingServiceDisconnected" + ", retry: " + retryCount + "++")
        // Pre-increment, so the first disconnect passes 1.
        retryConnection(++retryCount)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Utilities.log(context,"onPurchasesUpdated: $responseCode $debugMessage")
        when (responseCode) {
            // Only OK results are processed; the other listed codes are logged and codes not
            // listed here are ignored.
            BillingClient.BillingResponseCode.OK -> {

            if (null == purchases) {
                Utilities.log(context,"onPurchasesUpdated: null purchase list")
                processPurchases(null) // not in background
            } else {

                processPurchases(purchases) // not in background
            }}
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Utilities.log(context,"onPurchasesUpdated: User canceled the purchase")}
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Utilities.log(context,"onPurchasesUpdated: The user already owns this item")
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                Utilities.log(context,"onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The product ID must match and the APK you " +
                        "are using must be signed with release keys."
                )
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Utilities.log(context,"onPurchasesUpdated: Billing unavailable")
            }
            BillingClient.BillingResponseCode.NETWORK_ERROR -> {
                Utilities.log(context,"onPurchasesUpdated: network error")
            }
        }
    }

    /**
     * Queries owned inapp purchases; the reply reaches onQueryPurchasesResponse and so
     * processPurchases. A client that is not ready skips the query, and a null client makes the
     * call a no-op.
     */
    fun queryOneTimeProductPurchases() {
        if (billingClient?.isReady == false) {
            Utilities.log(context,"queryOneTimeProductPurchases: BillingClient is not ready: skip for now")
            return
        }

        billingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(), this)
    }

    override fun onProductDetailsResponse(billingResult: BillingResult, productDetailsQueryResult: QueryProductDetailsResult) {
        Utilities.log(context,"onProductDetailsResponse: " + billingResult.responseCode)
        // Non-OK replies are only logged, split by isTerminalError; no retry is made.
        val billingResponse = BillingResponse(billingResult.responseCode)
        val debugMessage = billingResult.debugMessage
        if (billingResponse.isOk) {
            val productDetails = productDetailsQueryResult.productDetailsList
            handleProductDetails(productDetails)
        } else if (billingResponse.isTerminalError) {
            Utilities.log(context, "onProductDetailsResponse - Unexpected error: ${billingResponse.code} $debugMessage")
        } else {
            Utilities.log(context, "onProductDetailsResponse: ${billingResponse.code} $debugMessage")
        }
    }

    /**
     * Same as queryOneTimeProductPurchases, for subscription purchases.
     */
    fun querySubscriptionPurchases() {
        if (billingClient?.isReady == false) {
            Utilities.log(context,"querySubscriptionPurchases: BillingClient is not ready: skip for now")
            return
        }

        billingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS).build(),
            this)
    }

    /**
     * Each call builds a new client with this as purchases-updated listener; enabling pending
     * purchases for one-time products is what lets PENDING inapp purchases reach processPurchases.
     */
    fun startBillingClient(runningInBackground: Boolean = false) {
        Utilities.log(context,"start bcl, with background run: "+runningInBackground)
        // Set before connecting, so onBillingSetupFinished and the purchase round know whether to
        // close the client when done.
        startedInBackground = runningInBackground

        billingClient =
            BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
                ).build()

        // A newly built client is not ready, so the connection is started and the result reported
        // to onBillingSetupFinished, or onBillingServiceDisconnected on loss.
        if (billingClient?.isReady == false) {
            Utilities.log(context,"bc start con")
            billingClient?.startConnection(this)
        }

    }


    /**
     * Ends the connection only when ready; the client object stays in billingClient, and a later
     * start builds a new one.
     */
    fun stopBillingClient() {
        Utilities.log(context,"stop bcl manually")
        if (billingClient?.isReady == true) {
            Utilities.log(context, "bcl -- closing connection")
            billingClient?.endConnection()
        }
    }

    /**
     * Makes up to three acknowledge attempts and branches on the BillingResponse predicates: isOk
     * or canFailGracefully returns true, a nonrecoverable or terminal result returns false, a
     * recoverable one waits and tries again, and running out of attempts returns false.
     */
    suspend fun acknowledgePurchase(purchaseToken: String): Boolean {
        val numberOfTry = 3
        val params = AcknowledgePurchaseParams
            .newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        for (tryCount in 1..numberOfTry) {
            // 500 until the acknowledge callback reports a result
            var handleTimeout = BillingResponse(500)
            var ackPurchaseResult: BillingResult? = null
            billingClient?.acknowledgePurchase(params) { result ->
                handleTimeout = BillingResponse(result.responseCode)
                ackPurchaseResult = result
            }
            if (handleTimeout.isOk) {
                return true
            }
            if (handleTimeout.canFailGracefully) {
                return true
            }
            if (handleTimeout.isRecoverableError) {
                // Backoff of 2^tryCount × 500 ms: 1000, 2000 and 4000 ms for attempts 1, 2 and 3.
                val waitTime = 2.0.pow(tryCount).toLong() * 500L

                delay(waitTime)
                if (tryCount < 3) {
                    Utilities.log(context,"Retrying($tryCount) to acknowledge for token $purchaseToken"
                        + " - code: ${ackPurchaseResult!!.responseCode},"
                        + " message: ${ackPurchaseResult!!.debugMessage}")
                }
            } else if (handleTimeout.isNonrecoverableError ||
                handleTimeout.isTerminalError) {
                Utilities.log(context,"Failed to acknowledge for token $purchaseToken"
                    + " - code: ${ackPurchaseResult!!.responseCode},"
                    + " message: ${ackPurchaseResult!!.debugMessage}")
                    return false
            }
        }

        return false
    }

    /**
     * Launching the billing flow.
     *
     * @param activity the activity to use.
     * @param params the billing flow parameters for this purchase.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        // Not being ready is only logged; the flow is still launched.
        if (billingClient?.isReady == false) {
            Utilities.log(context,"launchBillingFlow: BillingClient is not ready")
        }

        val p = billingClient?.launchBillingFlow(activity, params)
        // The library's response code is returned, or 0 when there is no client.
        val billingResponseCode = p?.responseCode ?: 0
        val billingResponseDebugMessage = p?.debugMessage

        return billingResponseCode
    }
}
