/*
 * Submits a ChallengeRequest as a suspending call that takes a Continuation.
 */
package threeds.auth;

import kotlin.coroutines.Continuation;

public interface ChallengeSubmitter {
    Object submitChallenge(ChallengeRequest challengeRequest, Continuation continuation);
}
