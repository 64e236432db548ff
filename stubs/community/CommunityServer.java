/*
 * Stand-in for the community server, which cannot be had here. Its own process: HTTPS on port 443
 * of the loopback, with a certificate for community-app.example that keytool makes on the first
 * start (target/community-server.p12; the app trusts target/community-trust.p12, and stubs/hosts
 * points the name at this machine). It answers from the logins, sessions and points it holds.
 * POST /telegram/confirm?verification=NNNNNN stands in for the Telegram bot: it confirms a pending
 * login as the user does in Telegram; the app never calls it.
 * Start from the project folder, as root: java stubs/community/CommunityServer.java
 */
package community;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CommunityServer {
    static final String HOST = "community-app.example";
    static final char[] PASSWORD = "changeit".toCharArray();
    static final long LOGIN_SECONDS = 600, SESSION_SECONDS = 30L * 86400;
    static final int REPORTS_PER_MINUTE = 10, REQUIRED_NEGATIVE = 2;
    static final double RADIUS = 150;
    static final Pattern ANSWER = Pattern.compile("^/api/community-reports/koshey(?::|%3[aA])([0-9]+)/(confirm|absent)$");
    static final String FIELD = "\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))";
    static final SecureRandom RANDOM = new SecureRandom();

    static final Map<String, Login> logins = new HashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<String, Point> points = new HashMap<>();
    static int lastPoint;

    static final class Login {
        final String verification = String.format("%06d", RANDOM.nextInt(1_000_000));
        final String telegramUrl = "https://t.me/example_map_bot?start=kdmap_" + token(24);
        final long expiresAt = System.currentTimeMillis() + LOGIN_SECONDS * 1000;
        boolean confirmed;
    }

    static final class Session {
        final long expiresAt = System.currentTimeMillis() + SESSION_SECONDS * 1000;
        final Deque<Long> reports = new ArrayDeque<>();
    }

    static final class Point {
        final String id, source, city, createdAt;
        final double lat, lng;
        final Set<String> negative = new HashSet<>();
        String updatedAt, lastUserConfirmedAt;

        Point(String id, String source, String city, double lat, double lng, String now) {
            this.id = id;
            this.source = source;
            this.city = city;
            this.lat = lat;
            this.lng = lng;
            createdAt = updatedAt = now;
        }

        boolean hidden() { return negative.size() >= REQUIRED_NEGATIVE; }

        Map<String, Object> json() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", id);
            out.put("sourceId", id.substring(id.indexOf(':') + 1));
            out.put("source", source);
            out.put("origin", "community".equals(source) ? "user" : "feed");
            out.put("createdAt", createdAt);
            out.put("updatedAt", updatedAt);
            out.put("lastUserConfirmedAt", lastUserConfirmedAt);
            out.put("timeBasis", lastUserConfirmedAt == null ? "createdAt" : "lastUserConfirmedAt");
            out.put("lat", lat);
            out.put("lng", lng);
            out.put("radius", RADIUS);
            return out;
        }
    }

    static final class Reply {
        int status = 200;
        final Map<String, Object> data = new LinkedHashMap<>();
        final List<String> cookies = new ArrayList<>();

        Reply put(String key, Object value) {
            data.put(key, value);
            return this;
        }

        void error(int status, String code) {
            this.status = status;
            data.clear();
            put("ok", false).put("code", code);
        }

        void cookie(String name, String value, long maxAge) {
            cookies.add(name + "=" + value + "; Max-Age=" + maxAge + "; Path=/; Secure; HttpOnly");
        }
    }

    public static void main(String[] args) throws Exception {
        Path store = Path.of("target/community-server.p12"), trust = Path.of("target/community-trust.p12");
        if (!Files.exists(trust)) {
            Files.createDirectories(store.getParent());
            Files.deleteIfExists(store);
            keytool("-genkeypair", "-keystore", store.toString(), "-alias", "server", "-keyalg", "RSA", "-validity", "3650",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST);
            keytool("-exportcert", "-keystore", store.toString(), "-alias", "server", "-file", "target/community-server.cer");
            keytool("-importcert", "-noprompt", "-keystore", trust.toString(), "-alias", "server", "-file", "target/community-server.cer");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store.toFile())) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", CommunityServer::handle);
        server.start();
        System.out.println("community server ready: https://" + HOST);
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        command.addAll(List.of("-storepass", String.valueOf(PASSWORD)));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0)
            throw new IllegalStateException("keytool failed: " + command);
    }

    /** Handlers run one at a time on the server's dispatcher thread. */
    static void handle(HttpExchange exchange) throws IOException {
        Reply reply = new Reply();
        try {
            answer(exchange, reply);
        } catch (RuntimeException error) {
            reply.error(400, "bad_request");
        }
        byte[] body = json(reply.data).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        for (String cookie : reply.cookies)
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        exchange.sendResponseHeaders(reply.status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    static void answer(HttpExchange exchange, Reply reply) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getRawPath();
        Map<String, String> jar = fields(exchange.getRequestHeaders().getFirst("Cookie"), "(\\w+)=([^;\\s]*)");
        Map<String, String> body = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), FIELD);
        long now = System.currentTimeMillis();
        if ("POST /telegram/confirm".equals(method + " " + path)) {
            String verification = fields(exchange.getRequestURI().getRawQuery(), "(\\w+)=(\\w*)").get("verification");
            Login login = logins.values().stream()
                .filter(item -> item.expiresAt > now && item.verification.equals(verification)).findFirst().orElse(null);
            if (login == null) {
                reply.error(404, "login_not_found");
            } else {
                login.confirmed = true;
                reply.put("confirmed", true);
            }
            return;
        }
        if (!("https://" + HOST).equals(exchange.getRequestHeaders().getFirst("Origin"))) {
            reply.error(403, "origin_not_allowed");
            return;
        }
        String sessionId = jar.get("kd_community"), loginId = jar.get("kd_community_login");
        Session session = sessionId == null ? null : sessions.get(sessionId);
        if (session != null && session.expiresAt <= now) {
            sessions.remove(sessionId);
            session = null;
        }
        switch (method + " " + path) {
            case "GET /api/community-access":
                reply.put("authenticated", session != null).put("telegramAvailable", true).put("codeIssuanceAvailable", true);
                return;
            case "POST /api/community-login-request": {
                Login login = new Login();
                String id = token(43);
                logins.put(id, login);
                reply.cookie("kd_community_login", id, LOGIN_SECONDS);
                reply.put("pending", true).put("verification", login.verification)
                    .put("telegramUrl", login.telegramUrl).put("expiresAt", login.expiresAt);
                return;
            }
            case "POST /api/community-login-status": {
                Login login = loginId == null ? null : logins.get(loginId);
                if (login == null || login.expiresAt <= now) {
                    logins.remove(loginId);
                    reply.put("pending", false).put("authenticated", false).put("rejected", true);
                } else if (!login.confirmed) {
                    reply.put("pending", true).put("authenticated", false).put("expiresAt", login.expiresAt);
                } else {
                    logins.remove(loginId);
                    String id = token(43);
                    sessions.put(id, new Session());
                    reply.cookie("kd_community", id, SESSION_SECONDS);
                    reply.cookie("kd_community_login", loginId, 0);
                    reply.put("pending", false).put("authenticated", true);
                }
                return;
            }
            case "POST /api/community-logout":
                if (sessionId != null) {
                    sessions.remove(sessionId);
                    reply.cookie("kd_community", sessionId, 0);
                }
                reply.put("authenticated", false);
                return;
            default:
        }
        if (!"POST".equals(method) || !path.startsWith("/api/community-reports")) {
            reply.error(404, "not_found");
        } else if (session == null) {
            reply.error(401, "authentication_required");
        } else {
            session.reports.removeIf(time -> time <= now - 60_000);
            if (session.reports.size() >= REPORTS_PER_MINUTE) {
                reply.error(429, "rate_limited");
                return;
            }
            session.reports.add(now);
            report(path, body, sessionId, Instant.ofEpochMilli(now).toString(), reply);
        }
    }

    /** A new report, or a user's answer about an external marker or a community point. */
    static void report(String path, Map<String, String> body, String voter, String now, Reply reply) {
        Matcher answer = ANSWER.matcher(path);
        Point point;
        boolean absent = false;
        if ("/api/community-reports".equals(path)) {
            String city = body.get("city");
            double lat = Double.parseDouble(body.get("lat")), lng = Double.parseDouble(body.get("lng"));
            point = points.values().stream()
                .filter(item -> "community".equals(item.source) && !item.hidden() && item.city.equals(city) && metres(item, lat, lng) <= RADIUS)
                .findFirst().orElse(null);
            if (point == null) {
                point = new Point("koshey:" + ++lastPoint, "community", city, lat, lng, now);
                points.put(point.id, point);
                reply.put("ok", true).put("action", "created").put("id", point.id).put("point", point.json());
                return;
            }
            reply.put("merged", true);
        } else if ("/api/community-reports/observe".equals(path) || "/api/community-reports/dismiss".equals(path)) {
            String id = body.get("markerId");
            if (!id.matches("^external:[1-9][0-9]*$"))
                throw new IllegalArgumentException(id);
            point = points.computeIfAbsent(id, key -> new Point(key, "external", body.get("city"),
                Double.parseDouble(body.get("lat")), Double.parseDouble(body.get("lng")), now));
            absent = path.endsWith("/dismiss");
        } else if (answer.matches()) {
            point = points.get("koshey:" + answer.group(1));
            if (point == null) {
                reply.error(404, "point_not_found");
                return;
            }
            absent = "absent".equals(answer.group(2));
        } else {
            reply.error(404, "not_found");
            return;
        }
        point.updatedAt = now;
        reply.put("ok", true).put("id", point.id);
        if (absent) {
            point.negative.add(voter);
            reply.put("action", "absent").put("negativeCount", point.negative.size())
                .put("requiredNegativeCount", REQUIRED_NEGATIVE).put("hidden", point.hidden())
                .put("point", point.hidden() ? null : point.json());
        } else {
            point.lastUserConfirmedAt = now;
            reply.put("action", "confirmed").put("point", point.json());
        }
    }

    /** Distance in metres, flat-earth: points are compared only within a few hundred metres. */
    static double metres(Point point, double lat, double lng) {
        return 111_320 * Math.hypot(lat - point.lat, (lng - point.lng) * Math.cos(Math.toRadians(lat)));
    }

    /** URL-safe random characters, as the cookie values and Telegram start tokens are. */
    static String token(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        StringBuilder out = new StringBuilder();
        while (out.length() < length)
            out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return out.toString();
    }

    /** Name and value pairs: a flat JSON object's fields, cookies, query parameters. */
    static Map<String, String> fields(String text, String pair) {
        Map<String, String> out = new HashMap<>();
        Matcher matcher = Pattern.compile(pair).matcher(text == null ? "" : text);
        while (matcher.find())
            out.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        return out;
    }

    static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                out.append(out.length() == 0 ? "{" : ",").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            return out.length() == 0 ? "{}" : out.append('}').toString();
        }
        if (value instanceof String)
            return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        return String.valueOf(value);
    }
}
