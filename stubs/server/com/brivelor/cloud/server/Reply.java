package com.brivelor.cloud.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** One answer of the stand-in: status, optional body with its type, optional ETag header. */
final class Reply {

    final int status;
    private final byte[] body;
    private final String type;
    private String eTag;

    private Reply(int status, byte[] body, String type) {
        this.status = status;
        this.body = body;
        this.type = type;
    }

    static Reply json(int status, JSONObject json) {
        return new Reply(status, json.toString().getBytes(StandardCharsets.UTF_8),
                "application/json; charset=utf-8");
    }

    /** 204, no body. */
    static Reply empty() {
        return new Reply(204, new byte[0], null);
    }

    static Reply bytes(byte[] body, String type) {
        return new Reply(200, body, type);
    }

    static Reply error(int status, String message) {
        try {
            return json(status, new JSONObject().put("message", String.valueOf(message)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the ETag header: an object's version. */
    Reply eTag(long version) {
        this.eTag = String.valueOf(version);
        return this;
    }

    void send(HttpExchange exchange) throws IOException {
        try {
            if (type != null) {
                exchange.getResponseHeaders().set("Content-Type", type);
            }
            if (eTag != null) {
                exchange.getResponseHeaders().set("ETag", eTag);
            }
            if (body.length == 0) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }
}
