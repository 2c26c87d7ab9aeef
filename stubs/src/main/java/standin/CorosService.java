/*
 * Stand-in for the COROS open API (open.coros.com: daily data, the sport list, an activity's FIT file, FIT uploads
 * and their status) and for the app backend's COROS token relay (server3.sync-backend.example coros-token).
 * Codes and tokens are the server's, under the API host: a run issues a code with issueCode("open.coros.com") and
 * hands it to the screen's redirect. The account's open id is what the run put under "openId". Data calls need a
 * token the relay handed out (a form field "token", or the "token" header of uploads). A run puts the days as a JSON
 * array under "dailyList" (each with "happenDay" yyyyMMdd), the activities under "sports" (each with "labelId",
 * "mode", "subMode", "startTime" in seconds) and an activity's FIT file, base64, under "fit LABELID". Uploads are
 * kept (requests("open.coros.com")); an upload's status asked for is processed (2).
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

final class CorosService implements StandInServer.Service {
    static final String HOST = "open.coros.com";
    static final String RELAY = "server3.sync-backend.example";

    private final StandInServer server;

    CorosService(StandInServer server) {
        this.server = server;
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.host.equals(RELAY)) return relay(ex);
        if (ex.path.startsWith("/fit/")) {
            String fit = server.data(HOST, "fit " + ex.path.substring(5).replace(".fit", ""));
            if (fit == null) return StandInServer.json(404, "{}");
            return new StandInServer.Response(200, "application/octet-stream", Base64.getDecoder().decode(fit));
        }
        String token = ex.path.startsWith("/coros/file/upload") ? ex.header("token") : ex.param("token");
        if (!server.isValid(HOST, token)) return StandInServer.json(401, "{\"result\":\"1001\",\"message\":\"token invalid\"}");
        switch (ex.path) {
            case "/coros/daily/query":
                return ok(new JSONObject().put("dailyList", within(ex, "dailyList", "happenDay")));
            case "/v2/coros/sport/list":
                return ok(within(ex, "sports", "startTime"));
            case "/v2/coros/sport/detail/fit": {
                String label = ex.param("labelId");
                if (server.data(HOST, "fit " + label) == null) return StandInServer.json(200, "{\"result\":\"5001\",\"message\":\"no file\"}");
                return ok(new JSONObject().put("fitUrl", "https://" + HOST + "/fit/" + label + ".fit"));
            }
            case "/coros/file/upload":
                return ok(new JSONArray().put(new JSONObject().put("uploadId", String.valueOf(server.requests(HOST).size()))));
            case "/coros/file/upload/get":
                return ok(new JSONObject().put("status", 2));
            default:
                return StandInServer.json(404, "{}");
        }
    }

    private StandInServer.Response relay(StandInServer.Exchange ex) throws Exception {
        if (!ex.path.startsWith("/coros-token")) return StandInServer.json(404, "{}");
        String token = server.redeem(HOST, ex.param("code"));
        if (token == null) return StandInServer.json(400, "{\"error\":\"invalid_grant\"}");
        return StandInServer.json(200, new JSONObject().put("access_token", token)
                .put("refresh_token", server.refreshTokenFor(HOST, token)).put("openId", server.data(HOST, "openId"))
                .put("expires_in", 2592000).toString());
    }

    /** The stored items whose day (a yyyyMMdd field, or a time in seconds) lies in the asked startDate..endDate. */
    private JSONArray within(StandInServer.Exchange ex, String key, String field) throws Exception {
        String stored = server.data(HOST, key);
        JSONArray all = stored == null ? new JSONArray() : new JSONArray(stored);
        JSONArray found = new JSONArray();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            String itemDay = field.equals("happenDay") ? item.getString(field) : day.format(new Date(item.getLong(field) * 1000));
            if (itemDay.compareTo(ex.param("startDate")) >= 0 && itemDay.compareTo(ex.param("endDate")) <= 0) found.put(item);
        }
        return found;
    }

    private static StandInServer.Response ok(Object data) throws Exception {
        return StandInServer.json(200, new JSONObject().put("result", "0000").put("message", "OK").put("data", data).toString());
    }
}
