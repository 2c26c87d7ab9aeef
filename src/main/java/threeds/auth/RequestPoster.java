/*
 * Posts string data to a URL as a suspending call that takes a Continuation.
 */
package threeds.auth;

import kotlin.coroutines.Continuation;

public interface RequestPoster {
    Object postRequest(String url, String data, Continuation continuation);
}
