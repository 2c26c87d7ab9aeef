/*
 * A cold Boolean flow that attaches a new OneTimePurchaseFilter to the base purchase flow for each
 * collector.
 */
package billing

import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OneTimePurchaseFlow(private val baseFlow: Flow<List<Purchase>>) :
    Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        baseFlow.collect(OneTimePurchaseFilter(collector))
    }
}
