/*
 * Stand-in for the app's server (see StubServer): the request/reply plumbing on the JDK's own HTTP
 * server. Paths are matched after collapsing repeated slashes, since the client builds one URL with
 * a double slash (//api/tfa/ga/validate), and case-insensitively.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Http {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /** Who may call a route. */
    enum Auth { NONE, USER, USER_OR_SETUP, ANON, USER_OR_ANON }

    interface Handler {
        Reply handle(Request request) throws Exception;
    }

    static final class Request {
        final String method;
        final String path;                    // normalized, no leading or trailing slash
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> params = new HashMap<>();
        final HttpExchange exchange;
        final byte[] body;
        Store.Session session;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod().toUpperCase();
            java.net.URI uri = exchange.getRequestURI();
            // A target such as "//api/tfa/ga/validate" parses as authority "api" + path "/tfa/...".
            String raw = uri.getScheme() == null && uri.getRawAuthority() != null
                    ? uri.getRawAuthority() + "/" + uri.getRawPath() : uri.getRawPath();
            this.path = normalize(raw);
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(name.toLowerCase(), decode(value));
                }
            }
            this.body = readAll(exchange.getRequestBody());
        }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value.trim();
        }

        String query(String name) {
            String value = query.get(name.toLowerCase());
            return value == null ? "" : value;
        }

        String param(String name) {
            return params.get(name);
        }

        int intParam(String name) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object, read leniently: several client bodies are built by hand. */
        JsonObject json() {
            return parseObject(text());
        }
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** The {"code","error","data"} envelope, always sent with HTTP 200. */
    static Reply envelope(int code, String error, JsonElement data) {
        return envelope(200, code, error, data);
    }

    static Reply envelope(int httpStatus, int code, String error, JsonElement data) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("error", error == null ? "" : error);
        body.add("data", data == null ? new JsonObject() : data);
        return json(httpStatus, body.toString());
    }

    static Reply ok(JsonElement data) {
        return envelope(200, "", data);
    }

    static Reply created(JsonElement data) {
        return envelope(201, "", data);
    }

    static Reply fail(int code, String error) {
        return envelope(code, error, new JsonObject());
    }

    static Reply json(int httpStatus, String text) {
        return new Reply(httpStatus, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply text(int httpStatus, String contentType, String text) {
        return new Reply(httpStatus, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }

    static Reply empty(int httpStatus) {
        return new Reply(httpStatus, null, new byte[0]);
    }

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return o;
    }

    static JsonObject parseObject(String text) {
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            reader.setLenient(true);
            JsonElement element = JsonParser.parseReader(reader);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonObject o, String key) {
        try {
            return (int) Double.parseDouble(str(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean bool(JsonObject o, String key) {
        return "true".equalsIgnoreCase(str(o, key));
    }

    static String normalize(String rawPath) {
        String path = rawPath == null ? "" : rawPath.replaceAll("/{2,}", "/");
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /** Percent-decoding without turning '+' into a space: tokens in queries are raw Base64. */
    static String decode(String value) {
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    static String base64Decode(String value) {
        try {
            return new String(Base64.getDecoder().decode(value.trim().replace(' ', '+')), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, Reply reply) throws IOException {
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        boolean noBody = reply.body.length == 0 || reply.status == 204 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    /** Method + path-pattern table; {name} matches one segment, {name*} the rest of the path. */
    static final class Router {
        private static final class Route {
            final String method;
            final String[] parts;
            final Auth auth;
            final Handler handler;

            Route(String method, String pattern, Auth auth, Handler handler) {
                this.method = method;
                this.parts = pattern.split("/");
                this.auth = auth;
                this.handler = handler;
            }
        }

        private final List<Route> routes = new ArrayList<>();

        void add(String method, String pattern, Auth auth, Handler handler) {
            routes.add(new Route(method, pattern, auth, handler));
        }

        /** Returns the matching route's auth and handler, filling request.params, or null. */
        Object[] find(Request request) {
            String[] segments = request.path.split("/");
            boolean pathKnown = false;
            for (Route route : routes) {
                Map<String, String> params = match(route.parts, segments);
                if (params == null) {
                    continue;
                }
                pathKnown = true;
                if (route.method.equals(request.method)) {
                    request.params.putAll(params);
                    return new Object[] {route.auth, route.handler};
                }
            }
            return pathKnown ? new Object[0] : null;
        }

        private static Map<String, String> match(String[] parts, String[] segments) {
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                if (part.startsWith("{") && part.endsWith("*}")) {
                    if (i >= segments.length) {
                        return null;
                    }
                    StringBuilder rest = new StringBuilder();
                    for (int j = i; j < segments.length; j++) {
                        rest.append(j > i ? "/" : "").append(segments[j]);
                    }
                    params.put(part.substring(1, part.length() - 2), decode(rest.toString()));
                    return params;
                }
                if (i >= segments.length) {
                    return null;
                }
                if (part.startsWith("{") && part.endsWith("}")) {
                    params.put(part.substring(1, part.length() - 1), decode(segments[i]));
                } else if (!part.equalsIgnoreCase(segments[i])) {
                    return null;
                }
            }
            return parts.length == segments.length ? params : null;
        }
    }
}
