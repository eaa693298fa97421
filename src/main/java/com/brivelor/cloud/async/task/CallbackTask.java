/*
 * Turns a finished KiiUser task into the matching KiiUserCallBack call. TaskManager runs
 * executeTask in the background and then calls deliver on the main thread, passing the task id.
 * The type set in the constructor picks which of the thirteen callback methods is called.
 */
package com.brivelor.cloud.async.task;

import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiUserCallBack;

/**
 * A KiiUser call run in the background; started by {@link TaskScheduler}. The type (0 to 12)
 * picks the callback method; the task reports in result, error and groups.
 */
public abstract class CallbackTask extends TaskManager.Task<TaskResult, KiiUserCallBack> {

    protected CallbackTask(int type, KiiUserCallBack callback) {
        super(type, callback);
    }

    @Override
    protected void deliver(int id, TaskResult result) {
        // The cast is done for every type, and it succeeds when result is null. The cancel, delete
        // and password types do not pass a user to their callback, so for them the value goes
        // unused.
        KiiUser user = (KiiUser) result.result;
        // User tasks report their failure in the error field, not in exception.
        Exception e = result.error;
        switch (type) {
            case 0:
                callback.onLoginCompleted(id, user, e);
                break;
            case 1:
                callback.onRegisterCompleted(id, user, e);
                break;
            case 2:
                callback.onChangePasswordCompleted(id, e);
                break;
            case 3:
                callback.onUpdateCompleted(id, user, e);
                break;
            case 4:
                callback.onDeleteCompleted(id, e);
                break;
            case 5:
                callback.onRefreshCompleted(id, user, e);
                break;
            case 6:
                callback.onResetPasswordCompleted(id, e);
                break;
            case 7:
                callback.onVerifyPhoneCompleted(id, e);
                break;
            case 8:
                callback.onChangeEmailCompleted(id, e);
                break;
            case 9:
                callback.onChangePhoneCompleted(id, e);
                break;
            case 10:
                callback.onResendPhoneVerificationCodeCompleted(id, e);
                break;
            case 11:
                callback.onResendEmailVerificationCompleted(id, e);
                break;
            case 12:
                // Only type 12 also passes the list of groups.
                callback.onMemberOfGroupsCompleted(id, user, result.groups, e);
                break;
            // A type outside 0 to 12 reaches no callback method, so the caller never hears that
            // the task finished.
            default:
                break;
        }
    }
}
