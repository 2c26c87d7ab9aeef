/*
 * Loads key data for a directory server id as a JsonObject. It can fail with algorithm,
 * certificate, parse or SDK exceptions.
 */
package threeds.auth;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.ParseException;

import lj.JsonObject;

import u7.SdkException;

public interface PublicKeyLoader {
    JsonObject loadPublicKey(String directoryServerId) throws NoSuchAlgorithmException, CertificateException, ParseException, SdkException;
}
