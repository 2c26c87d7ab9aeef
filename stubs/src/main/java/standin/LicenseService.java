/*
 * Stand-in for the app's licence server (backend.example/huawei-license-check/), which the Huawei build's
 * LicenseManager asks whether a store purchase (token, sku) is a valid licence. No purchase can be made
 * here, so it confirms none: every check is answered 402 (no licence for that purchase).
 */
package standin;

public final class LicenseService implements StandInServer.Service {
    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) {
        if (!ex.method.equals("POST") || ex.param("token") == null || ex.param("sku") == null) {
            return StandInServer.json(400, "{\"error\":\"token and sku required\"}");
        }
        return StandInServer.json(402, "{\"licensed\":false}");
    }
}
