package nl.tornebex.healthsync.util;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * SyncStatusEnum
 *  enum to have overview over sync status
 */
public enum SyncStatusEnum {
    PASSIVE,
    ACTIVE,
    ACTIVE_HISTORICAL;

    /**
     * ENTRIES follows declaration order, so reordering constants reorders it too.
     */
    private static final EnumEntries<SyncStatusEnum> ENTRIES = EnumEntriesKt.enumEntries(values());
}
