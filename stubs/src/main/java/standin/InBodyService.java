/*
 * Stand-in for InBody's regional servers (kr., us., eu.inbody-api.example: the app picks one by the user's
 * country) and the app's InBody token relay path on backend.example. One account system behind all three:
 * tokens are issued for, and data kept under, "inbody-api.example". The measurements are the JSON array a run
 * put in as "measurements" (each with an ISO "datetime"), answered for the asked period; the user id is the
 * run's "user_id".
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.OffsetDateTime;

final class InBodyService extends OAuthService {
    static final String[] REGIONS = {"kr.inbody-api.example", "us.inbody-api.example", "eu.inbody-api.example"};

    InBodyService(StandInServer server) {
        super(server, "inbody-api.example");
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.path.startsWith("/inbody-token/")) {
            if (ex.header("Authorization") == null) return unauthorized();
            JSONObject tokens = tokens(ex);
            if (tokens == null) return invalidGrant();
            String userId = server.data(apiHost, "user_id");
            return StandInServer.json(200, tokens.put("user_id", userId == null ? "" : userId).toString());
        }
        if (!authorized(ex)) return unauthorized();
        if (ex.path.equals("/v1/measurements") && ex.method.equals("GET")) {
            String measurements = server.data(apiHost, "measurements");
            JSONArray all = new JSONArray(measurements == null ? "[]" : measurements);
            JSONArray answer = new JSONArray();
            long from = Long.parseLong(ex.param("from"));
            long to = Long.parseLong(ex.param("to"));
            for (int i = 0; i < all.length(); i++) {
                long time = OffsetDateTime.parse(all.getJSONObject(i).getString("datetime")).toEpochSecond();
                if (time >= from && time < to) answer.put(all.getJSONObject(i));
            }
            return StandInServer.json(200, answer.toString());
        }
        return notFound();
    }
}
