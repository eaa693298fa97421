/*
 * Tests the two social token stores on a Robolectric application context. TokenStore keeps values
 * per network and data type in a file, and setting or clearing one key must leave the keys of
 * other networks and types as they were. TokenStore2 keeps the same kind of keys in memory through
 * a shared instance.
 */
package com.brivelor.cloud.storage.social;

import static com.brivelor.cloud.storage.social.KiiSocialConnect.SocialNetwork.FACEBOOK;
import static com.brivelor.cloud.storage.social.KiiSocialConnect.SocialNetwork.RENREN;
import static com.brivelor.cloud.storage.social.KiiSocialConnect.SocialNetwork.TWITTER;
import static com.brivelor.cloud.storage.social.TokenStore.DataType.ACCESS_EXPIRES;
import static com.brivelor.cloud.storage.social.TokenStore.DataType.ACCESS_TOKEN;
import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Token files (TokenStore) and the in-memory TokenStore2. */
@RunWith(RobolectricTestRunner.class)
public class TokenStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String get(KiiSocialConnect.SocialNetwork network, TokenStore.DataType type)
            throws Exception {
        return TokenStore.get(context, network, type);
    }

    @Test
    public void tokenFileKeepsOtherNetworksLinesWhenOneIsSetOrCleared() throws Exception {
        // Removes the file first, so values from earlier runs cannot affect the checks.
        TokenStore.deleteTokenStore(context);
        assertTrue(TokenStore.set(context, FACEBOOK, ACCESS_TOKEN, "fb1"));
        // A value containing '=' characters must come back unchanged.
        assertTrue(TokenStore.set(context, TWITTER, ACCESS_TOKEN, "tw=1=="));
        assertTrue(TokenStore.set(context, FACEBOOK, ACCESS_EXPIRES, "123"));
        // Overwriting Facebook's token keeps its expiry time stored at the line above.
        assertTrue(TokenStore.set(context, FACEBOOK, ACCESS_TOKEN, "fb2"));
        // An empty value is refused with false and nothing is stored, so the get below returns
        // null.
        assertFalse(TokenStore.set(context, RENREN, ACCESS_TOKEN, ""));
        assertEquals("fb2", get(FACEBOOK, ACCESS_TOKEN));
        assertEquals("tw=1==", get(TWITTER, ACCESS_TOKEN));
        assertEquals("123", get(FACEBOOK, ACCESS_EXPIRES));
        assertNull(get(RENREN, ACCESS_TOKEN));

        // Clears only Facebook's token; Twitter's token and Facebook's expiry stay.
        assertTrue(TokenStore.clearKeyset(context, FACEBOOK, ACCESS_TOKEN));
        assertNull(get(FACEBOOK, ACCESS_TOKEN));
        assertEquals("tw=1==", get(TWITTER, ACCESS_TOKEN));
        assertEquals("123", get(FACEBOOK, ACCESS_EXPIRES));

        TokenStore.deleteTokenStore(context);
        assertTrue(TokenStore.set(context, RENREN, ACCESS_TOKEN, "rr"));
        // Deleting the file removed every key, so only the value set afterwards remains.
        assertNull(get(TWITTER, ACCESS_TOKEN));
        assertEquals("rr", get(RENREN, ACCESS_TOKEN));
    }

    @Test
    public void tokenStore2KeepsOtherNetworksKeys() {
        TokenStore2 store = TokenStore2.getInstance();
        store.set(TWITTER, TokenStore2.DataType.ACCESS_TOKEN, "tw");
        store.set(FACEBOOK, TokenStore2.DataType.ACCESS_TOKEN, "fb");
        store.set(FACEBOOK, TokenStore2.DataType.ACCESS_EXPIRES, "9");
        // Removes one key of one network; the checks below show the other keys are untouched.
        store.remove(FACEBOOK, TokenStore2.DataType.ACCESS_TOKEN);
        assertNull(store.get(FACEBOOK, TokenStore2.DataType.ACCESS_TOKEN));
        assertEquals("9", store.get(FACEBOOK, TokenStore2.DataType.ACCESS_EXPIRES));
        assertEquals("tw", store.get(TWITTER, TokenStore2.DataType.ACCESS_TOKEN));
        // clearAll empties the shared instance for every network.
        store.clearAll();
        assertNull(store.get(TWITTER, TokenStore2.DataType.ACCESS_TOKEN));
    }
}
