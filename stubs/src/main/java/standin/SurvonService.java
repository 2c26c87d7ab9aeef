/*
 * Stand-in for SurvonMD: the app's relay paths on server.vitalbridge.example (token exchange with the user id
 * from the profile the run put in; registration of a valid access token) and the API at api.survonmd.com (the
 * account status from the run's data "status"; the data posts kept).
 */
package standin;

import org.json.JSONObject;

final class SurvonService extends OAuthService {
    SurvonService(StandInServer server) {
        super(server, "api.survonmd.com");
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.path.startsWith("/survon-token/")) {
            JSONObject tokens = tokens(ex);
            if (tokens == null) return invalidGrant();
            return StandInServer.json(200, tokens.put("user_id", profile().opt("id")).toString());
        }
        if (ex.path.startsWith("/survon-access-token/")) {
            return server.isValid(apiHost, ex.param("accessToken")) ? StandInServer.json(201, "{}") : unauthorized();
        }
        if (!authorized(ex)) return unauthorized();
        if (ex.path.equals("/api:i_aac_a7/user_status")) {
            String status = server.data(apiHost, "status");
            return status == null ? notFound() : StandInServer.json(200, new JSONObject().put("status", status).toString());
        }
        if (ex.path.equals("/api:i_aac_a7/vitalbridge")) return StandInServer.json(200, "{}");
        return notFound();
    }
}
