package com.zaltator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zaltator.backend.BackendServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the screen tests: before each test starts the backend stand-in on a free loopback port,
 * pointing the zaltator_backend_url setting at it, and the SDK as a host app does; waits while the
 * main looper delivers the answers.
 */
public abstract class ScreensTestSupport {
    BackendServer backend;
    ZaltatorManager manager;

    @Before
    public void startBackendAndSdk() throws Exception {
        backend = new BackendServer(0);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("zaltator_backend_url", backend.getUrl());
        manager = ZaltatorManager.newInstance(app, null);
        waitFor(() -> manager.state == ZaltatorManager.InitState.READY);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Sends the buy intent as the host app does; returns the intent of the activity it starts. */
    static Intent sent(PendingIntent buyIntent) throws Exception {
        buyIntent.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
