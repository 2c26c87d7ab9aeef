/*
 * Stand-in for Huawei Health's REST API (health-api.cloud.huawei.com: sample sets), Huawei's token information
 * (oauth-login.cloud.huawei.com getTokenInfo) and the app backend's Huawei relays on server3.example (huawei-token,
 * huawei-refresh-token, huawei-code, huawei-country). Codes and tokens belong to health-api.cloud.huawei.com: a run
 * issues the code that Huawei's authorisation page would put in the redirect (issueCode(HOST)). What the user
 * granted is what the run put in: put(HOST, "scope", "space-separated scope uris"), put(HOST, "openId", ...),
 * put(HOST, "country", ...); the code the backend holds for the app's special token is put(HOST, "code TOKEN", code).
 * Sample sets sent with a valid token are kept (requests(HOST)).
 */
package standin;

import org.json.JSONObject;

final class HuaweiHealthService implements StandInServer.Service {
    static final String HOST = "health-api.cloud.huawei.com";
    static final String OAUTH = "oauth-login.cloud.huawei.com";
    static final String RELAY = "server3.example";

    private final StandInServer server;

    HuaweiHealthService(StandInServer server) {
        this.server = server;
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.host.equals(RELAY)) return relay(ex);
        if (ex.host.equals(OAUTH)) {
            if (!"huawei.oauth2.user.getTokenInfo".equals(ex.param("nsp_svc"))) return OAuthService.notFound();
            String token = ex.param("access_token");
            if (!server.isValid(HOST, token)) return StandInServer.json(400, "{\"error\":\"invalid session\"}")
                    .header("NSP_STATUS", "102");
            JSONObject info = new JSONObject().put("client_id", "YOUR_HUAWEI_CLIENT_ID").put("expire_in", 3600)
                    .put("scope", server.data(HOST, "scope") != null ? server.data(HOST, "scope") : "");
            if ("OPENID".equals(ex.param("open_id")) && server.data(HOST, "openId") != null) {
                info.put("open_id", server.data(HOST, "openId"));
            }
            return StandInServer.json(200, info.toString());
        }
        if (!server.isValid(HOST, ex.header("Authorization"))) return StandInServer.json(401, "{\"error\":\"invalid_token\"}");
        if (ex.method.equals("POST") && ex.path.equals("/healthkit/v2/sampleSets")) {
            return StandInServer.json(200, "{}");
        }
        return OAuthService.notFound();
    }

    private StandInServer.Response relay(StandInServer.Exchange ex) throws Exception {
        if (!ex.path.startsWith("/huawei-")) return OAuthService.notFound();
        String token;
        if (ex.path.startsWith("/huawei-token")) {
            token = server.redeem(HOST, ex.param("code"));
        } else if (ex.path.startsWith("/huawei-refresh-token")) {
            token = server.refresh(HOST, ex.param("refresh_token"));
        } else if (ex.path.startsWith("/huawei-code")) {
            String code = server.data(HOST, "code " + ex.param("token"));
            return code == null ? OAuthService.notFound() : StandInServer.json(200, new JSONObject().put("code", code).toString());
        } else if (ex.path.startsWith("/huawei-country")) {
            if (!server.isValid(HOST, ex.param("access_token"))) return StandInServer.json(401, "{\"error\":\"invalid_token\"}");
            String country = server.data(HOST, "country");
            return country == null ? OAuthService.notFound() : StandInServer.json(200, new JSONObject().put("country", country).toString());
        } else {
            return OAuthService.notFound();
        }
        if (token == null) return StandInServer.json(400, "{\"error\":\"invalid_grant\"}");
        String scope = server.data(HOST, "scope");
        return StandInServer.json(200, new JSONObject().put("access_token", token)
                .put("refresh_token", server.refreshTokenFor(HOST, token)).put("expires_in", 3600)
                .put("scope", scope != null ? scope : "").toString());
    }
}
