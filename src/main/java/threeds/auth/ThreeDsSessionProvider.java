/*
 * Creates a ThreeDsSession from a JsonObject configuration.
 */
package threeds.auth;

import lj.JsonObject;

public interface ThreeDsSessionProvider {
    ThreeDsSession createSession(JsonObject config);
}
