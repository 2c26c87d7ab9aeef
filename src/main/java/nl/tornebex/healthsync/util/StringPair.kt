/*
 * Holds two nullable strings and gives them value equality, where null matches only null.
 */
package nl.tornebex.healthsync.util

class StringPair(private var first: String?, private var second: String?) {

    fun getSecond(): String? {
        return second
    }

    fun getFirst(): String? {
        return first
    }
    /**
     * Example: ("a", null) equals ("a", null) but not ("a", "b"); any object that is not a
     * StringPair is unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is StringPair) {
            if ( first == null) {
                return if ( second == null) {
                    (other.first == null) && (other.second == null)
                } else
                    (other.first == null) && (second == other.second)
            }
            if ( second == null) {
                return (other.second == null) && (first == other.first)
            }
            return ((first == other.first) && (second == other.second))
        }
        return false
    }

    /**
     * Consistent with equals: (null, null) hashes to 0.
     */
    override fun hashCode(): Int {
        return 31 * (first?.hashCode() ?: 0) + (second?.hashCode() ?: 0)
    }

    /**
     * Null components print as the text null.
     */
    override fun toString(): String {
        return "$first $second"
    }
}
