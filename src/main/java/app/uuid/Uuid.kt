package app.uuid

import java.io.Serializable

/**
 * A universally unique identifier.
 *
 * A `UUID` represents a 128-bit value.
 *
 * @param mostSignificantBits the first long of the bits
 * @param leastSignificantBits the second long of the bits
 */
class Uuid private constructor(private val mostSignificantBits: Long, private val leastSignificantBits: Long) :
    Comparable<Uuid>,
    Serializable {
    companion object {
        /**
         * Nil UUID is special form of UUID that is specified to have all 128 bits set to zero.
         */
        val nil = Uuid(0L, 0L)

        /**
         * Creates a `Uuid` from the given mostSignificantBits and leastSignificantBits.
         *
         * @return [nil] when both values are zero, otherwise a new `Uuid`.
         */
        fun fromLongs(mostSignificantBits: Long, leastSignificantBits: Long): Uuid =
            if (mostSignificantBits == 0L && leastSignificantBits == 0L) nil else Uuid(mostSignificantBits, leastSignificantBits)

        /**
         * Dispatches on length only: 36 characters go to the dashed parser and 32 to the plain hex
         * parser. Any other length throws, and the message shows at most 64 characters of the
         * input.
         */
        fun fromString(uuidString: String): Uuid = when (uuidString.length) {
            36 -> parseHexDash(uuidString)
            32 -> parseHex(uuidString)
            else -> throw IllegalArgumentException("Expected either a 36-char string in the standard hex-and-dash UUID format or a 32-char hexadecimal string, but was \"${UuidCodec.abbreviate(uuidString, 64)}\" of length ${uuidString.length}")
        }
    }

    // Compares both halves as unsigned values, most significant half first.
    fun compareUuid(other: Uuid): Int =
        when {
            // The halves are compared unsigned so that order follows the hex text. Signed
            // comparison would put 8000… before 7FFF…, because the first is negative as a Long.
            this.mostSignificantBits != other.mostSignificantBits ->
                this.mostSignificantBits.toULong().compareTo(other.mostSignificantBits.toULong())

            else -> this.leastSignificantBits.toULong().compareTo(other.leastSignificantBits.toULong())
        }

    /**
     * Builds the 8-4-4-4-12 layout. Bytes 0..3 of the high half go to chars 0..7, 4..5 to 9..12
     * and 6..7 to 14..17. Bytes 0..1 of the low half go to 19..22 and 2..7 to 24..35. Dashes go at
     * 8, 13, 18 and 23.
     */
    fun toCanonicalString(): String {
        val bytes = ByteArray(36)

        this.mostSignificantBits.writeLongBits(bytes, 0, 0, 4)
        bytes[8] = '-'.code.toByte()
        this.mostSignificantBits.writeLongBits(bytes, 9, 4, 6)
        bytes[13] = '-'.code.toByte()
        this.mostSignificantBits.writeLongBits(bytes, 14, 6, 8)
        bytes[18] = '-'.code.toByte()

        this.leastSignificantBits.writeLongBits(bytes, 19, 0, 2)
        bytes[23] = '-'.code.toByte()
        this.leastSignificantBits.writeLongBits(bytes, 24, 2, 8)

        return bytes.decodeToString()
    }

    override fun compareTo(other: Uuid): Int = compareUuid(other)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Uuid) return false
        return this.mostSignificantBits == other.mostSignificantBits &&
            this.leastSignificantBits == other.leastSignificantBits
    }

    /**
     * XOR of the two halves, folded to Int by Long.hashCode, so equal Uuids always hash alike.
     */
    override fun hashCode(): Int {
        return (this.mostSignificantBits.xor(this.leastSignificantBits)).hashCode()
    }

    override fun toString(): String = toCanonicalString()
}
