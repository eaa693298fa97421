/*
 * Tests Facebook sign-in, linking and unlinking through KiiSocialConnect, run inside a Robolectric
 * activity. Before each test the connect object is initialized with a new unique app key and a
 * fresh activity is built. Social records callbacks, keeping only the kind, user and error of the
 * latest call. A token passed in the options bundle is used directly when it has not expired;
 * otherwise the test completes the authorize step itself by calling respondAuthOnActivityResult.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brivelor.cloud.storage.callback.KiiSocialCallBack;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.social.DialogInteractionException;
import com.brivelor.cloud.storage.social.KiiFacebookConnect;
import com.brivelor.cloud.storage.social.KiiSocialConnect;
import com.brivelor.cloud.storage.social.KiiSocialConnect.SocialNetwork;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Facebook sign-in, link and unlink. */
public class FacebookConnectTest extends ServerTestBase {

    private KiiSocialConnect fb;
    private Activity activity;

    /** Records the last KiiSocialCallBack call. */
    static class Social extends KiiSocialCallBack {
        String what;
        KiiUser user;
        Exception error;

        /**
         * Each call overwrites what, user and error, so a test must read them before the next
         * call; what is login, link or unlink, naming the callback that fired.
         */
        private void got(String what, SocialNetwork network, KiiUser user, Exception error) {
            // The network is checked on every callback, so a callback for any other network fails
            // the test at once.
            assertEquals(SocialNetwork.FACEBOOK, network);
            this.what = what;
            this.user = user;
            this.error = error;
        }

        @Override public void onLoginCompleted(SocialNetwork n, KiiUser u, Exception e) { got("login", n, u, e); }
        @Override public void onLinkCompleted(SocialNetwork n, KiiUser u, Exception e) { got("link", n, u, e); }
        @Override public void onUnLinkCompleted(SocialNetwork n, KiiUser u, Exception e) { got("unlink", n, u, e); }
    }

    /** A fresh Facebook session each test: a new consumer key builds a new client. */
    @Before
    public void freshSession() {
        fb = Kii.socialConnect(SocialNetwork.FACEBOOK);
        fb.initialize(unique("fbapp"), null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static Bundle options(String token, String expires) {
        Bundle options = new Bundle();
        options.putString(KiiFacebookConnect.ACCESS_TOKEN, token);
        options.putString(KiiFacebookConnect.ACCESS_EXPIRES, expires);
        return options;
    }

    @Test
    public void logInWithATokenInTheOptions() throws Exception {
        String token = unique("fbtoken");
        // The expiry is sent as a string holding a millisecond timestamp one hour ahead, and
        // getAccessExpires must return that same value.
        long expires = System.currentTimeMillis() + 3600000;
        Social cb = new Social();
        // The callback is checked as soon as logIn returns, so a valid token in the options
        // completes the login before the call returns.
        fb.logIn(activity, options(token, String.valueOf(expires)), cb);
        assertEquals("login", cb.what);
        assertNull(cb.error);
        assertSame(cb.user, KiiUser.getCurrentUser());
        assertTrue(fb.isLinked());
        assertEquals(token, fb.getAccessToken());
        assertEquals(expires, fb.getAccessExpires());

        String id = cb.user.getUserId();
        KiiUser.logOut();
        // A null expiry string is accepted, and logging in again with the same token gives back
        // the same user id.
        fb.logIn(activity, options(token, null), cb);
        assertEquals(id, cb.user.getUserId()); // one Kii user per Facebook account
    }

    @Test
    public void logInThroughTheAuthorizeStep() throws Exception {
        Social cb = new Social();
        String expired = String.valueOf(System.currentTimeMillis() - 1000);
        // An expiry one second in the past is not used: no callback fires, and the login waits for
        // the authorize step instead.
        fb.logIn(activity, options(unique("old"), expired), cb);
        assertNull("an expired token was used", cb.what);
        // A cancelled authorize result reports DialogInteractionException with no user and leaves
        // nobody logged in.
        fb.respondAuthOnActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(cb.error instanceof DialogInteractionException);
        assertNull(cb.user);
        assertFalse(KiiUser.isLoggedIn());

        String token = unique("fbtoken");
        cb = new Social();
        fb.logIn(activity, null, cb);
        assertNull(cb.what);
        // A successful result gives access_token and expires_in in seconds, here 3600; this
        // becomes an absolute expiry about an hour from now, checked within one minute of slack.
        fb.respondAuthOnActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("access_token", token).putExtra("expires_in", "3600"));
        assertEquals("login", cb.what);
        assertNull(cb.error);
        assertSame(cb.user, KiiUser.getCurrentUser());
        assertEquals(token, fb.getAccessToken());
        long inAnHour = System.currentTimeMillis() + 3600000;
        assertTrue(Math.abs(fb.getAccessExpires() - inAnHour) < 60000);
    }

    @Test
    public void linkAndUnlinkMoveTheFacebookAccount() throws Exception {
        KiiUser user = signUp();
        String token = unique("fbtoken");
        Social cb = new Social();
        // Linking attaches the Facebook account to the signed-up user, so a later login with the
        // same token returns that user.
        fb.link(activity, options(token, null), cb);
        assertEquals("link", cb.what);
        assertNull(cb.error);
        assertEquals(user.getUserId(), cb.user.getUserId());
        assertEquals(token, fb.getAccessToken());
        KiiUser.logOut();
        fb.logIn(activity, options(token, null), cb);
        assertEquals(user.getUserId(), cb.user.getUserId());

        fb.unlink(activity, null, cb);
        assertEquals("unlink", cb.what);
        assertNull(cb.error);
        assertFalse(fb.isLinked());
        assertNull(fb.getAccessToken());
        // A second unlink, once nothing is linked, throws IllegalStateException instead of
        // reporting through the callback.
        assertThrows(IllegalStateException.class, () -> fb.unlink(activity, null, new Social()));
        fb.logIn(activity, options(token, null), cb);
        assertNotEquals(user.getUserId(), cb.user.getUserId()); // the token now makes a new user

        // Linking the token back to the first user now fails with ConflictException, because the
        // login just before made another user with it.
        KiiUser.logIn(user.getUsername(), "password1");
        fb.link(activity, options(token, null), cb);
        assertTrue(cb.error instanceof ConflictException);
        KiiUser.logOut();
        // With nobody logged in, link throws IllegalStateException before any callback.
        assertThrows(IllegalStateException.class,
                () -> fb.link(activity, options(token, null), new Social()));
    }
}
