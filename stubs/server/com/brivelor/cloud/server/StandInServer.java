package com.brivelor.cloud.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * A small in-memory stand-in for the library's back end, for tests and the example: not the real
 * service. It listens on 127.0.0.1 (a free port), answers the calls the library makes under
 * {@code /api}, keeps users, tokens, groups, objects, files and ACL entries in memory only, and
 * computes every answer from that state. Published file links are served under
 * {@code /published/}. Calls are handled one at a time under one lock.
 */
public final class StandInServer {

    static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final ExecutorService executor;
    private final Users users = new Users();
    private final Buckets buckets;
    private String failing; // "METHOD /path" of the call that failNext refuses once

    private StandInServer(HttpServer http, ExecutorService executor) {
        this.http = http;
        this.executor = executor;
        this.buckets = new Buckets(users, root() + "/published/");
        users.buckets = buckets;
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static StandInServer start() throws IOException {
        // Without TCP_NODELAY each answer waits for the client's delayed ACK (about 40 ms).
        System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        StandInServer server = new StandInServer(http, executor);
        http.createContext("/", server::handle);
        http.setExecutor(executor);
        http.start();
        return server;
    }

    /** The base URL to give {@code Kii.initialize}: {@code http://127.0.0.1:<port>/api}. */
    public String baseUrl() {
        return root() + "/api";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** How many results one query page holds (default 100). */
    public void setPageSize(int size) {
        if (size < 1) {
            throw new IllegalArgumentException("page size must be at least 1");
        }
        synchronized (this) {
            buckets.pageSize = size;
        }
    }

    /** The code the stand-in last "sent by SMS" to that number, null if none. */
    public String verificationCode(String phoneNumber) {
        synchronized (this) {
            return users.smsInbox.get(phoneNumber);
        }
    }

    /** Answers the next call to this method and path (e.g. "api/oauth2/token") with 503. */
    public void failNext(String method, String path) {
        synchronized (this) {
            failing = method + " /" + path;
        }
    }

    private String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** A random id (16 hex digits) for users, groups, objects, tokens and links. */
    static String newId() {
        return String.format("%016x", RANDOM.nextLong());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            synchronized (this) {
                if (call.toString().equals(failing)) {
                    failing = null;
                    throw new Fail(503, "refused once, as asked by failNext");
                }
                reply = route(call);
            }
        } catch (Fail fail) {
            reply = Reply.error(fail.status, fail.getMessage());
        } catch (Exception e) {
            reply = Reply.error(500, "stand-in error: " + e);
        }
        reply.send(exchange);
    }

    private Reply route(Call call) throws Fail, JSONException {
        List<String> p = call.path;
        if (p.size() == 2 && p.get(0).equals("published") && call.is("GET")) {
            return buckets.published(p.get(1));
        }
        if (p.isEmpty() || !p.get(0).equals("api")) {
            throw Fail.noRoute(call);
        }
        String appId = call.appId();
        List<String> r = p.subList(1, p.size());
        if (r.equals(List.of("oauth2", "token")) && call.is("POST")) {
            return users.token(call);
        }
        if (r.size() < 2 || !r.get(0).equals("apps")) {
            throw Fail.noRoute(call);
        }
        if (!r.get(1).equals(appId)) {
            throw new Fail(400, "the app in the path is not the X-Kii-AppID one");
        }
        return routeApp(call, r.subList(2, r.size()));
    }

    /** Routes what follows apps/{appId}. */
    private Reply routeApp(Call call, List<String> r) throws Fail, JSONException {
        String head = r.isEmpty() ? "" : r.get(0);
        boolean scoped = r.size() >= 4 && r.get(2).equals("buckets");
        switch (head) {
            case "buckets":
                if (r.size() < 2) {
                    throw Fail.noRoute(call);
                }
                users.caller(call); // optional here, but a token sent must be known
                return buckets.route(call, "app", r.get(1), r.subList(2, r.size()));
            case "users":
                if (scoped) {
                    String userId = users.named(call, r.get(1)).id;
                    return buckets.route(call, "users/" + userId, r.get(3), r.subList(4, r.size()));
                }
                return users.route(call, r.subList(1, r.size()));
            case "groups":
                if (scoped) {
                    users.requireCaller(call);
                    String groupId = users.group(r.get(1)).id;
                    return buckets.route(call, "groups/" + groupId, r.get(3), r.subList(4, r.size()));
                }
                return users.routeGroups(call, r.subList(1, r.size()));
            case "integration":
                if (r.equals(List.of("integration", "facebook")) && call.is("POST")) {
                    return users.facebookLogin(call);
                }
                throw Fail.noRoute(call);
            default:
                throw Fail.noRoute(call);
        }
    }
}
