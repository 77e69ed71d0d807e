/*
 * Drives the offers catalog through IntegrationActivity with a game.xml that picks the GetJar
 * offers backend, or none. Each test writes game.xml, starts the activity, opens the catalog with
 * key/value pairs, and hands the started screen's intent back as its result. It then polls
 * Engine.calls for OfferInstalled rewards, which arrive from GetJarOffers' thread. newStart must
 * run first because the backend choice, the paid flag and the recorded calls are all static.
 */
package com.telvinix.offers.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.getjar.sdk.GetjarClient;
import com.telvinix.integrationactivity.IntegrationActivity;
import com.telvinix.sf.Engine;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class OffersManagerTest {
	private static final String GETJAR = "<offers name=\"GetJar\" getjar_app_token=\"app-token\"/>";

	@Before
	public void newStart() throws Exception {
		// statics outlive a test here, unlike a process: no offers backend is chosen yet
		Field offers = OffersManager.class.getDeclaredField("sOffers");
		offers.setAccessible(true);
		offers.set(null, null);
		// Vouchers start unpaid in every test; a test that expects a reward turns this flag on
		// before the screen that should pay.
		GetjarClient.sAnswerPaid = false;
		Engine.clear();
	}

	private static IntegrationActivity start(String offers, Intent launchIntent) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// game.xml goes in the app's external files directory with download off, and the offers
		// argument is inserted verbatim, so an empty string leaves no offers section at all.
		Files.write(new File(app.getExternalFilesDir(null), "game.xml").toPath(), ("<settings>"
				+ "<download enabled=\"false\"/><welberex_marketing/>" + offers + "</settings>").getBytes("UTF-8"));
		IntegrationActivity activity = Robolectric.buildActivity(IntegrationActivity.class, launchIntent).setup().get();
		shadowOf(activity).getNextStartedActivityForResult(); // the terms screen that each start shows first
		return activity;
	}

	private static IntentForResult openCatalog(IntegrationActivity activity, String... params) {
		Map<String, String> map = new HashMap<String, String>();
		// Arguments are read in key, value pairs: (isCurrency, true, itemId, gold) gives
		// {isCurrency=true, itemId=gold}; an odd count runs past the array on the last key.
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], params[i + 1]);
		OffersManager.openCatalog(map);
		// The main looper is idled so the catalog's screen has been started before it is read; the
		// result is null when nothing was started, as with no offers section.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	// the GetJar screen finishes; the stand-in's screen intent carries its voucher
	private static void screenDone(IntegrationActivity activity, IntentForResult screen) {
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, screen.intent);
	}

	// waits for the vouchers to be redeemed on GetJarOffers' thread and the rewards to reach the engine
	private static List<String> rewards(int count) throws InterruptedException {
		List<String> rewards = new ArrayList<String>();
		// Up to 500 rounds of 10 ms, about 5 s; the list is rebuilt from scratch each round, so it
		// holds the current rewards when the count is reached or time runs out.
		for (int i = 0; i < 500 && rewards.size() < count; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			rewards.clear();
			for (String call : new ArrayList<String>(Engine.calls))
				if (call.startsWith("OfferInstalled"))
					rewards.add(call);
		}
		return rewards;
	}

	@Test
	public void catalogScreensRedeemVouchersAndOnlyPaidOnesReward() throws Exception {
		IntegrationActivity activity = start(GETJAR, null);
		assertTrue(OffersManager.isAvailable(new HashMap<String, String>()));

		// isCurrency=true leads to the EARN screen, while a named item with description and amount
		// leads to PURCHASE.
		IntentForResult earn = openCatalog(activity, "isCurrency", "true", "itemId", "gold");
		assertEquals("com.getjar.sdk.EARN", earn.intent.getAction());
		screenDone(activity, earn);

		// Paid answers are switched on only after the earn screen is done, so of the two vouchers
		// only the purchase pays.
		GetjarClient.sAnswerPaid = true;
		IntentForResult purchase = openCatalog(activity, "itemId", "sword", "itemName", "Sword",
				"itemDescription", "A sword", "itemAmount", "5");
		assertEquals("com.getjar.sdk.PURCHASE", purchase.intent.getAction());
		screenDone(activity, purchase);

		// the unpaid earn voucher, redeemed first, gave nothing
		assertEquals(Arrays.asList("OfferInstalled(sword, 1.0)"), rewards(1));
	}

	@Test
	public void earnTransactionRewardsCurrencyKeyAndAmount() throws Exception {
		GetjarClient.sAnswerPaid = true;
		IntegrationActivity activity = start(GETJAR, null);
		screenDone(activity, openCatalog(activity, "isCurrency", "true", "itemId", "gold"));

		// An earn reward carries the currency key with 10.0, while the purchase reward above
		// carries the item id with 1.0 even though itemAmount was 5.
		assertEquals(Arrays.asList("OfferInstalled(gold, 10.0)"), rewards(1));
	}

	@Test
	public void launchVoucherQueuedTwiceIsRedeemedOnce() throws Exception {
		GetjarClient.sAnswerPaid = true;
		// started from GetJar with a voucher: queued at init and handed back again on connecting
		Intent launch = new GetjarClient.Builder("app-token", null, null, null, null).create()
				.getPurchaseIntent("map", "Map", "A map", 3);
		IntegrationActivity activity = start(GETJAR, launch);
		screenDone(activity, openCatalog(activity, "itemId", "sword", "itemName", "Sword",
				"itemDescription", "A sword", "itemAmount", "5"));

		// rewards(2) stops at two entries, so a second redemption of the launch voucher would
		// appear as map twice and fail this exact list.
		assertEquals(Arrays.asList("OfferInstalled(map, 1.0)", "OfferInstalled(sword, 1.0)"), rewards(2));
	}

	@Test
	public void withoutOffersSectionEveryCallIsNoOp() throws Exception {
		IntegrationActivity activity = start("", null);

		assertFalse(OffersManager.isAvailable(new HashMap<String, String>()));
		assertNull(openCatalog(activity, "isCurrency", "true", "itemId", "gold"));
		// With no backend, a result for this request code is ignored; the recorded "game started"
		// call shows the activity still started normally.
		OffersManager.handleActivityResult(902, Activity.RESULT_OK, new Intent());
		assertTrue(Engine.calls.contains("game started"));
	}
}
