/*
 * Tests the task ids returned by the callback forms of KiiObject.refresh: the result must arrive
 * on the main looper with the id of its task, and a cancelled task must not call back at all. Each
 * test refreshes an object that was never saved, so every task ends with an error without reaching
 * the server. Refreshed records the last onRefreshCompleted call and counts the calls.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivelor.cloud.storage.callback.KiiObjectCallBack;

import org.junit.Test;

public class TaskTest extends ServerTestBase {

    static class Refreshed extends KiiObjectCallBack {
        /**
         * Volatile because waitUntil polls it; it is incremented last, after the other fields are
         * stored.
         */
        volatile int calls;
        int token;
        KiiObject object;
        Exception error;
        boolean onMain;

        @Override
        public void onRefreshCompleted(int token, KiiObject object, Exception e) {
            this.token = token;
            this.object = object;
            this.error = e;
            onMain = Looper.myLooper() == Looper.getMainLooper();
            calls++;
        }
    }

    @Test
    public void errorReachesCallbackOnMainLooperWithStartId() throws Exception {
        KiiObject object = Kii.bucket(unique("tasks")).object();
        Refreshed callback = new Refreshed();
        // The object was never saved, so the refresh fails with the IllegalStateException asserted
        // below.
        int id = object.refresh(callback);
        waitUntil(() -> callback.calls > 0);
        assertEquals(id, callback.token);
        assertSame(object, callback.object);
        assertTrue(callback.error instanceof IllegalStateException);
        assertTrue(callback.onMain);
        // Once delivered, the task is over: nothing left to cancel.
        assertFalse(Kii.cancelTask(id));
    }

    @Test
    public void cancelledTaskCallsBackNothing() throws Exception {
        Refreshed cancelled = new Refreshed();
        int id = Kii.bucket(unique("tasks")).object().refresh(cancelled);
        assertTrue(Kii.cancelTask(id));
        // The second cancel returns false because the task is already cancelled; id + 100000 was
        // never handed out, so cancelling it returns false too.
        assertFalse(Kii.cancelTask(id));
        assertFalse(Kii.cancelTask(id + 100000));

        Refreshed later = new Refreshed();
        Kii.bucket(unique("tasks")).object().refresh(later);
        // The second task serves as a marker: once it has called back, the sleep and the extra
        // idle give a delivery from the cancelled task time to arrive, yet the count stays 0.
        waitUntil(() -> later.calls > 0);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, cancelled.calls);
        assertEquals(1, later.calls);
    }
}
