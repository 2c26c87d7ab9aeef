/*
 * Encrypts a payload string to a public key, given a key id and a server id.
 */
package app.crypto;

import java.security.PublicKey;
import java.text.ParseException;

import encryption.EncryptionException;

public interface PayloadEncryptor {
    String encryptPayload(String payload, PublicKey publicKey, String keyId, String serverId) throws ParseException, EncryptionException;
}
