package com.brivelor.cloud.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in's buckets in app, user and group scope: objects (create, read, patch, replace with
 * If-Match, delete), files in user buckets "sync:b" with their trash "sync.trash:b" (metadata,
 * body, published links), queries with paging, and ACL entries (stored and listed, not enforced).
 */
final class Buckets {

    private static final Set<String> BUCKET_ACTIONS = Set.of("QUERY_OBJECTS_IN_BUCKET",
            "CREATE_OBJECTS_IN_BUCKET", "DROP_BUCKET_WITH_ALL_CONTENT");
    private static final Set<String> RECORD_ACTIONS = Set.of("READ_EXISTING_OBJECT",
            "WRITE_EXISTING_OBJECT");
    /** Keys the stand-in sets on objects and files; a client's copies of them are dropped. */
    private static final Set<String> OBJECT_KEYS = Set.of("_id", "_created", "_modified", "_version");
    private static final Set<String> FILE_KEYS = Set.of("_id", "created", "modified", "trashed");
    private static final String SYNC = "sync:";
    private static final String TRASH = "sync.trash:";

    /** ACL entries: action name -> subjects ("UserID:x" / "GroupID:g"), in the order granted. */
    private static final class Acl extends LinkedHashMap<String, Set<String>> {
    }

    /** A bucket: it exists once something was made in it (or granted on it), until deleted. */
    private static final class Bucket {
        final boolean files;
        final Map<String, Record> records = new LinkedHashMap<>();
        final Acl acl = new Acl();

        Bucket(boolean files) {
            this.files = files;
        }
    }

    /** An object or a file: its fields (a file's metadata), times, version and body. */
    private static final class Record {
        final String id = StandInServer.newId();
        final long seq; // creation order, also the paging key
        final long created = System.currentTimeMillis();
        long modified = created;
        long version = 1;
        JSONObject fields;
        byte[] body;
        String bodyType;
        final Acl acl = new Acl();
        boolean removed;

        Record(long seq, JSONObject fields) {
            this.seq = seq;
            this.fields = fields;
        }

        /** Records a change: a later time than before (strictly) and the next version. */
        void touch() {
            modified = Math.max(System.currentTimeMillis(), modified + 1);
            version++;
        }
    }

    /** A published file body, served until expiresAt passes. */
    private static final class Link {
        final Record record;
        final long expiresAt;

        Link(Record record, long expiresAt) {
            this.record = record;
            this.expiresAt = expiresAt;
        }
    }

    private final Users users;
    private final String publishedBase;
    private final Map<String, Bucket> buckets = new HashMap<>(); // "<scope>/<name>" -> bucket
    private final Map<String, Link> links = new HashMap<>();
    private long seq;
    int pageSize = 100;

    Buckets(Users users, String publishedBase) {
        this.users = users;
        this.publishedBase = publishedBase;
    }

    /** Removes every bucket of a scope ("users/<id>"), with its records. */
    void dropScope(String scope) {
        for (Iterator<Map.Entry<String, Bucket>> it = buckets.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Bucket> entry = it.next();
            if (entry.getKey().startsWith(scope + "/")) {
                removeAll(entry.getValue());
                it.remove();
            }
        }
    }

    private static void removeAll(Bucket bucket) {
        for (Record record : bucket.records.values()) {
            record.removed = true;
        }
    }

    private Bucket existing(String key) throws Fail {
        Bucket bucket = buckets.get(key);
        if (bucket == null) {
            throw new Fail(404, "no bucket " + key);
        }
        return bucket;
    }

    private Bucket made(String key, boolean files) {
        return buckets.computeIfAbsent(key, k -> new Bucket(files));
    }

    // ---- routes under .../buckets/{name} ----

