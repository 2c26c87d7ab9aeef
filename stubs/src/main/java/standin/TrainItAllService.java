/*
 * Stand-in for TrainItAll: the app's token relay paths on sync-server.example (PKCE: the token request must carry
 * the verifier) and the API at trainitall.com (FIT files, body metrics, daily wellness, nutrition and sleep days
 * kept).
 */
package standin;

import org.json.JSONObject;

final class TrainItAllService extends OAuthService {
    TrainItAllService(StandInServer server) {
        super(server, "trainitall.com");
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.path.startsWith("/trainitall-token/") || ex.path.startsWith("/trainitall-refresh-token/")) {
            if (ex.path.startsWith("/trainitall-token/") && (ex.param("verifier") == null || ex.param("verifier").isEmpty())) return invalidGrant();
            JSONObject tokens = tokens(ex);
            return tokens == null ? invalidGrant() : StandInServer.json(200, tokens.toString());
        }
        if (!authorized(ex)) return unauthorized();
        if (ex.path.equals("/api/external/v1/fit-files")) return StandInServer.json(201, new JSONObject().put("id", newId()).toString());
        if (ex.path.startsWith("/api/external/v1/")) return StandInServer.json(200, "{}");
        return notFound();
    }
}
