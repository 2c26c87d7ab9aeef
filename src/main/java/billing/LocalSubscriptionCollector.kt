/*
 * Collects reported one-time purchase lists and saves the one-time statuses back to the local data
 * source only when one changed.
 */
package billing

import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.FlowCollector

internal class LocalSubscriptionCollector(private val instance: PurchaseRepository) :
    FlowCollector<List<Purchase>> {
    suspend fun saveChangedSubscriptions(purchases: List<Purchase>) {
        val localSubscriptions = instance.localSubscriptionsFlow.value
        val isChanged =
            PurchaseRepository.updatePurchaseStates(instance, null, localSubscriptions, purchases)
        // No write unless a flag flipped.
        if (isChanged) {
            instance.localDataSource.updateOneTimeStatuses(localSubscriptions)
        }
    }

    override suspend fun emit(value: List<Purchase>) {
        saveChangedSubscriptions(value)
    }
}
