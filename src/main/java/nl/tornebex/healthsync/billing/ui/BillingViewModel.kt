/*
 * Turns the app's billing state into UI-facing flows and builds Play Billing launch requests. The
 * view model takes repository flows and cached product details from the HealthSyncApp instance. It
 * folds three boolean purchase flows into one license status and maps three boolean DataStore
 * preferences into state flows. Subscription purchases go startPurchase, filterOffers,
 * selectOfferToken, launchPurchase and then one of the two parameter builders, while purchase()
 * handles the in-app product directly. Each path ends by sending BillingFlowParams on
 * purchaseEvents.
 */
package nl.tornebex.healthsync.billing.ui

import android.app.Application
import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import billing.PurchaseRepository
import billing.status.SubscriptionStatus
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import events.EventChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.HealthSyncApp
import nl.tornebex.healthsync.MainActivity
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.util.Utilities

/**
 * Most fields are assigned in init from the HealthSyncApp instance or DataStore. The event
 * channels and licenseStatusState are initialised by their declarations, which run in order before
 * init, so they already exist when the init collectors write to them.
 */
class BillingViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: PurchaseRepository
    /**
     * Starts at NONE. The init collectors only ever write OTP or SUB, and nothing in this class
     * writes NONE back, so a status once reached stays for the life of this instance.
     */
    private val licenseStatusState = MutableStateFlow(CurrentLicenseStatus.NONE)
    val licenseStatusFlow: StateFlow<CurrentLicenseStatus> = licenseStatusState.asStateFlow()
    val otpFlow: StateFlow<Boolean>
    val subscriptionFlow: StateFlow<Boolean>
    private val withingsSubscriptionFlow: StateFlow<Boolean>
    private val purchases: StateFlow<List<Purchase>>
    private val usageFeeProductDetails: LiveData<ProductDetails?>
    private val purchaseProductDetails: LiveData<ProductDetails?>
    private val withingsProductDetails: LiveData<ProductDetails?>

    private val usageFeeStatusFlow: StateFlow<List<SubscriptionStatus>>
    private val withingsStatusFlow: StateFlow<Boolean>
    /**
     * These keys are built in init from string resources, so each key name is whatever the
     * resource holds. An absent key reads as false in the mapped flows.
     */
    private val withingsLicenseErrorText : Preferences.Key<Boolean>
    private val withingsSubscriptionText : Preferences.Key<Boolean>
    private val usageFeeState: StateFlow<Boolean>
    private val unlimitedUsageText : Preferences.Key<Boolean>
    val withingsState: StateFlow<Boolean>
    private val subscriptionState: StateFlow<Boolean>

    /**
     * Returns the channel instance itself, so callers receive from the same object the view model
     * sends on.
     */
    fun subscriptionEvents(): EventChannel {
        return subscriptionEvents
    }

    fun purchaseEvents(): EventChannel {
        return purchaseEvents
    }

    /**
     * Every launch path in this class ends by sending its BillingFlowParams on this channel.
     */
    private val purchaseEvents: EventChannel = EventChannel()
    private val subscriptionEvents: EventChannel = EventChannel()

    /**
     * Stops when more than one stored purchase lists productId. For example, with two matching
     * purchases numSubs reaches 2, an error is logged and nothing is sent. Otherwise the first
     * matching purchase with a non-empty token supplies the old token, or an empty string is used
     * when there is none.
     */
    private fun launchPurchase(productId: String, upgrade: Boolean, offerToken: String, productDetails: ProductDetails) {
        var numSubs = 0
        val purchaseList = purchases.value
        for (purchase in purchaseList) {
            if (purchase.products.contains(productId)) {
                if (++numSubs > 1) {
                    Log.e("HealthSync", "There are more than one subscription purchases on the device.")
                    return
                }
            }
        }
        val purchase = purchases.value.filter{o -> o.products.contains(productId)}.firstOrNull {o -> o.purchaseToken.isNotEmpty()}
        val sharedKey = purchase?.purchaseToken ?: ""
        // An upgrade builds a replacement request tied to the old token; otherwise a fresh offer
        // request is built.
        val billingParams =
            if (upgrade) {
                buildSubscriptionParams(productDetails, offerToken, sharedKey)
            } else {
                buildOfferParams(productDetails, offerToken)
            }
        purchaseEvents.send(billingParams)
    }

    /**
     * Buys the one-time in-app product without an offer token, unlike the subscription paths.
     * While the LiveData value is still null, the call only logs and returns.
     */
    fun purchase() {
        val productDetails = purchaseProductDetails.value
        if (null == productDetails) {
            Log.e("HealthSync", "Could not find ProductDetails to make purchase.")
            return
        }
        val billingParams: BillingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(
                ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
            ))
            .build()
        purchaseEvents.send(billingParams)
    }

    init {
        // The cast requires the Application to be HealthSyncApp; any other type throws
        // ClassCastException when the view model is constructed.
        val sharedSettingsViewModel = application as HealthSyncApp
        repository = sharedSettingsViewModel.billingManager
        otpFlow = repository.oneTimePurchasesFlow
        subscriptionFlow = repository.subscriptionsFlow
        withingsSubscriptionFlow = repository.purchasesFlow
        purchases = sharedSettingsViewModel.settingsStore.subsState
        usageFeeProductDetails = sharedSettingsViewModel.settingsStore.usageFeeDetails
        purchaseProductDetails = sharedSettingsViewModel.settingsStore.inAppDetails
        withingsProductDetails = sharedSettingsViewModel.settingsStore.withingsDetails
        usageFeeStatusFlow = sharedSettingsViewModel.billingManager.localPurchasesFlow
        withingsStatusFlow = sharedSettingsViewModel.billingManager.subscriptionsFlow
        val keyString = application.getString(R.string.withings_license_error)
        withingsLicenseErrorText = booleanPreferencesKey(keyString)
        val key1String = application.getString(R.string.withings_subscription_present)
        withingsSubscriptionText = booleanPreferencesKey(key1String)
        val keyUnlimitedUsage = application.getString(R.string.unlimited_usage)
        unlimitedUsageText = booleanPreferencesKey(keyUnlimitedUsage)

        // each state flow never completes, so each one is collected in its own coroutine
        viewModelScope.launch {
            // A false emission leaves the status untouched. With three collectors running, the
            // last true value wins: for example, OTP true followed by subscription true ends at
            // SUB.
            otpFlow.collectLatest { status ->
                if (status!!) licenseStatusState.value = CurrentLicenseStatus.OTP
            }
        }
        viewModelScope.launch {
            subscriptionFlow.collectLatest { status ->
                if (status!!) licenseStatusState.value = CurrentLicenseStatus.SUB
            }
        }
        viewModelScope.launch {
            withingsSubscriptionFlow.collectLatest { status ->
                if (status!!) licenseStatusState.value= CurrentLicenseStatus.SUB
            }
        }

        val activityCompanion = MainActivity.Companion
        // A missing preference maps to false. The stateIn below runs the DataStore read only while
        // someone collects, stops 5000 ms after the last collector leaves, and reports false until
        // the first read arrives.
        val usageFeeFlow = activityCompanion.getDataStore2(application.applicationContext).data.map { prefs -> prefs[withingsLicenseErrorText] ?: false }

        usageFeeState = usageFeeFlow
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

        val withingsFlow = activityCompanion.getDataStore2(application.applicationContext).data.map { prefs -> prefs[withingsSubscriptionText] ?: false }

        // Unlike the other two states, this one starts as true, so readers see true until
        // DataStore delivers the stored value, which is false when the key is absent.
        withingsState = withingsFlow
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

        val unlimitedUsageFlow = activityCompanion.getDataStore2(application.applicationContext).data.map { prefs -> prefs[unlimitedUsageText] ?: false }

        subscriptionState = unlimitedUsageFlow
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    }

    /**
     * Returns the token of the offer that owns the cheapest single pricing phase across all
     * offers. For example, offer A with phases of 0 and 4,990,000 micros and offer B with
     * 2,990,000 micros yields A, because its 0 phase is lowest. The strict comparison keeps the
     * earlier offer on ties, and an empty list returns an empty string.
     */
    private fun selectOfferToken(offerDetailsList: List<ProductDetails.SubscriptionOfferDetails>): String {
        var bestOfferToken = ""
        var bestPriceMicros = Long.MAX_VALUE

        if (offerDetailsList!!.isNotEmpty()) {
            for (offerDetail in offerDetailsList) {
                for (pricingPhase in offerDetail.pricingPhases.pricingPhaseList) {
                    if (pricingPhase.priceAmountMicros < bestPriceMicros) {
                        bestPriceMicros = pricingPhase.priceAmountMicros
                        bestOfferToken = offerDetail.offerToken
                    }
                }
            }
        } else {
            Utilities.logDebug(getApplication<Application>(), "No eligible offers found.")
        }

        return bestOfferToken
    }

    /**
     * Keeps offers that carry the tag, plus untagged offers, in their original order. For example,
     * offers tagged [trial], [] and [promo], filtered with tag trial, keep the first two.
     */
    private fun filterOffers(offerDetailsList: List<ProductDetails.SubscriptionOfferDetails>, tag: String): List<ProductDetails.SubscriptionOfferDetails> {
        val filteredOffers = mutableListOf<ProductDetails.SubscriptionOfferDetails>()
        for (offerDetails in offerDetailsList) {
            if (tag in offerDetails.offerTags || offerDetails.offerTags.isEmpty()) {
                filteredOffers.add(offerDetails)
            }
        }
        return filteredOffers
    }

    /**
     * The old purchase token identifies the subscription being replaced, and the replacement mode
     * is passed as the raw integer 5.
     */
    private fun buildSubscriptionParams(productDetails: ProductDetails, offerToken: String, sharedKey: String): BillingFlowParams =
        BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(
                ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offerToken)
                    .build()
                ))
            .setSubscriptionUpdateParams(
                SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(sharedKey)
                    .setSubscriptionReplacementMode(5)
                    .build()
            )
            .build()

    /**
     * The token is chosen in three steps. It is the passed token if that is not blank; otherwise
     * the first entry of subscriptionOfferDetails; otherwise a fixed token chosen by product id,
     * or an empty string for any other id.
     */
    private fun buildOfferParams(productDetails: ProductDetails, offerToken: String): BillingFlowParams {
        var useOfferToken: String? = offerToken
        Utilities.logDebug(getApplication<Application>(),"offerToken: $offerToken product: ${productDetails.productId}")
        if (offerToken.isBlank())
            useOfferToken = productDetails.subscriptionOfferDetails?.get(0)?.offerToken
        Utilities.logDebug(getApplication<Application>(),"useOfferToken: $useOfferToken")
        if (useOfferToken.isNullOrBlank()) {
            useOfferToken = if (productDetails.productId == "health_sync_usage_fee_2")
                "AWOstcYZWt/RBnU80xMR38UiKKsy5fIHPqPbQKVTehPjI4r5gicOyPp7GUNucLS5e4CNh9hhkw=="
            else if (productDetails.productId == "health_sync_withings_subscription")
                "AWOstcaNioWHl/3htykIBZUDf53QMHtYwur/N5q4n4mlpuQ2H+XjFcJAyCxsdvXEf9zNL9s0CA=="
            else
                ""
            Utilities.logDebug(getApplication<Application>(),"updated useOfferToken: $useOfferToken")
        }

        return BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(
                ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(useOfferToken)
                    .build()
            ))
            .build()
    }

    /**
     * Dispatches on the product id, and any other id does nothing. For both known ids the chain is
     * the same: stored product details, offers filtered by tag, the cheapest token, then
     * launchPurchase with the same id. Missing details end the call after a log entry.
     */
    fun startPurchase(tag: String, product: String, isUpgrade: Boolean) {
        if (product == "health_sync_usage_fee_2") {
            val productDetails = usageFeeProductDetails.value ?: run {
                Log.e("HealthSync", "Could not find sub product details.")
                return
            }
            val offerDetailsList = productDetails.subscriptionOfferDetails
            val filteredOffers = offerDetailsList?.let { filterOffers(it, tag) }
            val selectedToken = filteredOffers?.let { selectOfferToken(it) }
            launchPurchase("health_sync_usage_fee_2", isUpgrade, offerToken = "$selectedToken", productDetails)
        } else if (product == "health_sync_withings_subscription") {
            val productDetails = withingsProductDetails.value ?: run {
                Utilities.logDebug(getApplication<Application>(), "error withingsProductDetails undefined")
                return
            }
            Utilities.logDebug(getApplication<Application>(),"withingsProductDetails: $productDetails")
            val offerDetailsList = productDetails.subscriptionOfferDetails
            val filteredOffers = offerDetailsList?.let { filterOffers(it, tag) }
            val selectedToken = filteredOffers?.let { selectOfferToken(it) }
            Utilities.logDebug(getApplication<Application>(),"withings offerToken: $selectedToken")
            launchPurchase("health_sync_withings_subscription", isUpgrade, offerToken = "$selectedToken", productDetails)
        }
    }

    companion object {}

    // provides different license statuses
    enum class CurrentLicenseStatus {
        /**
         * NONE is the initial value of licenseStatusState. OTP comes from the one-time purchase
         * flow and SUB from either subscription flow.
         */
        OTP, SUB, NONE
    }
}
