/*
 * Stand-in for CoachWatts: the app's token relay paths on server.example (PKCE: the token request must carry the
 * verifier) and the API at coachwatts.com (FIT uploads, wellness and nutrition days kept).
 */
package standin;

import org.json.JSONObject;

final class CoachWattsService extends OAuthService {
    CoachWattsService(StandInServer server) {
        super(server, "coachwatts.com");
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.path.startsWith("/coachwatts-token/") || ex.path.startsWith("/coachwatts-refresh-token/")) {
            if (ex.path.startsWith("/coachwatts-token/") && (ex.param("verifier") == null || ex.param("verifier").isEmpty())) return invalidGrant();
            JSONObject tokens = tokens(ex);
            return tokens == null ? invalidGrant() : StandInServer.json(200, tokens.toString());
        }
        if (!authorized(ex)) return unauthorized();
        if (ex.path.equals("/api/workouts/upload-fit")) return StandInServer.json(201, new JSONObject().put("id", newId()).toString());
        if (ex.path.equals("/api/wellness") || ex.path.equals("/api/nutrition")) return StandInServer.json(200, "{}");
        return notFound();
    }
}
