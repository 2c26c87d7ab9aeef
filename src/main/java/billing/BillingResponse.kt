/*
 * Wraps a billing client response code and sorts it into the groups callers branch on: success, an
 * already-owned item, retryable failures, permanent failures and failures that end the flow. A
 * code in none of the sets, such as FEATURE_NOT_SUPPORTED, gives false from all five properties.
 */
package billing

import com.android.billingclient.api.BillingClient.BillingResponseCode

/**
 * A billing response code and the groups of codes the billing client acts on.
 */
@JvmInline
value class BillingResponse(val code: Int) {
    val isOk: Boolean
        get() = code == BillingResponseCode.OK

    val canFailGracefully: Boolean
        get() = code == BillingResponseCode.ITEM_ALREADY_OWNED

    /**
     * Each of these getters builds its set anew on every read.
     */
    val isRecoverableError: Boolean
        get() = code in setOf(
            BillingResponseCode.ERROR,
            BillingResponseCode.SERVICE_DISCONNECTED,
        )

    val isNonrecoverableError: Boolean
        get() = code in setOf(
            BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.BILLING_UNAVAILABLE,
            BillingResponseCode.DEVELOPER_ERROR,
        )

    val isTerminalError: Boolean
        get() = code in setOf(
            BillingResponseCode.USER_CANCELED,
            BillingResponseCode.ITEM_UNAVAILABLE,
            BillingResponseCode.NETWORK_ERROR,
            BillingResponseCode.ITEM_NOT_OWNED,
        )
}
