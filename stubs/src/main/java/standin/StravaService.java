/*
 * Stand-in for Strava: the API at www.strava.com (activity file uploads and their processing status, the
 * athlete's weight, deauthorization) and the app's Strava token relay paths on backend.example. An upload is
 * ready when its status is asked for, or a duplicate when an earlier upload had the same external id. The athlete's
 * activities are what a run put in as put("www.strava.com", "activities", jsonArray): listed after a time and read by id.
 * The backend's webhook subscription (/strava-subscription-user-gms/ and -hms/) keeps the messaging token of the
 * athlete the run put in as "profile" (data "subscription <athlete id>") and answers 201; another athlete gets 404.
 */
package standin;

import java.time.Instant;
import org.json.JSONArray;
import org.json.JSONObject;

final class StravaService extends OAuthService {
    StravaService(StandInServer server) {
        super(server, "www.strava.com");
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.path.startsWith("/strava-token/") || ex.path.startsWith("/strava-refresh-token/")) {
            JSONObject tokens = tokens(ex);
            if (tokens == null) return invalidGrant();
            if (ex.path.startsWith("/strava-token/")) tokens.put("athlete", profile());
            return StandInServer.json(200, tokens.toString());
        }
        if (ex.path.startsWith("/strava-subscription-user-")) {
            if (ex.header("Authorization") == null) return unauthorized();
            String athlete = ex.param("userID"), token = ex.param("messagingToken");
            if (athlete == null || token == null || !athlete.equals(profile().optString("id"))) return notFound();
            server.put(apiHost, "subscription " + athlete, token);
            return StandInServer.text(201, "text/plain", "subscribed");
        }
        if (!authorized(ex)) return unauthorized();
        if (ex.path.equals("/api/v3/uploads") && ex.method.equals("POST")) {
            long id = newId();
            String externalId = formField(ex, "external_id");
            server.put(apiHost, "upload " + id, externalId == null ? "" : externalId);
            return StandInServer.json(201, upload(id, "Your activity is still being processed.", null, null).toString());
        }
        if (ex.path.startsWith("/api/v3/uploads/") && ex.method.equals("GET")) {
            String id = ex.path.substring("/api/v3/uploads/".length());
            String externalId = server.data(apiHost, "upload " + id);
            if (externalId == null) return notFound();
            for (long earlier = 1001; earlier < Long.parseLong(id); earlier++) {
                if (externalId.equals(server.data(apiHost, "upload " + earlier)) && !externalId.isEmpty()) {
                    return StandInServer.json(200, upload(Long.parseLong(id), "There was an error processing your activity.",
                            externalId + " duplicate of activity " + earlier, null).toString());
                }
            }
            return StandInServer.json(200, upload(Long.parseLong(id), "Your activity is ready.", null, Long.parseLong(id)).toString());
        }
        if (ex.path.equals("/api/v3/athlete") && ex.method.equals("PUT")) {
            JSONObject athlete = profile();
            athlete.put("weight", Double.parseDouble(ex.param("weight")));
            server.put(apiHost, "profile", athlete.toString());
            return StandInServer.json(200, athlete.toString());
        }
        if (ex.path.equals("/api/v3/athlete/activities") && ex.method.equals("GET")) {
            JSONArray listed = new JSONArray();
            for (int i = 0; i < activities().length(); i++) {
                JSONObject activity = activities().getJSONObject(i);
                if (Instant.parse(activity.getString("start_date")).getEpochSecond() > Long.parseLong(ex.param("after"))) listed.put(activity);
            }
            return StandInServer.json(200, listed.toString());
        }
        if (ex.path.startsWith("/api/v3/activities/") && ex.method.equals("GET")) {
            for (int i = 0; i < activities().length(); i++) {
                JSONObject activity = activities().getJSONObject(i);
                if (ex.path.endsWith("/" + activity.getString("id"))) return StandInServer.json(200, activity.toString());
            }
            return notFound();
        }
        if (ex.path.equals("/oauth/deauthorize")) {
            return StandInServer.json(200, new JSONObject().put("access_token", ex.header("Authorization").substring(7)).toString());
        }
        return notFound();
    }

    private JSONArray activities() throws Exception {
        String activities = server.data(apiHost, "activities");
        return new JSONArray(activities == null ? "[]" : activities);
    }

    private static JSONObject upload(long id, String status, String error, Long activityId) throws Exception {
        JSONObject upload = new JSONObject();
        upload.put("id", id);
        upload.put("id_str", String.valueOf(id));
        upload.put("status", status);
        upload.put("error", error == null ? JSONObject.NULL : error);
        upload.put("activity_id", activityId == null ? JSONObject.NULL : activityId);
        return upload;
    }
}
