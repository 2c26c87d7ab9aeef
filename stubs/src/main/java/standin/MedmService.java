/*
 * Stand-in for the MedM health cloud (health.medm.com: measurements and the user profile, XML) and for the
 * app backend's MedM token relay (token-service.example: code and refresh-token exchange).
 * Measurements answer what the run put in with server.put("health.medm.com", KIND, xml), KIND the last
 * path segment (weights, bloodpressures, glucoses, heartrate_streams, oxygen_streams,
 * respiration_rate_streams), only the measurements whose measured-at-local lies within the request's from/to;
 * the profile answers the e-mail put in under "email".
 */
package standin;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.Instant;
import java.time.OffsetDateTime;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class MedmService implements StandInServer.Service {
    static final String HOST = "health.medm.com";
    static final String RELAY = "token-service.example";
    private static final String MEASUREMENTS = "/api/v3/patient/measurements/";
    private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    private final StandInServer server;

    MedmService(StandInServer server) {
        this.server = server;
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (ex.host.equals(RELAY)) return relay(ex);
        if (!server.isValid(HOST, ex.header("Authorization"))) return StandInServer.json(401, "{\"error\":\"invalid_token\"}");
        if (ex.path.startsWith(MEASUREMENTS)) {
            String kind = ex.path.substring(MEASUREMENTS.length());
            String xml = server.data(HOST, kind);
            return StandInServer.text(200, "application/xml", xml != null ? within(xml, ex.param("from"), ex.param("to"))
                    : DECLARATION + "<measurements-" + kind + "/>");
        }
        if (ex.path.equals("/api/v3/user/profile")) {
            String email = server.data(HOST, "email");
            return StandInServer.text(200, "application/xml", DECLARATION + "<user><email>" + (email != null ? email : "") + "</email></user>");
        }
        return StandInServer.json(404, "{\"error\":\"not_found\"}");
    }

    /** The measurements of the document whose measured-at-local lies within from..to (ISO instants), as MedM answers. */
    private static String within(String xml, String from, String to) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Element root = document.getDocumentElement();
        NodeList items = root.getChildNodes();
        for (int i = items.getLength() - 1; i >= 0; i--) {
            NodeList at = items.item(i) instanceof Element ? ((Element) items.item(i)).getElementsByTagName("measured-at-local") : null;
            if (at == null || at.getLength() == 0) continue;
            Instant time = OffsetDateTime.parse(at.item(0).getTextContent().trim()).toInstant();
            if (from != null && time.isBefore(Instant.parse(from)) || to != null && time.isAfter(Instant.parse(to))) root.removeChild(items.item(i));
        }
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }

    private StandInServer.Response relay(StandInServer.Exchange ex) throws Exception {
        String token;
        if (ex.path.startsWith("/medm-token")) token = server.redeem(HOST, ex.param("code"));
        else if (ex.path.startsWith("/medm-refresh-token")) token = server.refresh(HOST, ex.param("refresh_token"));
        else return StandInServer.json(404, "{\"error\":\"not_found\"}");
        if (token == null) return StandInServer.json(400, "{\"error\":\"invalid_grant\"}");
        JSONObject answer = new JSONObject().put("access_token", token).put("refresh_token", server.refreshTokenFor(HOST, token))
                .put("expires_in", 3600).put("scope", "profile:read measurements.weights:read");
        return StandInServer.json(200, answer.toString());
    }
}
