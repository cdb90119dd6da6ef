// Stand-in for the app's backend and sign-in services (REST API, Cognito-style and OAuth2 sign-in,
// analytics, images, HLS streams), for tests and the start command; not the real service.
package stubs.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * One HTTP server on 127.0.0.1 standing in for the API host (/v2/..., /v3/...), the status page
 * (/ and /status.json), the hosted login (/oauth2/...), the AWS endpoints (any POST carrying
 * X-Amz-Target), analytics (/analytics/records), images (/images/...) and streams (/streams/...).
 * All state is in memory for the run, seeded from seed.json on the classpath.
 */
public final class StandInServer {
    static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .disableHtmlEscaping().create();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[a-z]{2,}");
    private static final Pattern STATION_LOGO = Pattern.compile("/images/stations/(\\d+)\\.png"),
            MARKET_IMAGE = Pattern.compile("/images/markets/(\\d+)/(logo|header|splash|splash_landscape|background)\\.png"),
            STREAM = Pattern.compile("/streams/(live|rec)/(\\d+)(?:\\.m3u8|/(\\d+)\\.(ts|vtt))");
    private static final Set<String> USER_ROUTES = Set.of("GET /users/current", "GET /status", "POST /users/authorizations",
            "GET /user/lineup", "GET /solrarel", "GET /solrarel/playback", "GET /solrarel/#", "GET /recordings",
            "GET /recordings/url/#", "PATCH /recordings/#", "DELETE /recordings/#", "GET /recordings/scheduled",
            "POST /recordings/scheduled", "PATCH /recordings/scheduled/#", "DELETE /recordings/scheduled/#");
    private static final int URL_LIFETIME = 7200;

    /** An account: a user-pool identity (social ones have no password) and, once signed up with a zip code, a backend user. */
    public static final class User {
        public final int id;
        public final String email, provider, streamKey;
        public String password, firstName, lastName, zipcode, lastResetCode;
        public int marketId, lineupId;
        public boolean scheduleRecordings = true;
        /** Result of the last location authorization (null: none yet); override: what the next ones answer. */
        public Boolean locationAuthorized, authorizationOverride;
        public final List<Schedule> schedules = new ArrayList<>();
        public final Map<Integer, Recording> recordings = new LinkedHashMap<>();
        public final List<Authorization> authorizations = new ArrayList<>();
        String resetCode;
        long resetExpires;
        final List<Long> resetRequests = new ArrayList<>();

