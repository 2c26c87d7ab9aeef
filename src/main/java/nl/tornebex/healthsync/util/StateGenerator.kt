package nl.tornebex.healthsync.util

import java.security.SecureRandom

/**
 * The state value of an OAuth authorisation request: a fresh random nonce, URL-safe.
 */
object StateGenerator {
    fun generateState(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
