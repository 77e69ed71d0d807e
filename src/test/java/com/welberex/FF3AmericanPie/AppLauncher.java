package com.welberex.FF3AmericanPie;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.telvinix.integration.IntegrationApplication;
import com.telvinix.integrationactivity.IntegrationActivity;
import com.telvinix.sf.Engine;
import com.zaltator.backend.AnalyticsServer;
import com.zaltator.backend.BackendServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as the launcher does, with the payment SDK's backend and analytics stand-ins on the
 * ports that the settings zaltator_backend_url and zaltator_analytics_url name, and prints what the
 * engine and the backend stand-ins received. Not part of the test run:
 * mvn -q test -Dtest=AppLauncher [-Dgame.xml=path/to/game.xml]
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.GivenGameXml.class)
public class AppLauncher {
	/** The app, with game.xml taken from -Dgame.xml when it is given. */
	public static class GivenGameXml extends IntegrationApplication {
		@Override
		public void onCreate() {
			String given = System.getProperty("game.xml");
			try {
				if (given != null && !given.isEmpty()) {
					Files.copy(new File(given).toPath(), new File(getExternalFilesDir(null), "game.xml").toPath(),
							StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			super.onCreate();
		}
	}

	@Test
	public void start() throws Exception {
		Bundle settings = RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(
				RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_META_DATA).metaData;
		BackendServer backend = new BackendServer(URI.create(settings.getString("zaltator_backend_url")).getPort());
		AnalyticsServer analytics = new AnalyticsServer(URI.create(settings.getString("zaltator_analytics_url")).getPort());
		try {
			Robolectric.buildActivity(IntegrationActivity.class).setup();
			// runs the main looper until the backend has had no new call for a second (20 s at most)
			for (int quiet = 0, calls = -1, i = 0; quiet < 10 && i < 200; ++i, Thread.sleep(100)) {
				shadowOf(Looper.getMainLooper()).idle();
				quiet = calls == backend.calls.size() ? quiet + 1 : 0;
				calls = backend.calls.size();
			}
			System.out.println("== the engine stand-in received: " + Engine.calls);
			System.out.println("== the backend stand-in received: " + backend.calls);
			System.out.println("== the analytics stand-in received: " + analytics.eventNames());
		} finally {
			backend.stop();
			analytics.stop();
		}
	}
}
