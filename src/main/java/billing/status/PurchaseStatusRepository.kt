/*
 * Provides one shared holder that exposes stored purchase statuses as flows read from two DAOs and
 * overwrites each table wholesale on update.
 */
package billing.status

import kotlinx.coroutines.flow.Flow

/**
 * Holds the stored subscription and one-time product purchase statuses.
 *
 * [updateOneTimeStatuses] and [updateSubscriptionStatuses] replace all stored statuses with the given ones.
 */
class PurchaseStatusRepository(
    private val subscriptionDao: SubscriptionPurchaseDao,
    private val oneTimeDao: OneTimePurchaseDao,
) {

    companion object {
        /**
         * Makes a published instance visible to other threads, so the unlocked first check never
         * sees a stale null after creation.
         */
        @Volatile
        private var instance: PurchaseStatusRepository? = null

        fun getInstance(
            subscriptionStatusDao: SubscriptionPurchaseDao,
            oneTimeProductPurchaseStatusDao: OneTimePurchaseDao,
        ) = instance ?: synchronized(this) {
            // The second check inside the lock stops two racing threads from both constructing;
            // later calls return the first instance and ignore the DAOs passed.
            instance ?: PurchaseStatusRepository(
                subscriptionStatusDao, oneTimeProductPurchaseStatusDao
            ).also { instance = it }
        }
    }

    val oneTimeProductPurchaseStatuses: Flow<List<OneTimeProductPurchaseStatus>>
        get() {
            return oneTimeDao.getAll()
        }
    val subscriptionStatuses: Flow<List<SubscriptionStatus>>
        get() = subscriptionDao.getAll()


    /**
     * Deleting first means rows absent from the new list disappear; an empty list leaves the table
     * empty.
     */
    suspend fun updateOneTimeStatuses(oneTimeStatuses: List<OneTimeProductPurchaseStatus>) {
        oneTimeDao.deleteAll()
        oneTimeDao.insert(oneTimeStatuses)
    }

    suspend fun updateSubscriptionStatuses(subscriptionStatuses: List<SubscriptionStatus>) {
        subscriptionDao.deleteAll()
        subscriptionDao.insert(subscriptionStatuses)
    }
}
