package billing.status

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Subscription purchase record status
 *
 * @property subscriptionStatusJson the original JSON for the sub.
 * @property [isLocalPurchase] whether the purchase was made locally
 */
@Entity(
    tableName = "subscription_status",
    indices = [
        Index(value = ["key"], unique = true),
        Index(value = ["product", "purchase_token"], unique = true),
    ]
)
/**
 * As for one-time purchases, product and purchase token together must be unique unless either is
 * null. The column names in the annotations, including the mixed-style subscriptionStatusJSON and
 * subAlreadyOwned, are the stored schema, so changing one needs a migration while renaming a
 * Kotlin property alone does not.
 */
@Keep
data class SubscriptionStatus(
    /**
     * the room primary key
     */
    @PrimaryKey @ColumnInfo(name = "key") val primaryKey: Int,
    /**
     * the original JSON for the sub.
     */
    @ColumnInfo(name = "subscriptionStatusJSON") val subscriptionStatusJson: String?,
    /**
     * whether the subscription is already owned
     */
    @ColumnInfo(name = "subAlreadyOwned") val subAlreadyOwned: Boolean,
    /**
     * whether the purchase was made locally
     */
    @ColumnInfo(name = "is_local_purchase") var isLocalPurchase: Boolean,
    /**
     *  the subscription item product.
     */
    @ColumnInfo(name = "product") val product: String?,
    /**
     * the purchase token of the transaction
     */
    @ColumnInfo(name = "purchase_token") var purchaseToken: String?,
    /**
     * whether the entitlement for the subscription is active
     */
    @ColumnInfo(name = "is_entitlement_active") val isEntitlementActive: Boolean,
    /**
     * whether the subscription will renew
     */
    @ColumnInfo(name = "will_renew") val willRenew: Boolean,
    /**
     * The time in millis until which the subscription is active.
     */
    @ColumnInfo(name = "active_until_millisec") val activeUntilMillisec: Long,
    /**
     * whether the subscription is in its grace period
     */
    @ColumnInfo(name = "is_grace_period") val isGracePeriod: Boolean,
    /**
     * whether the account is on hold
     */
    @ColumnInfo(name = "is_account_hold") val isAccountHold: Boolean,
    /**
     * whether the subscription is paused, see [autoResumeTimeMillis]
     */
    @ColumnInfo(name = "is_pause") val isPaused: Boolean,
    /**
     * if true, the subscription has been acknowledged
     */
    @ColumnInfo(name = "is_acknowledged") val isAcknowledged: Boolean,
    /**
     * The time in millis when a paused subscription resumes.
     */
    @ColumnInfo(name = "auto_resume_time_millis") val autoResumeTimeMillis: Long,
) {
    /**
     * This empty companion object exists so that extension functions can be declared on
     * SubscriptionStatus.Companion and called through the class name.
     */
    companion object
}
