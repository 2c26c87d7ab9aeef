/*
 * Checks that PurchaseStatusRepository, built on the DAOs of the subscription and one-time
 * purchase databases, replaces stored statuses on each update and emits them back through its
 * flows.
 */
package nl.tornebex.healthsync

import billing.status.OneTimeProductPurchaseStatus
import billing.status.PurchaseStatusRepository
import billing.status.SubscriptionStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.billing.data.OneTimePurchasesDatabase
import nl.tornebex.healthsync.billing.data.SubscriptionPurchasesDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PurchaseDatabasesTest {
    @Test
    fun statusesAreReplacedAndReadBack() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val repository = PurchaseStatusRepository(
            SubscriptionPurchasesDatabase.getInstance(app).getSubscriptionPurchaseDao(),
            OneTimePurchasesDatabase.getInstance(app).getOneTimePurchaseDao(),
        )
        val sub = SubscriptionStatus(0, null, false, true, "health_sync_usage_fee_2", "token", false, false, 0L, false, false, false, false, 0L)
        repository.updateSubscriptionStatuses(listOf(sub, sub.copy(product = "health_sync_withings_subscription", purchaseToken = "t2")))
        // The second update lists only the first subscription, and the read-back no longer holds
        // the Withings one. So an update replaces the stored set instead of merging into it.
        repository.updateSubscriptionStatuses(listOf(sub))
        val subs = repository.subscriptionStatuses.first()
        assertEquals(listOf("health_sync_usage_fee_2"), subs.map { it.product })
        val otp = OneTimeProductPurchaseStatus(0, false, false, "sync_health_usage_one_time_purchase", null, false, false, false, 1)
        repository.updateOneTimeStatuses(listOf(otp))
        // The one-time status goes in with primary key 0 and comes back with 1, so the key is
        // assigned on insert, and equality holds only after copying it in.
        assertEquals(listOf(otp.copy(primaryKey = 1)), repository.oneTimeProductPurchaseStatuses.first())
    }
}
