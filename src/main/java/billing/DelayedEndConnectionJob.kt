/*
 * A suspend job that waits retryCount times five seconds and then asks the billing client to
 * connect again.
 */
package billing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DelayedEndConnectionJob(
    private val retryCount: Int,
    private val billingClientLifecycle: BillingClientLifecycle,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Wait longer with every retry before connecting again
        delay(retryCount * 5000L)
        // Does nothing if billingClient is null.
        billingClientLifecycle.billingClient?.startConnection(billingClientLifecycle)
    }
}
