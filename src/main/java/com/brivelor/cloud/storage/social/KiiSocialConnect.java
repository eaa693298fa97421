/*
 * Declares what a social network connector offers: setup from a consumer key, consumer id and
 * options; log in, link and unlink, each given an activity, options and a callback; and reads of
 * the link state, the access token and when it expires.
 */
package com.brivelor.cloud.storage.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brivelor.cloud.storage.callback.KiiSocialCallBack;

/**
 * Connects Kii users with the accounts of a social network. Get an instance with
 * Kii.socialConnect.
 */
public interface KiiSocialConnect {

    public static enum SocialNetwork {
        FACEBOOK, TWITTER, RENREN
    }

    void initialize(String consumerKey, String consumerId, Bundle options);

    void logIn(Activity activity, Bundle options, KiiSocialCallBack callback);

    void link(Activity activity, Bundle options, KiiSocialCallBack callback);

    void unlink(Activity activity, Bundle options, KiiSocialCallBack callback);

    void respondAuthOnActivityResult(int requestCode, int resultCode, Intent data);

    boolean isLinked();

    String getAccessToken();

    long getAccessExpires();
}
