package billing

import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.FlowCollector

// Filters for purchases list that includes fees, but the purchases are not yet acknowledged
class UnacknowledgedFeeFilter(private val collector: FlowCollector<Boolean>) :
    FlowCollector<List<Purchase>> {
    /**
     * True if at least one fee purchase is not acknowledged, even when other fee purchases are.
     * An empty list gives false.
     */
    override suspend fun emit(value: List<Purchase>) {
        val includesFee =
            value.any { !it.isAcknowledged && it.products.contains("health_sync_usage_fee_2") }
        collector.emit(includesFee)
    }
}
