/*
 * Stand-in for Polar AccessLink (www.polaraccesslink.com, v3) and the app's token relay for it
 * (server3.auth-relay.example polar-token). Codes and tokens are the server's, under the API host: a run issues a
 * code with issueCode("www.polaraccesslink.com") and hands it to the screen. Data calls need a token the relay
 * handed out. Transactions work as AccessLink's: a POST to users/{id}/exercise-transactions (or
 * physical-information-transactions) opens one over the items not yet committed (204 when there are none), a GET
 * lists the items' addresses, each address answers the item, a PUT commits the transaction and its items are not
 * offered again. A run puts the items as JSON arrays under "exercises" / "physical-informations" (each with an
 * "id"), an exercise's FIT file (base64) under "fit ID", and the daily documents under "sleep DATE", "activities DATE" and
 * "continuous-heart-rate DATE".
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PolarService {
    public static final String API = "www.polaraccesslink.com";
    private static final String BASE = "https://" + API;

    private PolarService() {
    }

    static void register(StandInServer server) {
        server.register(API, ex -> api(server, ex));
        server.register("server3.auth-relay.example", ex -> ex.path.startsWith("/polar-token") ? token(server, ex)
                : StandInServer.json(404, "{}"));
    }

    private static StandInServer.Response token(StandInServer server, StandInServer.Exchange ex) throws Exception {
        String token = server.redeem(API, ex.param("code"));
        if (token == null) return StandInServer.json(400, "{\"error\":\"invalid_grant\"}");
        return StandInServer.json(200, new JSONObject().put("access_token", token).put("token_type", "bearer")
                .put("expires_in", 315359999).put("x_user_id", "1001").toString());
    }

    private static StandInServer.Response api(StandInServer server, StandInServer.Exchange ex) throws Exception {
        if (!server.isValid(API, ex.header("Authorization"))) return StandInServer.json(401, "{\"error\":\"unauthorized\"}");
        String[] p = ex.path.replaceAll("/+$", "").split("/");
        // p: "", "v3", "users", ...
        if (p.length == 5 && (p[3].equals("sleep") || p[3].equals("activities") || p[3].equals("continuous-heart-rate"))) {
            String stored = server.data(API, p[3] + " " + p[4]);
            return stored == null ? StandInServer.json(404, "{}") : StandInServer.json(200, stored);
        }
        if (p.length <= 4) {
            // users: registration (POST) or the user's details (GET)
            return StandInServer.json(200,
                    new JSONObject().put("polar-user-id", p.length == 4 ? p[3] : "1001").toString());
        }
        String kind = p[4].equals("exercise-transactions") ? "exercises" : "physical-informations";
        if (p.length == 5 && ex.method.equals("POST")) return open(server, p[3], p[4], kind);
        if (p.length == 6 && ex.method.equals("GET")) {
            String items = server.data(API, "transaction " + p[5]);
            return StandInServer.json(200, new JSONObject().put(kind, items == null ? new JSONArray() : new JSONArray(items)).toString());
        }
        if (p.length == 6 && ex.method.equals("PUT")) {
            JSONArray addresses = new JSONArray(String.valueOf(server.data(API, "transaction " + p[5])));
            JSONArray left = new JSONArray();
            JSONArray all = stored(server, kind);
            String committed = addresses.toString();
            for (int i = 0; i < all.length(); i++) {
                if (!committed.contains(JSONObject.quote(address(p[3], p[4], p[5], all.getJSONObject(i))))) left.put(all.get(i));
            }
            server.put(API, kind, left.toString());
            return StandInServer.text(200, "text/plain", "");
        }
        if (p.length >= 8) {
            JSONArray all = stored(server, kind);
            for (int i = 0; i < all.length(); i++) {
                if (String.valueOf(all.getJSONObject(i).opt("id")).equals(p[7])) {
                    if (p.length == 9 && p[8].equals("fit")) {
                        String fit = server.data(API, "fit " + p[7]);
                        return fit == null ? StandInServer.json(404, "{}")
                                : new StandInServer.Response(200, "application/octet-stream", java.util.Base64.getDecoder().decode(fit));
                    }
                    return StandInServer.json(200, all.getJSONObject(i).toString());
                }
            }
        }
        return StandInServer.json(404, "{}");
    }

    private static StandInServer.Response open(StandInServer server, String user, String path, String kind) throws Exception {
        JSONArray all = stored(server, kind);
        if (all.length() == 0) return StandInServer.text(204, "text/plain", "");
        String id = String.valueOf(server.requests(API).size());
        JSONArray addresses = new JSONArray();
        for (int i = 0; i < all.length(); i++) addresses.put(address(user, path, id, all.getJSONObject(i)));
        server.put(API, "transaction " + id, addresses.toString());
        return StandInServer.json(201, new JSONObject().put("transaction-id", Long.parseLong(id))
                .put("resource-uri", BASE + "/v3/users/" + user + "/" + path + "/" + id).toString());
    }

    private static String address(String user, String path, String transaction, JSONObject item) throws Exception {
        return BASE + "/v3/users/" + user + "/" + path + "/" + transaction + "/" + (path.startsWith("exercise") ? "exercises" : "physical-informations") + "/" + item.opt("id");
    }

    private static JSONArray stored(StandInServer server, String kind) throws Exception {
        String stored = server.data(API, kind);
        return stored == null ? new JSONArray() : new JSONArray(stored);
    }
}
