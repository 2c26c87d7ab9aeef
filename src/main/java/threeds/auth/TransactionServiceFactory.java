/*
 * Creates an SdkTransactionService from an ACS transaction id, directory server ids, a directory
 * server key, a key id, SDK parameters, a requestor flag and a Brand.
 */
package threeds.auth;

import com.stripe.android.stripe3ds2.views.Brand;

import java.security.PublicKey;
import java.util.List;

public interface TransactionServiceFactory {
    SdkTransactionService createTransaction(String acsTransactionId, List availableDirectoryServerIds, PublicKey directoryServerPublicKey, String sdkKeyId, SdkParameters sdkParameters, boolean is3DSRequestor, Brand brand);
}
