/*
 * Common part of the stand-in web services that the app's destination clients call: the token relay (a code
 * the server issued, or a refresh token, redeemed for tokens of the service's API host), the bearer check on
 * the API, and new ids for what an API keeps. Each service's own file says which service it stands in for.
 */
package standin;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

abstract class OAuthService implements StandInServer.Service {
    final StandInServer server;
    /** The host whose tokens the relay hands out and the API checks. */
    final String apiHost;
    private final AtomicLong ids = new AtomicLong(1000);

    OAuthService(StandInServer server, String apiHost) {
        this.server = server;
        this.apiHost = apiHost;
    }

    /** Whether the request carries a token that was issued for the API host ("Bearer ..." or bare). */
    boolean authorized(StandInServer.Exchange ex) {
        return server.isValid(apiHost, ex.header("Authorization"));
    }

    static StandInServer.Response unauthorized() {
        return StandInServer.json(401, "{\"error\":\"invalid_token\"}");
    }

    static StandInServer.Response notFound() {
        return StandInServer.json(404, "{\"error\":\"not found\"}");
    }

    long newId() {
        return ids.incrementAndGet();
    }

    /**
     * The relay's token answer for the "code" (or "refresh_token") parameter, or null when the server did not
     * issue it. Holds access and refresh token, their lifetime and the scope the run granted (data "scope").
     */
    JSONObject tokens(StandInServer.Exchange ex) throws Exception {
        String code = ex.param("code");
        String access = code != null ? server.redeem(apiHost, code) : server.refresh(apiHost, ex.param("refresh_token"));
        if (access == null) return null;
        JSONObject answer = new JSONObject();
        answer.put("access_token", access);
        answer.put("refresh_token", server.refreshTokenFor(apiHost, access));
        answer.put("token_type", "Bearer");
        answer.put("expires_in", 21600);
        answer.put("expires_at", System.currentTimeMillis() / 1000 + 21600);
        String scope = server.data(apiHost, "scope");
        answer.put("scope", scope == null ? "" : scope);
        return answer;
    }

    static StandInServer.Response invalidGrant() {
        return StandInServer.json(400, "{\"error\":\"invalid_grant\"}");
    }

    /** A field of a multipart/form-data body, or null. */
    static String formField(StandInServer.Exchange ex, String name) {
        String body = new String(ex.body, java.nio.charset.StandardCharsets.ISO_8859_1);
        String marker = "name=\"" + name + "\"";
        int at = body.indexOf(marker);
        if (at < 0) return null;
        int start = body.indexOf("\r\n\r\n", at);
        int end = body.indexOf("\r\n--", start + 4);
        return start < 0 || end < 0 ? null : body.substring(start + 4, end);
    }

    /** The profile the run put in for this service (data "profile"), as JSON; an empty object without one. */
    JSONObject profile() throws Exception {
        String profile = server.data(apiHost, "profile");
        return profile == null ? new JSONObject() : new JSONObject(profile);
    }
}
