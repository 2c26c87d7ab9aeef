/*
 * A suspend job that writes the not-purchased entry to the app database in a transaction and then
 * clears the pending purchase flag in preferences.
 */
package billing

import android.content.SharedPreferences
import database.PurchaseRecord
import database.withTransaction
import kotlinx.coroutines.CoroutineScope
import nl.tornebex.healthsync.MainActivity
import nl.tornebex.healthsync.R

internal class PendingFlagResetJob(
    private val billingClientLifecycle: BillingClientLifecycle,
    private val prefEditor: SharedPreferences.Editor,
    private val notPurchased: PurchaseRecord.Entry,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Opens the database from the lifecycle's context.
        val repository = MainActivity.getDatabase(billingClientLifecycle.context)
        // The flag is cleared only after this returns, so a thrown error leaves the purchase still
        // marked pending.
        withTransaction(repository, ApplyNotPurchased(notPurchased))
        // The purchase is no longer pending once the local state has been updated
        prefEditor.putBoolean(
            billingClientLifecycle.context.getString(R.string.purchase_pending),
            false,
        )
        // commit writes synchronously on the calling thread, unlike apply.
        prefEditor.commit()
    }
}
