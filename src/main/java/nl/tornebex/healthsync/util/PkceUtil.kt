/*
 * Builds the verifier and challenge pair for an authorization request. The caller keeps the
 * verifier from generateVerifier and sends challenge(verifier) with challengeMethod; both values
 * are unpadded, URL-safe Base64 on one line.
 */
package nl.tornebex.healthsync.util

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/** PKCE (RFC 7636) values for the authorization requests: a random verifier and its S256 challenge. */
object PkceUtil {

    fun generateVerifier(): String {
        // 32 random bytes encode to 43 characters once the padding is dropped.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    fun challenge(verifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    fun challengeMethod(): String = "S256"
}
