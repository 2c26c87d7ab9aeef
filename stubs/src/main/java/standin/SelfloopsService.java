/*
 * Stand-in for Selfloops: the app's token relay paths on backend.example and the API at www.selfloops.com
 * (activity file uploads and daily metrics kept).
 */
package standin;

import org.json.JSONObject;

final class SelfloopsService extends OAuthService {
    SelfloopsService(StandInServer server) {
        super(server, "www.selfloops.com");
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.path.startsWith("/selfloops-token/") || ex.path.startsWith("/selfloops-refresh-token/")) {
            JSONObject tokens = tokens(ex);
            return tokens == null ? invalidGrant() : StandInServer.json(200, tokens.toString());
        }
        if (!authorized(ex)) return unauthorized();
        if (ex.method.equals("POST") && (ex.path.equals("/restapi/public/v5/activities/upload.json")
                || ex.path.equals("/restapi/public/v5/metrics"))) {
            return StandInServer.json(201, new JSONObject().put("id", newId()).toString());
        }
        return notFound();
    }
}
