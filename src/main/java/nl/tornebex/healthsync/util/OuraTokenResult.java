package nl.tornebex.healthsync.util;

import enums.EnumEntryList;
import enums.EnumEntryLists;

public enum OuraTokenResult {
    SUCCESS,
    ERROR,
    RETRY;

    static {
        OuraTokenResult[] all = values();
        ENTRIES = EnumEntryLists.create(all);
    }

    private static final EnumEntryList ENTRIES;
}
