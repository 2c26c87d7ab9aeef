/*
 * Four-valued result: ERROR, NEGATIVE, POSITIVE or IRRELEVANT; the static block fills ENTRIES with
 * all constants in declaration order.
 */
package nl.tornebex.healthsync.util;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RequestResult {
    ERROR,
    NEGATIVE,
    POSITIVE,
    IRRELEVANT;

    static {
        RequestResult[] all = values();
        ENTRIES = EnumEntriesKt.enumEntries(all);
    }

    private static final EnumEntries<RequestResult> ENTRIES;
}
