/*
 * Shared helpers for the Robolectric tests: one StubServer per test JVM whose address is published
 * in the kkyd.server property, a polling wait that drives the main looper, a switch for the
 * reported network state and a wait for the next started screen. waitFor is the basis of
 * nextStarted and of the tests' waits for background work.
 */
package com.kkyd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.kkyd.stub.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

/**
 * Test helpers: the stub server, waiting for background work, the network and started screens.
 */
public class TestSupport {

    /**
     * Started once and reused by every later call in the same JVM.
     */
    private static StubServer stub;

    /**
     * The property is set on every call, not only on first start, so a test that pointed
     * kkyd.server elsewhere can restore it by calling this again.
     */
    public static synchronized StubServer stub() throws Exception {
        if (stub == null) {
            stub = StubServer.start(0);
        }
        System.setProperty("kkyd.server", stub.getBaseUrl());
        return stub;
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked after each idle, so work that background threads posted to the
        // main looper has run before it is tested; the deadline is tested only after a failed
        // check, so a condition that holds on the last pass still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app sees as offline; online reports a connected Wi-Fi
        // network.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * The next screen the app started, waiting for it (10 s at most).
     */
    public static Intent nextStarted() {
        // The one-element array lets the lambda keep the intent it found, since reading
        // getNextStartedActivity removes it from the queue.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }
}
