/*
 * Supplies a java.security KeyPair.
 */
package app.crypto;

import java.security.KeyPair;

public interface KeyPairProvider {
    KeyPair getKeyPair();
}
