/*
 * Stand-in for Intervals.icu (intervals.icu) as a destination: the athlete's wellness days
 * (PUT /api/v1/athlete/{id}/wellness with the day in "id"). Each upload is merged into the day's record,
 * kept under "wellness/{id}/{day}" (server.data), and answered.
 */
package standin;

import org.json.JSONObject;

import java.util.Iterator;

final class IntervalsService implements StandInServer.Service {
    static final String HOST = "intervals.icu";

    private final StandInServer server;

    IntervalsService(StandInServer server) {
        this.server = server;
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (!server.isValid(HOST, ex.header("Authorization"))) return StandInServer.json(401, "{\"error\":\"invalid_token\"}");
        String[] parts = ex.path.split("/");
        if (!(ex.method.equals("PUT") && parts.length == 6 && parts[5].equals("wellness") && ex.path.startsWith("/api/v1/athlete/"))) {
            return StandInServer.json(404, "{\"error\":\"not_found\"}");
        }
        JSONObject upload = ex.json();
        String key = "wellness/" + parts[4] + "/" + upload.getString("id");
        String kept = server.data(HOST, key);
        JSONObject day = kept != null ? new JSONObject(kept) : new JSONObject();
        for (Iterator<String> names = upload.keys(); names.hasNext(); ) {
            String name = names.next();
            day.put(name, upload.get(name));
        }
        server.put(HOST, key, day.toString());
        return StandInServer.json(200, day.toString());
    }
}
