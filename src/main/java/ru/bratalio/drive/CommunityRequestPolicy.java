package ru.bratalio.drive;

import java.math.BigInteger;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CommunityRequestPolicy {
    public static final String ORIGIN = "https://community-app.example";
    public static final String HOST = "community-app.example";

    /**
     * For restore the body is null (a GET), and for the other fixed operations it is an empty map.
     * A report keeps a reference to the caller's map as given.
     */
    public static final class Request {
        public final String path;
        public final String method;
        public final Map<String, Object> body;

        Request(String path, String method, Map<String, Object> body) {
            this.path = path;
            this.method = method;
            this.body = body;
        }
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    public static boolean localCaller(String origin) {
        try {
            URI uri = new URI(origin);
            return "https".equals(uri.getScheme())
                && "localhost".equals(uri.getHost())
                && uri.getPort() == -1
                && uri.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void need(boolean condition) {
        if (!condition) throw new IllegalArgumentException("invalid_request");
    }

    /**
     * Accepts boxed numbers such as Integer, Long and Double, but rejects BigInteger, NaN and
     * infinities. The bound is inclusive, so a lat of 90.0 passes and -90.5 fails.
     */
    private static boolean number(Object value, double bound) {
        return value instanceof Number
            && !(value instanceof BigInteger)
            && Double.isFinite(((Number) value).doubleValue())
            && Math.abs(((Number) value).doubleValue()) <= bound;
    }

    public static Request request(String operation, String path, Map<String, Object> body) {
        if ("restore".equals(operation)) return new Request("/api/community-access", "GET", null);
        if ("begin".equals(operation)) {
            return new Request("/api/community-login-request", "POST", Collections.emptyMap());
        }
        if ("poll".equals(operation)) {
            return new Request("/api/community-login-status", "POST", Collections.emptyMap());
        }
        if ("logout".equals(operation)) {
            return new Request("/api/community-logout", "POST", Collections.emptyMap());
        }
        // From here on the operation must be report. Rejecting a null path here stops path.matches
        // from throwing NullPointerException.
        need("report".equals(operation) && path != null && body != null);

        boolean create = "/api/community-reports".equals(path);
        boolean marker = "/api/community-reports/observe".equals(path)
            || "/api/community-reports/dismiss".equals(path);
        // Accepts a literal colon or its percent-encoded form in either case, then a positive
        // integer of up to 16 digits with no leading zero. For example,
        // "/api/community-reports/koshey%3a42/absent" matches.
        boolean response = path.matches(
            "^/api/community-reports/koshey(?::|%3[aA])[1-9][0-9]{0,15}/(?:confirm|absent)$"
        );
        need(create || marker || response);

        // The body must carry exactly these keys, with none missing and none extra. Set equality
        // ignores the map's key order.
        Set<String> expected = create
            ? set("city", "lat", "lng", "initData", "requestId")
            : marker
                ? set("city", "markerId", "lat", "lng", "initData", "requestId")
                : set("initData", "requestId");
        // requestId must be shaped 8-4-4-4-12 in hex digits of either case.
        need(body.keySet().equals(expected)
            && "".equals(body.get("initData"))
            && body.get("requestId") instanceof String
            && ((String) body.get("requestId")).matches(
                "^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}$"
            ));
        if (create || marker) {
            // city allows only lowercase letters, digits and underscores, 1 to 50 characters. lat
            // must lie within ±90 and lng within ±180.
            need(body.get("city") instanceof String
                && ((String) body.get("city")).matches("^[a-z0-9_]{1,50}$")
                && number(body.get("lat"), 90)
                && number(body.get("lng"), 180));
        }
        if (marker) {
            // For example, "external:7" passes, while "external:07" and "external:" fail.
            need(body.get("markerId") instanceof String
                && ((String) body.get("markerId")).matches("^external:[1-9][0-9]{0,14}$"));
        }
        return new Request(path, "POST", body);
    }
}
