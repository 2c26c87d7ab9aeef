/*
 * Three-valued result: SUCCESS, ERROR or RETRY; the static block fills ENTRIES with all constants,
 * in declaration order, as a Kotlin EnumEntries list.
 */
package nl.tornebex.healthsync.util;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OuraTokenResult {
    SUCCESS,
    ERROR,
    RETRY;

    static {
        OuraTokenResult[] all = values();
        ENTRIES = EnumEntriesKt.enumEntries(all);
    }

    private static final EnumEntries<OuraTokenResult> ENTRIES;
}
