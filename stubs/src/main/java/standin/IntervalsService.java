/*
 * Stand-in for Intervals.icu: the app's token relay token.example/intervals-token/ (tokens with the athlete from
 * the profile the run put in) and the API at intervals.icu (activity files and wellness days kept, for the
 * athlete the token belongs to; the activities already there are the run's data "activities").
 */
package standin;

import org.json.JSONObject;

final class IntervalsService extends OAuthService {
    IntervalsService(StandInServer server) {
        super(server, "intervals.icu");
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.path.startsWith("/intervals-token/")) {
            JSONObject tokens = tokens(ex);
            if (tokens == null) return invalidGrant();
            return StandInServer.json(200, tokens.put("athlete", profile()).toString());
        }
        if (!authorized(ex)) return unauthorized();
        String athlete = "/api/v1/athlete/" + profile().optString("id") + "/";
        if (ex.path.equals(athlete + "activities") && ex.method.equals("GET")) {
            String activities = server.data(apiHost, "activities");
            return StandInServer.json(200, activities == null ? "[]" : activities);
        }
        if (ex.path.equals(athlete + "activities") && ex.method.equals("POST")) {
            return StandInServer.json(201, new JSONObject().put("id", "i" + newId()).toString());
        }
        if (ex.path.startsWith(athlete + "wellness") && ex.method.equals("PUT")) {
            return StandInServer.json(200, ex.text());
        }
        return notFound();
    }
}
