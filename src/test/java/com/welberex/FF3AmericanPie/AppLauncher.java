package com.welberex.FF3AmericanPie;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvinix.integration.IntegrationApplication;
import com.telvinix.integrationactivity.IntegrationActivity;
import com.telvinix.sf.Engine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app as the launcher does and prints what the engine stand-in received. Not part of the
 * test run: mvn -q test -Dtest=AppLauncher [-Dgame.xml=path/to/game.xml]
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
	public void start() {
		Robolectric.buildActivity(IntegrationActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== the engine stand-in received: " + Engine.calls);
	}
}
