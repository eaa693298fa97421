/*
 * Tests the lifecycle of a KiiUser: Kii.initialize keeping its first values, sign-up by username,
 * email or phone, log-in by each, log-out and resuming a session with a token, refused names and
 * credentials, profile updates and deletion. Calls records the last KiiUserCallBack call, and its
 * await checks the method name, the task id and that the call ran on the main looper. newPhone
 * gives each test its own number, which UserCredentialsTest also uses.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.brivelor.cloud.storage.callback.KiiUserCallBack;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.social.KiiFacebookConnect;
import com.brivelor.cloud.storage.social.KiiSocialConnect.SocialNetwork;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** Initialize, sign-up, log in and out, user data, delete. */
public class UserTest extends ServerTestBase {

    /**
     * Counts the numbers handed out, so that two calls in the same millisecond still differ.
     */
    private static final AtomicInteger PHONES = new AtomicInteger();

    /** A phone number no other test uses. */
    static String newPhone() {
        // For millis % 100000000 = 12345678 and counter 7 the result is "+112345678007"; a smaller
        // remainder drops leading zeros, so the length can vary.
        return "+1" + System.currentTimeMillis() % 100000000
                + String.format("%03d", PHONES.incrementAndGet() % 1000);
    }

    /** Records the last KiiUserCallBack call and whether it ran on the main looper. */
    static class Calls extends KiiUserCallBack {
        /**
         * Volatile because the callback writes these fields and waitUntil polls them.
         */
        volatile boolean done, onMain;
        volatile String method;
        volatile int id;
        volatile KiiUser user;
        volatile Exception error;
        volatile List<KiiGroup> groups;

        private void got(String method, int id, KiiUser user, Exception error) {
            this.method = method;
            this.id = id;
            this.user = user;
            this.error = error;
            onMain = Looper.myLooper() == Looper.getMainLooper();
            // Set last, so once done is seen true the other fields already hold this call.
            done = true;
        }

        @Override public void onLoginCompleted(int id, KiiUser u, Exception e) { got("login", id, u, e); }
        @Override public void onRegisterCompleted(int id, KiiUser u, Exception e) { got("register", id, u, e); }
        @Override public void onRefreshCompleted(int id, KiiUser u, Exception e) { got("refresh", id, u, e); }
        @Override public void onChangePasswordCompleted(int id, Exception e) { got("password", id, null, e); }

        @Override
        public void onMemberOfGroupsCompleted(int id, KiiUser user, List<KiiGroup> groups,
                Exception e) {
            // Stored before got sets done, so the list is in place when await returns.
            this.groups = groups;
            got("groups", id, user, e);
        }

        /** Waits for the call of the task started with that id, on the main looper. */
        void await(String expected, int taskId) throws InterruptedException {
            waitUntil(() -> done);
            // Cleared so that the next await waits for a new call rather than the old one.
            done = false;
            assertEquals(expected, method);
            assertEquals(taskId, id);
            assertTrue("called back off the main looper", onMain);
        }
    }

