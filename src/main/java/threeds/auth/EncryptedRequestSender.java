/*
 * Sends a request built from a message version, an ACS transaction id, SDK parameters and two
 * public keys, as a suspending call.
 */
package threeds.auth;

import java.security.PublicKey;

import kotlin.coroutines.Continuation;

public interface EncryptedRequestSender {
    Object sendEncryptedRequest(String messageVersion, PublicKey callbackPublicKey, String acsTransactionId, SdkParameters sdkParameters, PublicKey sdkPublicKey, Continuation continuation);
}
