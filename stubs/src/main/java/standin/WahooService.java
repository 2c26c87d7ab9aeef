/*
 * Stand-in for the Wahoo cloud: the API at api.wahooligan.com (the user, the workouts list, FIT file uploads),
 * its file host cdn.wahooligan.com, and the app's Wahoo token relay paths on backend.example. The workouts are
 * the JSON array a run put in as "workouts"; a workout file is what a run put in under its path, Base64.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

final class WahooService extends OAuthService {
    static final String FILES = "cdn.wahooligan.com";

    WahooService(StandInServer server) {
        super(server, "api.wahooligan.com");
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.path.startsWith("/wahoo-token/") || ex.path.startsWith("/wahoo-refresh-token/")) {
            if (ex.header("Authorization") == null) return unauthorized();
            JSONObject tokens = tokens(ex);
            return tokens == null ? invalidGrant() : StandInServer.json(200, tokens.toString());
        }
        if (ex.host.equals(FILES)) {
            String file = server.data(FILES, ex.path);
            return file == null ? notFound() : new StandInServer.Response(200, "application/octet-stream", Base64.getDecoder().decode(file));
        }
        if (!authorized(ex)) return unauthorized();
        if (ex.path.equals("/v1/user") && ex.method.equals("GET")) {
            return StandInServer.json(200, profile().toString());
        }
        if (ex.path.equals("/v1/workouts") && ex.method.equals("GET")) {
            String workouts = server.data(apiHost, "workouts");
            JSONArray list = workouts == null ? new JSONArray() : new JSONArray(workouts);
            return StandInServer.json(200, new JSONObject().put("workouts", list).put("total", list.length())
                    .put("page", 1).put("per_page", 30).toString());
        }
        if (ex.path.equals("/v1/workout_file_uploads") && ex.method.equals("POST")) {
            if (!new String(ex.body, java.nio.charset.StandardCharsets.ISO_8859_1).contains("name=\"file\"")) {
                return StandInServer.json(400, "{\"error\":\"file missing\"}");
            }
            return StandInServer.json(201, new JSONObject().put("token", "upload-" + newId()).put("status", "processing").toString());
        }
        return notFound();
    }
}
