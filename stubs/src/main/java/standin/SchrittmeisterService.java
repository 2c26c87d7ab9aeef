/*
 * Stand-in for Schrittmeister: the app's token relay path on backend.example (a code the stand-in issued for
 * api.schrittmeister.example, answered with the token, the scope the run granted as data "scope" and the user id
 * the run put in as data "user_id") and the API at api.schrittmeister.example (day step totals kept per day as
 * data "steps <date>", the connection deletion).
 */
package standin;

import org.json.JSONObject;

final class SchrittmeisterService extends OAuthService {
    static final String HOST = "api.schrittmeister.example";

    SchrittmeisterService(StandInServer server) {
        super(server, HOST);
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.path.startsWith("/schrittmeister-token/")) {
            if (ex.header("Authorization") == null) return unauthorized();
            JSONObject tokens = tokens(ex);
            if (tokens == null) return invalidGrant();
            String userId = server.data(apiHost, "user_id");
            if (userId != null) tokens.put("user_id", userId);
            return StandInServer.json(200, tokens.toString());
        }
        if (!authorized(ex)) return unauthorized();
        if (ex.method.equals("PUT") && ex.path.startsWith("/v1/steps/")) {
            String day = ex.path.substring("/v1/steps/".length());
            int steps = ex.json().getInt("steps");
            server.put(apiHost, "steps " + day, String.valueOf(steps));
            return StandInServer.json(200, new JSONObject().put("date", day).put("steps", steps).toString());
        }
        if (ex.method.equals("DELETE") && ex.path.equals("/v1/connection")) {
            return StandInServer.text(204, "text/plain", "");
        }
        return notFound();
    }
}
