/*
 * Maps each list of purchases to one Boolean that is true only when some purchase holds the usage
 * fee product and is acknowledged.
 */
package billing

import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.FlowCollector

class AcknowledgedFeeFilter(private val collector: FlowCollector<Boolean>) :
    FlowCollector<List<Purchase>> {
    override suspend fun emit(value: List<Purchase>) {
        // An empty list gives false.
        val includesFee =
            value.any { it.products.contains("health_sync_usage_fee_2") && it.isAcknowledged }
        collector.emit(includesFee)
    }
}
