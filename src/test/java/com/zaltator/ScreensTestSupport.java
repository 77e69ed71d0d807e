package com.zaltator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zaltator.backend.BackendServer;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend stand-in on the port the manifest's zaltator_backend_url names, and the SDK
 * as a host app does; waits while the main looper delivers the backend's answers.
 */
final class ScreensTestSupport {
    static BackendServer startBackend() throws Exception {
        return new BackendServer(18080);
    }

    static ZaltatorManager readyManager() {
        Context app = RuntimeEnvironment.getApplication();
        ZaltatorManager manager = ZaltatorManager.newInstance(app, null);
        waitFor(() -> manager.state == ZaltatorManager.InitState.READY);
        return manager;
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
