package billing

import billing.status.OneTimeProductPurchaseStatus
import billing.status.PurchaseStatusRepository
import billing.status.SubscriptionStatus
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Keeps the locally stored purchase statuses in sync with the purchases reported by the billing client.
 */
class PurchaseRepository private constructor(
    /**
     * Queries or updates the locally stored purchase status information.
     */
    internal val localDataSource: PurchaseStatusRepository,
    /**
     * Handles the connection to the billing client.
     */
    private val billingClientLifecycle: BillingClientLifecycle,
    /**
     * All coroutines launched by the repository will use this external scope. This is mostly used for flows shared with
     * [stateIn].
     */
    private val externalScope: CoroutineScope,
) {
    /**
     * Subscription statuses from the local data source.
     */
    val localPurchasesFlow: StateFlow<List<SubscriptionStatus>> =
        localDataSource.subscriptionStatuses.stateIn(
            externalScope,
            SharingStarted.WhileSubscribed(),
            emptyList()
        )
    /**
     * Holds the one-time product statuses. With WhileSubscribed, reading value alone starts no
     * collection, so the value stays an empty list until something collects.
     */
    val localSubscriptionsFlow: StateFlow<List<OneTimeProductPurchaseStatus>> =
        localDataSource.oneTimeProductPurchaseStatuses.stateIn(
            externalScope,
            SharingStarted.WhileSubscribed(),
            emptyList()
        )
    private val _purchasesState: MutableStateFlow<List<OneTimeProductPurchaseStatus>?> =
        MutableStateFlow(null)

    private val _subscriptionsState: MutableStateFlow<List<SubscriptionStatus>?> =
        MutableStateFlow(null)

    private val purchasesStateFlow: Flow<List<OneTimeProductPurchaseStatus>?> = _purchasesState.asStateFlow()

    private val subscriptionsStateFlow: Flow<List<SubscriptionStatus>?> = _subscriptionsState.asStateFlow()

    /**
     * True when any subscription purchase includes the usage fee product and is acknowledged. It
     * is false until the billing client reports a list.
     */
    val purchasesFlow: StateFlow<Boolean> = AcknowledgedFeeFlow(billingClientLifecycle.subsState)
        .stateIn(
            externalScope,
            SharingStarted.WhileSubscribed(),
            false
        )

    /**
     * Reads the same subscription purchases as purchasesFlow, but is true when a usage fee
     * purchase is not acknowledged.
     */
    val subscriptionsFlow: StateFlow<Boolean> = UnacknowledgedFeeFlow(billingClientLifecycle.subsState)
        .stateIn(
            externalScope,
            SharingStarted.WhileSubscribed(),
            false
        )

    /**
     * True when otpState reports the one-time purchase product, whatever the purchase state.
     */
    val oneTimePurchasesFlow: StateFlow<Boolean> =
        OneTimePurchaseFlow(billingClientLifecycle.otpState)
            .stateIn(
                externalScope,
                SharingStarted.WhileSubscribed(),
                false
            )

    /**
     * Saves changes in the purchases reported by the billing client to the local data source.
     */
    init {
        // Each list is collected in its own coroutine, so one update never waits on the other.
        // Both run until externalScope is cancelled.
        externalScope.launch {
            val tmp = billingClientLifecycle.subsState
            tmp.collect(LocalPurchaseCollector(this@PurchaseRepository))
        }
        externalScope.launch {
            billingClientLifecycle.otpState.collect(
                LocalSubscriptionCollector(this@PurchaseRepository)
            )
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: PurchaseRepository? = null

        /**
         * The volatile read skips the lock once an instance exists. The second check inside
         * synchronized stops two threads from building two instances. Arguments passed after the
         * first call are ignored. The default SupervisorJob keeps one failed child from cancelling
         * the others.
         */
        @JvmOverloads
        fun getInstance(
            localDataSource: PurchaseStatusRepository,
            billingClientLifecycle: BillingClientLifecycle,
            externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        ) =
            INSTANCE ?: synchronized(this) {
                INSTANCE
                    ?: PurchaseRepository(
                        localDataSource,
                        billingClientLifecycle,
                        externalScope
                    )
                        .also { INSTANCE = it }
            }

        /**
         * Lets the collectors reach applyPurchases. It returns true when any status was changed in
         * place.
         */
        internal fun updatePurchaseStates(
            instance: PurchaseRepository,
            subPurchases: List<SubscriptionStatus>?,
            onetimePurchases: List<OneTimeProductPurchaseStatus>?,
            purchases: List<Purchase>?
        ): Boolean {
            return instance.applyPurchases(subPurchases, onetimePurchases, purchases)
        }
    }

    /**
     * A stored status becomes local when some purchase lists its product. For example, stored
     * product "a" and a purchase with products ["a"] gives true. A null or empty purchases list
     * clears every local flag.
     */
    private fun applyPurchases(
        subPurchases: List<SubscriptionStatus>?,
        onetimePurchases: List<OneTimeProductPurchaseStatus>?,
        purchases: List<Purchase>?
    ): Boolean {
        var isChanged = false

        subPurchases?.forEach { subPurchase ->
            val it = purchases?.firstOrNull { purchase ->
                purchase.products.any { it == subPurchase.product }
            }
            val isLocalPurchase = it != null
            if (subPurchase.isLocalPurchase != isLocalPurchase) {
                subPurchase.isLocalPurchase = isLocalPurchase
                // The token is only touched when the flag flips, and a token change alone does not
                // count as a change. When no purchase matches, the last token is kept.
                subPurchase.purchaseToken = it?.purchaseToken ?: subPurchase.purchaseToken
                isChanged = true
            }
        }
        onetimePurchases?.forEach { otPurchase ->
            val isLocalPurchase = purchases?.firstOrNull { purchase ->
                purchase.products.any { it == otPurchase.product }
            } != null
            // One-time statuses carry no token here, so only the flag is compared.
            if (otPurchase.isLocalPurchase != isLocalPurchase) {
                otPurchase.isLocalPurchase = isLocalPurchase
                isChanged = true
            }
        }

        return isChanged
    }
}
