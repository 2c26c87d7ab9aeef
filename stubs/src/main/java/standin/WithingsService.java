/*
 * Stand-in for Withings: its API host (wbsapi.withings.net: measure, v2/measure, v2/sleep, notify) and the app's
 * token relays for it (server3.backend.example withings-token / withings-refresh-token, server.backend.example
 * withings-sub-user, api.backend.example withings-revoke-user). Codes and tokens are the server's, under the API
 * host: a run issues a code with issueCode("wbsapi.withings.net") and hands it to the screen. Data calls need a
 * token the relay handed out. A run puts a call's body under its action ("getmeas", "getactivity",
 * "getintradayactivity", "getworkouts", "sleep"), e.g. put(API, "getmeas", "{\"measuregrps\":[...]}"); measure
 * groups and series entries are answered within the request's startdate/enddate. Subscriptions are kept per appli.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WithingsService {
    public static final String API = "wbsapi.withings.net";

    private WithingsService() {
    }

    static void register(StandInServer server) {
        server.register(API, ex -> api(server, ex));
        server.register("server3.backend.example", ex -> tokenRelay(server, ex));
        server.register("server.backend.example", ex -> ex.path.startsWith("/withings-sub-user")
                ? StandInServer.text(201, "text/plain", "ok") : StandInServer.json(404, "{}"));
        server.register("api.backend.example", ex -> ex.path.startsWith("/withings-revoke-user")
                ? StandInServer.text(202, "text/plain", "ok") : StandInServer.json(404, "{}"));
    }

    private static StandInServer.Response tokenRelay(StandInServer server, StandInServer.Exchange ex) throws Exception {
        String token;
        if (ex.path.startsWith("/withings-token")) token = server.redeem(API, ex.param("code"));
        else if (ex.path.startsWith("/withings-refresh-token")) token = server.refresh(API, ex.param("refresh_token"));
        else return StandInServer.json(404, "{}");
        if (token == null) return StandInServer.json(200, "{\"status\":503,\"error\":\"invalid code\"}");
        JSONObject body = new JSONObject()
                .put("access_token", token)
                .put("refresh_token", server.refreshTokenFor(API, token))
                .put("scope", "user.info,user.metrics,user.activity")
                .put("userid", "standin-user")
                .put("expires_in", 10800)
                .put("token_type", "Bearer");
        return StandInServer.json(200, new JSONObject().put("status", 0).put("body", body).toString());
    }

    private static StandInServer.Response api(StandInServer server, StandInServer.Exchange ex) throws Exception {
        if (!server.isValid(API, ex.header("Authorization"))) {
            return StandInServer.json(401, "{\"status\":401,\"error\":\"invalid_token\"}");
        }
        String action = ex.param("action");
        if (ex.path.equals("/notify")) return notify(server, ex, action);
        String key = ex.path.equals("/v2/sleep") ? "sleep" : action;
        String stored = key == null ? null : server.data(API, key);
        JSONObject body = stored == null ? new JSONObject() : new JSONObject(stored);
        long from = seconds(ex.param("startdate"), Long.MIN_VALUE);
        long to = seconds(ex.param("enddate"), Long.MAX_VALUE);
        for (String name : new String[] {"measuregrps", "series", "activities"}) {
            JSONArray all = body.optJSONArray(name);
            if (all == null) continue;
            JSONArray within = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.getJSONObject(i);
                long at = item.optLong("date", item.optLong("startdate", from));
                if (at >= from && at <= to) within.put(item);
            }
            body.put(name, within);
        }
        // This stub always answers with "more" false and returns every stored item in the date
        // range in one body, so a caller never pages; Withings sets "more" to true and gives an
        // "offset" when further pages remain.
        body.put("more", false);
        return StandInServer.json(200, new JSONObject().put("status", 0).put("body", body).toString());
    }

    private static StandInServer.Response notify(StandInServer server, StandInServer.Exchange ex, String action) throws Exception {
        if ("list".equals(action)) {
            JSONArray profiles = new JSONArray();
            for (int appli : new int[] {1, 4, 16, 44, 46}) {
                String callback = server.data(API, "notify " + appli);
                if (callback != null) profiles.put(new JSONObject().put("appli", appli).put("callbackurl", callback));
            }
            return StandInServer.json(200, new JSONObject().put("status", 0)
                    .put("body", new JSONObject().put("profiles", profiles)).toString());
        }
        server.put(API, "notify " + ex.param("appli"), "subscribe".equals(action) ? ex.param("callbackurl") : null);
        return StandInServer.json(200, "{\"status\":0,\"body\":{}}");
    }

    private static long seconds(String value, long otherwise) {
        try {
            return value == null ? otherwise : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
