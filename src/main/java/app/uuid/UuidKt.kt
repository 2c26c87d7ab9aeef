package app.uuid

// Writes the hex digits of the bytes fromOffset until to of this value into dst, starting at dstOffset.
@PublishedApi
internal fun Long.writeLongBits(dst: ByteArray, dstOffset: Int, fromOffset: Int, to: Int): Unit =
    UuidCodec.writeLongBits(this, dst, dstOffset, fromOffset, to)

/**
 * Uuid.fromString calls this only for 32-character input; dashed 36-character input goes to
 * parseHexDash.
 */
internal fun parseHex(hexString: String): Uuid = UuidCodec.parseHex(hexString)

internal fun parseHexDash(hexDashString: String): Uuid = UuidCodec.parseHexDash(hexDashString)
