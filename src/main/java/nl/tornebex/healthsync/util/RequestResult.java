package nl.tornebex.healthsync.util;

import enums.EnumEntryList;
import enums.EnumEntryLists;

public enum RequestResult {
    ERROR,
    NEGATIVE,
    POSITIVE,
    IRRELEVANT;

    static {
        RequestResult[] all = values();
        ENTRIES = EnumEntryLists.create(all);
    }

    private static final EnumEntryList ENTRIES;
}
