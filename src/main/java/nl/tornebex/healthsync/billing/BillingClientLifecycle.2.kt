/*
 * Tracks Google Play Billing purchases for the app and turns them into stored license flags. A
 * process-wide singleton connects a BillingClient, queries one-time products and then
 * subscriptions, and sends each result, as well as live purchase updates, through processPurchases
 * on the main coroutine scope. The checkOtp and checkSubs flags make a round query both product
 * types before any preference is rewritten. Only then are DataStore and shared preferences
 * updated, unacknowledged purchases acknowledged and the lists emitted to the two StateFlows. A
 * background run ends by closing the connection once the subscription query has been processed.
 */
package nl.tornebex.healthsync.billing

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.preference.PreferenceManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import java.text.DateFormat
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.MainActivity
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.util.HmsAvailability
import nl.tornebex.healthsync.util.MoveMeHelper
import nl.tornebex.healthsync.util.Utilities

/**
 * Implements both listeners itself, so one object receives purchase updates and connection state;
 * the constructor is private, so instances come only from getInstance.
 */
class BillingClientLifecycle private constructor(
    private val context: Context
) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Null before startBillingClient and after stopBillingClient; every use goes through a safe
     * call, so queries, retries and acknowledgements made while it is null do nothing.
     */
    private var billingClient: BillingClient? = null

    /**
     * MainScope runs the launched coroutines on the main dispatcher, so the purchase lists and
     * round flags are updated from that thread once processing starts.
     */
    private val scope = MainScope()

    /**
     * Hold the last emitted one-time product purchases and the combined usage fee and Withings
     * purchases; a StateFlow drops an emission equal to its current value.
     */
    val inAppDetailsState = MutableStateFlow<List<Purchase>>(emptyList())
    val subsDetailsState = MutableStateFlow<List<Purchase>>(emptyList())

    // purchased one-time products
    private var inAppProducts = listOf<Purchase>()
    // usage fee purchases
    private var inAppPurchases = listOf<Purchase>()
    // all usage fee and Withings purchases
    private var subsPurchases = listOf<Purchase>()
    // Withings subscription purchases
    private var subsProducts = listOf<Purchase>()
    // pending one-time purchases
    private var productDetailsCache = listOf<Purchase>()

    /**
     * When true, the connection is closed after the subscription pass, the one called with
     * stopWhenDone true, finishes.
     */
    private var backgroundRun = false

    // set once the one-time purchases resp. subscriptions have been queried in this round
    private var checkOtp = false
    private var checkSubs = false

    /**
     * Builds a new client on each call and replaces the previous reference; the setup result
     * arrives in onBillingSetupFinished.
     */
    fun startBillingClient() {
        billingClient = BillingClient
            .newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        billingClient?.startConnection(this)
    }

    fun startBackgroundRun() {
        // Set before the connection starts so that the round that follows ends with
        // stopBillingClient.
        backgroundRun = true
        startBillingClient()
    }

    fun stopBillingClient() {
        // endConnection is only called on a ready client, but the reference is cleared in every
        // case.
        if (billingClient?.isReady == true) {
            billingClient?.endConnection()
        }
        billingClient = null
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Utilities.debugLog(context, "onPurchasesUpdated with result: $billingResult")

        // Other response codes are only logged; stopWhenDone is false, so an update never closes a
        // background connection by itself.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            processPurchases(purchases, false)
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Utilities.debugLog(context, "start billing client response Code: ${billingResult.responseCode}")

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Set before querying so the one-time result moves on to the subscription query
            // instead of querying one-time products again.
            checkOtp = true
            queryOneTimeProductPurchases()
        }
    }

    override fun onBillingServiceDisconnected() {
        retryConnection(1)
    }

    /**
     * Waits retryCount × 5000 ms, and the only caller passes 1, so 5 seconds; it reuses the
     * current client, so if stopBillingClient cleared it meanwhile nothing reconnects.
     */
    private fun retryConnection(retryCount: Int) {
        scope.launch {
            delay(retryCount * 5000L)
            billingClient?.startConnection(this@BillingClientLifecycle)
        }
    }

    fun queryOneTimeProductPurchases() {
        val queryParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        // The BillingResult is ignored and the purchase list is passed on as received.
        billingClient?.queryPurchasesAsync(queryParams) { _, purchases ->
            processPurchases(purchases, false)
        }
    }

    fun querySubscriptionPurchases() {
        val queryParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        // stopWhenDone is true here because subscriptions are the second and last query of a
        // round.
        billingClient?.queryPurchasesAsync(queryParams) { _, purchases ->
            processPurchases(purchases, true)
        }
    }

    private fun setInAppProducts(newValue: List<Purchase>) {
        inAppProducts = newValue
    }

    private fun setSubsPurchases(newValue: List<Purchase>) {
        subsPurchases = newValue
    }

    private fun setSubsProducts(newValue: List<Purchase>) {
        subsProducts = newValue
    }

    private fun setInAppPurchases(newValue: List<Purchase>) {
        inAppPurchases = newValue
    }

    private fun setProductDetailsCache(newValue: List<Purchase>) {
        productDetailsCache = newValue
    }

    private suspend fun acknowledgePurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            // Only purchased, not yet acknowledged items are sent, one at a time in list order;
            // the result of each acknowledgement is not checked.
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient?.acknowledgePurchase(acknowledgePurchaseParams)
            }
        }
    }

    private fun processPurchases(purchases: List<Purchase>?, stopWhenDone: Boolean) {
        // With a null list nothing is stored or emitted and the round flags stay as they were;
        // only the background stop can run.
        if (purchases == null) {
            val stopIfDone = {
                if (backgroundRun && stopWhenDone) {
                    backgroundRun = false
                    stopBillingClient()
                }
            }
            stopIfDone()
            return
        }

        scope.launch {
            val mPref = PreferenceManager.getDefaultSharedPreferences(context)
            val mPrefs = Utilities.getAppPreferences(context)
            val editor = mPref.edit()

            // A purchase goes into each list whose product ids it shares at least one id with; for
            // example, a purchase of "health_sync_usage_fee_2" lands in allPurchases and
            // usageFeePurchases but not in withingsPurchases.
            val allPurchases = purchases.filter { purchase ->
                purchase.products.any {
                    listOf(
                        "sync_health_usage_fee",
                        "health_sync_usage_fee_2",
                        "health_sync_withings_subscription"
                    ).contains(it)
                }
            }
            val withingsPurchases = purchases.filter { purchase ->
                purchase.products.any { listOf("health_sync_withings_subscription").contains(it) }
            }
            val usageFeePurchases = purchases.filter { purchase ->
                purchase.products.any { listOf("sync_health_usage_fee", "health_sync_usage_fee_2").contains(it) }
            }
            // Each field is replaced only when its new filter result is non-empty, so an empty
            // result, such as subscriptions missing from the one-time query, keeps the values from
            // earlier results of this instance.
            if (usageFeePurchases.isNotEmpty()) {
                setInAppPurchases(usageFeePurchases)
            }
            if (allPurchases.isNotEmpty()) {
                setSubsPurchases(allPurchases)
            }
            if (withingsPurchases.isNotEmpty()) {
                setSubsProducts(withingsPurchases)
            }

            val oneTimePurchases = purchases.filter {
                it.products.contains("sync_health_usage_one_time_purchase") &&
                        it.purchaseState == Purchase.PurchaseState.PURCHASED
            }
            if (oneTimePurchases.isNotEmpty()) {
                setInAppProducts(oneTimePurchases)
            }
            val pendingPurchases = purchases.filter {
                it.products.contains("sync_health_usage_one_time_purchase") &&
                        it.purchaseState == Purchase.PurchaseState.PENDING
            }
            if (pendingPurchases.isNotEmpty()) {
                setProductDetailsCache(pendingPurchases)
            }

            // Round order: setup sets checkOtp and queries one-time products; that result finds
            // checkSubs false, sets it and queries subscriptions; that result finds both set and
            // reaches the evaluation. An onPurchasesUpdated after a finished round finds both
            // false and starts a new round with a one-time query.
            if (!checkOtp || !checkSubs) {
                // first make sure both one-time purchases and subscriptions have been queried
                if (!checkOtp) {
                    checkOtp = true
                    queryOneTimeProductPurchases()
                } else if (!checkSubs) {
                    checkSubs = true
                    querySubscriptionPurchases()
                }
            } else {
                // With HMS available and no usage-fee or one-time purchase, the stored GMS order
                // id is cleared with a synchronous commit and no other flag is changed.
                if (HmsAvailability.isHmsAvailable() && inAppProducts.isEmpty() && inAppPurchases.isEmpty()) {
                    Utilities.debugLog(context, "hms - no need to process empty gms")
                    editor.putString(context.getString(R.string.gms_order_id), null)
                    editor.commit()
                } else if (mPrefs.getBoolean(context.getString(R.string.moveme_check), false) &&
                    MoveMeHelper.isMoveMeAvailable(context)
                ) {
                    Utilities.debugLog(context, "mm - no need to process gms")
                } else {
                    // The DataStore mirror marks unlimited usage when any one-time or usage-fee
                    // purchase is known, and sets the subscription flag from the Withings
                    // purchases.
                    val unlimitedUsageKey = booleanPreferencesKey(context.getString(R.string.gms_unlimited_usage))
                    val subscriptionKey = booleanPreferencesKey(context.getString(R.string.gms_subscription))
                    MainActivity.getDataStore(context).edit { preferences ->
                        preferences[unlimitedUsageKey] = inAppProducts.isNotEmpty() || inAppPurchases.isNotEmpty()
                        preferences[subscriptionKey] = subsProducts.isNotEmpty()
                    }

                    if (inAppProducts.isEmpty() && inAppPurchases.isEmpty()) {
                        editor.putBoolean(context.getString(R.string.unlimited_usage), false)
                        editor.commit()
                    }
                    if (subsProducts.isEmpty()) {
                        Utilities.debugLog(context, "W sub is empty")
                        val licenseErrorKey = booleanPreferencesKey(context.getString(R.string.withings_license_error))
                        val subscriptionPresentKey =
                            booleanPreferencesKey(context.getString(R.string.withings_subscription_present))
                        // Launched as its own coroutine, so this DataStore write and the
                        // preference update run after the current coroutine suspends, not in line
                        // with the checks below.
                        scope.launch {
                            MainActivity.getDataStore(context).edit { preferences ->
                                preferences[licenseErrorKey] = false
                                preferences[subscriptionPresentKey] = false
                            }
                            editor.putBoolean(context.getString(R.string.withings_subscription_present), false)
                            editor.apply()
                        }
                    }

                    // Pending one-time purchases are in neither list, so they are not sent for
                    // acknowledgement.
                    val purchasesToAcknowledge = ArrayList<Purchase>()
                    purchasesToAcknowledge.addAll(subsPurchases)
                    purchasesToAcknowledge.addAll(inAppProducts)
                    acknowledgePurchases(purchasesToAcknowledge)

                    // purchase_sku together with is_hms_purchase marks a one-time purchase made
                    // outside Play.
                    val purchaseSku = mPref.getString(context.getString(R.string.purchase_sku), null)
                    val hmsOneTimePurchase =
                        mPref.getBoolean(context.getString(R.string.is_hms_purchase), false) &&
                                "health_sync_one_time_purchase" == purchaseSku
                    val purchaseOrderId = mPref.getString(context.getString(R.string.purchase_order_id), null)
                    // Each lookup falls back to the value before it when its own key is absent:
                    // with only purchase_order_id = "A" stored, subscriptionOrderId and gmsOrderId
                    // both become "A".
                    val subscriptionOrderId =
                        mPref.getString(context.getString(R.string.subscription_order_id), purchaseOrderId)
                    val gmsOrderId = mPref.getString(context.getString(R.string.gms_order_id), subscriptionOrderId)

                    if (!hmsOneTimePurchase && inAppProducts.isEmpty() && inAppPurchases.isEmpty() &&
                        !mPrefs.getBoolean(context.getString(R.string.moveme_check), false)
                    ) {
                        Utilities.handleNoPurchase(context)
                    }
                    // The three branches are checked in order and at most one runs: with no HMS
                    // one-time purchase and no order id, unlimited usage is turned off; with an
                    // HMS one-time purchase and a purchase order id longer than 10 characters it
                    // is turned on; otherwise an order id with the "GPA" prefix is passed to
                    // Utilities.checkOrder.
                    if (!hmsOneTimePurchase && inAppProducts.isEmpty() && inAppPurchases.isEmpty() &&
                        gmsOrderId == null &&
                        !mPref.getBoolean(context.getString(R.string.private_p_check), false) &&
                        !mPrefs.getBoolean(context.getString(R.string.moveme_check), false)
                    ) {
                        Utilities.log(context, "not unlimited anymore")
                        editor.putBoolean(context.getString(R.string.unlimited_usage), false)
                        editor.apply()
                    } else if (hmsOneTimePurchase && inAppProducts.isEmpty() && inAppPurchases.isEmpty() &&
                        gmsOrderId == null && purchaseOrderId != null && purchaseOrderId.length > 10 &&
                        !mPref.getBoolean(context.getString(R.string.private_p_check), false) &&
                        !mPrefs.getBoolean(context.getString(R.string.moveme_check), false)
                    ) {
                        Utilities.debugLog(context, "assume hms")
                        editor.putBoolean(context.getString(R.string.unlimited_usage), true)
                        editor.apply()
                    } else if (inAppProducts.isEmpty() && inAppPurchases.isEmpty() &&
                        !mPrefs.getBoolean(context.getString(R.string.moveme_check), false) &&
                        gmsOrderId != null && gmsOrderId.startsWith("GPA")
                    ) {
                        // The last check time is read only for the log line; the default of 0
                        // formats as the epoch.
                        val lastCheck = mPref.getLong(context.getString(R.string.last_time_order_checked), 0L)
                        val dateFormat = DateFormat.getDateTimeInstance()
                        Utilities.debugLog(context, "order check with last check: " + dateFormat.format(lastCheck))
                        val storedSku = mPref.getString(context.getString(R.string.purchase_sku), null)
                        Utilities.debugLog(
                            context,
                            "undetermined order info: $gmsOrderId with psKU: $storedSku and pID: $purchaseOrderId"
                        )
                        // Falls back to "health_sync_usage_fee_2" when no SKU is stored.
                        Utilities.checkOrder(context, gmsOrderId, storedSku ?: "health_sync_usage_fee_2")
                    }
                }
                // Clearing both flags lets the next processPurchases call start a new round with
                // the one-time query.
                checkOtp = false
                checkSubs = false
            }

            val pendingCheck = booleanPreferencesKey(context.getString(R.string.purchase_pending))
            // On GMS devices the pending flag follows the first cached pending purchase and is
            // cleared otherwise; without GMS neither store is touched.
            if (HmsAvailability.isGmsAvailable() && productDetailsCache.isNotEmpty()) {
                val purchase = productDetailsCache[0]
                val otp = purchase.purchaseState == Purchase.PurchaseState.PENDING
                val orderID = purchase.orderId
                Utilities.debugLog(context, "otp pending: $otp order id: $orderID")
                scope.launch {
                    MainActivity.getDataStore(context).edit { preferences ->
                        preferences[pendingCheck] = otp
                    }
                    editor.putBoolean(context.getString(R.string.purchase_pending), otp)
                    editor.apply()
                }
            } else if (HmsAvailability.isGmsAvailable()) {
                scope.launch {
                    MainActivity.getDataStore(context).edit { preferences ->
                        preferences[pendingCheck] = false
                    }
                    editor.putBoolean(context.getString(R.string.purchase_pending), false)
                    editor.apply()
                }
            }
            Utilities.debugLog(
                context,
                "emit purchases: otp #${inAppProducts.size} sub #${subsPurchases.size} pending #${productDetailsCache.size}"
            )
            inAppDetailsState.emit(inAppProducts)
            subsDetailsState.emit(subsPurchases)

            // Also reached on non-final passes, but stopWhenDone is false there, so only the
            // subscription pass closes the client.
            if (backgroundRun && stopWhenDone) {
                backgroundRun = false
                stopBillingClient()
            }
        }
    }

    companion object {

        @Volatile
        private var INSTANCE: BillingClientLifecycle? = null

        /**
         * Double-checked locking over the volatile field yields one instance per process; the
         * context from the first call is kept for every later call.
         */
        fun getInstance(context: Context): BillingClientLifecycle =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: BillingClientLifecycle(
                    context
                )
                    .also { INSTANCE = it }
            }
    }
}
