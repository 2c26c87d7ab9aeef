/*
 * Stand-in for Runalyze: the app's token relay paths on server3.example and the API at runalyze.com (activity
 * file uploads and health metrics: sleep, body composition, blood pressure, HRV, resting heart rate, kept).
 */
package standin;

import org.json.JSONObject;

final class RunalyzeService extends OAuthService {
    RunalyzeService(StandInServer server) {
        super(server, "runalyze.com");
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.path.startsWith("/runalyze-token/") || ex.path.startsWith("/runalyze-refresh-token/")) {
            JSONObject tokens = tokens(ex);
            return tokens == null ? invalidGrant() : StandInServer.json(200, tokens.toString());
        }
        if (!authorized(ex)) return unauthorized();
        if (ex.method.equals("POST") && (ex.path.equals("/api/v1/activities/uploads") || ex.path.startsWith("/api/v1/metrics/"))) {
            return StandInServer.json(201, new JSONObject().put("id", newId()).toString());
        }
        return notFound();
    }
}
