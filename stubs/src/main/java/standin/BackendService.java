/*
 * Stand-in for the app's own backend at backend.example: the token relays that take a service's
 * authorisation code from the app and answer the service's token (Ride with GPS, Decathlon,
 * Virtuagym, Vitaal Bank, iHealth, OMRON, MyFitnessPal). A code counts when the stand-in issued it
 * for this host; the user id is the one a run put in as "<relay> user_id" (e.g. "ridewithgps user_id").
 */
package standin;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public final class BackendService implements StandInServer.Service {
    private static final List<String> TOKEN_RELAYS =
            Arrays.asList("ridewithgps", "decathlon", "virtua", "vitaalbank", "ihealth", "omron", "mfp");

    private final StandInServer server;

    public BackendService(StandInServer server) {
        this.server = server;
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        String relay = ex.path.replaceAll("^/|-token/?$", "");
        if (!ex.method.equals("POST") || !ex.path.endsWith("-token/") || !TOKEN_RELAYS.contains(relay)) {
            return StandInServer.json(404, "{\"error\":\"not found\"}");
        }
        if (ex.header("Authorization") == null) return StandInServer.json(401, "{\"error\":\"unauthorized\"}");
        String token = server.redeem(ex.host, ex.param("code"));
        if (token == null) return StandInServer.json(400, "{\"error\":\"invalid_grant\"}");
        JSONObject answer = new JSONObject()
                .put("access_token", token)
                .put("refresh_token", server.refreshTokenFor(ex.host, token))
                .put("expires_in", 3600);
        String userId = server.data(ex.host, relay + " user_id");
        if (userId != null) answer.put("user_id", userId);
        return StandInServer.json(200, answer.toString());
    }
}
