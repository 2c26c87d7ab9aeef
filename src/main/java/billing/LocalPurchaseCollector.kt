/*
 * Collects reported purchase lists and saves the subscription statuses back to the local data
 * source only when a status changed.
 */
package billing

import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.FlowCollector

internal class LocalPurchaseCollector(private val instance: PurchaseRepository) :
    FlowCollector<List<Purchase>> {
    suspend fun saveChangedPurchases(purchases: List<Purchase>) {
        // Takes the current StateFlow snapshot, whose objects updatePurchaseStates changes in
        // place.
        val localPurchases = instance.localPurchasesFlow.value
        val isChanged = PurchaseRepository.updatePurchaseStates(
            instance,
            localPurchases,
            null,
            purchases
        )
        // Skips the write when no isLocalPurchase flag flipped.
        if (isChanged) {
            instance.localDataSource.updateSubscriptionStatuses(localPurchases)
        }
    }

    override suspend fun emit(value: List<Purchase>) {
        saveChangedPurchases(value)
    }
}
