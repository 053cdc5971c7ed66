// Stand-in for the app's server (REST API and Skynet Faye websocket), used by tests and the README
// start command. It answers https://fitness-app.example and the other host names of the hosts file
// on 127.0.0.1:443.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * One server per JVM: {@link #start()} makes a certificate for the app's host names, makes the
 * JVM trust it, and serves every route below on 127.0.0.1:443. The public methods after the
 * routes are for tests only; nothing over HTTP reaches them.
 */
public final class TorlaVelServer {

    static final String[] HOSTS = {"fitness-app.example", "stats.fitness-app.example",
            "defaultstats.fitness-app.example", "skynet.fitness-app.example"};
    private static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName());
    private static TorlaVelServer instance;

    private final Content content = new Content();
    private final Accounts accounts = new Accounts(content);
    private final Sessions sessions = new Sessions(content);
    private final Faye faye = new Faye(content);
    private final List<Route> routes = new ArrayList<>();
    private final MockWebServer web = new MockWebServer();
    private final JsonObject schedule = content.get("episodes").getAsJsonObject().getAsJsonObject("schedule");
    private volatile long mediaPause;

    /** Starts the stand-in once per JVM and returns it; later calls return the same one. */
    public static synchronized TorlaVelServer start() {
        if (instance == null) {
            TorlaVelServer server = new TorlaVelServer();
            try {
                server.listen();
            } catch (Exception e) {
                throw new IllegalStateException("the server stand-in could not start on port 443 of the address stubs/server/hosts gives", e);
            }
            instance = server;
        }
        return instance;
    }

    private TorlaVelServer() {
        // Accounts and billing
        route("POST", "/api/v1/users", false, (r, a, g) -> accounts.create(body(r)));
        route("GET", "/api/v1/users", false, (r, a, g) -> accounts.signIn(r.getHeader("Authorization"), a));
        route("PUT", "/api/v1/users/([^/]+)", true, (r, a, g) -> accounts.update(a, g[0], body(r)));
        route("POST", "/rest/android/users/forgot_password.json", false, (r, a, g) -> accounts.forgotPassword(body(r)));
        route("GET", "/api/v1/plans/(available|braintree|amazon)", false, (r, a, g) -> json(200, content.get("plans").getAsJsonObject().get(g[0])));
        route("GET", "/api/v1/subscriptions/status", true, (r, a, g) -> json(200, accounts.status(a)));
        // plan_id as a form field changes plan; a JSON body (payment nonce or Amazon receipt) is refused
        route("PUT", "/api/v1/subscriptions", true, (r, a, g) -> isForm(r) ? accounts.upgrade(a, form(r).get("plan_id"))
                : error(402, "payments are not taken by this server"));
        route("DELETE", "/api/v1/subscriptions/pause", true, (r, a, g) -> accounts.unpause(a));
        route("GET", "/rest/android/users/client_token", true, (r, a, g) -> error(503, "no payment processor behind this server"));
        route("GET", "/rest/android/products", false, (r, a, g) -> json(200, content.get("products")));
        // The signed-in user's own state
        route("GET", "/api/v1/favorites", true, (r, a, g) -> json(200, Content.array(a.favorites)));
        route("POST", "/api/v1/favorites/([^/]+)", true, (r, a, g) -> accounts.favorite(a, g[0], true));
        route("DELETE", "/api/v1/favorites/([^/]+)", true, (r, a, g) -> accounts.favorite(a, g[0], false));
        route("POST", "/api/v2/tracks/(\\d+)/(follow|unfollow)", true, (r, a, g) -> accounts.follow(a, Integer.parseInt(g[0]), g[1].equals("follow")));
        route("PUT", "/api/v1/surveys/([^/]+)/submit", true, (r, a, g) -> accounts.submitSurvey(a, g[0], body(r)));
        route("GET", "/api/v2/workouts/([^/]+)/timecode", true, (r, a, g) -> sessions.timecode(a, g[0]));
        route("PUT", "/api/v2/workout_sessions/([^/]+)/(start|update_timecode|stop)", true, (r, a, g) -> sessions.act(a, g[0], form(r).get("timecode")));
        route("PUT", "/api/v1/workout_sessions/([^/]+)/(complete)", true, (r, a, g) -> sessions.act(a, g[0], form(r).get("timecode")));
        route("PUT", "/api/v1/screenings/([^/]+)/(play|stop\\.json|update_timecode\\.json|complete)", true, (r, a, g) -> sessions.screening(g[0], form(r).get("timecode")));
        route("POST", "/api/v1/events", false, (r, a, g) -> sessions.event(a, body(r), query(r)));
        route("POST", "/rest/android/client_events.json", false, (r, a, g) -> sessions.event(a, body(r), Collections.emptyMap()));
        route("POST", "/rest/android/workout_challenge_entries.json", true, (r, a, g) -> sessions.challengeEntry(a, body(r)));
        route("GET", "/rest/android/playlists.json", true, (r, a, g) -> content.playlist(a.json, query(r).get("id")));
        route("POST", "/rest/android/playlists/select_alternate_video_and_return_playlist.json", true, (r, a, g) -> content.alternatePlaylist(a.json, query(r).get("code")));
        route("GET", "/api/v1/signed_urls/schedule/([^/]+)", true, (r, a, g) -> content.scheduleUrl(g[0]));
        route("GET", "/rest/android/skynet_register", true, (r, a, g) -> json(200, faye.register(a.json)));
        route("GET", "/faye", false, (r, a, g) -> faye.upgrade(r.getHeader("Upgrade")));
        // Content
        route("GET", "/api/v2/workouts", false, (r, a, g) -> json(200, content.get("workouts")));
        route("GET", "/api/v1/workout_videos/([^/]+)/events", false, (r, a, g) -> found(content.get("video_events").getAsJsonObject().get(g[0])));
        route("GET", "/api/v2/menus/today", false, (r, a, g) -> json(200, content.get("menus")));
        route("GET", "/api/v2/collections", false, (r, a, g) -> json(200, content.get("collections")));
        route("GET", "/api/v2/trainers", false, (r, a, g) -> json(200, content.get("trainers")));
        route("GET", "/api/v1/tracks", false, (r, a, g) -> json(200, content.get("tracks")));
        route("GET", "/api/v1/equipments", false, (r, a, g) -> json(200, content.get("equipments")));
        route("GET", "/api/v1/episodes/schedule", false, (r, a, g) -> json(200, schedule));
        route("GET", "/api/v1/episodes/best_of", false, (r, a, g) -> json(200, content.get("episodes").getAsJsonObject().get("best_of")));
        route("GET", "/api/v1/surveys/intake", false, (r, a, g) -> json(200, content.intake()));
        route("GET", "/media/(.+)", false, (r, a, g) -> content.media(g[0]).throttleBody(1024, mediaPause, TimeUnit.MILLISECONDS));
        route("GET", "/(terms|privacy|schedule)", false, (r, a, g) -> Content.page(g[0]));
    }

    private void listen() throws Exception {
        HeldCertificate.Builder certificate = new HeldCertificate.Builder().commonName(HOSTS[0]).rsa2048();
        for (String host : HOSTS) {
            certificate.addSubjectAlternativeName(host);
        }
        HeldCertificate held = certificate.build();
        trust(held);
        QUIET.setLevel(Level.WARNING);
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false);
        web.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        // on the address the hosts file gives the app's host (127.0.0.1)
        web.start(InetAddress.getByName(HOSTS[0]), 443);
    }

    /**
     * Makes this JVM trust the stand-in's certificate, and only it: a PKCS12 trust store in a temp
     * file named by the javax.net.ssl properties (read by OkHttp clients built later), plus the
     * default SSLContext and HttpsURLConnection factory (used by Apache HttpClient and image loads).
     */
    private static void trust(HeldCertificate held) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("fitness-app-stand-in", held.certificate());
        File file = File.createTempFile("stand-in-trust", ".p12");
        file.deleteOnExit();
        char[] password = "stand-in".toCharArray();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        String path = request.getPath().replaceFirst("\\?.*", "");
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(request.getMethod())) {
                continue;
            }
            Accounts.Account account = accounts.session(request.getHeaders().values("Cookie"));
            if (route.signedIn && account == null) {
                return error(401, "sign in first");
            }
            String[] groups = new String[m.groupCount()];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = m.group(i + 1);
            }
            try {
                return route.handler.handle(request, account, groups);
            } catch (RuntimeException e) {
                return error(400, "bad request: " + e.getMessage());
            }
        }
        return pathKnown ? error(405, "method not allowed") : error(404, "not found");
    }

    private void route(String method, String path, boolean signedIn, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), signedIn, handler));
    }

    private interface Handler {
        MockResponse handle(RecordedRequest request, Accounts.Account account, String[] groups);
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final boolean signedIn;
        final Handler handler;

        Route(String method, Pattern path, boolean signedIn, Handler handler) {
            this.method = method;
            this.path = path;
            this.signedIn = signedIn;
            this.handler = handler;
        }
    }

    // Request and response helpers shared by the other classes of the stand-in.

    static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    static MockResponse error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return json(code, body);
    }

    static MockResponse noContent() {
        return new MockResponse().setResponseCode(204);
    }

    private static MockResponse found(JsonElement body) {
        return body == null ? error(404, "not found") : json(200, body);
    }

    /** The JSON object of the request body; an empty body gives an empty object. */
    private static JsonObject body(RecordedRequest request) {
        String text = request.getBody().readUtf8();
        return text.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
    }

    private static boolean isForm(RecordedRequest request) {
        String type = request.getHeader("Content-Type");
        return type != null && type.startsWith("application/x-www-form-urlencoded");
    }

    private static Map<String, String> form(RecordedRequest request) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static Map<String, String> query(RecordedRequest request) {
        HttpUrl url = HttpUrl.get("https://" + HOSTS[0] + request.getPath());
        Map<String, String> query = new LinkedHashMap<>();
        for (String name : url.queryParameterNames()) {
            query.put(name, url.queryParameter(name));
        }
        return query;
    }

    // Test-only methods: they act on the server's memory directly.

    /** Adds a user as POST /api/v1/users would, and returns its User JSON. */
    public synchronized JsonObject addUser(String email, String password) {
        return accounts.add(email, password).json.deepCopy();
    }

    /**
     * Sets a user's subscription state (e.g. "active", "paused", "never_subscribed") and
     * entitlements. This is the only way to make a user paid.
     */
    public synchronized void setSubscription(String email, String state, List<String> entitlements) {
        setSubscription(email, state, entitlements, "braintree");
    }

    /** The same, with who manages a paid subscription: "braintree", or "web" for a subscription changed on the web. */
    public synchronized void setSubscription(String email, String state, List<String> entitlements, String managedBy) {
        accounts.setSubscription(accounts.get(email), state, entitlements, managedBy);
    }

    /** The user's User JSON as the server holds it, or null. */
    public synchronized JsonObject user(String email) {
        Accounts.Account account = accounts.find(email);
        return account == null ? null : account.json.deepCopy();
    }

    public synchronized Set<String> favorites(String email) {
        return new LinkedHashSet<>(accounts.get(email).favorites);
    }

    /** The survey answers the user submitted last, or null. */
    public synchronized JsonObject surveyAnswers(String email) {
        JsonObject answers = accounts.get(email).surveyAnswers;
        return answers == null ? null : answers.deepCopy();
    }

    /** The email addresses of accepted forgot-password requests, in order. */
    public synchronized List<String> passwordResets() {
        return new ArrayList<>(accounts.passwordResets);
    }

    /** The last timecode (seconds) kept for the user's session of a workout, or null. */
    public synchronized Integer timecode(String email, String workoutId) {
        return sessions.timecode(accounts.get(email).json, workoutId);
    }

    /** Events and feedback posted to /api/v1/events and /rest/android/client_events.json, in order. */
    public synchronized List<JsonObject> events() {
        return sessions.events();
    }

    /** Workout challenge entries posted, in order, each with its "id". */
    public synchronized List<JsonObject> challengeEntries() {
        return sessions.challengeEntries();
    }

    /**
     * Delivers a server message on a Skynet channel to every client subscribed to it, and returns
     * how many clients it reached.
     */
    public int publish(String channel, String jsonData) {
        return faye.publish(channel, new JsonParser().parse(jsonData).getAsJsonObject());
    }

    /**
     * Puts an episode in a slot of the episode schedule ("last_episode", "current_episode" or
     * "upcoming_episode"), or empties the slot with null, and returns the episode it held.
     */
    public synchronized JsonObject schedule(String slot, JsonObject episode) {
        JsonObject held = schedule.has(slot) ? schedule.remove(slot).getAsJsonObject() : null;
        if (episode != null) {
            schedule.add(slot, episode);
        }
        return held;
    }

    /** Sends media 1 KB at a time with that many ms between (0, the default: at once), as a slow network does. */
    public void slowMedia(long msPerKilobyte) {
        mediaPause = msPerKilobyte;
    }

    /** The data of every message clients published on a Skynet channel, as JSON text, in order. */
    public List<String> published(String channel) {
        return faye.published(channel);
    }
}