    /** Routes a bucket call; scope is "app", "users/<id>" or "groups/<id>". */
    Reply route(Call call, String scope, String name, List<String> r) throws Fail, JSONException {
        boolean files = scope.startsWith("users/") && (name.startsWith(SYNC) || name.startsWith(TRASH));
        String key = scope + "/" + name;
        int n = r.size();
        String head = n == 0 ? "" : r.get(0);
        if (n == 0 && call.is("DELETE")) {
            removeAll(existing(key));
            buckets.remove(key);
            return Reply.empty();
        }
        if (n == 1 && head.equals("query") && call.is("POST")) {
            return query(call, existing(key));
        }
        if (head.equals("acl")) {
            Bucket bucket = call.is("PUT") && n == 3 ? made(key, files) : existing(key);
            return acl(call, r.subList(1, n), bucket.acl, BUCKET_ACTIONS);
        }
        if (!head.equals("objects")) {
            throw Fail.noRoute(call);
        }
        if (n == 1 && call.is("POST")) {
            return create(call, key, files, name);
        }
        if (n < 2) {
            throw Fail.noRoute(call);
        }
        Bucket bucket = existing(key);
        Record record = bucket.records.get(r.get(1));
        if (record == null) {
            throw new Fail(404, "no object " + r.get(1) + " in bucket " + key);
        }
        if (n == 2) {
            return files ? file(call, scope, name, bucket, record) : object(call, bucket, record);
        }
        if (r.get(2).equals("acl")) {
            return acl(call, r.subList(3, n), record.acl, RECORD_ACTIONS);
        }
        if (files && r.get(2).equals("body")) {
            if (n == 3 && call.is("PUT")) {
                record.body = call.body;
                String type = call.header("Content-Type");
                record.bodyType = type == null ? "application/octet-stream" : type;
                record.touch();
                return Reply.json(200, new JSONObject().put("modifiedAt", record.modified));
            }
            if (n == 3 && call.is("GET")) {
                if (record.body == null) {
                    throw new Fail(404, "the file has no body");
                }
                return Reply.bytes(record.body, record.bodyType);
            }
            if (n == 4 && r.get(3).equals("publish") && call.is("POST")) {
                return publish(call, record);
            }
        }
        throw Fail.noRoute(call);
    }

    private Reply create(Call call, String key, boolean files, String name) throws Fail, JSONException {
        JSONObject body = call.json();
        if (files && name.startsWith(TRASH)) {
            throw new Fail(400, "files are made in sync: buckets, not in the trash");
        }
        Record record = new Record(++seq, strip(body, files ? FILE_KEYS : OBJECT_KEYS));
        made(key, files).records.put(record.id, record);
        JSONObject answer = new JSONObject().put("objectID", record.id).put("createdAt", record.created);
        return files ? Reply.json(201, answer) : Reply.json(201, answer).eTag(record.version);
    }

