/*
 * Stand-in for the Dexcom API (sandbox-api.dexcom.com: estimated glucose values) and for the app backend's
 * Dexcom token relay (token-server.example/dexcom-token/). The glucose values are those the run put in with
 * server.put("sandbox-api.dexcom.com", "egvs", jsonArrayOfRecords) (records with "displayTime", "value",
 * "unit"); a request answers the records whose time lies in its startDate..endDate (UTC).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

final class DexcomService implements StandInServer.Service {
    static final String HOST = "sandbox-api.dexcom.com";
    static final String RELAY = "token-server.example";

    private final StandInServer server;

    DexcomService(StandInServer server) {
        this.server = server;
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.host.equals(RELAY)) {
            if (!ex.path.startsWith("/dexcom-token")) return StandInServer.json(404, "{\"error\":\"not_found\"}");
            String token = server.redeem(HOST, ex.param("code"));
            if (token == null) return StandInServer.json(400, "{\"error\":\"invalid_grant\"}");
            return StandInServer.json(200, new JSONObject().put("access_token", token)
                    .put("refresh_token", server.refreshTokenFor(HOST, token)).put("expires_in", 7200).toString());
        }
        if (!server.isValid(HOST, ex.header("Authorization"))) return StandInServer.json(401, "{\"error\":\"invalid_token\"}");
        if (!ex.path.equals("/v3/users/self/egvs")) return StandInServer.json(404, "{\"error\":\"not_found\"}");
        OffsetDateTime start = LocalDateTime.parse(ex.param("startDate")).atOffset(ZoneOffset.UTC);
        OffsetDateTime end = LocalDateTime.parse(ex.param("endDate")).atOffset(ZoneOffset.UTC);
        String put = server.data(HOST, "egvs");
        JSONArray all = put != null ? new JSONArray(put) : new JSONArray();
        JSONArray records = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            OffsetDateTime time = OffsetDateTime.parse(all.getJSONObject(i).getString("displayTime"));
            if (!time.isBefore(start) && !time.isAfter(end)) records.put(all.getJSONObject(i));
        }
        return StandInServer.json(200, new JSONObject().put("recordType", "egv").put("records", records).toString());
    }
}
