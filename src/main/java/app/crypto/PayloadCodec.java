/*
 * Serializable contract that turns a JSON object into a JWE string using a shared secret key, and
 * decodes such a string back. Decoding can fail with parse or SDK exceptions.
 */
package app.crypto;

import java.io.Serializable;
import java.text.ParseException;

import javax.crypto.SecretKey;

import json.JsonObject;

import encryption.SdkException;
import encryption.EncryptionException;

public interface PayloadCodec extends Serializable {
    String encodeJwe(JsonObject payload, SecretKey sharedSecret) throws EncryptionException;

    JsonObject decodeJwe(String payload, SecretKey sharedSecret) throws com.stripe.android.stripe3ds2.transactions.b_2, ParseException, SdkException;
}
