/*
 * Gives empty defaults for each KiiUser completion, so a subclass overrides only the calls it
 * makes. CallbackTask calls these on the main thread, and token is the id that
 * TaskScheduler.schedule returned.
 */
package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiGroup;
import com.brivelor.cloud.storage.KiiUser;

import java.util.List;

/**
 * Receives the results of the asynchronous KiiUser calls on the main thread. Override the methods
 * of the calls you make; the exception is null on success.
 */
public abstract class KiiUserCallBack {

    /**
     * CallbackTask type 0 calls this, passing the task's result cast to KiiUser.
     */
    public void onLoginCompleted(int token, KiiUser user, Exception exception) {
    }

    public void onRegisterCompleted(int token, KiiUser user, Exception exception) {
    }

    /**
     * This one gets no user, like every password, email, phone and delete completion, because
     * their CallbackTask cases pass only the exception.
     */
    public void onChangePasswordCompleted(int token, Exception exception) {
    }

    public void onUpdateCompleted(int token, KiiUser user, Exception exception) {
    }

    public void onDeleteCompleted(int token, Exception exception) {
    }

    public void onRefreshCompleted(int token, KiiUser user, Exception exception) {
    }

    public void onResetPasswordCompleted(int token, Exception exception) {
    }

    public void onVerifyPhoneCompleted(int token, Exception exception) {
    }

    public void onChangeEmailCompleted(int token, Exception exception) {
    }

    public void onChangePhoneCompleted(int token, Exception exception) {
    }

    public void onResendPhoneVerificationCodeCompleted(int token, Exception exception) {
    }

    public void onResendEmailVerificationCompleted(int token, Exception exception) {
    }

    /**
     * Type 12 also passes the groups field of TaskResult.
     */
    public void onMemberOfGroupsCompleted(int token, KiiUser user, List<KiiGroup> groups,
            Exception exception) {
    }
}
