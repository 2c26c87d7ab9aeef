/*
 * Stand-in for Suunto: the app's backend paths on backend.example (the token relay for a code the stand-in issued
 * for cloudapi.suunto.com, answered with the tokens and the user the run put in as data "user"; the token refresh;
 * the push registration, kept as data "push_token") and Suunto's cloud API at cloudapi.suunto.com (a workout's FIT
 * file answered from data "workout <key>", base64, that a run puts in; uploads opened, their files put to the
 * storage host and kept as data "upload <id>", base64).
 */
package standin;

import org.json.JSONObject;

import java.util.Base64;

final class SuuntoService extends OAuthService {
    static final String HOST = "cloudapi.suunto.com";
    static final String STORAGE = "suuntouploads.blob.core.windows.net";

    SuuntoService(StandInServer server) {
        super(server, HOST);
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.path.startsWith("/suunto-token/") || ex.path.startsWith("/suunto-refresh-token/")) {
            if (ex.header("Authorization") == null) return unauthorized();
            JSONObject tokens = tokens(ex);
            if (tokens == null) return invalidGrant();
            String user = server.data(apiHost, "user");
            if (user != null) tokens.put("user", user);
            return StandInServer.json(200, tokens.toString());
        }
        if (ex.path.startsWith("/suunto-register/")) {
            if (ex.header("Authorization") == null || !server.isValid(apiHost, ex.header("X-Suunto-Token"))) return unauthorized();
            server.put(apiHost, "push_token", ex.param("push_token"));
            return StandInServer.json(200, "{}");
        }
        if (ex.host.equals(STORAGE)) {
            if (!ex.method.equals("PUT") || server.data(apiHost, "opened " + ex.path) == null) return notFound();
            server.put(apiHost, "upload " + ex.path.substring(ex.path.lastIndexOf('/') + 1), Base64.getEncoder().encodeToString(ex.body));
            return StandInServer.text(201, "text/plain", "");
        }
        if (!authorized(ex) || ex.header("Ocp-Apim-Subscription-Key") == null) return unauthorized();
        if (ex.method.equals("GET") && ex.path.startsWith("/v2/workout/exportFit/")) {
            String fit = server.data(apiHost, "workout " + ex.path.substring("/v2/workout/exportFit/".length()));
            if (fit == null) return notFound();
            return new StandInServer.Response(200, "application/octet-stream", Base64.getDecoder().decode(fit));
        }
        if (ex.method.equals("POST") && ex.path.equals("/v2/upload")) {
            String id = String.valueOf(newId());
            server.put(apiHost, "opened /uploads/" + id, "yes");
            return StandInServer.json(200, new JSONObject().put("id", id).put("url", "https://" + STORAGE + "/uploads/" + id).toString());
        }
        return notFound();
    }
}
