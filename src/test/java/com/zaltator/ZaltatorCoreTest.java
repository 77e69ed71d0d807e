/*
 * Tests the SDK core through ZaltatorManager, NotificationsEngine, ZaltatorAccount and
 * ZaltatorResponse. Before each test the static singletons are reset by reflection, a backend and
 * an analytics server start on free loopback ports, and their URLs go into the app's metadata.
 * `told` records listener callbacks in order as words, and `handedOver` keeps the Intent passed to
 * `handlePurchase`. Calls that block until the main looper delivers an answer run through
 * `offMainThread`, while `waitFor` idles the looper.
 */
package com.zaltator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zaltator.backend.AnalyticsServer;
import com.zaltator.backend.BackendServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The payment SDK's core through its public entry points, with the backend and analytics
 * stand-ins on loopback: initialization, the paid purchases, purchase notifications, analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class ZaltatorCoreTest {
    /**
     * Purchases stored with this account id are the ones the tests expect the SDK to see on a
     * device with no account.
     */
    private static final String ACCOUNT_ID = "none: no-accounts";

    private BackendServer backend;
    private AnalyticsServer analytics;
    private Application app;
    /**
     * Appended to in callback order, so one string comparison checks both which callbacks ran and
     * their sequence; JUnit makes a new test instance, and so an empty builder, for each test.
     */
    private final StringBuilder told = new StringBuilder();
    /**
     * Set only by the host listener's `handlePurchase`.
     */
    private Intent handedOver;

    private final IInitializerListener initListener = new IInitializerListener() {
        public void onSuccess() { told.append("success "); }
        public void onFailure() { told.append("failure "); }
    };

    @Before
    public void startStandIns() throws Exception {
        // A new process: no engine or manager left registered by an earlier test class.
        for (Class<?> singleton : new Class<?>[] {NotificationsEngine.class, ZaltatorManager.class}) {
            // Nulling the private static `instance` fields makes the next `newInstance` or
            // `getInstance` build a fresh object instead of reusing one from an earlier test.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Port 0 takes a free port; `getUrl` reports the one actually bound.
        backend = new BackendServer(0);
        analytics = new AnalyticsServer(0);
        app = RuntimeEnvironment.getApplication();
        Bundle settings = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        settings.putString("zaltator_backend_url", backend.getUrl());
        settings.putString("zaltator_analytics_url", analytics.getUrl());
    }

    @After
    public void stopStandIns() {
        backend.stop();
        analytics.stop();
    }

    private static void waitFor(BooleanSupplier condition) {
        // The shared loop idles the main looper every 10 ms for up to 20 s, then asserts the
        // condition.
        ScreensTestSupport.waitFor(condition);
    }

    /** Blocking SDK calls wait for answers the main looper delivers, so they run on another thread. */
    private <T> T offMainThread(Callable<T> call) throws Exception {
        // The call runs on a new thread while this thread keeps idling the main looper in
        // `waitFor`; without that the call would never get its answer. `task.get()` then returns
        // the result or rethrows the call's failure wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        waitFor(task::isDone);
        return task.get();
    }

    private ZaltatorManager ready() throws Exception {
        ZaltatorManager manager = ZaltatorManager.newInstance(app, initListener);
        // The first callback ends the wait; asserting the exact string also fails the test if the
        // callback was a failure or came more than once.
        waitFor(() -> told.length() > 0);
        assertEquals("success ", told.toString());
        return manager;
    }

    private BackendServer.StoredPurchase answered(String code, String sku, String status) {
        // Already sent and named for Mum; a null status leaves the purchase unanswered.
        BackendServer.StoredPurchase purchase = new BackendServer.StoredPurchase(code, ACCOUNT_ID, app.getPackageName(), sku);
        purchase.sent = true;
        purchase.contactName = "Mum";
        purchase.status = status;
        backend.purchases.add(purchase);
        return purchase;
    }

    /** Marks a stored purchase paid: done here in the tests only, never by the stand-in. */
    private void markPaid(BackendServer.StoredPurchase purchase) {
        purchase.status = "closed";
        purchase.managed = true;
        // For example, hat with code P1 gets purchase data {"productId":"hat","orderId":"P1"} and
        // the signature "signature-P1".
        purchase.purchaseData = "{\"productId\":\"" + purchase.sku + "\",\"orderId\":\"" + purchase.code + "\"}";
        purchase.dataSignature = "signature-" + purchase.code;
    }

    private INotificationsEngineListener hostListener(final Activity activity) {
        return new INotificationsEngineListener() {
            public void onConnected() { told.append("connected "); }
            public void onDisconnected() { told.append("disconnected "); }
            // Each update shows the manager's current notification as a dialog on the host
            // activity.
            public void onNotificationsUpdate() {
                ZaltatorManager.getInstance().getNotification().show(activity, null);
            }
            public boolean handlePurchase(int resultCode, Intent data) {
                handedOver = data;
                // Returning true tells the engine the host took the purchase.
                return true;
            }
        };
    }

    @Test
    public void initializationEndsReadyWithTheBackendAndUnreadyWithout() throws Exception {
        ready();

        backend.stop();
        told.setLength(0);
        // A second manager made after the backend stopped reports failure and stays unready.
        ZaltatorManager manager = ZaltatorManager.newInstance(app, initListener);
        waitFor(() -> told.length() > 0);
        assertEquals("failure ", told.toString());
        assertTrue(manager.isUnready());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With an unready manager, `getBuyIntent` returns UNAVAILABLE and no intent, and shows an
        // alert on the passed activity.
        Bundle response = manager.getBuyIntent(activity, ZaltatorManager.ZALTATOR_API_VERSION, "hat", "payload");
        assertEquals(ZaltatorManager.BILLING_RESPONSE_RESULT_ZALTATOR_UNAVAILABLE, response.getInt(ZaltatorManager.RESPONSE_CODE));
        assertFalse(response.containsKey(ZaltatorManager.RESPONSE_BUY_INTENT));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Zaltator is unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void getPurchasesListsOnlyThePaidManagedPurchases() throws Exception {
        final ZaltatorManager manager = ready();
        // Neither hat (no status) nor sword ("responded") is paid, so the first list is empty.
        BackendServer.StoredPurchase hat = answered("P1", "hat", null);
        answered("P2", "sword", "responded");

        Bundle unpaid = offMainThread(() -> manager.getPurchases(app));
        assertEquals(ZaltatorManager.BILLING_RESPONSE_RESULT_OK, unpaid.getInt(ZaltatorManager.RESPONSE_CODE));
        assertEquals(Collections.emptyList(), unpaid.getStringArrayList(ZaltatorManager.RESPONSE_INAPP_ITEM_LIST));

        markPaid(hat);
        // Only hat is marked paid; sword stays out of every list, and the three lists line up
        // index by index.
        Bundle paid = offMainThread(() -> manager.getPurchases(app));
        assertEquals(Arrays.asList("hat"), paid.getStringArrayList(ZaltatorManager.RESPONSE_INAPP_ITEM_LIST));
        assertEquals(Arrays.asList(hat.purchaseData), paid.getStringArrayList(ZaltatorManager.RESPONSE_INAPP_PURCHASE_DATA_LIST));
        assertEquals(Arrays.asList("signature-P1"), paid.getStringArrayList(ZaltatorManager.RESPONSE_INAPP_SIGNATURE_LIST));
    }

    @Test
    public void registerShowsAnsweredPurchasesAndHandsPaidOnesToTheListener() throws Exception {
        ZaltatorManager manager = ready();
        final BackendServer.StoredPurchase responded = answered("P1", "hat", "responded");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Registering syncs and finds the responded purchase, marks it handled and shows its
        // notification dialog.
        manager.register(activity, hostListener(activity));
        waitFor(() -> responded.handled);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RespondedNotificationDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Mum answered your request.", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.textView_notification_description)).getText().toString());

        final BackendServer.StoredPurchase sword = answered("P2", "sword", null);
        markPaid(sword);
        // A plain broadcast without the package extra comes first and is idled through; the
        // ordered broadcast that names this package follows it.
        app.sendBroadcast(new Intent(NotificationBroadcastReceiver.SYNC_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        app.sendOrderedBroadcast(new Intent(NotificationBroadcastReceiver.SYNC_ACTION)
                .putExtra(NotificationBroadcastReceiver.PACKAGE_NAME_EXTRA, app.getPackageName()), null);
        waitFor(() -> sword.handled);
        // The paid purchase reaches the host as an Intent carrying its data and signature,
        // followed by the closed-purchase dialog.
        assertEquals(sword.purchaseData, handedOver.getStringExtra(ZaltatorManager.RESPONSE_INAPP_PURCHASE_DATA));
        assertEquals("signature-P2", handedOver.getStringExtra(ZaltatorManager.RESPONSE_INAPP_SIGNATURE));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ClosedNotificationDialog);
        // Two sync events reach the analytics server by this point.
        waitFor(() -> analytics.events.size() == 2);
        assertEquals(Arrays.asList("HostApp_Notification_Sync", "HostApp_Notification_Sync"), analytics.eventNames());

        manager.unregister(activity);
        // Unregistering fires `onDisconnected`, closing the connected, disconnected pair after the
        // init success.
        assertEquals("success connected disconnected ", told.toString());
    }

    @Test
    public void registerSyncsOnlyWhenTheIntervalPassedOrASyncIsForced() throws Exception {
        ZaltatorManager manager = ready();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences preferences = AnalyticsInitializer.getPreferences(app);
        // Initialization itself made one status request.
        assertEquals(1, backend.callsTo("GetPurchaseStatusRequest").size());

        // A last sync 200 s ago: nothing is requested during the 2.5 s waited below, so the
        // interval exceeds 200 s.
        preferences.edit().putLong("last_sync_time", AnalyticsInitializer.currentTimeMillis() - 200000).commit();
        manager.register(activity, hostListener(activity));
        long end = System.currentTimeMillis() + 2500;
        // Waits 2.5 s of wall time while idling the looper, giving any due sync time to reach the
        // backend.
        waitFor(() -> System.currentTimeMillis() > end);
        manager.unregister(activity);
        assertEquals(1, backend.callsTo("GetPurchaseStatusRequest").size());

        // A last sync 400 s ago triggers a second request, so the interval lies between 200 and
        // 400 s.
        preferences.edit().putLong("last_sync_time", AnalyticsInitializer.currentTimeMillis() - 400000).commit();
        manager.register(activity, hostListener(activity));
        waitFor(() -> backend.callsTo("GetPurchaseStatusRequest").size() == 2);
        manager.unregister(activity);

        preferences.edit().putLong("last_sync_time", AnalyticsInitializer.currentTimeMillis() - 200000).commit();
        // With the force flag set, a sync 200 s ago, which alone is too recent, still produces a
        // third request.
        NotificationsEngine.setForceSync(app, true);
        manager.register(activity, hostListener(activity));
        waitFor(() -> backend.callsTo("GetPurchaseStatusRequest").size() == 3);
        manager.unregister(activity);
    }

    @Test
    public void clickStoreAndScreenEventsReachTheAnalyticsEndpoint() throws Exception {
        ZaltatorManager manager = ready();
        manager.prePurchaseClickEvent(ZaltatorManager.ClickType.PICK_ITEM, "hat");
        manager.startStorePurchaseEvent("GooglePlay");
        manager.storePurchaseFailedEvent(ZaltatorManager.StoreFailureReasons.USER_CANCELED);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        manager.showZaltatorScreenIfNeeded(host);
        Robolectric.buildActivity(NewActivity.class, shadowOf(host).getNextStartedActivity()).setup();

        // Four events and one profile; the names are sorted because arrival order is not fixed.
        waitFor(() -> analytics.events.size() == 4 && analytics.profiles.size() == 1);
        List<String> names = analytics.eventNames();
        Collections.sort(names);
        assertEquals(Arrays.asList("HostApp_PrePurchase_Click", "HostApp_ScreenView_ShowCase",
                "HostApp_Store_Purchase_Failed", "HostApp_Store_Purchase_Started"), names);
        // Enum values arrive as their names, both for the click type and for the failure reason.
        assertTrue(analytics.events.toString().contains("\"click_type\":\"PICK_ITEM\""));
        assertTrue(analytics.events.toString().contains("\"reason\":\"USER_CANCELED\""));
    }

    @Test
    public void tokenIsRenewedWhenItExpiresWithinThirtySeconds() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("kid@example.com", "com.google"));
        // Private fields are set by reflection, so the expiry can be chosen without a real token.
        ZaltatorAccount account = ZaltatorAccount.getInstance(app);
        try {
            set(account, "token", "header.claims.signature");
            long now = System.currentTimeMillis() / 1000;
            set(account, "claims", new JSONObject().put("exp", now + 40));
            assertEquals("header.claims.signature", account.getToken());

            // Renewal asks Google, which is not there: the renewal attempt fails.
            set(account, "claims", new JSONObject().put("exp", now + 25));
            try {
                // 25 s to expiry is inside the window, so `getToken` tries to renew, and with no
                // service to answer it throws the renewal exception.
                account.getToken();
                fail("an expiring token must be renewed");
            } catch (ZaltatorAccount.GoogleIdTokenGenerationFailed expected) {
            }

            // Google's claims are base64url: {"sub":"??>"} holds a '_'.
            set(account, "token", "header.eyJzdWIiOiI_Pz4ifQ.signature");
            // `parseClaims` is private and is called by reflection to parse the claims of the
            // token just set.
            Method parseClaims = ZaltatorAccount.class.getDeclaredMethod("parseClaims");
            parseClaims.setAccessible(true);
            parseClaims.invoke(account);
            assertEquals("??>", account.getSubject());
        } finally {
            // Clearing the singleton hands later tests a fresh account that does not hold these
            // injected fields.
            Field instance = ZaltatorAccount.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // `getDeclaredField` searches only the runtime class itself, not its superclasses, and
        // throws NoSuchFieldException otherwise.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void onlyResponseCodesFiveAndSixAreBackendErrors() throws Exception {
        Gson gson = new Gson();
        // Codes 0, 4 and 7 must pass `throwIfError` without throwing.
        for (int code : new int[] {0, 4, 7}) {
            gson.fromJson("{\"response_code\":" + code + "}", ZaltatorResponse.class).throwIfError();
        }
        for (int code : new int[] {5, 6}) {
            try {
                gson.fromJson("{\"response_code\":" + code + ",\"response_details\":\"down\"}", ZaltatorResponse.class)
                        .throwIfError();
                fail("code " + code + " must be an error");
            } catch (ZaltatorResponse.GenericBackendException expected) {
                // The thrown exception carries the response_details text.
                assertEquals("down", expected.getDetails());
            }
        }
    }
}
