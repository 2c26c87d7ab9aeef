/*
 * Stand-in for the Fitbit Web API (api.fitbit.com) on the stand-in server: the token endpoint redeems
 * codes that the server issued, and the log endpoints keep the weight, body fat, water, food, activity
 * and sleep logs that the app writes, list them by day and delete them by id, for a valid token only.
 * The profile's name is what a run put in (put("api.fitbit.com", "fullName", ...)).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class FitbitService implements StandInServer.Service {
    static final String HOST = "api.fitbit.com";
    private static final String SCOPE = "activity heartrate location nutrition profile settings sleep social weight";
    /** Where each kind of log is written, and the key its day list answers under. */
    private static final String[][] KINDS = {
            {"/1/user/-/body/log/weight", "weight"}, {"/1/user/-/body/log/fat", "fat"},
            {"/1/user/-/foods/log/water", "water"}, {"/1/user/-/foods/log", "foods"},
            {"/1/user/-/activities", "activities"}, {"/1.2/user/-/sleep", "sleep"}};

    private final StandInServer server;
    private final List<JSONObject> logs = new ArrayList<>();
    private long nextId = 1;

    FitbitService(StandInServer server) {
        this.server = server;
    }

    @Override
    public synchronized StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.path.equals("/oauth2/token")) {
            String token = "refresh_token".equals(ex.param("grant_type"))
                    ? server.refresh(HOST, ex.param("refresh_token")) : server.redeem(HOST, ex.param("code"));
            if (token == null) return StandInServer.json(400, "{\"errors\":[{\"errorType\":\"invalid_grant\"}]}");
            // The scope answered is this fixed list whatever was asked or granted, while Fitbit
            // answers the scopes the user consented to.
            return StandInServer.json(200, new JSONObject().put("access_token", token)
                    .put("refresh_token", server.refreshTokenFor(HOST, token)).put("user_id", "FB" + token.substring(0, 6))
                    .put("scope", SCOPE).put("token_type", "Bearer").put("expires_in", 28800).toString());
        }
        // Revoking answers success but leaves the token valid here, unlike Fitbit, where a revoked
        // token stops working.
        if (ex.path.equals("/oauth2/revoke")) return StandInServer.json(200, "{}");
        if (!server.isValid(HOST, ex.header("Authorization"))) return StandInServer.json(401, "{\"errors\":[{\"errorType\":\"invalid_token\"}]}");
        if (ex.path.equals("/1/user/-/profile.json")) {
            String name = server.data(HOST, "fullName");
            return StandInServer.json(200, new JSONObject().put("user", new JSONObject().put("fullName", name == null ? "" : name)).toString());
        }
        if (ex.path.equals("/1/user/-/activities/list.json")) {
            // Only afterDate filters here; sort, limit, offset and beforeDate are ignored and no
            // pagination object comes back, unlike Fitbit's list, which pages its results.
            JSONArray list = new JSONArray();
            for (JSONObject log : logs) {
                if (log.getString("kind").equals("activities") && log.getString("date").compareTo(ex.param("afterDate")) > 0) list.put(log);
            }
            return StandInServer.json(200, new JSONObject().put("activities", list).toString());
        }
        for (String[] kind : KINDS) {
            if (!ex.path.startsWith(kind[0])) continue;
            String rest = ex.path.substring(kind[0].length());
            if (ex.method.equals("POST") && rest.equals(".json")) {
                JSONObject log = new JSONObject().put("kind", kind[1]).put("logId", String.valueOf(nextId++))
                        .put("date", ex.param("date"));
                for (String pair : ex.query.split("&")) {
                    String name = pair.substring(0, pair.indexOf('='));
                    if (!log.has(name)) log.put(name, ex.param(name));
                }
                if (log.has("startTime")) {
                    String start = log.getString("startTime");
                    log.put("time", start.length() == 5 ? start + ":00" : start);
                    log.put("startTime", log.getString("date") + "T" + log.getString("time"));
                }
                logs.add(log);
                return StandInServer.json(201, new JSONObject().put(kind[1].equals("foods") ? "foodLog" : kind[1] + "Log", log).toString());
            }
            if (ex.method.equals("GET") && rest.startsWith("/date/")) {
                String date = rest.substring(6, rest.length() - 5);
                JSONArray list = new JSONArray();
                for (JSONObject log : logs) {
                    if (log.getString("kind").equals(kind[1]) && date.equals(log.optString("date"))) list.put(log);
                }
                return StandInServer.json(200, new JSONObject().put(kind[1], list).toString());
            }
            if (ex.method.equals("DELETE") && rest.endsWith(".json")) {
                String id = rest.substring(1, rest.length() - 5);
                for (Iterator<JSONObject> it = logs.iterator(); it.hasNext(); ) {
                    JSONObject log = it.next();
                    if (log.getString("kind").equals(kind[1]) && log.getString("logId").equals(id)) {
                        it.remove();
                        return StandInServer.text(204, "application/json", "");
                    }
                }
                return StandInServer.json(404, "{}");
            }
        }
        return StandInServer.json(404, "{}");
    }
}
