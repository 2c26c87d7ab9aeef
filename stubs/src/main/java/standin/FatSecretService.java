/*
 * Stand-in for FatSecret's OAuth 1.0 service (authentication.fatsecret.com: request_token, access_token), its
 * REST API (platform.fatsecret.com/rest/server.api: food_entries.get, weight.update) and the app backend's
 * FatSecret helpers (server.example: fatsecretck, the consumer key; fatsecret-time, the time; and
 * server3.example: fatsecret-convert, which signs a base string with the consumer secret followed by the key
 * it is sent). Every OAuth request's HMAC-SHA1 signature is checked over the base string the app signs
 * (method, URL and its sorted name=value pairs). The verifier the user's consent hands to the app's
 * callback is a code issued for authentication.fatsecret.com. Food entries answer what the run put in with
 * server.put("platform.fatsecret.com", "food_entries " + daysSinceEpoch, jsonArray); weights uploaded are
 * kept under "weight " + daysSinceEpoch. The app's consumer key is "consumer key" under authentication.fatsecret.com.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class FatSecretService implements StandInServer.Service {
    static final String AUTH = "authentication.fatsecret.com";
    static final String API = "platform.fatsecret.com";
    static final String BACKEND = "server.example";
    static final String SIGNER = "server3.example";

    private final StandInServer server;

    FatSecretService(StandInServer server) {
        this.server = server;
        consumer("key");
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        switch (ex.host) {
            case BACKEND:
                if (ex.path.startsWith("/fatsecretck")) return StandInServer.text(202, "text/plain", consumer("key"));
                if (ex.path.startsWith("/fatsecret-time")) return StandInServer.text(201, "text/plain", String.valueOf(System.currentTimeMillis()));
                break;
            case SIGNER:
                if (ex.path.startsWith("/fatsecret-convert")) return StandInServer.text(200, "text/plain", sign(ex.header("key2"), ex.header("data")));
                break;
            case AUTH:
                if (ex.path.equals("/oauth/request_token")) return requestToken(ex);
                if (ex.path.equals("/oauth/access_token")) return accessToken(ex);
                break;
            case API:
                if (ex.path.equals("/rest/server.api")) return api(ex);
                break;
        }
        return StandInServer.json(404, "{\"error\":\"not_found\"}");
    }

    private StandInServer.Response requestToken(StandInServer.Exchange ex) throws Exception {
        if (!signedBy(ex, "")) return StandInServer.text(401, "text/plain", "Invalid signature");
        String token = UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString().replace("-", "");
        server.put(AUTH, "request " + token, secret);
        return StandInServer.text(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
    }

    private StandInServer.Response accessToken(StandInServer.Exchange ex) throws Exception {
        String requestSecret = server.data(AUTH, "request " + ex.param("oauth_token"));
        if (requestSecret == null || !signedBy(ex, requestSecret)) return StandInServer.text(401, "text/plain", "Invalid signature");
        server.put(AUTH, "request " + ex.param("oauth_token"), null);
        String token = server.redeem(AUTH, ex.param("oauth_verifier"));
        if (token == null) return StandInServer.text(401, "text/plain", "Invalid verifier");
        String secret = UUID.randomUUID().toString().replace("-", "");
        server.put(AUTH, "access " + token, secret);
        return StandInServer.text(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret);
    }

    private StandInServer.Response api(StandInServer.Exchange ex) throws Exception {
        String secret = server.isValid(AUTH, ex.param("oauth_token")) ? server.data(AUTH, "access " + ex.param("oauth_token")) : null;
        if (secret == null) return error(9, "Invalid or expired token");
        if (!signedBy(ex, secret)) return error(8, "Invalid signature");
        String date = ex.param("date");
        switch (String.valueOf(ex.param("method"))) {
            case "food_entries.get": {
                String put = server.data(API, "food_entries " + date);
                Object entries = put != null ? new JSONObject().put("food_entry", new JSONArray(put)) : JSONObject.NULL;
                return StandInServer.json(200, new JSONObject().put("food_entries", entries).toString());
            }
            case "weight.update":
                server.put(API, "weight " + date, ex.param("current_weight_kg"));
                return StandInServer.json(200, "{\"success\":{\"value\":\"1\"}}");
            default:
                return error(3, "Unknown method");
        }
    }

    private static StandInServer.Response error(int code, String message) throws Exception {
        return StandInServer.json(200, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString());
    }

    /** Whether the request's oauth_signature signs its base string with the consumer secret and the token secret. */
    private boolean signedBy(StandInServer.Exchange ex, String tokenSecret) throws Exception {
        List<String> pairs = new ArrayList<>();
        String signature = null;
        for (String pair : ex.query.split("&")) {
            if (pair.startsWith("oauth_signature=")) signature = URLDecoder.decode(pair.substring(16), StandardCharsets.UTF_8);
            else pairs.add(pair);
        }
        if (signature == null || !consumer("key").equals(ex.param("oauth_consumer_key"))) return false;
        Collections.sort(pairs);
        String base = ex.method + "&" + encode("https://" + ex.host + ex.path) + "&" + encode(String.join("&", pairs));
        return signature.equals(sign("&" + tokenSecret, base));
    }

    private String sign(String key, String base) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((consumer("secret") + key).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A");
    }

    /** The app's consumer key and secret at FatSecret, made once per server. */
    private synchronized String consumer(String which) {
        if (server.data(AUTH, "consumer key") == null) {
            server.put(AUTH, "consumer key", UUID.randomUUID().toString().replace("-", ""));
            server.put(AUTH, "consumer secret", UUID.randomUUID().toString().replace("-", ""));
        }
        return server.data(AUTH, "consumer " + which);
    }
}
