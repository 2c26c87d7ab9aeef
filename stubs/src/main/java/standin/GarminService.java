/*
 * Stand-in for the Garmin Health API (apis.garmin.com, apis.garmin.cn: permissions, deregistration, the
 * activity files that pings point at) and the app's Garmin relay paths on backend.example: request token,
 * access token (the verifier is a code the stand-in issued; the answer holds the signing key k), push token
 * registration, and the pending pings a run put in as "garmin updates" (a JSON array). API requests must carry
 * an OAuth 1.0 header signed (HMAC-SHA1) with the k of their token. Activity files are what a run put in under
 * "file <id>", Base64; the permissions are the JSON array a run put in as "permissions".
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class GarminService extends OAuthService {
    static final String CHINA = "apis.garmin.cn";

    GarminService(StandInServer server) {
        super(server, "apis.garmin.com");
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.path.startsWith("/garmin-")) return relay(ex);
        String token = verify(ex);
        if (token == null) return unauthorized();
        if (ex.path.equals("/wellness-api/rest/user/permissions") && ex.method.equals("GET")) {
            String permissions = server.data(apiHost, "permissions");
            return StandInServer.json(200, permissions == null ? "[]" : permissions);
        }
        if (ex.path.equals("/wellness-api/rest/user/registration") && ex.method.equals("DELETE")) {
            server.put(apiHost, "deregistered " + token, "true");
            return StandInServer.text(204, "text/plain", "");
        }
        if (ex.path.equals("/wellness-api/rest/activityFile") && ex.method.equals("GET")) {
            String file = server.data(apiHost, "file " + ex.param("id"));
            return file == null ? notFound() : new StandInServer.Response(200, "application/octet-stream", Base64.getDecoder().decode(file));
        }
        return notFound();
    }

    private StandInServer.Response relay(StandInServer.Exchange ex) throws Exception {
        if (ex.header("Authorization") == null) return unauthorized();
        switch (ex.path) {
            case "/garmin-request-token/":
                return StandInServer.json(200, new JSONObject().put("oauth_token", UUID.randomUUID().toString()).toString());
            case "/garmin-access-token/": {
                String token = ex.param("oauth_token") == null ? null : server.redeem(apiHost, ex.param("oauth_verifier"));
                if (token == null) return invalidGrant();
                String k = UUID.randomUUID().toString();
                server.put(apiHost, "k " + token, k);
                server.put(apiHost, "region " + token, ex.param("api"));
                return StandInServer.json(200, new JSONObject().put("access_token", token).put("k", k).toString());
            }
            case "/garmin-register-token/":
                if (!server.isValid(apiHost, ex.param("uat"))) return unauthorized();
                server.put(ex.host, "garmin registered " + ex.param("token"), ex.param("uat"));
                return StandInServer.json(200, "{}");
            case "/garmin-registration/":
                return StandInServer.json(200, new JSONObject()
                        .put("registered", server.data(ex.host, "garmin registered " + ex.param("token")) != null).toString());
            case "/garmin-retrieval/": {
                if (!server.isValid(apiHost, ex.param("uat"))) return unauthorized();
                String updates = server.data(ex.host, "garmin updates");
                server.put(ex.host, "garmin updates", "[]");
                return StandInServer.json(200, new JSONObject().put("updates", new JSONArray(updates == null ? "[]" : updates))
                        .put("k", server.data(apiHost, "k " + ex.param("uat"))).toString());
            }
            default:
                return notFound();
        }
    }

    /** The token of a request whose OAuth 1.0 signature matches its token's k; null otherwise. */
    private String verify(StandInServer.Exchange ex) throws Exception {
        String header = ex.header("Authorization");
        if (header == null || !header.startsWith("OAuth ")) return null;
        Map<String, String> oauth = new LinkedHashMap<>();
        for (String part : header.substring(6).split(",\\s*")) {
            int eq = part.indexOf('=');
            oauth.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 2, part.length() - 1), "UTF-8"));
        }
        String token = oauth.get("oauth_token");
        String k = token == null ? null : server.data(apiHost, "k " + token);
        if (k == null || !server.isValid(apiHost, token)) return null;
        List<String> params = new ArrayList<>();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!e.getKey().equals("oauth_signature")) params.add(encode(e.getKey()) + "=" + encode(e.getValue()));
        }
        if (ex.query != null) {
            for (String pair : ex.query.split("&")) {
                int eq = pair.indexOf('=');
                params.add(encode(URLDecoder.decode(pair.substring(0, eq), "UTF-8")) + "=" + encode(URLDecoder.decode(pair.substring(eq + 1), "UTF-8")));
            }
        }
        Collections.sort(params);
        String base = ex.method + "&" + encode("https://" + ex.host + ex.path) + "&" + encode(String.join("&", params));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(k.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        return signature.equals(oauth.get("oauth_signature")) ? token : null;
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
