/*
 * Builds challenge requests from a config, a transaction number and challenge parameters, and
 * offers a suspending initialize call.
 */
package threeds.auth;

import kotlin.coroutines.Continuation;

public interface SdkTransactionService {
    ChallengeRequest createChallengeRequest(TransactionConfig transactionConfig, int transactionNumber, com.stripe.android.stripe3ds2.transaction.n_2 challengeParameters);

    Object initialize(Continuation continuation);
}
