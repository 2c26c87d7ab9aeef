package nl.tornebex.healthsync.util;

import enums.EnumEntryList;
import enums.EnumEntryLists;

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
    private static final EnumEntryList ENTRIES = EnumEntryLists.create(values());
}
