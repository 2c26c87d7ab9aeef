/*
 * Serializable contract that derives a shared SecretKey from a directory server's EC public key,
 * an EC private key and the directory server id.
 */
package app.crypto;

import java.io.Serializable;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import javax.crypto.SecretKey;

public interface SecretKeyDeriver extends Serializable {
    SecretKey deriveSharedSecret(ECPublicKey publicKeyFromDirectoryServer, ECPrivateKey privateKeyOfThreeDS2Service, String directoryServerId);
}
