package com.brivelor.cloud.storage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivelor.cloud.server.StandInServer;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests that talk to the server stand-in. Kii keeps its first initialization for the
 * whole run, so every test shares one stand-in, started by the first test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    static StandInServer server;
    private static final AtomicInteger COUNTER = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // Only the first test starts the server and initializes Kii. Every later test reuses both.
        if (server == null) {
            server = StandInServer.start();
            Kii.initialize("testapp", "testkey", server.baseUrl());
        }
        // The current user lives for the whole run, so each test starts logged out.
        if (KiiUser.isLoggedIn()) {
            KiiUser.logOut();
        }
    }

    /** A name no other test uses. */
    static String unique(String prefix) {
        // The clock part separates runs and the counter separates calls within one run, e.g.
        // "b12345x7".
        return prefix + System.nanoTime() % 100000 + "x" + COUNTER.incrementAndGet();
    }

    /** Registers a new user with an email address; it is logged in afterwards. */
    static KiiUser signUp() throws Exception {
        String name = unique("user");
        KiiUser user = KiiUser.createWithEmail(name, name + "@example.com");
        user.register("password1");
        return user;
    }

    /** Runs the main looper until the condition holds, as an app's main thread would. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Gives up after 10 s. Idling the main looper delivers any callbacks posted there.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Leaves time for background work to finish before the next idle.
            Thread.sleep(5);
        }
        assertTrue("no callback within 10 s", condition.getAsBoolean());
    }
}
