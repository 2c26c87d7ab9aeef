/*
 * Final class with no members beyond the default constructor.
 */
package nl.tornebex.healthsync.util;

@SuppressWarnings({"deprecation", "all"})
public final class Placeholder {
}
