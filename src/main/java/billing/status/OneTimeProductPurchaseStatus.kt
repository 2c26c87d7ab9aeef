/*
 * Defines the Room table that stores one row per one-time product purchase, keyed by an integer
 * primary key and carrying flags for local purchase, ownership, entitlement, acknowledgement and
 * consumption plus a quantity. The unique index on product and purchase token stops two rows
 * sharing both values, though SQLite treats nulls as distinct, so null-valued pairs can repeat.
 */
package billing.status

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Product purchase record status
 *
 * @property [isLocalPurchase] whether the purchase was made locally
 */
@Entity(
    tableName = "product_purchase_status",
    indices = [
        Index(value = ["key"], unique = true),
        Index(value = ["product", "purchase_token"], unique = true),
    ]
)
/**
 * Keeps the class and its members from being removed or renamed by code shrinking.
 */
@Keep
data class OneTimeProductPurchaseStatus(
    @PrimaryKey @ColumnInfo(name = "key") val primaryKey: Int,
    @ColumnInfo(name = "is_local_purchase") var isLocalPurchase: Boolean,
    @ColumnInfo(name = "is_already_owned") val isAlreadyOwned: Boolean,
    @ColumnInfo(name = "product") val product: String?,
    @ColumnInfo(name = "purchase_token") val purchaseToken: String?,
    @ColumnInfo(name = "is_entitlement_active") val isEntitlementActive: Boolean,
    @ColumnInfo(name = "is_acknowledged") val isAcknowledged: Boolean,
    @ColumnInfo(name = "is_consumed") val isConsumed: Boolean,
    @ColumnInfo(name = "quantity") val quantity: Int,
)
