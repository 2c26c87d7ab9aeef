/*
 * Stand-in for Move-me (partner bindings): the API at partner-bindings.example (the user's status from the run's
 * data "userStatus", step and heart rate syncs kept) and the app's partner relay paths on backend.example
 * (token refresh, registration of a user whose token is valid).
 */
package standin;

import org.json.JSONObject;

final class MoveMeService extends OAuthService {
    MoveMeService(StandInServer server) {
        super(server, "partner-bindings.example");
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.path.startsWith("/partner-refresh-token/")) {
            JSONObject tokens = tokens(ex);
            return tokens == null ? invalidGrant() : StandInServer.json(200, tokens.toString());
        }
        if (ex.path.startsWith("/partner-registration/")) {
            return server.isValid(apiHost, ex.param("token")) ? StandInServer.json(200, "{}") : unauthorized();
        }
        if (!authorized(ex)) return unauthorized();
        if (ex.path.equals("/auth/user-licence")) {
            String status = server.data(apiHost, "userStatus");
            if (status == null) return notFound();
            return StandInServer.json(200, new JSONObject().put("userStatus", Integer.parseInt(status)).toString());
        }
        if (ex.path.equals("/auth/steps-sync") || ex.path.equals("/auth/heart-rate-sync")) {
            return StandInServer.json(200, "{}");
        }
        return notFound();
    }
}
