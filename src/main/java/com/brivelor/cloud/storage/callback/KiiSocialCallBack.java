package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.social.KiiSocialConnect.SocialNetwork;

/**
 * Receives the results of the social network calls. Override the methods of the calls you make;
 * the exception is null on success.
 */
public abstract class KiiSocialCallBack {

    /**
     * These calls pass the network, not a token.
     */
    public void onLoginCompleted(SocialNetwork network, KiiUser user, Exception exception) {
    }

    public void onLinkCompleted(SocialNetwork network, KiiUser user, Exception exception) {
    }

    public void onUnLinkCompleted(SocialNetwork network, KiiUser user, Exception exception) {
    }
}
