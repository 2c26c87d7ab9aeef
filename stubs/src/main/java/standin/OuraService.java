/*
 * Stand-in for Oura: its API host (api.ouraring.com, v2/usercollection/...) and the app's token relays for it
 * (server3.syncbackend.example oura-token, proxy.example oura-refresh-token). Codes and tokens are the server's,
 * under the API host: a run issues a code with issueCode("api.ouraring.com") and hands it to the screen. Data calls
 * need a token the relay handed out. A run puts a collection's documents as a JSON array under its name, e.g.
 * put(API, "sleep", "[{\"day\":\"2026-01-02\",...}]"); they are answered as {"data":[...]}, those whose day lies
 * within the request's start_date/end_date. personal_info answers what the run put under "personal_info".
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OuraService {
    public static final String API = "api.ouraring.com";
    private static final String COLLECTION = "/v2/usercollection/";

    private OuraService() {
    }

    static void register(StandInServer server) {
        server.register(API, ex -> api(server, ex));
        server.register("server3.syncbackend.example", ex -> ex.path.startsWith("/oura-token")
                ? token(server, server.redeem(API, ex.param("code"))) : StandInServer.json(404, "{}"));
        server.register("proxy.example", ex -> ex.path.startsWith("/oura-refresh-token")
                ? token(server, server.refresh(API, ex.param("refresh_token"))) : StandInServer.json(404, "{}"));
    }

    private static StandInServer.Response token(StandInServer server, String token) throws Exception {
        if (token == null) return StandInServer.json(400, "{\"error\":\"invalid_grant\"}");
        return StandInServer.json(200, new JSONObject().put("access_token", token)
                .put("refresh_token", server.refreshTokenFor(API, token))
                .put("expires_in", 86400).put("token_type", "bearer").toString());
    }

    private static StandInServer.Response api(StandInServer server, StandInServer.Exchange ex) throws Exception {
        if (!server.isValid(API, ex.header("Authorization"))) return StandInServer.json(401, "{\"detail\":\"invalid token\"}");
        if (!ex.path.startsWith(COLLECTION)) return StandInServer.json(404, "{}");
        String name = ex.path.substring(COLLECTION.length());
        String stored = server.data(API, name);
        if (name.equals("personal_info")) return StandInServer.json(200, stored == null ? "{}" : stored);
        String from = first(ex.param("start_date"), ex.param("start_datetime"));
        String to = first(ex.param("end_date"), ex.param("end_datetime"));
        JSONArray all = stored == null ? new JSONArray() : new JSONArray(stored);
        JSONArray within = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            String day = first(item.optString("day", null), item.optString("timestamp", null));
            if (day == null || ((from == null || day.compareTo(from.substring(0, Math.min(10, from.length()))) >= 0)
                    && (to == null || day.substring(0, Math.min(10, day.length())).compareTo(to) <= 0))) {
                within.put(item);
            }
        }
        return StandInServer.json(200, new JSONObject().put("data", within).put("next_token", JSONObject.NULL).toString());
    }

    private static String first(String a, String b) {
        return a != null ? a : b;
    }
}
