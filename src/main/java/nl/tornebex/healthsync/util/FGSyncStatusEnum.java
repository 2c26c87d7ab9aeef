package nl.tornebex.healthsync.util;

import enums.EnumEntryList;
import enums.EnumEntryLists;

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
    private static final EnumEntryList ENTRIES = EnumEntryLists.create(values());
}
