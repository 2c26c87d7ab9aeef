/*
 * Stand-in for Smashrun: its token endpoint (secure.smashrun.com/oauth2/token, with the client secret that the
 * app's key relay server.example/smashrun-k hands out), the API at api.smashrun.com (user info from the profile
 * the run put in; activity files and body weights kept).
 */
package standin;

import org.json.JSONObject;

import java.util.UUID;

final class SmashrunService extends OAuthService {
    SmashrunService(StandInServer server) {
        super(server, "api.smashrun.com");
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.path.equals("/smashrun-k")) {
            String key = server.data(apiHost, "client secret");
            if (key == null) {
                key = UUID.randomUUID().toString();
                server.put(apiHost, "client secret", key);
            }
            return StandInServer.text(202, "text/plain", key);
        }
        if (ex.path.equals("/oauth2/token")) {
            String key = server.data(apiHost, "client secret");
            if (key == null || !key.equals(ex.param("client_secret"))) return StandInServer.json(401, "{\"error\":\"invalid_client\"}");
            JSONObject tokens = tokens(ex);
            return tokens == null ? invalidGrant() : StandInServer.json(200, tokens.toString());
        }
        if (!authorized(ex)) return unauthorized();
        if (ex.path.equals("/v1/my/userinfo")) return StandInServer.json(200, profile().toString());
        if (ex.path.equals("/v1/my/activities") || ex.path.equals("/v1/my/body/weight")) {
            return StandInServer.json(200, new JSONObject().put("id", newId()).toString());
        }
        return notFound();
    }
}
