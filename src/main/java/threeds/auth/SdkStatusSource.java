package threeds.auth;

import kotlin.coroutines.Continuation;

import li.TransactionStatusFlow;

public interface SdkStatusSource {
    /**
     * Status is observed as a flow; awaitResult instead suspends for one outcome.
     */
    TransactionStatusFlow getStatusFlow();

    Object awaitResult(Continuation continuation);
}
