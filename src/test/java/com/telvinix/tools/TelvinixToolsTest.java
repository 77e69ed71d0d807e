/*
 * Checks how IntegrationActivity starts from game.xml and how TelvinixTools serves the game:
 * loading tools, passing lifecycle calls to them, showing and hiding a wait overlay, opening URLs
 * and reporting the app version. Each test clears Engine.calls, takes the application's
 * TelvinixTools and starts the activity through start(), which keeps the controller for later
 * lifecycle steps. Tests that override game.xml write it into the external files directory before
 * start().
 */
package com.telvinix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.telvinix.WaitActivity;
import com.telvinix.alawarmarketing.WelberexMarketingWrapper;
import com.telvinix.diag.Log;
import com.telvinix.integration.IntegrationApplication;
import com.telvinix.integrationactivity.IntegrationActivity;
import com.telvinix.sf.Engine;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (launcher with game.xml, marketing tools, engine) and the tools calls. The activity is
 * never destroyed: its onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class TelvinixToolsTest {
	/**
	 * Kept so a test can step the same activity through pause, stop, start and resume.
	 */
	private ActivityController<IntegrationActivity> mController;
	private TelvinixTools mTools;

	@Before
	public void setUp() {
		Engine.clear();
		// The application's own tools instance, the one the started activity registers its
		// wrappers in, so its maps reflect what the activity loaded.
		mTools = ((IntegrationApplication) RuntimeEnvironment.getApplication()).getTools();
	}

	@After
	public void tearDown() {
		// The log level is set through a static call, so it is put back to 1 after
		// debugSettingRaisesTheLogLevel raises it.
		Log.setLogLevel(1);
	}

	private IntegrationActivity start() {
		mController = Robolectric.buildActivity(IntegrationActivity.class).setup();
		return mController.get();
	}

	@Test
	public void shippedGameXmlLoadsItsToolAndStartsTheGame() {
		IntegrationActivity activity = start();

		assertTrue(Engine.calls.contains("game started"));
		TelvinixWrapper tool = mTools.getWrapperInstance(WelberexMarketingWrapper.class);
		// The loaded tool holds the application as its context and the started activity as its
		// game activity.
		assertSame(RuntimeEnvironment.getApplication(), tool.mApplicationContext);
		assertSame(activity, tool.mGameActivity);
		// The shipped game.xml loads exactly one tool.
		assertEquals(1, mTools.getWrappersMap().size());
	}

	@Test
	public void refusedGameXmlStopsTheGame() throws Exception {
		FileWriter writer = new FileWriter(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "game.xml"));
		// The root element is <config> rather than <settings>; the test expects the activity to
		// finish with only "game stopped" recorded.
		writer.write("<config><download enabled=\"false\"/><welberex_marketing/></config>");
		writer.close();

		assertTrue(start().isFinishing());
		assertEquals("[game stopped]", Engine.calls.toString());
	}

	@Test
	public void commentedGameXmlWithoutALoadedToolStillStartsTheGame() throws Exception {
		FileWriter writer = new FileWriter(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "game.xml"));
		// The leading XML comment and <flurry/>, which loads no tool, must still let the game
		// start.
		writer.write("<!-- no loaded tool --><settings><download enabled=\"false\"/><flurry/></settings>");
		writer.close();

		start();

		assertEquals("[game started]", Engine.calls.toString());
	}

	@Test
	public void aReplacedInstanceLeavesTheRegistryToTheNewOne() throws Throwable {
		// Both instances register under "second", and the later one takes the name.
		TelvinixTools replaced = new TelvinixTools("second");
		TelvinixTools current = new TelvinixTools("second");

		// Finalizing the replaced instance must not remove the newer one's entry.
		replaced.finalize();

		assertSame(current, TelvinixTools.getTelvinixToolsInstance("second"));
	}

	@Test
	public void activityLifecycleReachesTheTools() {
		start();
		final List<String> calls = new ArrayList<String>();
		// Replaces the marketing wrapper after start, so only the lifecycle calls made below are
		// recorded.
		mTools.getWrappersMap().put(WelberexMarketingWrapper.class, new TelvinixWrapper() {
			@Override
			public void onPause() {
				calls.add("pause");
			}

			@Override
			public void onStop() {
				calls.add("stop");
			}

			@Override
			public void onStart() {
				calls.add("start");
			}

			@Override
			public void onResume() {
				calls.add("resume");
			}
		});

		mController.pause().stop().start().resume();

		assertEquals("[pause, stop, start, resume]", calls.toString());
	}

	@Test
	public void debugSettingRaisesTheLogLevel() throws Exception {
		// Logged at the default level and expected to be filtered out; only "after", logged once
		// debug="1" is read, should appear.
		Log.d("TelvinixToolsTest", "before");
		FileWriter writer = new FileWriter(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "game.xml"));
		writer.write("<settings debug=\"1\"><download enabled=\"false\"/><flurry/></settings>");
		writer.close();

		start();
		Log.d("TelvinixToolsTest", "after");

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TelvinixToolsTest");
		assertEquals(1, logs.size());
		assertEquals("after", logs.get(0).msg);
	}

	@Test
	public void waitOverlayIsAddedAndRemoved() {
		ViewGroup view = (ViewGroup) start().getView();
		int children = view.getChildCount();

		mTools.showWaitActivity();
		// A second show adds no second overlay; one hide then removes the single overlay.
		mTools.showWaitActivity();
		assertEquals(children + 1, view.getChildCount());

		mTools.hideWaitActivity();
		assertEquals(children, view.getChildCount());
	}

	@Test
	public void urlsOpenInAViewIntent() {
		IntegrationActivity activity = start();

		mTools.openURL("https://www.example.com/page");
		Intent url = shadowOf(activity).getNextStartedActivity();
		// With null, the store page is expected to open for the app's own package, as the URI
		// checked below shows.
		mTools.openMarketPage(null);
		Intent market = shadowOf(activity).getNextStartedActivity();

		assertEquals(Intent.ACTION_VIEW, url.getAction());
		assertEquals(Uri.parse("https://www.example.com/page"), url.getData());
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.welberex.FF3AmericanPie"), market.getData());
	}

	@Test
	public void applicationVersionIsNameDotCode() {
		// The expected string joins the version name and the version code with a dot.
		assertEquals("1.3.1015", mTools.getApplicationVersion());
	}

	@Test
	public void waitActivityCloseFinishesTheShownScreen() {
		WaitActivity wait = Robolectric.buildActivity(WaitActivity.class).setup().get();

		// The static close finishes the WaitActivity that is on screen.
		WaitActivity.close();

		assertTrue(wait.isFinishing());
	}
}
