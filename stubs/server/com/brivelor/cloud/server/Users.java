package com.brivelor.cloud.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
 * The stand-in's users, access tokens, SMS codes, groups and Facebook links, with their routes:
 * sign-up, token, user data, credentials, verification, password reset, groups and Facebook.
 */
final class Users {

    /** Keys register and update do not take from the client: the stand-in manages them. */
    private static final Set<String> MANAGED = Set.of("userID", "internalUserID", "loginName",
            "password", "emailAddress", "phoneNumber", "emailAddressVerified",
            "phoneNumberVerified");

    /** A user: the fields answered as they are, the password only as a salted hash. */
    static final class User {
        final String id;
        final JSONObject fields = new JSONObject();
        private byte[] salt;
        private byte[] passwordHash; // null for a user made by Facebook sign-in

        User(String id) throws JSONException {
            this.id = id;
            fields.put("userID", id);
            fields.put("emailAddressVerified", false);
            fields.put("phoneNumberVerified", false);
        }

        String get(String key) {
            Object value = fields.opt(key);
            return value instanceof String ? (String) value : null;
        }

        void setPassword(String password) {
            salt = StandInServer.newId().getBytes(StandardCharsets.UTF_8);
            passwordHash = hash(salt, password);
        }

        boolean passwordIs(String password) {
            return passwordHash != null && MessageDigest.isEqual(passwordHash, hash(salt, password));
        }

