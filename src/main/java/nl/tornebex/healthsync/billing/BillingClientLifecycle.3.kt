/*
 * Connects to the billing service, reads product details and existing purchases, and turns the
 * results into flags and prices in default shared preferences. The lifecycle hook b calls
 * startBillingClient, and the connection result arrives in k; on success k asks for subscription
 * and one-time product details and, when needed, starts the subscription purchase query. Product
 * details flow through g into handleProductDetails, which updates the three observable holders and
 * stores prices. Purchase results reach processPurchaseList via e or i, which files them and runs
 * acknowledgePurchases on the coroutine scope. The backgroundRun, checkSubs and checkOtp fields
 * decide when the connection is closed again, and a disconnect in l schedules a bounded reconnect.
 */
package nl.tornebex.healthsync.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.lifecycle.e_2
import androidx.lifecycle.q_2
import androidx.lifecycle.w_2
import androidx.preference.b_2
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.a_2
import com.android.billingclient.api.c_2
import java.time.Instant
import k1.d_2
import k1.f_2
import k1.g_2
import k1.h_2
import k1.i_2
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.util.HmsAvailability
import nl.tornebex.healthsync.util.Utilities

/**
 * This is a lifecycle-aware singleton class for connecting to the billing client, querying
 * product details and purchases, and acknowledging purchases.
 */