    @Test
    public void initializeKeepsItsFirstValuesAndKiiRoutesEachCall() throws Exception {
        String url = server.baseUrl();
        // The two-argument form after the three-argument one leaves the stored base URL in place.
        Kii.initialize("testapp", "testkey");
        assertEquals(url, Kii.getBaseURL());
        assertEquals("testapp", Kii.getAppId());
        assertEquals("testkey", Kii.getAppKey());
        // A different key for the same app is refused, whichever form is called.
        assertThrows(IllegalArgumentException.class, () -> Kii.initialize("testapp", "other", url));
        Kii.initialize("testapp", "testkey", Kii.Site.US);
        assertThrows(IllegalArgumentException.class,
                () -> Kii.initialize("testapp", "other", Kii.Site.US));
        assertThrows(IllegalStateException.class, () -> Kii.fileBucket("files"));
        // Twitter is unsupported here, while Facebook returns the single shared
        // KiiFacebookConnect.
        assertThrows(UnsupportedOperationException.class,
                () -> Kii.socialConnect(SocialNetwork.TWITTER));
        assertSame(KiiFacebookConnect.getInstance(), Kii.socialConnect(SocialNetwork.FACEBOOK));

        KiiUser user = signUp();
        // Kii.user() gives the instance that signed up, which is now the current user.
        assertSame(user, Kii.user());
        KiiObject object = Kii.bucket(unique("b")).object();
        object.save();
        assertTrue(object.toUri().toString().startsWith("kiicloud://buckets/"));
        KiiGroup group = Kii.group(unique("g"));
        group.save();
        // The user has just signed up, so the group saved here is the only group it belongs to.
        assertEquals(group.getGroupId(), user.memberOfGroups().get(0).getGroupId());

        Calls calls = new Calls();
        int id = user.refresh(calls);
        Thread.sleep(300); // its work is done; its result waits for the main looper
        // The task has finished its work, yet it can still be cancelled while its result has not
        // been delivered.
        assertTrue(Kii.cancelTask(id));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the cancelled task called back", calls.done);
        assertFalse(Kii.cancelTask(id));
    }

    @Test
    public void signUpWithUsernameEmailOrPhoneThenLogInByEach() throws Exception {
        String name = unique("u");
        String phone = newPhone();
        KiiUser plain = KiiUser.createWithUsername(name);
        plain.register("password1");
        // Registering also logs in, and the current user is that same instance.
        assertSame(plain, KiiUser.getCurrentUser());
        KiiUser mail = KiiUser.createWithEmail(name + "m", name + "@example.com");
        mail.register("password2");
        KiiUser tel = KiiUser.createWithPhone(name + "t", phone);
        tel.register("password3");

        assertEquals(plain.getUserId(), KiiUser.logIn(name, "password1").getUserId());
        KiiUser byEmail = KiiUser.logIn(name + "@example.com", "password2");
        assertEquals(mail.getUserId(), byEmail.getUserId());
        // Log-in by email brings back the username given at sign-up.
        assertEquals(name + "m", byEmail.getUsername());
        KiiUser byPhone = KiiUser.logIn(phone, "password3");
        assertEquals(tel.getUserId(), byPhone.getUserId());
        assertEquals(phone, byPhone.getPhone());
        // Each log-in replaces the current user, so the last one is the phone user.
        assertSame(byPhone, KiiUser.getCurrentUser());

        // the account is made but the sign-in after it fails: the object keeps no password
        KiiUser late = KiiUser.createWithUsername(name + "l");
        // The next token request fails, so register creates the account and then fails at the
        // log-in that follows.
        server.failNext("POST", "api/oauth2/token");
        assertThrows(UndefinedException.class, () -> late.register("password4"));
        assertFalse(late.toString().contains("password4"));
    }

    @Test
    public void logOutEndsTheSessionAndLoginWithTokenResumesIt() throws Exception {
        KiiUser user = signUp();
        String token = user.getAccessToken();
        assertNotNull(token);
        assertTrue(KiiUser.isLoggedIn());
        KiiUser.logOut();
        assertFalse(KiiUser.isLoggedIn());
        assertNull(KiiUser.getCurrentUser());
        // logOut also clears the token held by the user instance.
        assertNull(user.getAccessToken());

        KiiUser again = KiiUser.loginWithToken(token);
        assertEquals(user.getUserId(), again.getUserId());
        assertEquals(user.getEmail(), again.getEmail());
        assertSame(again, KiiUser.getCurrentUser());
        // The resumed session keeps the token it was given.
        assertEquals(token, again.getAccessToken());
    }

