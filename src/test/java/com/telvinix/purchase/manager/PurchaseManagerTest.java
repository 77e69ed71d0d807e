package com.telvinix.purchase.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.naver.android.appstore.iap.NIAPHelper;
import com.playphone.psgn.PSGN;
import com.telvinix.WaitActivity;
import com.telvinix.integration.IntegrationApplication;
import com.telvinix.integrationactivity.IntegrationActivity;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.sf.Engine;
import com.telvinix.tools.TelvinixWrapper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The billing backends Amazon, Playphone, WizQ, Nook and Naver as game.xml chooses them, and the
 * rules of PurchaseManager: an unknown name does nothing, billing@debug reaches the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
	private IntegrationActivity mActivity;

	@After
	public void unpaid() {
		AndroidPurchase.sIsDebug = false;
		PurchasingManager.sPaid = false;
		NIAPHelper.sPaid = false;
		PSGN.sPaid = false;
	}

	private void start(String billing) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Files.write(new File(app.getExternalFilesDir(null), "game.xml").toPath(), ("<settings>"
				+ "<download enabled=\"false\"/><welberex_marketing/>" + billing + "</settings>").getBytes("UTF-8"));
		Engine.clear();
		mActivity = Robolectric.buildActivity(IntegrationActivity.class).setup().get();
	}

	private static Map<String, String> item(String id) {
		return Collections.singletonMap("purchaseId", id);
	}

	// the engine's billing calls, once there are count of them (5 s at most) and the main and game threads are idle
	private List<String> billingCalls(int count) throws InterruptedException {
		List<String> calls = new ArrayList<String>();
		for (int i = 0; i < 500; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(mActivity.gameThread.getLooper()).idle();
			calls.clear();
			for (String call : new ArrayList<String>(Engine.calls))
				if (call.startsWith("On") || call.startsWith("ResponseProductInfo"))
					calls.add(call);
			if (calls.size() >= count)
				break;
			Thread.sleep(10);
		}
		return calls;
	}

	@Test
	public void amazonFailsUntilPaidThenStoresItAndTellsTheTools() throws Exception {
		start("<billing name=\"Amazon\"/>");
		final List<PurchaseMessage> messages = Collections.synchronizedList(new ArrayList<PurchaseMessage>());
		((IntegrationApplication) RuntimeEnvironment.getApplication()).getTools().getWrappersMap()
				.put(TelvinixWrapper.class, new TelvinixWrapper() {
					@Override
					public void processMessage(PurchaseMessage message) {
						messages.add(message);
					}
				});

		PurchaseManager.unlock(item("sword"));
		assertEquals(Arrays.asList("OnFail(sword, -1)"), billingCalls(1));
		assertEquals(WaitActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(PurchaseManager.isPurchased("sword"));

		PurchasingManager.sPaid = true;
		PurchaseManager.unlock(item("shield"));
		assertEquals(Arrays.asList("OnFail(sword, -1)", "OnSuccessfull(shield)"), billingCalls(2));
		assertTrue(PurchaseManager.isPurchased("shield"));
		for (int i = 0; i < 500 && messages.size() < 2; ++i)
			Thread.sleep(10);
		assertEquals(2, messages.size());

		PurchaseManager.consume("shield");
		billingCalls(0);
		assertFalse(PurchaseManager.isPurchased("shield"));
	}

	@Test
	public void playphoneFailsUntilPaidThenStoresIt() throws Exception {
		start("<billing name=\"Playphone\" playphone_key=\"key\"/>");

		PurchaseManager.unlock(item("sword"));
		assertEquals(Arrays.asList("OnFail(sword, -1)"), billingCalls(1));
		assertFalse(PurchaseManager.isPurchased("sword"));

		PSGN.sPaid = true;
		PurchaseManager.purchaseCurrency(item("gold"));
		assertEquals(Arrays.asList("OnFail(sword, -1)", "OnSuccessfull(gold)"), billingCalls(2));
		assertTrue(PurchaseManager.isPurchased("gold"));
	}

	@Test
	public void naverWithoutStoreAnswersNothingUntilPaid() throws Exception {
		start("<billing name=\"Naver\"/>");

		PurchaseManager.unlock(item("sword"));
		PurchaseManager.queryPurchaseInfo("sword");
		assertEquals(Collections.emptyList(), billingCalls(0));

		NIAPHelper.sPaid = true;
		PurchaseManager.unlock(item("shield"));
		assertEquals(Arrays.asList("OnSuccessfull(shield)"), billingCalls(1));
		assertFalse(PurchaseManager.isPurchased("shield"));
	}

	@Test
	public void nookFailsEveryPurchase() throws Exception {
		start("<billing name=\"Nook\"/>");

		PurchaseManager.unlock(item("sword"));
		PurchaseManager.purchaseCurrency(item("gold"));
		assertEquals(Arrays.asList("OnFail(sword, -1)", "OnFail(gold, -1)"), billingCalls(2));
		assertFalse(PurchaseManager.isPurchased("sword"));
	}

	@Test
	public void wizqWithoutOverrideClassDoesNothing() throws Exception {
		start("<billing name=\"WizQ\"/>");

		PurchaseManager.unlock(item("sword"));
		PurchaseManager.consume("sword");
		assertEquals(Collections.emptyList(), billingCalls(0));
		assertFalse(PurchaseManager.isPurchased("sword"));
	}

	@Test
	public void unknownBillingNameLeavesEveryCallANoOp() throws Exception {
		start("<billing name=\"Nook\"/>");
		start("<billing name=\"Unknown\"/>");

		PurchaseManager.unlock(item("sword"));
		PurchaseManager.purchaseCurrency(item("gold"));
		PurchaseManager.queryPurchaseInfo("sword");
		PurchaseManager.restore(item("sword"));
		PurchaseManager.consume("sword");
		PurchaseManager.refreshPurchasesInfo();
		PurchaseManager.onEvent("event", new HashMap<String, String>());
		PurchaseManager.goToShop();
		assertFalse(PurchaseManager.isPurchased("sword"));
		assertEquals(Collections.emptyList(), billingCalls(0));
	}

	@Test
	public void billingDebugPassesNaverPurchasesThroughItsTestItem() throws Exception {
		start("<billing name=\"Naver\" debug=\"true\"/>");

		PurchaseManager.unlock(item("sword"));
		assertEquals(Arrays.asList("OnSuccessfull(1000014476)"), billingCalls(1));
	}
}
