/*
 * A host that several services share (the app's relay hosts such as backend.example): each path prefix goes to
 * the service that owns it; other paths answer 404.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

final class PathRoutes implements StandInServer.Service {
    private final Map<String, StandInServer.Service> routes = new LinkedHashMap<>();

    PathRoutes on(String pathPrefix, StandInServer.Service service) {
        routes.put(pathPrefix, service);
        return this;
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        for (Map.Entry<String, StandInServer.Service> route : routes.entrySet()) {
            if (ex.path.startsWith(route.getKey())) return route.getValue().handle(ex);
        }
        return OAuthService.notFound();
    }
}