        private static byte[] hash(byte[] salt, String password) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(salt);
                return digest.digest(password.getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A group: its owner is also a member. */
    static final class Group {
        final String id;
        final String name;
        final String owner;
        final Set<String> members = new LinkedHashSet<>();

        Group(String id, String name, String owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    /** The last code "sent by SMS" to each phone number. */
    final Map<String, String> smsInbox = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // access token -> user id
    private final Map<String, String> facebook = new HashMap<>(); // Facebook token -> user id
    /** Set by the server: user-scope buckets go when their user does. */
    Buckets buckets;

    // ---- who is calling ----

    /** The user the bearer token names; null when the call has no Authorization (401 if unknown). */
    User caller(Call call) throws Fail {
        String token = call.bearerToken();
        if (token == null) {
            return null;
        }
        String id = tokens.get(token);
        if (id == null) {
            throw new Fail(401, "unknown access token");
        }
        return users.get(id);
    }

    User requireCaller(Call call) throws Fail {
        User user = caller(call);
        if (user == null) {
            throw new Fail(401, "an access token is needed");
        }
        return user;
    }

    /** The user a path segment names ("me" is the caller); the call must carry a known token. */
    User named(Call call, String segment) throws Fail {
        User caller = requireCaller(call);
        if ("me".equals(segment)) {
            return caller;
        }
        User user = users.get(segment);
        if (user == null) {
            throw new Fail(404, "no user " + segment);
        }
        return user;
    }

    /** The named user, who must be the caller (403 otherwise). */
    private User self(Call call, String segment) throws Fail {
        User user = named(call, segment);
        if (user != requireCaller(call)) {
            throw new Fail(403, "a user may act only on their own account");
        }
        return user;
    }

    private String issueToken(User user) {
        String token = StandInServer.newId() + StandInServer.newId();
        tokens.put(token, user.id);
        return token;
    }

    /** The user whose field equals the value (login names and addresses ignore case). */
    private User findBy(String key, String value) {
        for (User user : users.values()) {
            String own = user.get(key);
            boolean same = own != null
                    && ("phoneNumber".equals(key) ? own.equals(value) : own.equalsIgnoreCase(value));
            if (same) {
                return user;
            }
        }
        return null;
    }

    /** Refuses a value of the field (none when null) that a user other than self already has. */
    private void checkFree(String key, String value, User self) throws Fail {
        User holder = findBy(key, value);
        if (holder != null && holder != self) {
            throw new Fail(409, key + " " + value + " is taken");
        }
    }

    /** Makes and "sends" a new verification code for the number. */
    private void sendCode(String phone) {
        smsInbox.put(phone, String.format("%06d", StandInServer.RANDOM.nextInt(1_000_000)));
    }

    /** Copies the client-settable members (display name, country, custom fields); null removes. */
    private static void copyOpenFields(JSONObject from, JSONObject to) throws Fail, JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (MANAGED.contains(key)) {
                continue;
            }
            Object value = from.get(key);
            if (value == JSONObject.NULL) {
                to.remove(key);
            } else if (("displayName".equals(key) || "country".equals(key))
                    && !(value instanceof String)) {
                throw new Fail(400, "\"" + key + "\" must be a string");
            } else {
                to.put(key, value);
            }
        }
    }

    // ---- routes under apps/{a}/users ----

    Reply route(Call call, List<String> r) throws Fail, JSONException {
        int n = r.size();
        if (n == 0 && call.is("POST")) {
            return register(call);
        }
        if (n == 1) {
            switch (call.method) {
                case "GET":
                    return Reply.json(200, new JSONObject(named(call, r.get(0)).fields.toString()));
                case "POST":
                    return update(call, r.get(0));
                case "DELETE":
                    return delete(call, r.get(0));
                default:
                    throw Fail.noRoute(call);
            }
        }
        String what = r.get(1);
        if (n == 2 && call.is("PUT")) {
            switch (what) {
                case "password":
                    return changePassword(call, r.get(0));
                case "email-address":
                    return changeEmail(call, r.get(0));
                case "phone-number":
                    return changePhone(call, r.get(0));
                default:
                    throw Fail.noRoute(call);
            }
        }
        if (n == 3 && call.is("POST")) {
            String last = r.get(2);
            if (what.equals("password") && last.equals("request-reset")) {
                return requestReset(r.get(0));
            }
            if (last.equals("resend-verification")
                    && (what.equals("email-address") || what.equals("phone-number"))) {
                return resend(call, r.get(0), what.equals("phone-number"));
            }
            if (what.equals("phone-number") && last.equals("verify")) {
                return verifyPhone(call, r.get(0));
            }
            if (what.equals("facebook") && last.equals("link")) {
                return linkFacebook(call, r.get(0));
            }
            if (what.equals("facebook") && last.equals("unlink")) {
                return unlinkFacebook(call, r.get(0));
            }
        }
        throw Fail.noRoute(call);
    }

    private Reply register(Call call) throws Fail, JSONException {
        JSONObject body = call.json();
        String loginName = Call.text(body, "loginName", true);
        String password = Call.text(body, "password", true);
        String email = Call.text(body, "emailAddress", false);
        String phone = Call.text(body, "phoneNumber", false);
        checkFree("loginName", loginName, null);
        checkFree("emailAddress", email, null);
        checkFree("phoneNumber", phone, null);
        User user = new User(StandInServer.newId());
        copyOpenFields(body, user.fields);
        user.fields.put("loginName", loginName);
        user.setPassword(password);
        if (email != null) {
            user.fields.put("emailAddress", email);
        }
        if (phone != null) {
            user.fields.put("phoneNumber", phone);
            sendCode(phone);
        }
        users.put(user.id, user);
        return Reply.json(201, new JSONObject().put("userID", user.id));
    }

    /** POST oauth2/token: the username is a login name, an email address or a phone number. */
    Reply token(Call call) throws Fail, JSONException {
        JSONObject body = call.json();
        String name = Call.text(body, "username", true);
        String password = Call.text(body, "password", true);
        User user = findBy("loginName", name);
        if (user == null) {
            user = findBy("emailAddress", name);
        }
        if (user == null) {
            user = findBy("phoneNumber", name);
        }
        if (user == null) {
            throw new Fail(404, "no user " + name);
        }
        if (!user.passwordIs(password)) {
            throw new Fail(401, "wrong password");
        }
        return Reply.json(200, new JSONObject().put("id", user.id)
                .put("access_token", issueToken(user)));
    }

    private Reply update(Call call, String segment) throws Fail, JSONException {
        User user = self(call, segment);
        copyOpenFields(call.json(), user.fields);
        return Reply.empty();
    }

    private Reply delete(Call call, String segment) throws Fail {
        User user = self(call, segment);
        users.remove(user.id);
        tokens.values().removeIf(user.id::equals);
        facebook.values().removeIf(user.id::equals);
        for (Group group : groups.values()) {
            group.members.remove(user.id);
        }
        buckets.dropScope("users/" + user.id);
        return Reply.empty();
    }

    private Reply changePassword(Call call, String segment) throws Fail, JSONException {
        User user = self(call, segment);
        JSONObject body = call.json();
        String oldPassword = Call.text(body, "oldPassword", true);
        String newPassword = Call.text(body, "newPassword", true);
        if (!user.passwordIs(oldPassword)) {
            throw new Fail(401, "wrong password");
        }
        user.setPassword(newPassword);
        return Reply.empty();
    }

    private Reply changeEmail(Call call, String segment) throws Fail, JSONException {
        User user = self(call, segment);
        String email = Call.text(call.json(), "emailAddress", true);
        checkFree("emailAddress", email, user);
        user.fields.put("emailAddress", email);
        user.fields.put("emailAddressVerified", false);
        return Reply.empty();
    }

    private Reply changePhone(Call call, String segment) throws Fail, JSONException {
        User user = self(call, segment);
        String phone = Call.text(call.json(), "phoneNumber", true);
        checkFree("phoneNumber", phone, user);
        user.fields.put("phoneNumber", phone);
        user.fields.put("phoneNumberVerified", false);
        sendCode(phone);
        return Reply.empty();
    }

    /** Resends the pending verification: the same SMS code again, or the email (a no-op here). */
    private Reply resend(Call call, String segment, boolean phone) throws Fail {
        User user = self(call, segment);
        String key = phone ? "phoneNumber" : "emailAddress";
        String address = user.get(key);
        if (address == null) {
            throw new Fail(400, "the user has no " + key);
        }
        if (user.fields.optBoolean(key + "Verified", false)) {
            throw new Fail(400, key + " is already verified");
        }
        if (phone && !smsInbox.containsKey(address)) {
            sendCode(address);
        }
        return Reply.empty();
    }

    private Reply verifyPhone(Call call, String segment) throws Fail, JSONException {
        User user = self(call, segment);
        String code = Call.text(call.json(), "verificationCode", true);
        String phone = user.get("phoneNumber");
        if (phone == null) {
            throw new Fail(400, "the user has no phoneNumber");
        }
        if (!code.equals(smsInbox.get(phone))) {
            throw new Fail(400, "wrong verification code");
        }
        user.fields.put("phoneNumberVerified", true);
        return Reply.empty();
    }

    private Reply requestReset(String identifier) throws Fail {
        User user;
        if (identifier.startsWith("EMAIL:")) {
            user = findBy("emailAddress", identifier.substring(6));
        } else if (identifier.startsWith("PHONE:")) {
            user = findBy("phoneNumber", identifier.substring(6));
        } else {
            throw new Fail(400, "expected EMAIL:<address> or PHONE:<number>, got " + identifier);
        }
        if (user == null) {
            throw new Fail(404, "no user " + identifier);
        }
        return Reply.empty();
    }

    // ---- Facebook ----

    /** POST apps/{a}/integration/facebook: signs in the linked user, made on first use. */
    Reply facebookLogin(Call call) throws Fail, JSONException {
        String fbToken = Call.text(call.json(), "accessToken", true);
        User user = users.get(facebook.get(fbToken));
        if (user == null) {
            user = new User(StandInServer.newId());
            users.put(user.id, user);
            facebook.put(fbToken, user.id);
        }
        return Reply.json(200, new JSONObject().put("id", user.id)
                .put("access_token", issueToken(user)));
    }

    private Reply linkFacebook(Call call, String segment) throws Fail, JSONException {
        User user = self(call, segment);
        String fbToken = Call.text(call.json(), "accessToken", true);
        String holder = facebook.get(fbToken);
        if (holder != null && !holder.equals(user.id)) {
            throw new Fail(409, "this Facebook token is linked to another user");
        }
        facebook.values().removeIf(user.id::equals);
        facebook.put(fbToken, user.id);
        return Reply.empty();
    }

    private Reply unlinkFacebook(Call call, String segment) throws Fail {
        User user = self(call, segment);
        if (!facebook.values().removeIf(user.id::equals)) {
            throw new Fail(404, "the user has no Facebook link");
        }
        return Reply.empty();
    }

    // ---- groups: apps/{a}/groups ----

    Reply routeGroups(Call call, List<String> r) throws Fail, JSONException {
        if (!r.isEmpty()) {
            throw Fail.noRoute(call);
        }
        if (call.is("POST")) {
            return createGroup(call);
        }
        if (call.is("GET")) {
            return listGroups(call);
        }
        throw Fail.noRoute(call);
    }

    private Reply createGroup(Call call) throws Fail, JSONException {
        User caller = requireCaller(call);
        JSONObject body = call.json();
        String name = Call.text(body, "name", true);
        String owner = Call.text(body, "owner", true);
        if (!owner.equals(caller.id)) {
            throw new Fail(403, "a user may create groups owned only by themselves");
        }
        Group group = new Group(StandInServer.newId(), name, owner);
        group.members.add(owner);
        Object members = body.opt("members");
        if (members != null && members != JSONObject.NULL) {
            if (!(members instanceof JSONArray)) {
                throw new Fail(400, "\"members\" must be an array of user ids");
            }
            JSONArray list = (JSONArray) members;
            for (int i = 0; i < list.length(); i++) {
                Object id = list.opt(i);
                if (!(id instanceof String)) {
                    throw new Fail(400, "\"members\" must be an array of user ids");
                }
                if (!users.containsKey(id)) {
                    throw new Fail(404, "no user " + id);
                }
                group.members.add((String) id);
            }
        }
        groups.put(group.id, group);
        return Reply.json(201, new JSONObject().put("groupID", group.id));
    }

    private Reply listGroups(Call call) throws Fail, JSONException {
        requireCaller(call);
        String member = call.query.get("is_member");
        if (member == null || member.isEmpty()) {
            throw new Fail(400, "is_member is needed");
        }
        if (!users.containsKey(member)) {
            throw new Fail(404, "no user " + member);
        }
        JSONArray list = new JSONArray();
        for (Group group : groups.values()) {
            if (group.members.contains(member)) {
                list.put(new JSONObject().put("groupID", group.id).put("owner", group.owner)
                        .put("name", group.name));
            }
        }
        return Reply.json(200, new JSONObject().put("groups", list));
    }

    /** The group a path segment names: 404 when unknown. */
    Group group(String id) throws Fail {
        Group group = groups.get(id);
        if (group == null) {
            throw new Fail(404, "no group " + id);
        }
        return group;
    }

    /** Whether an ACL subject id names a user or group that exists (or a built-in subject). */
    boolean subjectExists(String kind, String id) {
        if ("UserID".equals(kind)) {
            return users.containsKey(id) || "ANY_AUTHENTICATED_USER".equals(id)
                    || "ANONYMOUS_USER".equals(id);
        }
        return groups.containsKey(id);
    }
}