class BillingClientLifecycle private constructor(
    private val applicationContext: Context,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : e_2,
    h_2,
    d_2,
    f_2,
    g_2
{
    // Replaced on every startBillingClient call and null until the first one, so every use goes
    // through ?. and does nothing before a start.
    private var billingClient: a_2? = null

    // how often to retry connection
    private var retry = 0

    // Set by queryAllPurchases before the subscription query and read with checkOtp in e;
    // @Volatile makes writes visible across the callback and Dispatchers.Default threads.
    @Volatile
    private var checkSubs = false

    // Read together with checkSubs in e to form the stopAtEnd argument; written only in the block
    // after ?: in processPurchaseList.
    @Volatile
    private var checkOtp = false

    // Backing state for the read-only subsDetailsFlow; the same pattern holds for the one-time
    // flow below.
    private val skuDetailsStateFlowSubs = MutableStateFlow(emptyList<com.android.billingclient.api.e_2>())

    private val skuDetailsStateFlowOtp = MutableStateFlow(emptyList<com.android.billingclient.api.e_2>())

    // Filled by processPurchaseList, which splits each incoming list by product id into this list
    // and purchaseListOtp and keeps the whole list in allPurchaseList.
    private var purchaseListSubs = listOf<Purchase>()

    private var purchaseListOtp = listOf<Purchase>()

    private var skuListSubs: List<com.android.billingclient.api.e_2> = emptyList()

    private var skuListOtp: List<com.android.billingclient.api.e_2> = emptyList()

    private var allPurchaseList = listOf<Purchase>()

    val subsDetailsFlow: StateFlow<List<com.android.billingclient.api.e_2>> =
        skuDetailsStateFlowSubs.asStateFlow()

    val otpDetailsFlow: StateFlow<List<com.android.billingclient.api.e_2>> =
        skuDetailsStateFlowOtp.asStateFlow()

    // True only for a start made with oneTimePayment = true; it makes k or processPurchaseList
    // close the connection once their work is done, and either path resets it to false.
    private var backgroundRun = false

    // Product details live data
    val usageFeeSkuData = w_2<com.android.billingclient.api.e_2>()

    // Receives details whose type is "inapp" from handleProductDetails.
    val oneTimeSkuData = w_2<com.android.billingclient.api.e_2>()

    // Receives details for health_sync_withings_subscription, while usageFeeSkuData above receives
    // health_sync_usage_fee_2.
    val withingsSkuData = w_2<com.android.billingclient.api.e_2>()

    // Walks every pricing phase of every offer from e() and returns the a() value of the phase
    // with the smallest b(); for phases with b() of 4990000 and 1990000 it returns the second
    // phase's a(), and with no offers it returns the initial currencyCode.
    private fun getLowestSubPrice(productDetails: com.android.billingclient.api.e_2): String {
        var lowestItem = Long.MAX_VALUE
        var currencyCode = ""

        if ((productDetails.e() != null) &&
            (productDetails.e()!!.isNotEmpty())) {
            for (details in productDetails.e()!!) {
                for (pricingPhase in details.c().a()) {
                    // The strict < means that on a tie the first phase found is kept.
                    if (pricingPhase.b() < lowestItem) {
                        lowestItem = pricingPhase.b()
                        currencyCode = pricingPhase.a()
                    }
                }
            }
        }
        return currencyCode
    }

    // Sorts each purchase into one of three branches: h() true, h() false with d() == 1, or
    // neither. Only the first two write preferences, and the counters feed the summary log at the
    // end.
    private suspend fun acknowledgePurchases(purchases: List<Purchase>) {
        var acknowledgedList = 0
        var ackAlreadyList = 0
        var toBeAckList = 0

        val sharedPref = b_2.b(applicationContext)
        val editor = sharedPref.edit()

        for (purchase in purchases) {
            // For this branch, whether the purchase is stored depends on the order id rather than
            // on acknowledging it again.
            if (purchase.h()) {
                acknowledgedList++
                Utilities.writeLog(applicationContext, "ack p: ${purchase.a()}")
                val token = purchase.f()
                val orderId = purchase.a()
                val myPurchase = purchase.e()
                // Only the first product id is used below; extra ids are just logged.
                if (purchase.c().size > 1) {
                    Utilities.writeLog(applicationContext, "multiple products: ${purchase.c().size}")
                }
                val sku = purchase.c()[0]
                // An order id containing "GPA" is stored at once; any other id, including null,
                // falls to the age check in the else branch.
                if (orderId != null && orderId.contains("GPA")) {
                    Utilities.writeLog(applicationContext, "purch ok: $orderId")
                    // The withings subscription only sets its present flag; every other id stores
                    // token, sku, order id and the unlimited flag.
                    if (sku != null && sku == "health_sync_withings_subscription") {
                        Utilities.writeLog(applicationContext, "purch W ")
                        val licenseErrorKey =
                            c0.f_2.a(applicationContext.getString(R.string.withings_license_error))
                        val subscriptionPresentKey =
                            c0.f_2.a(applicationContext.getString(R.string.withings_subscription_present))
                        // One editor serves the whole loop, and these writes run in coroutines on
                        // scope, so they may finish after this function returns and each commit
                        // also persists puts left pending by other iterations.
                        scope.launch {
                            editor.putBoolean(
                                applicationContext.getString(R.string.withings_subscription_present),
                                true
                            )
                            editor.commit()
                        }
                    } else {
                        val unlimitedKey = c0.f_2.a(applicationContext.getString(R.string.unlimited_usage))
                        scope.launch {
                            editor.putString(applicationContext.getString(R.string.purchase_token), token)
                            editor.putString(applicationContext.getString(R.string.purchase_sku), sku)
                            editor.putString(applicationContext.getString(R.string.gms_order_id), orderId)
                            editor.putBoolean(applicationContext.getString(R.string.unlimited_usage), true)
                            editor.commit()
                        }

                        // The server report is skipped once iap_received_by_server is set; that
                        // flag is read here but not written.
                        if (!sharedPref.getBoolean(applicationContext.getString(R.string.iap_received_by_server), false)) {
                            sku?.let { Utilities.sendPurchaseToServer(applicationContext, it, orderId, token) }
                        }
                    }
                } else {
                    // Reached for order ids without "GPA"; these are stored only if the purchase
                    // is old enough.
                    Utilities.writeLog(applicationContext, "purch strange: $orderId " +
                            "at time utc: ${Instant.ofEpochMilli(myPurchase)}")
                    // purchase time is more than 1 year ago: function as if purchase is OK
                    val lastValidYear = System.currentTimeMillis() - (365L * 24 * 60 * 60 * 1000)
                    // Example: a purchase made 400 days ago is older than now minus 365 days and
                    // is stored with a prefixed order id; one made 30 days ago writes nothing.
                    // These writes run synchronously, unlike the launched ones.
                    if (myPurchase < lastValidYear) {
                        editor.putString(applicationContext.getString(R.string.purchase_token), token)
                        editor.putString(applicationContext.getString(R.string.purchase_sku), sku)
                        editor.putString(
                            applicationContext.getString(R.string.gms_order_id),
                            "GPA - voucher?: $orderId"
                        )
                        editor.putBoolean(applicationContext.getString(R.string.unlimited_usage), true)
                        editor.commit()
                    }
                }
            } else if (purchase.d() == 1) {
                // purchased, but not yet acknowledged
                val token = purchase.f()
                // Suspends until acknowledgePurchaseToken has used up to three tries, and the rest
                // of this branch runs whatever it returns.
                acknowledgePurchaseToken(token)
                // This counter is logged as "almost acked" in the summary.
                ackAlreadyList++
                Utilities.writeLog(applicationContext, "almost ack p: ${purchase.a()}")
                if (purchase.c().size > 1) {
                    Utilities.writeLog(applicationContext, "error: multiple products")
                }
                val sku = purchase.c()[0]

                // As in the first branch, the withings subscription only sets its present flag.
                if (sku != null && sku == "health_sync_withings_subscription") {
                    Utilities.writeLog(applicationContext, "ack purch W")
                    val licenseErrorKey =
                        c0.f_2.a(applicationContext.getString(R.string.withings_license_error))
                    val subscriptionPresentKey =
                        c0.f_2.a(applicationContext.getString(R.string.withings_subscription_present))
                    scope.launch {
                        editor.putBoolean(
                            applicationContext.getString(R.string.withings_subscription_present),
                            true
                        )
                        editor.commit()
                    }
                } else {
                    // Unlike the first branch, this report to the server does not look at
                    // iap_received_by_server.
                    Utilities.sendPurchaseToServer(
                        applicationContext,
                        sku,
                        purchase.a(),
                        purchase.f()
                    )
                    val unlimitedKey = c0.f_2.a(applicationContext.getString(R.string.unlimited_usage))
                    scope.launch {
                        editor.putString(applicationContext.getString(R.string.purchase_sku), sku)
                        editor.putString(applicationContext.getString(R.string.purchase_token), purchase.f())
                        editor.putBoolean(applicationContext.getString(R.string.unlimited_usage), true)
                        // health_sync_usage_fee_2 stamps last_time_unlimit_check, which lets k
                        // skip the full purchase query for the next 12 hours;
                        // sync_health_usage_fee stores its order id instead.
                        if (sku == "health_sync_usage_fee_2") {
                            editor.putLong(
                                applicationContext.getString(R.string.last_time_unlimit_check),
                                System.currentTimeMillis()
                            )
                        } else if (sku == "sync_health_usage_fee") {
                            editor.putString(applicationContext.getString(R.string.gms_order_id), purchase.a())
                        }
                        editor.commit()
                    }
                    // Runs right away, so it may finish before the launched commit above.
                    restoreSyncBackup(applicationContext)
                }
            } else {
                // Purchases in neither state are only counted and logged.
                toBeAckList++
                Utilities.writeLog(applicationContext, "not ack p: ${purchase.a()}")
            }
        }
        // The three counters add up to the size of the input list.
        Utilities.writeLog(applicationContext,
            "log ack status: acked = $acknowledgedList  almost acked = $ackAlreadyList unacked = $toBeAckList")
    }

    /* Functions for calling billing client methods */

    /**
     * Builds the billing client and starts the connection when it is not ready yet.
     */
    fun startBillingClient(oneTimePayment: Boolean = false) {
        // The parameter's value becomes backgroundRun, and it also applies to calls made by
        // retryConnection, which passes the default false.
        Utilities.writeLog(applicationContext, "start bcl, with background run: $oneTimePayment")
        backgroundRun = oneTimePayment

        // Builds a new client with this object as listener on every call, dropping the previous
        // reference.
        billingClient = a_2.e(applicationContext)
            .c(this)
            .b()
            .a()

        // The connection result comes back to k on success or setup end, and to l on disconnect.
        if (billingClient != null && !billingClient!!.c()) {
            Utilities.writeLog(applicationContext, "bc start con")
            billingClient?.h(this)
        }
    }

    /**
     * Closes the connection of the billing client when it is ready.
     */
    fun stopBillingClient() {
        Utilities.writeLog(applicationContext, "stop bcl manually")
        // Closes only when c() reports true; with a null client nothing happens.
        if (billingClient?.c() == true) {
            Utilities.writeLog(applicationContext, "bcl -- closing connection")
            billingClient?.b()
        }
    }

    /**
     * Launches the purchase flow and returns the response code of the request,
     * or 0 when there is no billing client.
     */
    fun launchBillingFlow(
        activity: Activity,
        params: c_2
    ): Int {
        // A client that is not ready is only logged; d() is still called.
        if (billingClient?.c() == false) {
            Utilities.writeLog(applicationContext, "launchBillingFlow: BillingClient is not ready")
        }
        val billingResult = billingClient?.d(activity, params)
        // With a null client the result is null, so the response code becomes 0 and the message a
        // placeholder.
        val responseCode = billingResult?.b() ?: 0
        val debugMessage = billingResult?.a() ?: "debug message null"

        Log.d("HealthSync", "launchBillingFlow: BillingResponse $responseCode $debugMessage")
        return responseCode
    }

    /**
     * Query existing one time product purchases.
     */
    fun queryOneTimeProductPurchases() {
        // With a null client the comparison is false, so the guard passes and the ?. call below is
        // skipped.
        if (billingClient?.c() == false) {
            Utilities.writeLog(applicationContext, "queryOneTimeProductPurchases: BillingClient is not ready: skip for now")
            return
        }
        // Results arrive in e through this object.
        billingClient?.g(
            i_2.a()
                .b("inapp").a(),
            this
        )
    }

    /**
     * Query existing subscription purchases.
     */
    fun querySubscriptionPurchases() {
        if (billingClient?.c() == false) {
            Utilities.writeLog(applicationContext, "querySubscriptionPurchases: BillingClient is not ready: skip for now")
            return
        }
        billingClient?.g(
            i_2.a()
                .b("subs").a(),
            this
        )
    }

    /**
     * Query existing purchases, starting with the subscriptions.
     */
    private fun queryAllPurchases() {
        // Same guard as the query methods, so a null client still reaches
        // querySubscriptionPurchases.
        if (billingClient?.c() == false) {
            Utilities.writeLog(applicationContext, "query all valid purchases: BillingClient is not ready, skip for now")
            return
        }
        // Set before the query so that e sees it when the response arrives.
        checkSubs = true
        querySubscriptionPurchases()
    }

    // The argument comes from the counter in l, not from a billing result: values 1 to 3 restart
    // the client after 1.5 s, and from 4 on nothing is scheduled.
    private fun retryConnection(billingResponse: Int) {
        Utilities.writeLog(applicationContext, "billing client retry ${billingResponse}")

        if (billingResponse <= 3) {
            scope.launch {
                delay(1500)

                // Uses the default argument, so a reconnect always clears backgroundRun.
                startBillingClient()
            }
        }
    }

    /**
     * Acknowledges a purchase token, retrying with an increasing delay on recoverable errors.
     * Returns true when the purchase is acknowledged or already owned.
     */
    suspend fun acknowledgePurchaseToken(token: String): Boolean {

        // Built once and reused for all three tries.
        val acknowledgePurchaseParams = k1.a_2.b().b(token).a()

        // Each try ends in a return or, for a recoverable code, a wait before the next try.
        for (tries in 1..3) {
            // Reset on every try and replaced only by the callback below.
            var responseCode = BillingResponseCodes.fromCode(500)
            var billingResult: com.android.billingclient.api.d_2? = null

            // The callback writes responseCode and billingResult, and the checks below read
            // whatever those hold once a() returns.
            billingClient?.a(acknowledgePurchaseParams) { result ->
                responseCode = BillingResponseCodes.fromCode(result.b())
                billingResult = result
            }

            if (BillingResponseCodes.isOk(responseCode)) {
                Log.i("HealthSync", "Acknowledge success - token: $token")
                return true
            } else if (BillingResponseCodes.isAlreadyOwned(responseCode)) {
                Log.i("HealthSync", "Token $token is already owned.")
                return true
            } else if (BillingResponseCodes.isRecoverableError(responseCode)) {
                // Exponential backoff: try 1 waits 2^1 * 500 = 1000 ms, try 2 waits 2000 ms, try 3
                // waits 4000 ms.
                val delay = 2.0.pow(tries).toLong() * 500L
                delay(delay)
                // The final try waits but does not log, then falls out of the loop.
                if (tries < 3) {
                    Utilities.writeLog(applicationContext, "Retrying($tries) to acknowledge for token $token - code: ${billingResult!!.b()}, message: ${billingResult!!.a()}")
                }
            } else if (BillingResponseCodes.isNonRecoverableError(responseCode) || BillingResponseCodes.isUnexpectedError(responseCode)) {
                Utilities.writeLog(applicationContext, "Failed to acknowledge for token $token - code: ${billingResult!!.b()}, message: ${billingResult!!.a()}")
                return false
            }
        }
        // Reached after three recoverable errors or when a code matches none of the categories.
        return false
    }

    companion object {

        // For Singleton instantiation
        @Volatile
        private var instance: BillingClientLifecycle? = null

        /**
         * These ids drive the product-detail queries and the split of purchases in
         * processPurchaseList.
         */
        private val subscriptionProductIds =
            listOf("health_sync_usage_fee_2", "health_sync_withings_subscription")
        private val inAppProductIds =
            listOf("sync_health_usage_one_time_purchase")

        /**
         * Double-checked locking: the unlocked read covers the common case, and the second read
         * inside synchronized stops two threads from each creating an instance; later calls ignore
         * their context.
         */
        fun getInstance(applicationContext: Context): BillingClientLifecycle =
            instance ?: synchronized(this) {
                instance ?: BillingClientLifecycle(applicationContext).also { instance = it }
            }
    }

    // Starts the connection with backgroundRun false.
    override fun b(owner: q_2) {
        // App in ON_CREATE state
        Utilities.writeLog(applicationContext, "bcl on create")

        startBillingClient()
    }

    // Closes the connection through stopBillingClient, which does nothing unless c() is true.
    override fun h(owner: q_2) {
        // App in ON_DESTROY state
        Utilities.writeLog(applicationContext, "bcl on destroy")

        stopBillingClient()
    }

    /**
     * Receiver of purchase updates from the billing client library.
     */
    override fun i(
        billingResult: com.android.billingclient.api.d_2,
        purchases: MutableList<Purchase>?
    ) {
        // Only code 0 processes purchases; the other listed codes are logged, and any code not
        // listed is dropped silently.
        val responseCode = billingResult.b()
        val debugMessage = billingResult.a()

        Utilities.writeLog(applicationContext, "onPurchasesUpdated: $responseCode $debugMessage")
        when (responseCode) {
            0 -> {
                // A null list is still passed on, so processPurchaseList takes its ?: branch.
                if (purchases == null) {
                    Utilities.writeLog(applicationContext, "onPurchasesUpdated: null purchase list")
                    processPurchaseList(null)
                } else {
                    processPurchaseList(purchases)
                }
            }
            1 ->
                Utilities.writeLog(applicationContext, "onPurchasesUpdated: User canceled the purchase")
            3 ->
                Utilities.writeLog(applicationContext, "onPurchasesUpdated: Billing unavailable")
            5 -> {
                Utilities.writeLog(applicationContext, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The product ID must match and the APK you " +
                        "are using must be signed with release keys."
                )
            }
            7 -> {
                Utilities.writeLog(applicationContext, "onPurchasesUpdated: The user already owns this item")
            }
            12 -> {
                Utilities.writeLog(applicationContext, "onPurchasesUpdated: network error")
            }
        }
    }

    // retry only ever grows in this class, so after the third disconnect retryConnection gets 4
    // and stops reconnecting.
    override fun l() {
        Utilities.writeLog(applicationContext, "onBillingServiceDisconnected, retry: $retry++")
        retryConnection(++retry)
    }

    /**
     * Called when the billing client setup is finished.
     */
    override fun k(billingResult: com.android.billingclient.api.d_2) {
        // Runs when setup finishes and decides whether this connection does a full purchase check.
        val responseCode = billingResult.b()
        val billingDebugMessage = billingResult.a()

        val sharedPref = b_2.b(applicationContext)
        val editor = sharedPref.edit()

        // The 0L default means a device that has never checked always counts as overdue.
        val lastUnlimitedCheck = sharedPref.getLong(applicationContext.getString(R.string.last_time_unlimit_check), 0L)
        val unlimited = sharedPref.getBoolean(
            applicationContext.getString(
                R.string.unlimited_usage), false)
        Utilities.writeLog(applicationContext, "onBillingSetupFinished: $responseCode $billingDebugMessage "+
                "unlim: $unlimited last unlim check utc: ${Instant.ofEpochMilli(lastUnlimitedCheck)}")

        // Any code other than 0 leaves the client as it is and does nothing more.
        if (responseCode == 0) {
            // The billing client is ready.
            // Check for an unlimited purchase, but do not check continuously
            if (HmsAvailability.useGooglePlayBilling()) {
                // Product-detail requests go out only when HmsAvailability allows Google Play
                // billing; results arrive in g.
                querySubProductDetails()
                queryOneTimePurchaseDetails()
            }

            // 1 * 12 * 60 * 60 * 1000 = 43,200,000 ms, or 12 hours. Example: with unlimited set
            // and the last check 5 hours ago, the query is skipped; at 13 hours ago, or with
            // unlimited unset, it runs.
            if ((!unlimited) ||
                (lastUnlimitedCheck < (System.currentTimeMillis() - (1 * 12 * 60 * 60 * 1000)))
            ){
                queryAllPurchases()
                // The timestamp is written when the query starts, not when its results arrive.
                editor.putLong(
                    applicationContext.getString(R.string.last_time_unlimit_check),
                    System.currentTimeMillis()
                )
                editor.commit()
            } else {
                // In background mode, skipping the check means there is nothing left to wait for,
                // so the connection closes at once.
                if (backgroundRun) {
                    // Since check not done, stop here if in "background run" mode
                    backgroundRun = false
                    stopBillingClient()
                }
            }
        }
    }

    /**
     * Receiver of existing purchases from the billing client library.
     */
    override fun e(
        billingResult: com.android.billingclient.api.d_2,
        purchasesList: List<Purchase>
    ) {
        // stopAtEnd is true only when both checkSubs and checkOtp are set.
        Utilities.writeLog(applicationContext, "on query purchases response, purch list #" + purchasesList.size +
                " checkSubs: $checkSubs checkOTP: $checkOtp")
        processPurchaseList(purchasesList, checkSubs && checkOtp)
    }

    /**
     * Receiver of product details from the billing client library.
     */
    override fun g(billingResult: com.android.billingclient.api.d_2, productDetailsList: List<com.android.billingclient.api.e_2>) {

        // Only the OK result processes details; the other two branches differ only in log text.
        val responseCode = BillingResponseCodes.fromCode(billingResult.b())
        val billingDebugMessage = billingResult.a()
        if (BillingResponseCodes.isOk(responseCode)) {
            processProductDetailsList(productDetailsList)
        } else if (BillingResponseCodes.isUnexpectedError(responseCode)) {
            Utilities.writeLog(applicationContext, "onProductDetailsResponse - Unexpected error: $responseCode $billingDebugMessage")
        } else {
            Utilities.writeLog(applicationContext, "onProductDetailsResponse: $responseCode $billingDebugMessage")
        }
    }

    private fun processProductDetailsList(detailsList: List<com.android.billingclient.api.e_2>) {

        // Used only in the log message below.
        val expectedProductDetailsCount = subscriptionProductIds.size

        // An empty list still goes to handleProductDetails, which just logs a count of 0.
        if (detailsList.isEmpty()) {
            Utilities.writeLog(applicationContext, "processProductDetails: " +
                    "Expected $expectedProductDetailsCount, Found null ProductDetails. " +
                    "Check to see if the products you requested are correctly published " +
                    "in the Google Play Console.")
            handleProductDetails(emptyList())
        } else {
            handleProductDetails(detailsList)
        }
    }

    // Takes a fresh editor for each details object, then dispatches on d() for the type and on c()
    // for the product id.
    private fun handleProductDetails(detailsList: List<com.android.billingclient.api.e_2>) {
        Utilities.writeLog(applicationContext, "found product details #${detailsList.size}")

        for (details in detailsList) {
            val editor = b_2.b(applicationContext).edit()
            when (details.d()) {
                "inapp" -> {
                    oneTimeSkuData.l(details)

                    // A missing b() gives an empty price, and that value is still written.
                    val price = details.b()?.a()
                        ?: ""
                    val priceKey = c0.f_2.f(applicationContext.getString(R.string.purchase_price))
                    Utilities.writeLog(applicationContext, "found inapp details with " +
                            "${details.c()} - ${details.a()} and price $price")
                    // Written in a coroutine, so the preference may change after this method
                    // returns.
                    scope.launch {
                        editor.putString(applicationContext.getString(R.string.purchase_price), price)
                        editor.commit()
                    }
                }
                "subs" -> {
                    // For subscriptions the stored value is whatever getLowestSubPrice returns.
                    val price = getLowestSubPrice(details)
                    Utilities.writeLog(applicationContext, "found sub details with " +
                            "${details.c()} - ${details.a()} and lowest price $price")
                    // Product ids not listed here are passed over without a log.
                    when (details.c()) {

                        "health_sync_withings_subscription" -> {

                            withingsSkuData.l(details)

                            val priceKey =
                                c0.f_2.f(applicationContext.getString(R.string.withings_subscription_price))
                            scope.launch {
                                editor.putString(
                                    applicationContext.getString(R.string.withings_subscription_price),
                                    price
                                )
                                editor.commit()
                            }
                        }
                        "health_sync_usage_fee_2" -> {

                            usageFeeSkuData.l(details)

                            val priceKey = c0.f_2.f(applicationContext.getString(R.string.subscription_price))
                            scope.launch {
                                editor.putString(
                                    applicationContext.getString(R.string.subscription_price),
                                    price
                                )
                                editor.commit()
                            }
                        }
                        // Only used for promoting "multiple accounts" support
                        "sync_health_usage_fee" -> {
                            Utilities.writeLog(applicationContext,
                                "found sync_health_usage_fee with product details: ignore")
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver of purchase details from billing client library
     *
     * This method is responsible for starting the handling and acknowledging of the purchases
     */
    private fun processPurchaseList(purchaseList: List<Purchase>?, stopAtEnd: Boolean = false) {
        // A non-null list is handled entirely in a coroutine on scope, so callers return before
        // acknowledgement finishes.
        Utilities.writeLog(applicationContext, "process purchases: ${purchaseList?.size.toString()}" +
                " purchase(s) with stop at end if background: $stopAtEnd")
        // the lambda after the elvis operator is only created, it is never invoked
        purchaseList?.let { purchases ->
            scope.launch {
                // Example: a purchase with products [health_sync_withings_subscription] goes into
                // purchaseListSubs, and one with [sync_health_usage_one_time_purchase] goes into
                // purchaseListOtp; a purchase matching neither list appears only in
                // allPurchaseList.
                allPurchaseList = purchases
                purchaseListSubs = purchases.filter { purchase -> purchase.c().any { it in subscriptionProductIds } }
                purchaseListOtp = purchases.filter { purchase -> purchase.c().any { it in inAppProductIds } }
                acknowledgePurchases(purchases)
                // Closing happens only after acknowledgePurchases has returned, and only in
                // background mode.
                if (stopAtEnd && backgroundRun) {
                    backgroundRun = false
                    stopBillingClient()
                }
            }
        } ?: {
            checkOtp = true
            if (!checkSubs) {
                querySubscriptionPurchases()
            } else if (stopAtEnd) {
                stopBillingClient()
            }
        }
    }

    /**
     * Query Google Play Billing for one time payment product details
     */
    private fun queryOneTimePurchaseDetails() {
        // Builds one "inapp" product entry per id in inAppProductIds; the response is handled in
        // g.
        Utilities.writeLog(applicationContext, "query otp details")

        val params = com.android.billingclient.api.f_2.a()

        val productList: MutableList<com.android.billingclient.api.f_2.b_2> = ArrayList()
        inAppProductIds.forEach{
            productList.add(
                com.android.billingclient.api.f_2.b_2.a()
                    .b(it)
                    .c("inapp")
                    .a()
            )
        }

        // The builder keeps the list, and params.a() below builds the request from it.
        params.b(productList)

        billingClient?.f(
            params.a(),
            this
        )
    }

    /**
     * Query Google Play Billing for subscription product details
     */
    private fun querySubProductDetails() {
        // Same shape as the one-time query, with one "subs" entry per id in
        // subscriptionProductIds, so the log reports 2.
        Utilities.writeLog(applicationContext, "query sub prod details")

        val params = com.android.billingclient.api.f_2.a()

        val productList = ArrayList<com.android.billingclient.api.f_2.b_2>()
        subscriptionProductIds.forEach{
            val product = com.android.billingclient.api.f_2.b_2.a()
                .b(it)
                .c("subs")
                .a()
            productList.add(product)
        }

        Utilities.writeLog(applicationContext, "sub prod list #${productList.size}")

        val productDetailsParams = params.b(productList)

        billingClient?.f(
            productDetailsParams.a(),
            this
        )
    }

    // Runs only while sync_options_disabled_end_of_free_trial is true, and copies each *_backup
    // toggle into its live key.
    private fun restoreSyncBackup(context: Context) {
        val sharedPref = b_2.b(applicationContext)
        val editor = sharedPref.edit()
        if (sharedPref.getBoolean(
                context.getString(
                    R.string.sync_options_disabled_end_of_free_trial
                ), false
            )
        ) {
            // restore sync setting backup
            Utilities.writeLog(
                context,
                "restore backup of sync settings"
            )
            // Twelve backup toggles are read; a missing backup reads as false, so that sync toggle
            // is turned off when copied.
            val hrValue = sharedPref.getBoolean(
                context.getString(R.string.sync_hr_backup),
                false
            )
            val bpValue = sharedPref.getBoolean(
                context.getString(R.string.sync_blood_pressure_backup),
                false
            )
            val bsValue = sharedPref.getBoolean(
                context.getString(R.string.sync_blood_sugar_backup),
                false
            )
            val o2SatValue = sharedPref.getBoolean(
                context.getString(R.string.sync_oxygen_saturation_backup),
                false
            )
            val respiratoryRateValue = sharedPref.getBoolean(
                context.getString(
                    R.string.sync_respiration_backup
                ), false
            )
            val weightValue = sharedPref.getBoolean(
                context.getString(R.string.sync_weight_backup),
                false
            )
            val waterValue = sharedPref.getBoolean(
                context.getString(R.string.sync_water_backup),
                false
            )
            val fatValue = sharedPref.getBoolean(
                context.getString(R.string.sync_body_fat_backup),
                false
            )
            val nutritionValue = sharedPref.getBoolean(
                context.getString(R.string.sync_nutrition_backup),
                false
            )
            val sleepValue = sharedPref.getBoolean(
                context.getString(R.string.sync_sleep_backup),
                false
            )
            val exerciseValue = sharedPref.getBoolean(
                context.getString(R.string.sync_exercise_backup),
                false
            )
            val stepsValue = sharedPref.getBoolean(
                context.getString(R.string.sync_steps_phone_backup),
                false
            )
            // Each live toggle takes exactly the value read from its backup key above.
            editor.putBoolean(
                context.getString(R.string.sync_hr),
                hrValue
            )
            editor.putBoolean(
                context.getString(R.string.sync_blood_pressure),
                bpValue
            )
            editor.putBoolean(
                context.getString(R.string.sync_blood_sugar),
                bsValue
            )
            editor.putBoolean(
                context.getString(R.string.sync_oxygen_saturation),
                o2SatValue
            )
            editor.putBoolean(
                context.getString(R.string.sync_respiration),
                respiratoryRateValue
            )
            editor.putBoolean(
                context.getString(R.string.sync_weight),
                weightValue
            )
            editor.putBoolean(
                context.getString(R.string.sync_water),
                waterValue
            )
            editor.putBoolean(
                context.getString(R.string.sync_body_fat),
                fatValue
            )
            editor.putBoolean(
                context.getString(R.string.sync_nutrition),
                nutritionValue
            )
            editor.putBoolean(
                context.getString(R.string.sync_sleep),
                sleepValue
            )
            editor.putBoolean(
                context.getString(R.string.sync_exercise),
                exerciseValue
            )
            editor.putBoolean(
                context.getString(R.string.sync_steps_phone),
                stepsValue)
            // Cleared in the same batch, so later calls find the flag false and restore nothing.
            editor.putBoolean(
                context.getString(R.string.sync_options_disabled_end_of_free_trial),
                false
            )
            // apply writes asynchronously, unlike the commit calls elsewhere in this class.
            editor.apply()
        }
    }

}
