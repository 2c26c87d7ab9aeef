/*
 * Exposes a status Flow and a suspending awaitResult call.
 */
package threeds.auth;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface SdkStatusSource {
    Flow getStatusFlow();

    Object awaitResult(Continuation continuation);
}
