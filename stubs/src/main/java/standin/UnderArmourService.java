/*
 * Stand-in for Under Armour / MapMyFitness: the app's token relay paths on token-server.example and the API at
 * api.mapmyfitness.com (the user from the profile the run put in, workouts kept, the connection deleted).
 */
package standin;

import org.json.JSONObject;

final class UnderArmourService extends OAuthService {
    UnderArmourService(StandInServer server) {
        super(server, "api.mapmyfitness.com");
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.path.startsWith("/mapmy-token-new/") || ex.path.startsWith("/mapmy-refresh-token-new/")) {
            JSONObject tokens = tokens(ex);
            if (tokens == null) return invalidGrant();
            tokens.put("user_id", profile().optString("id"));
            return StandInServer.json(200, tokens.toString());
        }
        if (!authorized(ex)) return unauthorized();
        if (ex.path.equals("/v7.1/user/self")) return StandInServer.json(200, profile().toString());
        if (ex.path.equals("/v7.1/workout/") && ex.method.equals("POST")) {
            return StandInServer.json(201, new JSONObject().put("_links", new JSONObject()
                    .put("self", new org.json.JSONArray().put(new JSONObject().put("id", String.valueOf(newId()))))).toString());
        }
        if (ex.path.startsWith("/v7.1/oauth2/connection/") && ex.method.equals("DELETE")) {
            return StandInServer.text(204, "application/json", "");
        }
        return notFound();
    }
}
