/*
 * Stand-in for the app's own token relay at auth.example: the Concept2 token request, which takes
 * the authorisation code and answers the token when the stand-in issued the code for this host.
 */
package standin;

import org.json.JSONObject;

public final class AuthRelayService implements StandInServer.Service {
    private final StandInServer server;

    public AuthRelayService(StandInServer server) {
        this.server = server;
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (!ex.method.equals("POST") || !ex.path.equals("/concept2-token/")) {
            return StandInServer.json(404, "{\"error\":\"not found\"}");
        }
        if (ex.header("Authorization") == null) return StandInServer.json(401, "{\"error\":\"unauthorized\"}");
        String token = server.redeem(ex.host, ex.param("code"));
        if (token == null) return StandInServer.json(400, "{\"error\":\"invalid_grant\"}");
        return StandInServer.json(200, new JSONObject().put("access_token", token)
                .put("refresh_token", server.refreshTokenFor(ex.host, token)).toString());
    }
}
