/*
 * Maps each purchase list to true when any purchase contains the one-time product.
 */
package billing

import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.FlowCollector

class OneTimePurchaseFilter(private val collector: FlowCollector<Boolean>) :
    FlowCollector<List<Purchase>> {
    override suspend fun emit(value: List<Purchase>) {
        val includesPurchase =
            value.any { it.products.contains("sync_health_usage_one_time_purchase") }
        collector.emit(includesPurchase)
    }
}