        User(int id, String email, String password, String provider, String streamKey) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.provider = provider;
            this.streamKey = streamKey;
        }
    }

    /** A scheduled recording: type 0 one episode (program, start, end), type 1 a series on a station. Times in epoch seconds. */
    public static final class Schedule {
        public int id, type, stationId;
        public Integer programId;
        public long start, end, created;
        public String seriesId;
        public boolean library;
        long doneUntil;
    }

    /** A recorded program; its id is the airing id. */
    public static final class Recording {
        public final int id, scheduleId, recordingType, stationId;
        public final long start, end;
        public boolean library, deleted;
        public int playbackProgress;

        Recording(int id, int scheduleId, int recordingType, int stationId, long start, long end, boolean library) {
            this.id = id;
            this.scheduleId = scheduleId;
            this.recordingType = recordingType;
            this.stationId = stationId;
            this.start = start;
            this.end = end;
            this.library = library;
        }
    }

    public record Authorization(String zipcode, boolean authorized, long time) {}

    public record AnalyticsRecord(String stream, String data) {}

    record Resp(int status, String type, byte[] body, Map<String, String> headers) {}

    /** Ends a request with a ready answer. */
    static final class Fail extends RuntimeException {
        final Resp resp;

        Fail(Resp resp) {
            super(null, null, false, false);
            this.resp = resp;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String base;
    private final Guide guide;
    private final Accounts accounts;
    private final Recordings recordings;
    private final List<AnalyticsRecord> analytics = new ArrayList<>();
    private final Set<String> identities = new HashSet<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private String androidMinVersion, fireMinVersion;
    private int statusCode;
    private String statusMessage = "OK";
    private final Map<String, Integer> failures = new HashMap<>();

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        JsonObject seed;
        try (InputStream in = StandInServer.class.getResourceAsStream("/stubs/server/seed.json")) {
            if (in == null) throw new IOException("stubs/server/seed.json is not on the classpath");
            seed = JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonObject();
        }
        guide = new Guide(seed, base);
        accounts = new Accounts(base);
        recordings = new Recordings(guide);
        androidMinVersion = str(seed.getAsJsonObject("system"), "android_min_version");
        fireMinVersion = str(seed.getAsJsonObject("system"), "fire_min_version");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = accounts.create(str(o, "email"), str(o, "password"), null);
            u.firstName = str(o, "first_name");
            u.lastName = str(o, "last_name");
            register(u, guide.marketForZip(str(o, "zipcode")), str(o, "zipcode"));
            u.scheduleRecordings = o.get("schedule_recordings").getAsBoolean();
            if (o.has("schedules")) for (JsonElement s : o.getAsJsonArray("schedules")) {
                recordings.create(u, s.getAsJsonObject(), now() - s.getAsJsonObject().get("created_hours_ago").getAsLong() * 3600);
            }
        }
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    // ---------------------------------------------------------------- test and start API

    public static StandInServer start(int port) {
        try {
            StandInServer s = new StandInServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in server on " + s.baseUrl());
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized User user(String email) {
        return accounts.find(email);
    }

    public synchronized String lastResetCode(String email) {
        User u = accounts.find(email);
        return u == null ? null : u.lastResetCode;
    }

    public synchronized List<AnalyticsRecord> analyticsRecords() {
        return new ArrayList<>(analytics);
    }

    /** Recorded programs of a user (deleted ones included, flagged), brought up to date. */
    public synchronized List<Recording> recordings(String email) {
        User u = existing(email);
        recordings.materialize(u, now());
        return new ArrayList<>(u.recordings.values());
    }

    public synchronized List<Schedule> scheduledRecordings(String email) {
        return new ArrayList<>(existing(email).schedules);
    }

    public synchronized List<Authorization> authorizations(String email) {
        return new ArrayList<>(existing(email).authorizations);
    }

    /** Schedules episode recordings of a station's next n airings from an hour ahead, as another device of the user would. */
    public synchronized void scheduleEpisodes(String email, int stationId, int n) {
        long now = now();
        for (Guide.Airing a : guide.airings(guide.stations.get(stationId), now + 3600, now + 7 * 86400).stream().limit(n).toList()) {
            JsonObject b = new JsonObject();
            b.addProperty("recording_type", 0);
            b.addProperty("station_id", stationId);
            b.addProperty("program_id", a.programId());
            b.addProperty("start_time", a.start());
            b.addProperty("end_time", a.end());
            recordings.create(existing(email), b, now);
        }
    }

    /** The user's scheduled recordings and recorded programs, one a line (for the start command). */
    public synchronized String describeRecordings(String email) {
        User u = existing(email);
        recordings.materialize(u, now());
        StringBuilder b = new StringBuilder();
        for (Schedule s : u.schedules) b.append("scheduled ").append(s.id).append(s.type == 1 ? " series " + s.seriesId : " episode " + s.programId + " at " + iso(s.start))
                .append(" station ").append(s.stationId).append(s.library ? " library\n" : "\n");
        for (Recording r : u.recordings.values()) b.append("recorded ").append(r.id).append(" station ").append(r.stationId).append(" at ").append(iso(r.start))
                .append(r.library ? " library" : "").append(r.deleted ? " deleted\n" : "\n");
        return b.toString();
    }

    public synchronized void setScheduleRecordings(String email, boolean allowed) {
        existing(email).scheduleRecordings = allowed;
    }

    /** Sets the current location authorization and what later POST users/authorizations answer (null: back to zip matching). */
    public synchronized void setLocationAuthorization(String email, Boolean authorized) {
        User u = existing(email);
        u.locationAuthorized = authorized;
        u.authorizationOverride = authorized;
    }

    /** Blacks out one airing (null message takes the test's own back, "" lifts the seed's rule too). */
    public synchronized void setBlackout(int airingId, String message) {
        if (message == null) guide.blackedOut.remove(airingId);
        else guide.blackedOut.put(airingId, message);
    }

    /** Gives one airing a promotional link (null takes it away); its image is the station's logo. */
    public synchronized void setPromotionalLink(int airingId, Integer linkId) {
        if (linkId == null) guide.promoted.remove(airingId);
        else guide.promoted.put(airingId, linkId);
    }

    public synchronized int airingIdAt(int stationId, long epochSeconds) {
        return guide.airingAt(guide.stations.get(stationId), epochSeconds).id();
    }

    public synchronized void expireAccessTokens() {
        accounts.expireAccessTokens();
    }

    public synchronized void revokeRefreshTokens() {
        accounts.revokeRefreshTokens();
    }

    /** The e-mail the hosted login signs in for "Facebook" or "Google". */
    public String socialEmail(String provider) {
        return Accounts.socialEmail(provider);
    }

    public synchronized void setSystemStatus(int code, String message) {
        statusCode = code;
        statusMessage = message;
    }

    /** Sets the status's minimum app version (both flavours; the seed has 1.0.0). */
    public synchronized void setMinVersion(String version) {
        androidMinVersion = fireMinVersion = version;
    }

    /** The next n requests of a route ("GET /user/lineup") answer 500, as a broken backend would. */
    public synchronized void failNext(String route, int n) {
        failures.put(route, n);
    }

    private User existing(String email) {
        User u = accounts.find(email);
        if (u == null) throw new IllegalArgumentException("no user " + email);
        return u;
    }

    // ---------------------------------------------------------------- helpers

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String iso(long epochSeconds) {
        return ISO.format(Instant.ofEpochSecond(epochSeconds));
    }

    /** An ordered JSON object from key/value pairs; null values are left out. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static Resp json(int status, Object body) {
        return new Resp(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8), Map.of());
    }

    static Fail fail(int status, String code, String message) {
        return new Fail(json(status, obj("code", code, "message", message)));
    }

    static Fail invalid(String field, String message) {
        return invalid(Map.of(field, List.of(message)));
    }

    /** 400 with the PintoClientError shape the app reads field errors from. */
    static Fail invalid(Map<String, List<String>> errors) {
        return new Fail(json(400, obj("code", "ValidationFailed", "message", "Validation failed", "errors", errors)));
    }

    private static JsonObject parse(String body) {
        if (body.isBlank()) return new JsonObject();
        JsonElement e = JsonParser.parseString(body);
        if (!e.isJsonObject()) throw new JsonParseException("expected a JSON object");
        return e.getAsJsonObject();
    }

    /** Query string or form body to a map. */
    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null && !s.isEmpty()) for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return m;
    }

    static Map<String, Object> userJson(User u) {
        return obj("id", u.id, "lineup_id", u.lineupId, "email", u.email, "first_name", u.firstName, "last_name", u.lastName,
                "zip_code", u.zipcode, "schedule_recordings", u.scheduleRecordings);
    }

    private static void register(User u, Guide.Market m, String zipcode) {
        u.zipcode = zipcode;
        u.marketId = m.id;
        u.lineupId = m.lineupId;
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        StringBuilder note = new StringBuilder();
        Resp r;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
            synchronized (this) {
                if (target != null) r = aws(target, body, note);
                else if (path.startsWith("/images/") || path.startsWith("/streams/")) r = media(path, q);
                else r = api(method, path, q, body, ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Fail f) {
            r = f.resp;
        } catch (JsonParseException | NumberFormatException | IllegalStateException | UnsupportedOperationException e) {
            r = json(400, obj("code", "BadRequest", "message", String.valueOf(e.getMessage())));
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = json(500, obj("code", "InternalError", "message", e.toString()));
        }
        r.headers().forEach(ex.getResponseHeaders()::set);
        if (r.type() != null) ex.getResponseHeaders().set("Content-Type", r.type());
        boolean empty = r.body().length == 0 || method.equals("HEAD");
        ex.sendResponseHeaders(r.status(), empty ? -1 : r.body().length);
        if (!empty) try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
        ex.close();
        System.out.println(method + " " + path + " " + r.status() + note);
    }

    private Resp api(String method, String rawPath, Map<String, String> q, String body, String authorization) {
        String path = rawPath.replaceFirst("^/v[23](?=/|$)", "").replaceFirst("(?<=.)/$", "");
        if (path.isEmpty()) path = "/";
        Matcher idMatch = Pattern.compile("/(\\d+)(?=/|$)").matcher(path);
        int id = idMatch.find() ? Integer.parseInt(idMatch.group(1)) : 0;
        String key = method + " " + path.replaceAll("/\\d+(?=/|$)", "/#");
        long now = now();
        if (failures.getOrDefault(key, 0) > 0 && failures.merge(key, -1, Integer::sum) >= 0) throw fail(500, "InternalError", "Failed for a test");
        switch (key) {
            case "GET /", "GET /status.json":
                return json(200, obj("android_min_version", androidMinVersion, "fire_min_version", fireMinVersion,
                        "status", obj("code", statusCode, "message", statusMessage)));
            case "GET /markets": {
                String zip = q.get("zipcode");
                if (zip == null || zip.isBlank()) throw invalid("zipcode", "can't be blank");
                Guide.Market m = guide.marketForZip(zip.trim());
                if (m == null) throw fail(404, "NotFound", "No service for zip code " + zip);
                return json(200, guide.marketOld(m));
            }
            case "POST /users":
                return createUser(parse(body), authorization);
            case "GET /oauth2/authorize":
                return new Resp(302, null, new byte[0], Map.of("Location", accounts.authorize(q)));
            case "POST /oauth2/token":
                return json(200, accounts.token(form(body)));
            case "POST /analytics/records": {
                JsonObject b = parse(body);
                String stream = str(b, "stream");
                if (stream == null || !b.has("records") || !b.get("records").isJsonArray()) throw invalid("records", "needs a stream and a records array");
                for (JsonElement e : b.getAsJsonArray("records")) analytics.add(new AnalyticsRecord(stream, e.isJsonPrimitive() ? e.getAsString() : e.toString()));
                return json(200, obj("stored", b.getAsJsonArray("records").size()));
            }
            default:
                if (!USER_ROUTES.contains(key)) throw fail(404, "NotFound", "No route for " + method + " " + rawPath);
        }
        User u = accounts.user(authorization);
        Guide.Market market = guide.market(u.marketId);
        switch (key) {
            case "GET /users/current":
                return json(200, userJson(u));
            case "GET /status":
                return json(200, obj("lineup", obj("version", market.lineupVersion), "user", userJson(u)));
            case "POST /users/authorizations": {
                String zip = str(parse(body), "zipcode");
                if (zip == null || zip.isBlank()) throw invalid("zipcode", "can't be blank");
                boolean ok = u.authorizationOverride != null ? u.authorizationOverride : market.zips.contains(zip.trim());
                u.locationAuthorized = ok;
                u.authorizations.add(new Authorization(zip, ok, now));
                return json(200, obj("authorized", ok));
            }
            case "GET /user/lineup":
                return json(200, guide.lineup(market));
            case "GET /solrarel", "GET /solrarel/playback":
                return json(200, airings(u, market, q, key.endsWith("playback"), now));
            case "GET /solrarel/#": {
                Guide.Airing a = guide.airing(id);
                if (a == null || !market.stations.contains(a.station().id)) throw fail(404, "NotFound", "No airing " + id);
                return json(200, airingJson(u, a, true, now));
            }
            case "GET /recordings":
                return json(200, recordings.list(u, q, now));
            case "GET /recordings/url/#": {
                Recording r = recordings.recording(u, id, now);
                return json(200, obj("expires", iso(now + URL_LIFETIME), "video_url", streamUrl("rec", r.id, u, now)));
            }
            case "PATCH /recordings/#":
                return json(200, recordings.patch(u, id, parse(body), now));
            case "DELETE /recordings/#":
                recordings.recording(u, id, now).deleted = true;
                return new Resp(204, null, new byte[0], Map.of());
            case "GET /recordings/scheduled":
                return json(200, recordings.scheduledList(u, Integer.parseInt(q.getOrDefault("start_index", "0")),
                        Integer.parseInt(q.getOrDefault("count", "20")), now));
            case "POST /recordings/scheduled", "PATCH /recordings/scheduled/#": {
                if (!u.scheduleRecordings) throw fail(403, "Forbidden", "Recording is not enabled for this account");
                if (key.startsWith("PATCH")) return json(200, recordings.update(u, id, parse(body), now));
                Schedule s = recordings.create(u, parse(body), now);
                return json(201, recordings.json(s, now, recordings.upcoming(s, now)));
            }
            default: // DELETE /recordings/scheduled/#
                return json(200, recordings.delete(u, id, now));
        }
    }

    /** E-mail sign-up ({zipcode, email, password}, no token) or sign-up of a hosted-login identity ({zipcode} with its token). */
    private Resp createUser(JsonObject b, String authorization) {
        String zip = str(b, "zipcode");
        String email = str(b, "email"), password = str(b, "password");
        Guide.Market market = zip == null ? null : guide.marketForZip(zip.trim());
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (zip == null || zip.isBlank()) errors.put("zipcode", List.of("can't be blank"));
        else if (market == null) errors.put("zipcode", List.of("is not served"));
        User u;
        if (email != null || password != null) {
            email = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
            if (email.isEmpty()) errors.put("email", List.of("can't be blank"));
            else if (!EMAIL.matcher(email).matches()) errors.put("email", List.of("is invalid"));
            else if (accounts.find(email) != null) errors.put("email", List.of("has already been taken"));
            if (password == null || password.isEmpty()) errors.put("password", List.of("can't be blank"));
            else if (password.length() < 6) errors.put("password", List.of("is too short (minimum is 6 characters)"));
            else if (password.length() > 15) errors.put("password", List.of("is too long (maximum is 15 characters)"));
            if (!errors.isEmpty()) throw invalid(errors);
            u = accounts.create(email, password, null);
        } else {
            u = accounts.bearer(authorization);
            if (u.zipcode != null) return json(200, userJson(u));
            if (!errors.isEmpty()) throw invalid(errors);
        }
        register(u, market, zip.trim());
        return json(201, userJson(u));
    }

    /** The Airing list or the airing id -> PlaybackInfo map for [start_time, start_time + duration minutes). */
    private Map<String, Object> airings(User u, Guide.Market market, Map<String, String> q, boolean playbackOnly, long now) {
        if (!q.containsKey("start_time") || !q.containsKey("duration")) throw invalid("start_time", "and duration are required");
        long start = Long.parseLong(q.get("start_time"));
        if (start > 100_000_000_000L) start /= 1000; // the app sends milliseconds; seconds are accepted too
        int minutes = Integer.parseInt(q.get("duration"));
        if (minutes < 1 || minutes > 1440) throw invalid("duration", "must be 1 to 1440 minutes");
        Set<Integer> wanted = new HashSet<>();
        String channels = q.getOrDefault("channels", "");
        for (String c : channels.split(",")) if (!c.isBlank()) wanted.add(Integer.parseInt(c.trim()));
        List<Object> list = new ArrayList<>();
        Map<String, Object> playback = new LinkedHashMap<>();
        for (Guide.Station s : guide.stationsOf(market)) {
            if (!wanted.isEmpty() && !wanted.contains(s.id)) continue;
            for (Guide.Airing a : guide.airings(s, start, start + minutes * 60L)) {
                if (!playbackOnly) list.add(airingJson(u, a, false, now));
                else if (playable(a, now)) playback.put(String.valueOf(a.id()), playbackInfo(u, a, now));
            }
        }
        return obj("solrarel", playbackOnly ? playback : list, "max_playback_time", maxPlayback(now));
    }

    /** Playback URLs are handed out for an hour ahead; the app refreshes at max_playback_time. */
    private static long maxPlayback(long now) {
        return (now / 60 + 60) * 60;
    }

    private boolean playable(Guide.Airing a, long now) {
        return guide.blackout(a) == null && a.end() > now && a.start() < maxPlayback(now);
    }

    private Map<String, Object> playbackInfo(User u, Guide.Airing a, long now) {
        return obj("url", streamUrl("live", a.station().id, u, now) + "&airing=" + a.id(), "start_time_shift", 0, "end_time_shift", 0);
    }

    private String streamUrl(String kind, int id, User u, long now) {
        return base + "/streams/" + kind + "/" + id + ".m3u8?key=" + u.streamKey + "&date=" + iso(now) + "&expires=" + URL_LIFETIME;
    }

    /** The Airing model; list entries leave out description and options (have_details false). */
    private Map<String, Object> airingJson(User u, Guide.Airing a, boolean details, long now) {
        Schedule s = recordings.covering(u, a);
        return obj("id", a.id(), "channel_id", a.station().id, "start_time", a.start(), "end_time", a.end(),
                "program", guide.program(a, details), "playback", playable(a, now) ? playbackInfo(u, a, now) : null,
                "recording", s == null ? null : obj("id", s.id, "recording_type", s.type, "playback_progress", 0,
                        "library", s.library, "is_canceled", false),
                "options", details ? guide.options(a) : null, "blackout", guide.blackout(a) != null, "have_details", details);
    }

    // ---------------------------------------------------------------- images and streams

    private Resp media(String path, Map<String, String> q) {
        Matcher m;
        if ((m = STATION_LOGO.matcher(path)).matches() && guide.stations.containsKey(Integer.parseInt(m.group(1)))) {
            return png(path, 64, 64, guide.stations.get(Integer.parseInt(m.group(1))).color);
        }
        if ((m = MARKET_IMAGE.matcher(path)).matches()) {
            int marketId = Integer.parseInt(m.group(1));
            Guide.Market market = guide.markets.stream().filter(x -> x.id == marketId).findFirst().orElse(null);
            int[] size = switch (m.group(2)) {
                case "logo" -> new int[]{64, 64};
                case "header" -> new int[]{360, 120};
                case "splash_landscape" -> new int[]{640, 360};
                default -> new int[]{360, 640};
            };
            if (market != null) return png(path, size[0], size[1], market.color);
        }
        if (!(m = STREAM.matcher(path)).matches()) throw fail(404, "NotFound", "No such file");
        boolean live = m.group(1).equals("live");
        int id = Integer.parseInt(m.group(2));
        long now = now();
        Guide.Station station = live ? guide.stations.get(id) : null;
        Guide.Airing airing = live ? null : guide.airing(id);
        if (live ? station == null : airing == null) throw fail(404, "NotFound", "No such stream");
        if (m.group(3) != null) { // segments are not protected
            long seq = Long.parseLong(m.group(3));
            double seconds = live ? Media.SEGMENT_SECONDS : Media.segmentSeconds(airing.end() - airing.start(), seq);
            if (live ? seq > now / Media.SEGMENT_SECONDS : seconds <= 0) throw fail(404, "NotFound", "No such segment");
            if (m.group(4).equals("vtt")) return new Resp(200, "text/vtt", Media.captions(seq, seconds).getBytes(UTF_8), Map.of());
            return new Resp(200, "video/mp2t", Media.segment(seq, seconds), Map.of());
        }
        User u = accounts.byStreamKey(q.get("key"));
        if (u == null) throw fail(401, "Unauthorized", "Missing or unknown stream key");
        String playlist;
        if (live) {
            if (!guide.market(u.marketId).stations.contains(id)) throw fail(404, "NotFound", "Station not in lineup");
            if (Guide.isLocal(station) && Boolean.FALSE.equals(u.locationAuthorized)) throw fail(403, "Forbidden", "Location not authorized");
            playlist = Media.livePlaylist(id, now);
        } else {
            Recording r = recordings.recording(u, id, now);
            playlist = Media.recordingPlaylist(id, r.start, r.end, now);
        }
        // The stream's own URL is a master playlist: the audio (part=av) and its captions (part=cc).
        if (q.get("part") == null) playlist = Media.master(id + ".m3u8?key=" + u.streamKey);
        else if (q.get("part").equals("cc")) playlist = playlist.replace(".ts\n", ".vtt\n");
        return new Resp(200, "application/vnd.apple.mpegurl", playlist.getBytes(UTF_8), Map.of("Cache-Control", "no-cache"));
    }

    private Resp png(String path, int width, int height, String color) {
        byte[] png = images.computeIfAbsent(path, p -> Media.png(width, height, Integer.parseInt(color.substring(1), 16)));
        return new Resp(200, "image/png", png, Map.of("Cache-Control", "max-age=86400"));
    }

    // ---------------------------------------------------------------- AWS JSON services

    /** Cognito user pool and Cognito identity calls, told apart by X-Amz-Target whatever the path. */
    private Resp aws(String target, String body, StringBuilder note) {
        int dot = target.indexOf('.');
        String service = dot < 0 ? "" : target.substring(0, dot), op = target.substring(dot + 1);
        note.append(" ").append(op);
        Map<String, String> headers = Map.of("x-amzn-RequestId", UUID.randomUUID().toString());
        try {
            JsonObject b = parse(body);
            Object result = switch (service) {
                case "AWSCognitoIdentityProviderService" -> accounts.cognito(op, b, note);
                case "AWSCognitoIdentityService" -> identity(op, b);
                // Targets naming any service other than the two Cognito ones get
                // UnknownOperationException here. Real AWS reaches each service at its own
                // endpoint rather than picking it from the X-Amz-Target header on one host.
                default -> throw new Accounts.AwsError("UnknownOperationException", "Unknown target " + target);
            };
            return new Resp(200, "application/x-amz-json-1.1", GSON.toJson(result).getBytes(UTF_8), headers);
        } catch (Accounts.AwsError e) {
            note.append(" ").append(e.type);
            return new Resp(400, "application/x-amz-json-1.1", GSON.toJson(obj("__type", e.type, "message", e.getMessage())).getBytes(UTF_8), headers);
        } catch (JsonParseException e) {
            return new Resp(400, "application/x-amz-json-1.1", GSON.toJson(obj("__type", "SerializationException", "message", e.getMessage())).getBytes(UTF_8), headers);
        }
    }

    private Map<String, Object> identity(String op, JsonObject b) {
        if (op.equals("GetId")) {
            if (str(b, "IdentityPoolId") == null) throw new Accounts.AwsError("InvalidParameterException", "IdentityPoolId is required");
            // Identity ids here always start with the us-west-2 prefix, whatever region the
            // IdentityPoolId names, and the pool is never looked up, so any non-null pool id is
            // accepted. Cognito takes the region from the pool and rejects a pool that does not
            // exist.
            String id = "us-west-2:" + UUID.randomUUID();
            identities.add(id);
            return obj("IdentityId", id);
        }
        // This stub answers only GetId and GetCredentialsForIdentity. Every other Cognito Identity
        // operation, which the real service supports, gets UnknownOperationException.
        if (!op.equals("GetCredentialsForIdentity")) throw new Accounts.AwsError("UnknownOperationException", "Operation not supported by the stand-in: " + op);
        String id = str(b, "IdentityId");
        if (!identities.contains(id)) throw new Accounts.AwsError("ResourceNotFoundException", "Identity '" + id + "' not found.");
        // These keys are random tokens that no AWS service would accept, unlike the working
        // temporary credentials Cognito returns. The request's Logins map is not read either,
        // whereas Cognito checks provider tokens for an authenticated identity. Expiration is
        // always one hour after now, in epoch seconds.
        return obj("IdentityId", id, "Credentials", obj("AccessKeyId", "ASIA" + accounts.randomToken(12).toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "X"),
                "SecretKey", accounts.randomToken(30), "SessionToken", accounts.randomToken(96), "Expiration", now() + 3600));
    }
}