    /** GET, PATCH, PUT and DELETE on one object. */
    private Reply object(Call call, Bucket bucket, Record record) throws Fail, JSONException {
        switch (call.method) {
            case "GET":
                return Reply.json(200, objectJson(record)).eTag(record.version);
            case "PATCH": {
                JSONObject body = strip(call.json(), OBJECT_KEYS);
                checkIfMatch(call, record);
                for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                    String k = keys.next();
                    record.fields.put(k, body.get(k));
                }
                record.touch();
                return Reply.json(200, objectJson(record)).eTag(record.version);
            }
            case "PUT": {
                JSONObject body = strip(call.json(), OBJECT_KEYS);
                checkIfMatch(call, record);
                record.fields = body;
                record.touch();
                return Reply.json(200, new JSONObject().put("modifiedAt", record.modified))
                        .eTag(record.version);
            }
            case "DELETE":
                bucket.records.remove(record.id);
                record.removed = true;
                return Reply.empty();
            default:
                throw Fail.noRoute(call);
        }
    }

    /** GET, PUT (metadata, or {"trashed":false} to restore) and DELETE (to trash, then gone). */
    private Reply file(Call call, String scope, String name, Bucket bucket, Record record)
            throws Fail, JSONException {
        boolean inTrash = name.startsWith(TRASH);
        String rest = name.substring(inTrash ? TRASH.length() : SYNC.length());
        switch (call.method) {
            case "GET":
                return Reply.json(200, fileJson(record));
            case "PUT": {
                JSONObject body = call.json();
                if (inTrash) {
                    if (!Boolean.FALSE.equals(body.opt("trashed"))) {
                        throw new Fail(400, "a trashed file takes only {\"trashed\":false}");
                    }
                    move(record, bucket, scope + "/" + SYNC + rest);
                    return Reply.json(200, new JSONObject().put("modifiedAt", record.modified));
                }
                record.fields = strip(body, FILE_KEYS);
                record.touch();
                return Reply.json(200, new JSONObject().put("createdAt", record.created)
                        .put("modifiedAt", record.modified));
            }
            case "DELETE":
                if (inTrash) {
                    bucket.records.remove(record.id);
                    record.removed = true;
                } else {
                    move(record, bucket, scope + "/" + TRASH + rest);
                }
                return Reply.empty();
            default:
                throw Fail.noRoute(call);
        }
    }

    private void move(Record record, Bucket from, String toKey) {
        from.records.remove(record.id);
        made(toKey, true).records.put(record.id, record);
        record.touch();
    }

    private Reply publish(Call call, Record record) throws Fail, JSONException {
        if (record.body == null) {
            throw new Fail(404, "the file has no body");
        }
        long expiresAt = Long.MAX_VALUE;
        Object value = call.jsonOrEmpty().opt("expiresAt");
        if (value != null && value != JSONObject.NULL) {
            if (!(value instanceof Number)) {
                throw new Fail(400, "\"expiresAt\" must be a time in milliseconds");
            }
            expiresAt = ((Number) value).longValue();
        }
        String linkKey = StandInServer.newId() + StandInServer.newId();
        links.put(linkKey, new Link(record, expiresAt));
        return Reply.json(201, new JSONObject().put("url", publishedBase + linkKey));
    }

    /** GET /published/{key}: the file body while the link lives and the file exists. */
    Reply published(String linkKey) throws Fail {
        Link link = links.get(linkKey);
        if (link != null && System.currentTimeMillis() >= link.expiresAt) {
            links.remove(linkKey);
            link = null;
        }
        if (link == null || link.record.removed || link.record.body == null) {
            throw new Fail(404, "no published file " + linkKey);
        }
        return Reply.bytes(link.record.body, link.record.bodyType);
    }

    // ---- queries ----

    private Reply query(Call call, Bucket bucket) throws Fail, JSONException {
        JSONObject body = call.json();
        JSONObject bucketQuery = body.optJSONObject("bucketQuery");
        JSONObject clause = bucketQuery == null ? null : bucketQuery.optJSONObject("clause");
        if (clause == null) {
            throw new Fail(400, "bucketQuery.clause is needed");
        }
        matches(clause, new JSONObject()); // checks the clause even when the bucket is empty
        long from = 0;
        Object pageKey = body.opt("paginationKey");
        if (pageKey != null && pageKey != JSONObject.NULL) {
            try {
                from = Long.parseLong(String.valueOf(pageKey));
            } catch (NumberFormatException e) {
                throw new Fail(400, "unknown paginationKey " + pageKey);
            }
        }
        List<Record> records = new ArrayList<>(bucket.records.values());
        records.sort(Comparator.comparingLong(rec -> rec.seq));
        List<JSONObject> hits = new ArrayList<>();
        List<Long> hitSeqs = new ArrayList<>();
        for (Record record : records) {
            JSONObject json = bucket.files ? fileJson(record) : objectJson(record);
            if (record.seq >= from && matches(clause, json)) {
                hits.add(json);
                hitSeqs.add(record.seq);
            }
        }
        JSONArray results = new JSONArray();
        for (int i = 0; i < hits.size() && i < pageSize; i++) {
            results.put(hits.get(i));
        }
        JSONObject answer = new JSONObject().put("results", results);
        if (hits.size() > pageSize) {
            answer.put("nextPaginationKey", String.valueOf(hitSeqs.get(pageSize)));
        }
        return Reply.json(200, answer);
    }

    /** Clause types "all" and "eq" (field, value); any other is 400. */
    private static boolean matches(JSONObject clause, JSONObject json) throws Fail {
        String type = clause.optString("type", "");
        if (type.equals("all")) {
            return true;
        }
        if (!type.equals("eq")) {
            throw new Fail(400, "unknown clause type \"" + type + "\"");
        }
        Object field = clause.opt("field");
        Object value = clause.opt("value");
        if (!(field instanceof String) || value == null) {
            throw new Fail(400, "an eq clause needs \"field\" and \"value\"");
        }
        Object actual = json.opt((String) field);
        if (actual instanceof Number && value instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(value.toString())) == 0;
        }
        if (actual instanceof JSONObject || actual instanceof JSONArray) {
            return actual.toString().equals(value.toString());
        }
        return value.equals(actual);
    }

    // ---- ACL ----

    /** GET acl, PUT/DELETE acl/{ACTION}/{UserID:x|GroupID:g} on a bucket's or record's entries. */
    private Reply acl(Call call, List<String> r, Acl acl, Set<String> actions)
            throws Fail, JSONException {
        if (r.isEmpty() && call.is("GET")) {
            JSONObject answer = new JSONObject();
            for (Map.Entry<String, Set<String>> entry : acl.entrySet()) {
                JSONArray subjects = new JSONArray();
                for (String subject : entry.getValue()) {
                    String[] parts = subject.split(":", 2);
                    String kind = parts[0].equals("GroupID") ? "groupID" : "userID";
                    subjects.put(new JSONObject().put(kind, parts[1]));
                }
                if (subjects.length() > 0) {
                    answer.put(entry.getKey(), subjects);
                }
            }
            return Reply.json(200, answer);
        }
        if (r.size() != 2 || !(call.is("PUT") || call.is("DELETE"))) {
            throw Fail.noRoute(call);
        }
        String action = r.get(0);
        String subject = r.get(1);
        if (!actions.contains(action)) {
            throw new Fail(400, "action " + action + " does not apply here");
        }
        String[] parts = subject.split(":", 2);
        if (parts.length != 2 || !(parts[0].equals("UserID") || parts[0].equals("GroupID"))) {
            throw new Fail(400, "expected UserID:<id> or GroupID:<id>, got " + subject);
        }
        if (!users.subjectExists(parts[0], parts[1])) {
            throw new Fail(404, "no subject " + subject);
        }
        if (call.is("PUT")) {
            acl.computeIfAbsent(action, a -> new LinkedHashSet<>()).add(subject);
        } else {
            Set<String> subjects = acl.get(action);
            if (subjects == null || !subjects.remove(subject)) {
                throw new Fail(404, "no ACL entry " + action + " for " + subject);
            }
        }
        return Reply.empty();
    }

    // ---- answers ----

    private static JSONObject objectJson(Record record) throws JSONException {
        return new JSONObject(record.fields.toString()).put("_id", record.id)
                .put("_created", record.created).put("_modified", record.modified)
                .put("_version", record.version);
    }

    private static JSONObject fileJson(Record record) throws JSONException {
        return new JSONObject(record.fields.toString()).put("_id", record.id)
                .put("created", record.created).put("modified", record.modified);
    }

    /** A copy of the client's fields without the keys the stand-in manages. */
    private static JSONObject strip(JSONObject body, Set<String> managed) throws JSONException {
        JSONObject copy = new JSONObject(body.toString());
        for (String key : managed) {
            copy.remove(key);
        }
        return copy;
    }

    private static void checkIfMatch(Call call, Record record) throws Fail {
        String ifMatch = call.header("If-Match");
        if (ifMatch == null) {
            return;
        }
        String tag = ifMatch.trim();
        if (tag.length() >= 2 && tag.startsWith("\"") && tag.endsWith("\"")) {
            tag = tag.substring(1, tag.length() - 1);
        }
        if (!tag.equals(String.valueOf(record.version))) {
            throw new Fail(409, "If-Match " + ifMatch + " is stale: the version is " + record.version);
        }
    }
}
