/*
 * Exercises PurchaseManager from IntegrationActivity for each billing backend and reads the
 * outcome from the engine's recorded calls. start writes game.xml and starts the activity.
 * billingCalls polls both loopers until the expected On and ResponseProductInfo calls appear.
 * chooseMethod plays the payment-method screen and passes its result back under RC_REQUEST. The
 * billing libraries' static paid flags are reset after each test, and purchase JSON is signed with
 * mStoreKeys so that the key it must verify against can be handed to the code under test.
 */
package com.telvinix.purchase.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.naver.android.appstore.iap.NIAPHelper;
import com.playphone.psgn.PSGN;
import com.telvinix.purchase.wizq.WizQPurchase;
import com.telvinix.WaitActivity;
import com.telvinix.integration.IntegrationApplication;
import com.telvinix.integrationactivity.IntegrationActivity;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.purchase.R;
import com.telvinix.sf.Engine;
import com.telvinix.purchase.zaltator.ZaltatorPurchase;
import com.telvinix.purchase.zaltator.util.IabHelper;
import com.telvinix.tools.TelvinixWrapper;
import com.zaltator.MethodsActivity;
import com.zaltator.NotificationBroadcastReceiver;
import com.zaltator.ZaltatorManager;
import com.zaltator.backend.BackendServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each billing backend as game.xml chooses it, on a device without its store (GooglePlay with a
 * store that the test sets up, whose purchase data counts only when signed with game.xml's
 * public_key), and the rules of PurchaseManager: an unknown name does nothing, billing@debug
 * reaches the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
	private static final int RC_REQUEST = 12379; // ZaltatorPurchase's request code
	private final Context mApp = RuntimeEnvironment.getApplication();
	private IntegrationActivity mActivity;
	/**
	 * Set only by the tests that need signed data; sign() uses its private half, so it must be
	 * assigned before any call to sign, including those made inside PlayStore.
	 */
	private KeyPair mStoreKeys;

	@After
	public void unpaid() {
		// These flags are static and would carry into the next test in this runner, so each test
		// starts unpaid with debug off.
		AndroidPurchase.sIsDebug = false;
		PurchasingManager.sPaid = false;
		NIAPHelper.sPaid = false;
		PSGN.sPaid = false;
	}

	private void start(String billing) throws Exception {
		Files.write(new File(mApp.getExternalFilesDir(null), "game.xml").toPath(), ("<settings>"
				+ "<download enabled=\"false\"/><welberex_marketing/>" + billing + "</settings>").getBytes("UTF-8"));
		// Engine.clear empties the recorded calls, so a second start in one test counts
		// billingCalls from zero under the new game.xml.
		Engine.clear();
		mActivity = Robolectric.buildActivity(IntegrationActivity.class).setup().get();
	}

	private static Map<String, String> item(String id) {
		// Every purchase call in these tests gets a single-entry map keyed purchaseId.
		return Collections.singletonMap("purchaseId", id);
	}

	// the engine's billing calls, once there are count of them (5 s at most) and the main and game threads are idle
	private List<String> billingCalls(int count) throws InterruptedException {
		List<String> calls = new ArrayList<String>();
		for (int i = 0; i < 500; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(mActivity.gameThread.getLooper()).idle();
			calls.clear();
			// Only engine calls starting with On or ResponseProductInfo count, and the filtered
			// list is rebuilt each round from a copy of Engine.calls.
			for (String call : new ArrayList<String>(Engine.calls))
				if (call.startsWith("On") || call.startsWith("ResponseProductInfo"))
					calls.add(call);
			// A count of 0 breaks in the first round, so billingCalls(0) only drains both loopers
			// once and returns what is recorded so far; a higher count waits up to 500 rounds of
			// 10 ms.
			if (calls.size() >= count)
				break;
			Thread.sleep(10);
		}
		return calls;
	}

	// the payment-method screen that unlock started, answered with item (0: ask someone, 1: Google Play) if it offers a choice
	private void chooseMethod(int item) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		do {
			started = shadowOf(mActivity).getNextStartedActivity();
		} while (started.getComponent() == null || !started.getComponent().getClassName().equals(MethodsActivity.class.getName()));
		MethodsActivity methods = Robolectric.buildActivity(MethodsActivity.class, started).setup().get();
		// A MethodsActivity that finishes during setup offers no choice, so only one still running
		// gets its dialog item clicked.
		if (!methods.isFinishing())
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Robolectric delivers no result by itself, so the result code and data are handed to
		// PurchaseManager under RC_REQUEST here.
		PurchaseManager.handleActivityResult(RC_REQUEST, shadowOf(methods).getResultCode(), shadowOf(methods).getResultIntent());
	}

	private static String purchase(String sku) {
		// For example, sku helmet gives {"productId":"helmet","purchaseToken":"token-helmet"}.
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
	}

	private String sign(String data) throws Exception {
		// SHA1withRSA over the UTF-8 bytes, then Base64; a signature matches one exact string, so
		// sword's signature never verifies shield's or boots' data.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(mStoreKeys.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	/** The Play Store's billing service: lists every item at 0.99 USD, sells it, owns sword and (badly signed) shield. */
	private class PlayStore extends Binder {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
			// Every call starts with the interface token, the API version and the package name;
			// the version and package are read and ignored.
			data.enforceInterface("com.android.vending.billing.IInAppBillingService");
			data.readInt();
			data.readString();
			reply.writeNoException();
			Bundle answer = new Bundle();
			try {
				switch (code - FIRST_CALL_TRANSACTION) {
				case 0: // isBillingSupported
					// Result code 0 lets the client treat billing as supported.
					reply.writeInt(0);
					return true;
				case 1: // getSkuDetails
					// Skips the item type and the non-null marker that precedes the SKU bundle;
					// each SKU is priced at 990000 micros, that is 0.99 USD.
					data.readString();
					data.readInt();
					ArrayList<String> details = new ArrayList<String>();
					for (String sku : Bundle.CREATOR.createFromParcel(data).getStringArrayList("ITEM_ID_LIST"))
						details.add("{\"productId\":\"" + sku + "\",\"price\":\"US$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
					answer.putStringArrayList("DETAILS_LIST", details);
					break;
				case 2: // getBuyIntent
					// This buy intent is never launched here; the tests complete each purchase by
					// calling handleActivityResult directly.
					answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApp, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
					break;
				default: // getPurchases
					answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(purchase("sword"), purchase("shield"))));
					// Both signatures are of sword's data, so shield's entry fails verification
					// and only sword counts as owned.
					answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList(sign(purchase("sword")), sign(purchase("sword")))));
				}
			} catch (Exception e) {
				// onTransact cannot declare the checked signing exceptions, so they are rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
			// The 1 before the Bundle marks the returned Parcelable as non-null, as AIDL writes
			// it.
			reply.writeInt(1);
			answer.writeToParcel(reply, 0);
			return true;
		}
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
		// Engine.calls is not cleared between the two unlocks, so the earlier fail stays first in
		// the list.
		assertEquals(Arrays.asList("OnFail(sword, -1)", "OnSuccessfull(shield)"), billingCalls(2));
		assertTrue(PurchaseManager.isPurchased("shield"));
		// The wrapper may be called from another thread, hence the synchronized list and this wait
		// of up to about 5 s for two messages.
		for (int i = 0; i < 500 && messages.size() < 2; ++i)
			Thread.sleep(10);
		assertEquals(2, messages.size());

		PurchaseManager.consume("shield");
		// Drains the loopers once so the consume has run before the check.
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
		// While unpaid, this backend records nothing at all, not even an answer to
		// queryPurchaseInfo.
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
	public void wizqAnswersUnpaidThroughItsOverrideClass() throws Exception {
		start("<billing name=\"WizQ\"/>");

		PurchaseManager.unlock(item("sword"));
		PurchaseManager.purchaseCurrency(item("gold"));
		assertEquals(Arrays.asList("OnFail(sword, -1)", "OnFail(gold, -1)"), billingCalls(2));
		assertFalse(PurchaseManager.isPurchased("sword"));

		final List<String> login = new ArrayList<String>();
		WizQPurchase.loginCallback(new WizQPurchase.WizQCallback() {
			public void onFail() { login.add("refused"); }
			public void onComplete() { login.add("signed in"); }
		});
		WizQPurchase.login();
		assertEquals(Arrays.asList("refused"), login);
	}

	@Test
	public void googlePlayCountsOnlyPurchasesSignedWithTheGameKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A fresh 1024-bit RSA pair each run; its public half, X.509-encoded and then
		// Base64-encoded, becomes game.xml's public_key.
		generator.initialize(1024);
		mStoreKeys = generator.generateKeyPair();
		ComponentName store = new ComponentName("com.android.vending", "InAppBillingService");
		// The store's service is registered with the bind action's filter and tied to PlayStore,
		// so the billing helper's bindService reaches onTransact.
		shadowOf(mApp.getPackageManager()).addServiceIfNotPresent(store);
		shadowOf(mApp.getPackageManager()).addIntentFilterForService(store,
				new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(store, new PlayStore());
		start("<billing name=\"GooglePlay\" public_key=\"" + Base64.getEncoder().encodeToString(mStoreKeys.getPublic().getEncoded()) + "\"/>");

		// No unlock has run yet: the owned purchases read at start give sword, while shield fails
		// its signature.
		assertEquals(Arrays.asList("OnSuccessfull(sword)"), billingCalls(1));
		assertTrue(PurchaseManager.isPurchased("sword"));
		assertFalse(PurchaseManager.isPurchased("shield"));

		PurchaseManager.unlock(item("helmet"));
		chooseMethod(1);
		PurchaseManager.handleActivityResult(RC_REQUEST, Activity.RESULT_OK, new Intent()
				.putExtra("INAPP_PURCHASE_DATA", purchase("helmet")).putExtra("INAPP_DATA_SIGNATURE", sign(purchase("helmet"))));
		PurchaseManager.unlock(item("boots"));
		chooseMethod(1);
		// boots carries helmet's signature, which does not verify, and the engine records OnFail
		// with an empty id for it.
		PurchaseManager.handleActivityResult(RC_REQUEST, Activity.RESULT_OK, new Intent()
				.putExtra("INAPP_PURCHASE_DATA", purchase("boots")).putExtra("INAPP_DATA_SIGNATURE", sign(purchase("helmet"))));
		assertEquals(Arrays.asList("OnSuccessfull(sword)", "OnSuccessfull(helmet)", "OnFail(, -1)"), billingCalls(3));
		assertTrue(PurchaseManager.isPurchased("helmet"));
		assertFalse(PurchaseManager.isPurchased("boots"));

		PurchaseManager.queryPurchaseInfo("helmet");
		String answer = "";
		for (String call : billingCalls(7)) // two rounds of answers: owned sword and helmet
			if (call.startsWith("ResponseProductInfo(helmet, "))
				answer = call;
		// 990000 micros must come out as a price of 0.99 and an amount of 0.99USD in the last
		// helmet answer in the list.
		assertTrue(answer, answer.contains("price=0.99") && answer.contains("priceAmount=0.99USD"));
	}

	@Test
	public void samsungWithoutIapPackagePromptsItsInstall() throws Exception {
		start("<billing name=\"Samsung\"/>");

		PurchaseManager.unlock(item("sword"));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt shows the not-installed string from R, and its positive button opens the
		// store's product page for the IAP package.
		assertEquals(mApp.getString(R.string.samsung_msg_iap_is_not_installed), shadowOf(prompt).getMessage());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("samsungapps://ProductDetail/com.sec.android.iap", shadowOf(mActivity).getNextStartedActivity().getDataString());

		// the account screen's cancel, shown with SamsungPurchase's texts through their pinned ids
		PurchaseManager.handleActivityResult(2, Activity.RESULT_CANCELED, null);
		assertEquals("Authentication has been cancelled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(PurchaseManager.isPurchased("sword"));
		// Nothing reaches the engine: the cancel only shows its dialog.
		assertEquals(Collections.emptyList(), billingCalls(0));
	}

	@Test
	public void nokiaWithoutStoreServiceFailsPurchasesInDebugModeToo() throws Exception {
		start("<billing name=\"Nokia\"/>");
		// Without debug, the query and the unlock together leave a single OnFail with an empty id;
		// with debug, the failure carries the item id.
		PurchaseManager.queryPurchaseInfo("sword");
		PurchaseManager.unlock(item("sword"));
		assertEquals(Arrays.asList("OnFail(, -1)"), billingCalls(1));
		assertFalse(PurchaseManager.isPurchased("sword"));

		// Starting again clears Engine.calls, so the expected list restarts at one entry.
		start("<billing name=\"Nokia\" debug=\"true\"/>");
		PurchaseManager.unlock(item("shield"));
		assertEquals(Arrays.asList("OnFail(shield, -1)"), billingCalls(1));
		assertFalse(PurchaseManager.isPurchased("shield"));
	}

	@Test
	public void unknownBillingNameLeavesEveryCallANoOp() throws Exception {
		// A working backend is set up first and then replaced, so the test shows an unknown name
		// drops the earlier choice instead of keeping it.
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
	public void billingDebugPassesNoUnpaidPurchase() throws Exception {
		start("<billing name=\"Naver\" debug=\"true\"/>");
		PurchaseManager.unlock(item("sword"));
		assertEquals(Collections.emptyList(), billingCalls(0));

		// GooglePlay's "ask someone to buy it", with the payment SDK's backend stand-in
		BackendServer backend = new BackendServer(0);
		try {
			// ZaltatorRequest reads zaltator_backend_url from the app's meta-data each time a
			// request is built, so it must point here before the second start sends anything.
			shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).applicationInfo.metaData
					.putString("zaltator_backend_url", backend.getUrl());
			Field engine = Class.forName("com.zaltator.NotificationsEngine").getDeclaredField("instance"); // registered to an earlier test's app
			engine.setAccessible(true);
			engine.set(null, null);
			start("<billing name=\"GooglePlay\" debug=\"true\"/>");
			// Up to 500 rounds of billingCalls(0), each draining the loopers once, until the
			// backend has seen GetPaidManagedPurchasesRequest.
			for (int i = 0; i < 500 && backend.callsTo("GetPaidManagedPurchasesRequest").isEmpty(); ++i)
				billingCalls(0); // until the SDK is ready
			PurchaseManager.unlock(item("sword"));
			chooseMethod(0);
			// the purchase screen's answer once the request is sent: nobody has paid
			PurchaseManager.handleActivityResult(RC_REQUEST, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", ZaltatorManager.BILLING_RESPONSE_RESULT_ZALTATOR_OK));
			// Sending the request stores nothing and records no engine call while nobody has paid.
			assertEquals(Collections.emptyList(), billingCalls(0));
			assertFalse(PurchaseManager.isPurchased("sword"));

			// paid later and signed with the SDK's key, here one the test holds; the sync hands it on
			mStoreKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			// The helper is reached through its private static field to install the test key's
			// public half as the key its signatures are checked against.
			Field helper = ZaltatorPurchase.class.getDeclaredField("sHelper");
			helper.setAccessible(true);
			((IabHelper) helper.get(null)).setZaltatorSignaturePublicKey(Base64.getEncoder().encodeToString(mStoreKeys.getPublic().getEncoded()));
			// Marked sent, managed and closed, with sword's data signed by the test key; the next
			// sync is expected to deliver it as OnSuccessfull(sword).
			BackendServer.StoredPurchase paid = new BackendServer.StoredPurchase("P1", "none: no-accounts", mApp.getPackageName(), "sword");
			paid.sent = paid.managed = true;
			paid.status = "closed";
			paid.purchaseData = purchase("sword");
			paid.dataSignature = sign(paid.purchaseData);
			backend.purchases.add(paid);
			// The sync broadcast names this package; after it, the engine records the success and
			// sword counts as purchased.
			mApp.sendOrderedBroadcast(new Intent(NotificationBroadcastReceiver.SYNC_ACTION)
					.putExtra(NotificationBroadcastReceiver.PACKAGE_NAME_EXTRA, mApp.getPackageName()), null);
			assertEquals(Arrays.asList("OnSuccessfull(sword)"), billingCalls(1));
			assertTrue(PurchaseManager.isPurchased("sword"));
		} finally {
			// Runs even when an assertion fails, so no server outlives the test.
			backend.stop();
		}
	}
}
