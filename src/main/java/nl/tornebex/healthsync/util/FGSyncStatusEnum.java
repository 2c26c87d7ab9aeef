package nl.tornebex.healthsync.util;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * FGSyncStatusEnum
 *  enum to have overview over foreground sync status
 */
public enum FGSyncStatusEnum {
    IS_FOREGROUND,
    IS_NOT_FOREGROUND;

    /**
     * ENTRIES follows declaration order, so reordering constants reorders it too.
     */
    private static final EnumEntries<FGSyncStatusEnum> ENTRIES = EnumEntriesKt.enumEntries(values());
}
