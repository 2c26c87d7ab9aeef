package nl.tornebex.healthsync.util;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * StripePaymentStatus
 *  enum to have overview over Stripe payment status
 */
public enum StripePaymentStatus {
    LICENSE_ACTIVE,
    LICENSE_INACTIVE,
    UNKNOWN_LICENSE_STATUS;

    /**
     * ENTRIES follows declaration order, so reordering constants reorders it too.
     */
    private static final EnumEntries<StripePaymentStatus> ENTRIES = EnumEntriesKt.enumEntries(values());
}
