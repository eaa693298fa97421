package com.brivelor.cloud.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request as the stand-in sees it: the method (a POST's X-HTTP-Method-Override wins), the
 * decoded path segments, the query parameters, the headers (case-insensitive) and the body bytes.
 */
final class Call {

    final String method;
    final List<String> path;
    final Map<String, String> query;
    final byte[] body;
    private final Headers headers;

    Call(HttpExchange exchange) throws IOException {
        headers = exchange.getRequestHeaders();
        String m = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String override = headers.getFirst("X-HTTP-Method-Override");
        method = "POST".equals(m) && override != null ? override.trim().toUpperCase(Locale.ROOT) : m;
        List<String> segments = new ArrayList<>();
        for (String s : exchange.getRequestURI().getPath().split("/")) {
            if (!s.isEmpty()) {
                segments.add(s);
            }
        }
        path = Collections.unmodifiableList(segments);
        query = parseQuery(exchange.getRequestURI().getRawQuery());
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** The method and path, as in "GET /api/apps/a/users/me". */
    @Override
    public String toString() {
        return method + " /" + String.join("/", path);
    }

    boolean is(String m) {
        return method.equals(m);
    }

    /** A request header, null when absent; names are matched case-insensitively. */
    String header(String name) {
        return headers.getFirst(name);
    }

    /** The app id of the call; both app headers must be present (400). */
    String appId() throws Fail {
        String appId = header("X-Kii-AppID");
        if (appId == null || appId.isEmpty() || header("X-Kii-AppKey") == null) {
            throw new Fail(400, "X-Kii-AppID and X-Kii-AppKey headers are needed");
        }
        return appId;
    }

    /** The bearer token of the Authorization header, null when the call has none. */
    String bearerToken() throws Fail {
        String auth = header("Authorization");
        if (auth == null) {
            return null;
        }
        if (!auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            throw new Fail(401, "Authorization is not a bearer token");
        }
        return auth.substring(7).trim();
    }

    /** The body as a JSON object: 400 when empty or malformed. */
    JSONObject json() throws Fail {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            throw new Fail(400, "a JSON body is needed");
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new Fail(400, "malformed JSON body: " + e.getMessage());
        }
    }

    /** The body as a JSON object, empty when the call sent none. */
    JSONObject jsonOrEmpty() throws Fail {
        return new String(body, StandardCharsets.UTF_8).trim().isEmpty() ? new JSONObject() : json();
    }

    /** A string member: null when absent, 400 when present but not a non-empty string. */
    static String text(JSONObject json, String key, boolean required) throws Fail {
        Object value = json.opt(key);
        if (value == null || value == JSONObject.NULL) {
            if (required) {
                throw new Fail(400, "\"" + key + "\" is needed");
            }
            return null;
        }
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new Fail(400, "\"" + key + "\" must be a non-empty string");
        }
        return (String) value;
    }
}