    @Test
    public void badCredentialsAndNamesAreRefused() throws Exception {
        String name = signUp().getUsername();
        KiiUser.logOut();
        assertThrows(UnauthorizedException.class, () -> KiiUser.logIn(name, "wrongpass"));
        // A refused log-in leaves no session behind.
        assertFalse(KiiUser.isLoggedIn());
        assertThrows(NotFoundException.class, () -> KiiUser.logIn(unique("nobody"), "password1"));
        // The username is taken, so registering it again fails with ConflictException.
        assertThrows(ConflictException.class,
                () -> KiiUser.createWithUsername(name).register("password1"));
        assertThrows(UnauthorizedException.class, () -> KiiUser.loginWithToken("not-a-token"));

        // refused before any request
        assertThrows(IllegalArgumentException.class, () -> KiiUser.createWithUsername("ab"));
        assertThrows(IllegalArgumentException.class,
                () -> KiiUser.createWithEmail(unique("u"), "no-at-sign"));
        assertThrows(IllegalArgumentException.class,
                () -> KiiUser.createWithPhone(unique("u"), "12-34"));
        assertThrows(IllegalArgumentException.class, () -> KiiUser.logIn("bad name!", "password1"));
        KiiUser fresh = KiiUser.createWithUsername(unique("u"));
        assertThrows(IllegalArgumentException.class, () -> fresh.register("has space"));
        fresh.register("password1"); // the refused register sent nothing
    }

    @Test
    public void registerAndLogInReportToTheirCallbackOnTheMainLooper() throws Exception {
        Calls calls = new Calls();
        KiiUser user = KiiUser.createWithUsername(unique("u"));
        calls.await("register", user.register(calls, "password1"));
        assertNull(calls.error);
        assertSame(user, calls.user);
        assertSame(user, KiiUser.getCurrentUser());

        // A failed log-in through the callback passes a null user and an UnauthorizedException.
        calls.await("login", KiiUser.logIn(calls, user.getUsername(), "wrongpass"));
        assertNull(calls.user);
        assertTrue(calls.error instanceof UnauthorizedException);
    }

    @Test
    public void updateStoresCountryDisplaynameAndCustomFields() throws Exception {
        KiiUser user = signUp();
        user.setCountry("JP");
        user.setDisplayname("Alice Liddell");
        user.set("age", 30);
        user.update();
        Uri uri = user.toUri();
        assertEquals("kiicloud://users/" + user.getUserId(), uri.toString());
        KiiUser copy = KiiUser.createByUri(uri);
        copy.refresh();
        assertEquals("JP", copy.getCountry());
        assertEquals("Alice Liddell", copy.getDisplayname());
        assertEquals(30, copy.getInt("age"));
        assertEquals(user.getEmail(), copy.getEmail());

        assertThrows(IllegalArgumentException.class, () -> user.setCountry("jp"));
        assertThrows(IllegalArgumentException.class, () -> user.setDisplayname(""));
        // "loginName" is refused as a custom field key.
        assertThrows(IllegalArgumentException.class, () -> user.set("loginName", "x"));
        assertThrows(IllegalArgumentException.class,
                () -> KiiUser.createByUri(Uri.parse("kiicloud://groups/" + user.getUserId())));
        // The new sign-up makes another user current, so copy no longer belongs to the current
        // user.
        signUp();
        assertThrows(IllegalStateException.class, copy::update); // only the owner may update
    }

    @Test
    public void deleteRemovesTheUserAndEndsTheSession() throws Exception {
        KiiUser other = signUp();
        KiiUser user = signUp();
        KiiUser notMine = KiiUser.createByUri(other.toUri());
        // Deleting a different user is refused with ForbiddenException, and the current user stays
        // as it was.
        assertThrows(ForbiddenException.class, notMine::delete);
        assertSame(user, KiiUser.getCurrentUser());

        String name = user.getUsername();
        String token = user.getAccessToken();
        user.delete();
        assertFalse(KiiUser.isLoggedIn());
        assertThrows(NotFoundException.class, () -> KiiUser.logIn(name, "password1"));
        // After the delete the saved token no longer logs in.
        assertThrows(UnauthorizedException.class, () -> KiiUser.loginWithToken(token));
    }
}
