/*
 * Stand-in server: the web services and the app's own backend that can't be had here. One small HTTP server
 * (the JDK's com.sun.net.httpserver) on a free local port, one Service per host. It keeps what it is sent,
 * issues and checks OAuth codes and tokens, and answers a source's data from what the run put in.
 * With system property healthsync.standin=on, start() routes every http(s)://HOST/PATH that the app opens
 * to http://127.0.0.1:PORT/HOST/PATH on this server; the code's URLs stay as written.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class StandInServer {
    public static final String SETTING = "healthsync.standin";
    private static final String PORT = "healthsync.standin.port";
    private static final String ROUTED = "healthsync.standin.routed";
    private static StandInServer server;
    private static boolean routed;

    private final HttpServer http;
    private final Map<String, List<Service>> services = new HashMap<>();
    private final Map<String, List<Exchange>> requests = new HashMap<>();
    private final Map<String, String> data = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Set<String> refused = new HashSet<>();

    public interface Service {
        Response handle(Exchange ex) throws Exception;
    }

    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** Adds a response header (e.g. the Location of a resumable upload). */
        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public static final class Exchange {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final byte[] body;
        private final Map<String, List<String>> headers;

        Exchange(String method, String host, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            }
            return null;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JSONObject json() throws Exception {
            return new JSONObject(text());
        }

        /** A query parameter, or one of a url-encoded form body. */
        public String param(String name) {
            String value = find(query, name);
            if (value == null) {
                String type = header("Content-Type");
                if (type == null || type.startsWith("application/x-www-form-urlencoded")) value = find(text(), name);
            }
            return value;
        }

        private static String find(String encoded, String name) {
            if (encoded == null) return null;
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                if (key.equals(name)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
            return null;
        }
    }

    public static Response json(int status, String body) {
        return text(status, "application/json", body);
    }

    public static Response text(int status, String contentType, String body) {
        return new Response(status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the one server (once) and, with the setting on, routes the app's hosts to it. */
    public static synchronized StandInServer start() {
        if (server == null) {
            try {
                server = new StandInServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Each Robolectric sandbox (another @Config) loads its own server; the one routing of the JVM
        // goes to the server of the sandbox that called start() last.
        System.setProperty(PORT, String.valueOf(server.port()));
        if ("on".equals(System.getProperty(SETTING))) route();
        return server;
    }

    private static synchronized void route() {
        // The factory is the JVM's, once; each Robolectric sandbox loads this class anew, so the mark is a
        // system property, and the factory reads the port of the server started last.
        if (routed || System.getProperty(ROUTED) != null) return;
        routed = true;
        System.setProperty(ROUTED, "on");
        try {
            // URLs made from these keep the JDK's own handler, so the routed connection bypasses the factory.
            URL http = new URL("http://127.0.0.1/");
            URL.setURLStreamHandlerFactory(protocol -> {
                if (!protocol.equals("http") && !protocol.equals("https")) return null;
                return new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        String file = u.getFile().isEmpty() ? "/" : u.getFile();
                        String target = "http://127.0.0.1:" + System.getProperty(PORT) + "/" + u.getHost() + file;
                        URLConnection connection = new URL(http, target).openConnection();
                        // Android's HttpURLConnection lets a POST or PUT write its body without setDoOutput(true)
                        // (a GET stays a GET while nothing is written); the JDK's needs it.
                        connection.setDoOutput(true);
                        return connection;
                    }
                };
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::dispatch);
        http.start();
        registerServices();
    }

    /** One line a web service. */
    private void registerServices() {
        register(FitbitService.HOST, new FitbitService(this));
        register("auth.example", new AuthRelayService(this));
        register(GoogleDriveService.HOST, new GoogleDriveService(this));
        register(PaymentBackendService.BACKEND, new PaymentBackendService(this));
        register(PaymentBackendService.PAYMENTS, new PaymentBackendService(this));
        StravaService strava = new StravaService(this);
        SmashrunService smashrun = new SmashrunService(this);
        RunalyzeService runalyze = new RunalyzeService(this);
        UnderArmourService underArmour = new UnderArmourService(this);
        MoveMeService moveMe = new MoveMeService(this);
        IntervalsService intervals = new IntervalsService(this);
        SurvonService survon = new SurvonService(this);
        SelfloopsService selfloops = new SelfloopsService(this);
        CoachWattsService coachWatts = new CoachWattsService(this);
        TrainItAllService trainItAll = new TrainItAllService(this);
        SchrittmeisterService schrittmeister = new SchrittmeisterService(this);
        SuuntoService suunto = new SuuntoService(this);
        WahooService wahoo = new WahooService(this);
        GarminService garmin = new GarminService(this);
        InBodyService inBody = new InBodyService(this);
        // The app's relay hosts, shared by several services: one path prefix each.
        register("backend.example", new PathRoutes().on("/strava-", strava).on("/selfloops-", selfloops).on("/partner-", moveMe)
                .on("/schrittmeister-", schrittmeister).on("/wahoo-", wahoo).on("/suunto-", suunto).on("/garmin-", garmin).on("/inbody-", inBody)
                .on("/huawei-license-", new LicenseService()).on("/log-message/", new LogMessageService(this))
                .on("/", new BackendService(this)));
        register("server.example", new PathRoutes().on("/smashrun-k", smashrun).on("/coachwatts-", coachWatts));
        register("server3.example", new PathRoutes().on("/runalyze-", runalyze));
        register("token-server.example", new PathRoutes().on("/mapmy-", underArmour));
        register("token.example", new PathRoutes().on("/intervals-", intervals));
        register("server.vitalbridge.example", new PathRoutes().on("/survon-", survon));
        register("sync-server.example", new PathRoutes().on("/trainitall-", trainItAll));
        register("www.strava.com", strava);
        register("secure.smashrun.com", smashrun);
        register("api.smashrun.com", smashrun);
        register("runalyze.com", runalyze);
        register("api.mapmyfitness.com", underArmour);
        register("partner-bindings.example", moveMe);
        register("intervals.icu", intervals);
        register("api.survonmd.com", survon);
        register("www.selfloops.com", selfloops);
        register("coachwatts.com", coachWatts);
        register("trainitall.com", trainItAll);
        register(SchrittmeisterService.HOST, schrittmeister);
        register(SuuntoService.HOST, suunto);
        register(SuuntoService.STORAGE, suunto);
        register("api.wahooligan.com", wahoo);
        register(WahooService.FILES, wahoo);
        register("apis.garmin.com", garmin);
        register(GarminService.CHINA, garmin);
        for (String region : InBodyService.REGIONS) register(region, inBody);
        WithingsService.register(this);
        OuraService.register(this);
        PolarService.register(this);
        register(MedmService.HOST, new MedmService(this));
        register(MedmService.RELAY, new MedmService(this));
        register(DexcomService.HOST, new DexcomService(this));
        register(DexcomService.RELAY, new DexcomService(this));
        register(FatSecretService.AUTH, new FatSecretService(this));
        register(FatSecretService.API, new FatSecretService(this));
        register(FatSecretService.BACKEND, new FatSecretService(this));
        register(FatSecretService.SIGNER, new FatSecretService(this));
        HuaweiHealthService huawei = new HuaweiHealthService(this);
        register(HuaweiHealthService.HOST, huawei);
        register(HuaweiHealthService.OAUTH, huawei);
        register(HuaweiHealthService.RELAY, huawei);
        register(CorosService.HOST, new CorosService(this));
        register(CorosService.RELAY, new CorosService(this));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Adds a handler for a host; several may share one (the app's backend): the first that knows the path answers. */
    public synchronized void register(String host, Service service) {
        services.computeIfAbsent(host, h -> new ArrayList<>()).add(service);
    }

    /** The handlers registered for a host. */
    public synchronized List<Service> services(String host) {
        return new ArrayList<>(services.getOrDefault(host, new ArrayList<>()));
    }

    private void dispatch(HttpExchange he) throws IOException {
        String full = he.getRequestURI().getRawPath();
        int slash = full.indexOf('/', 1);
        String host = slash < 0 ? full.substring(1) : full.substring(1, slash);
        String path = slash < 0 ? "/" : full.substring(slash);
        Exchange ex = new Exchange(he.getRequestMethod(), host, path, he.getRequestURI().getRawQuery(),
                he.getRequestHeaders(), readAll(he.getRequestBody()));
        List<Service> handlers;
        synchronized (this) {
            requests.computeIfAbsent(host, h -> new ArrayList<>()).add(ex);
            handlers = new ArrayList<>(services.getOrDefault(host, new ArrayList<>()));
        }
        Response response = json(404, "{\"error\":\"not found\"}");
        try {
            if (isRefused(host)) response = json(401, "{\"error\":\"invalid_token\"}");
            else for (Service service : handlers) {
                Response answer = service.handle(ex);
                if (answer != null && answer.status != 404) {
                    response = answer;
                    break;
                }
                if (answer != null) response = answer;
            }
        } catch (Exception e) {
            response = json(500, JSONObject.quote(String.valueOf(e)));
        }
        he.getResponseHeaders().set("Content-Type", response.contentType);
        for (Map.Entry<String, String> h : response.headers.entrySet()) he.getResponseHeaders().set(h.getKey(), h.getValue());
        he.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = he.getResponseBody()) {
            out.write(response.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The requests a host received, oldest first. */
    public synchronized List<Exchange> requests(String host) {
        return new ArrayList<>(requests.getOrDefault(host, new ArrayList<>()));
    }

    public synchronized void put(String host, String key, String value) {
        data.put(host + " " + key, value);
    }

    public synchronized String data(String host, String key) {
        return data.get(host + " " + key);
    }

    /** A code as the service's authorisation page would hand it to the app's redirect. */
    public synchronized String issueCode(String host) {
        String code = UUID.randomUUID().toString();
        codes.put(code, host);
        return code;
    }

    /** A new access token for a code this host issued; each code once. */
    public synchronized String redeem(String host, String code) {
        if (code == null || !host.equals(codes.remove(code))) return null;
        return newToken(host);
    }

    /** A new access token for a refresh token of this host's, which is then spent. */
    public synchronized String refresh(String host, String refreshToken) {
        if (refreshToken == null || !host.equals(refreshTokens.remove(refreshToken))) return null;
        return newToken(host);
    }

    private String newToken(String host) {
        String token = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        tokens.put(token, host);
        refreshTokens.put(refreshToken, host);
        tokens.put(token + " refresh", refreshToken);
        return token;
    }

    public synchronized String refreshTokenFor(String host, String accessToken) {
        return host.equals(tokens.get(accessToken)) ? tokens.get(accessToken + " refresh") : null;
    }

    /** Whether a token (with or without "Bearer ") is one this host issued. */
    public synchronized boolean isValid(String host, String token) {
        if (token == null) return false;
        if (token.startsWith("Bearer ")) token = token.substring(7);
        return host.equals(tokens.get(token));
    }

    public synchronized void refuse(String host, boolean refuse) {
        if (refuse) refused.add(host);
        else refused.remove(host);
    }

    private synchronized boolean isRefused(String host) {
        return refused.contains(host);
    }
}
