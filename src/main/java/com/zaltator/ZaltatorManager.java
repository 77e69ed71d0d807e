package com.zaltator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Singleton entry point. It reads the project settings from manifest meta-data, runs
 * initialization on a background thread, and gates purchase calls on the init state.
 */
public class ZaltatorManager
{
    public static final int CHOSEN_METHOD_GOOGLE = 1;
    public static final int CHOSEN_METHOD_ZALTATOR = 2;
    /********/
    public static final int
    BILLING_RESPONSE_RESULT_OK = 0,
    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3,
    BILLING_RESPONSE_RESULT_ZALTATOR_OK = 23,
    BILLING_RESPONSE_RESULT_ZALTATOR_UNAVAILABLE = 24;
    /********/
    public static final int ZALTATOR_API_VERSION = 1;
    public static final int ZALTATOR_SDK_VERSION = 103;
    /********/
    public static final String
            ZALTATOR_BUY_INTENT_KEY_PACKAGE_NAME = "com.zaltator.intent.EXTRAS.PACKAGE_NAME",
            ZALTATOR_BUY_INTENT_KEY_CHOSEN_METHOD = "com.zaltator.intent.EXTRAS.CHOSEN_METHOD",
            ZALTATOR_BUY_INTENT_KEY_TYPE = "com.zaltator.intent.EXTRAS.TYPE",
            ZALTATOR_BUY_INTENT_KEY_ZALTATOR_API_VERSION = "com.zaltator.intent.EXTRAS.API_VERSION",
            ZALTATOR_BUY_INTENT_KEY_DEVELOPER_PAYLOAD = "com.zaltator.intent.EXTRAS.DEVELOPER_PAYLOAD",
            ZALTATOR_BUY_INTENT_KEY_SKU = "com.zaltator.intent.EXTRAS.SKU",
            ZALTATOR_BUY_INTENT_KEY_MANAGED = "com.zaltator.intent.EXTRAS.MANAGED",
            ZALTATOR_BUY_INTENT_KEY_INCLUDE_ZALTATOR = "com.zaltator.intent.EXTRAS.INCLUDE_ZALTATOR",
            ZALTATOR_BUY_INTENT_KEY_ORIGINAL_REQUEST_CODE = "com.zaltator.intent.EXTRAS.ORIGINAL_REQUEST_CODE",
            ZALTATOR_BUY_INTENT_KEY_PRICE = "com.zaltator.intent.EXTRAS.PRICE",
            ZALTATOR_BUY_INTENT_KEY_MICROS = "com.zaltator.intent.EXTRAS.MICROS",
            ZALTATOR_BUY_INTENT_KEY_CURRENCY = "com.zaltator.intent.EXTRAS.CURRENCY",
            ZALTATOR_BUY_INTENT_KEY_TITLE = "com.zaltator.intent.EXTRAS.TITLE",
            ZALTATOR_BUY_INTENT_KEY_DESCRIPTION = "com.zaltator.intent.EXTRAS.DESCRIPTION";
    /* for buy intent response */
    public static final String
            RESPONSE_CODE = "RESPONSE_CODE",
            RESPONSE_BUY_INTENT = "BUY_INTENT",
            INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN",
            RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST",
            RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST",
            RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST",
            RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA",
            RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * Billing states.
     */
    enum InitState
    {
        /**
         * Only READY allows Zaltator purchases; UNREADY and INITIALIZING both get an unavailable
         * response.
         */
        UNREADY(1),
        INITIALIZING(2),
        READY(3);

        InitState(int value)
        {
            this.value = value;
        }

        private int value;
    }

    /**
     * Pre-purchase click types reported as analytics events.
     */
    public enum ClickType
    {
        /**
         * Events carry the constant itself; the int value is not read in this class.
         */
        OFFER_SHOWN(1),
        ENTER_SHOP(2),
        PICK_ITEM(3),
        CLICK_BUY(4);

        ClickType(int value)
        {
            this.value = value;
        }

        private int value;
    }

    /**
     * Reasons for a failed store purchase reported as analytics events.
     */
    public enum StoreFailureReasons
    {
        USER_CANCELED(1),
        ERROR(2),
        SIGNATURE_VERIFICATION(3);

        StoreFailureReasons(int value)
        {
            this.value = value;
        }

        private int value;
    }

    private static final String
            /* static strings for dialogs */
            UNAVAILABLE_TITLE = "Zaltator is unavailable",
            CHECK_CONNECTION_MESSAGE = "Please check the internet connection and restart the application.",
            INITIALIZING_TITLE = "Initializing...",
            INITIALIZING_MESSAGE = "Zaltator is initializing.\nPlease try again in few seconds.",
            GOOGLE_CLIENT_SUFFIX = ".apps.googleusercontent.com",
            LAST_REPORT_TIME_KEY = "last_report_time";

    /**
     * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
     */
    static final long WEEK_MILLIS = TimeUnit.MILLISECONDS.convert(7L, TimeUnit.DAYS);

    /* singleton-related properties */
    private static ZaltatorManager instance = null;
    Context context = null;

    /* project data */
    private String projectNumber = null;
    private String clientId = null;
    private boolean live = false;

    /* listener for init completion */
    IInitializerListener listener = null;
    InitState state = InitState.UNREADY;
    /**
     * Created with each instance but started only in newInstance; getInstance(Context) does not
     * start it here.
     */
    private Thread initThread = new InitThread(this);

    /**
     * Enable logging.
     */
    public static void enableLogging()
    {
        MyLog.enable();
    }

    /**
     * Get ZaltatorManager instance if it was already created. Throw IllegalStateException if not.
     * @return ZaltatorManager instance.
     * @throws java.lang.IllegalStateException if no instance was created yet.
     */
    public static ZaltatorManager getInstance()
    {
        return ZaltatorManager.getInstance(null);
    }

    /**
     * Get ZaltatorManager instance if already initialized using newInstance or use the given context
     * to initialize ZaltatorManager. If using this function and the passed context is null, an
     * IllegalStateException will be thrown.
     * @throws java.lang.IllegalStateException if initialization is not finished and context is null.
     */
    public static ZaltatorManager getInstance(Context context)
    {
        // The lazily created instance has no listener and its init thread is not started.
        if (instance == null)
        {
            if (context == null)
            {
                MyLog.info("ZaltatorManager was not constructed yet.");
                throw new IllegalStateException("Zaltator was not initialized.");
            }
            else
            {
                MyLog.info("creating ZaltatorManager without listener");
                instance = new ZaltatorManager(context, null);
            }
        }

        return instance;
    }

    /**
     * Initialize ZaltatorManager and create its singleton instance.
     * @param context Context to initialize the library with.
     * @param listener IInitializerListener to call on initialization finish.
     * @return ZaltatorManager instance.
     */
    public static ZaltatorManager newInstance(Context context, IInitializerListener listener)
    {
        // Asks a still-running init thread of the previous instance to stop before the singleton
        // is replaced. Interrupt is only a request, so that thread may still finish.
        if (instance != null && instance.initThread != null && instance.initThread.isAlive())
        {
            instance.initThread.interrupt();
        }

        // If the constructor throws because meta-data is missing, the previous instance stays in
        // place.
        instance = new ZaltatorManager(context, listener);

        instance.initThread.start();

        return instance;
    }

    /**
     * Show an alert dialog with the given title and message.
     * @param context Context to use for the dialog.
     * @param title Title of the dialog.
     * @param message Message of the dialog.
     */
    private static void showDialog(Context context, String title, String message)
    {
        // Showing the dialog can fail, for example when the context cannot host a window. The
        // failure is logged and swallowed so the caller still gets a response bundle.
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message)
                    .setTitle(title)
                    .setPositiveButton("Close", new CloseDialogListener());
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        catch (Exception e)
        {
            MyLog.warning("ZaltatorManager: exception in showDialog: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Get Google's notification in case it exists. Otherwise, return null.
     * @return Google's notification.
     */
    public INotification getNotification()
    {
        return NotificationsEngine.getInstance().takeNotification();
    }

    /**
     * Register the given listener for notifications events of the given activity.
     * @param listener - Zaltator's interface to call (must implement INotificationsEngineListener)
     */
    public void register(Activity activity, INotificationsEngineListener listener)
    {
        NotificationsEngine.getInstance().register(activity, listener);
    }

    public void unregister(Activity activity)
    {
        NotificationsEngine.getInstance().unregister(activity);
    }

    public Context getAppContext()
    {
        return this.context;
    }

    /**
     * Return a buy intent if zaltator is ready. Otherwise show an error dialog and return an
     * unavailable response.
     * @return Buy intent
     */
    public Bundle getBuyIntent(Context activity, int apiVer, String sku, String developerPayload)
    {
        return this.getBuyIntent(activity, apiVer, sku, false, developerPayload);
    }

    /**
     * Return a buy intent if zaltator is ready. Otherwise show an error dialog and return an
     * unavailable response.
     * @return Buy intent
     */
    public Bundle getBuyIntent(Context activity, int apiVer, String sku, boolean managed,
                               String developerPayload)
    {
        MyLog.debug("ZaltatorManager: getBuyIntent called while state is: " + this.state);
        Intent intent = null;
        Bundle response = null;

        // Both non-ready states show a dialog and return the Zaltator-unavailable code (24) instead
        // of an intent.
        if (this.state == InitState.UNREADY)
        {
            ZaltatorManager.showDialog(activity, UNAVAILABLE_TITLE, CHECK_CONNECTION_MESSAGE);
            response = ZaltatorManager.unavailableBundle();
        }
        else if (this.state == InitState.INITIALIZING)
        {
            ZaltatorManager.showDialog(activity, INITIALIZING_TITLE, INITIALIZING_MESSAGE);
            response = ZaltatorManager.unavailableBundle();
        }
        else
        {
            response = new Bundle();
            // Any API version other than ZALTATOR_API_VERSION (1) gets BILLING_UNAVAILABLE (3) and
            // no intent.
            if (apiVer != ZaltatorManager.ZALTATOR_API_VERSION)
            {
                response.putInt(ZaltatorManager.RESPONSE_CODE, ZaltatorManager.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            }
            else
            {
                intent = new Intent(this.context, PurchaseActivity.class);
                intent.setAction("com.zaltator.intent.ACTION.PURCHASE");

                final Bundle extras = new Bundle();
                extras.putInt(ZALTATOR_BUY_INTENT_KEY_ZALTATOR_API_VERSION, apiVer);
                extras.putString(ZALTATOR_BUY_INTENT_KEY_PACKAGE_NAME, this.context.getPackageName());
                extras.putString(ZALTATOR_BUY_INTENT_KEY_SKU, sku);
                extras.putBoolean(ZALTATOR_BUY_INTENT_KEY_MANAGED, managed);
                extras.putString(ZALTATOR_BUY_INTENT_KEY_DEVELOPER_PAYLOAD, developerPayload);
                intent.putExtras(extras);

                // FLAG_ONE_SHOT means the returned PendingIntent can be sent only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT);

                response.putParcelable(ZaltatorManager.RESPONSE_BUY_INTENT, pendingIntent);
                response.putInt(ZaltatorManager.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            }
        }

        return response;
    }

    public String getClientId()
    {
        return this.clientId;
    }

    /**
     * Get a generic buy intent.
     * @param apiVersion Api version to use.
     * @param sku SKU of the purchased product.
     * @param type Type of purchase.
     * @param developerPayload Payload to pass to Zaltator/Google.
     * @param requestCode Original requestCode passed to startIntentSenderForResult.
     * @return Generic buy intent.
     */
    public Bundle getGenericBuyIntent(int apiVersion, String sku, String type,
                                      String developerPayload, int requestCode)
    {
        return this.getGenericBuyIntent(apiVersion, sku, type, false, developerPayload, requestCode);
    }

    /**
     * Get a generic buy intent.
     * @param apiVersion Api version to use.
     * @param sku SKU of the purchased product.
     * @param type Type of purchase.
     * @param managed Whether the product is managed.
     * @param developerPayload Payload to pass to Zaltator/Google.
     * @param requestCode Original requestCode passed to startIntentSenderForResult.
     * @return Generic buy intent.
     */
    public Bundle getGenericBuyIntent(int apiVersion, String sku, String type,
                                      boolean managed,
                                      String developerPayload, int requestCode)
    {
        Bundle response = new Bundle();
        Intent intent = null;

        MyLog.debug("ZaltatorManager: getGenericBuyIntent called while state is: " + this.state);

        // Zaltator is offered only for API version 1, type "inapp", and a state other than UNREADY;
        // INITIALIZING still counts. type must not be null.
        boolean includeZaltator = true;
        if (apiVersion != ZaltatorManager.ZALTATOR_API_VERSION)
        {
            MyLog.debug("ZaltatorManager: zaltator is not included because invalid api version or type.");
            includeZaltator = false;
        }
        else if (!type.equals("inapp"))
        {
            MyLog.debug("ZaltatorManager: zaltator is not included because invalid api version or type.");
            includeZaltator = false;
        }
        else if (this.state == InitState.UNREADY)
        {
            MyLog.debug("ZaltatorManager: zaltator is not included because state is unready");
            includeZaltator = false;
        }

        // Unlike getBuyIntent, this always returns an intent with RESPONSE_CODE OK. Excluding
        // Zaltator only sets the INCLUDE_ZALTATOR extra to false.
        intent = new Intent(this.context, MethodsActivity.class);
        intent.setAction("com.zaltator.intent.ACTION.METHODS");

        final Bundle extras = new Bundle();
        extras.putString(ZALTATOR_BUY_INTENT_KEY_PACKAGE_NAME, this.context.getPackageName());
        extras.putString(ZALTATOR_BUY_INTENT_KEY_SKU, sku);
        extras.putString(ZALTATOR_BUY_INTENT_KEY_TYPE, type);
        extras.putBoolean(ZALTATOR_BUY_INTENT_KEY_MANAGED, managed);
        extras.putString(ZALTATOR_BUY_INTENT_KEY_DEVELOPER_PAYLOAD, developerPayload);
        extras.putBoolean(ZALTATOR_BUY_INTENT_KEY_INCLUDE_ZALTATOR, includeZaltator);
        extras.putInt(ZALTATOR_BUY_INTENT_KEY_ORIGINAL_REQUEST_CODE, requestCode);
        intent.putExtras(extras);

        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        response.putParcelable(ZaltatorManager.RESPONSE_BUY_INTENT, pendingIntent);
        response.putInt(ZaltatorManager.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);

        return response;
    }

    /**
     * Get Zaltator's Google project number.
     * @return Google project number.
     */
    public String getProjectNumber()
    {
        return this.projectNumber;
    }

    /**
     * Get Zaltator's purchases.
     * @param context Context passed to the Communicator.
     * @return Bundle with response code for answer.
     */
    public Bundle getPurchases(Context context)
    {
        List<Pair<String, String>> purchases = null;
        List<String> skus = null;
        Bundle response = null;
        String sku;

        // Purchases are fetched only in READY; every other state returns the unavailable bundle.
        if (this.state != InitState.READY)
        {
            response = ZaltatorManager.unavailableBundle();
        }
        else
        {
            try
            {
                Communicator communicator = Communicator.getInstance();
                purchases = communicator.getPaidManagedPurchases(context);
                // The three lists are parallel: index i in each describes the same purchase.
                skus = new ArrayList<String>(purchases.size());
                List<String> datas = new ArrayList<String>(purchases.size());
                List<String> signatures = new ArrayList<String>(purchases.size());

                for (Pair<String, String> purchase : purchases)
                {
                    // A purchase whose data lacks productId contributes an empty SKU string.
                    sku = new JSONObject(purchase.first).optString("productId");
                    skus.add(sku);
                    datas.add(purchase.first);
                    signatures.add(purchase.second);
                }

                response = new Bundle();
                // The raw casts hold because all three lists were created as ArrayList above.
                response.putStringArrayList(ZaltatorManager.RESPONSE_INAPP_ITEM_LIST, (ArrayList)skus);
                response.putStringArrayList(ZaltatorManager.RESPONSE_INAPP_PURCHASE_DATA_LIST, (ArrayList)datas);
                response.putStringArrayList(ZaltatorManager.RESPONSE_INAPP_SIGNATURE_LIST, (ArrayList)signatures);
                response.putInt(ZaltatorManager.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            }
            catch (Exception e)
            {
                // Any failure, whether in fetching or in JSON parsing, returns the unavailable
                // bundle and no partial lists.
                response = ZaltatorManager.unavailableBundle();
            }
        }

        return response;
    }

    /**
     * Returns True if there is a message waiting to be received, False otherwise.
     * @return True if there is Google ongoing notification.
     */
    public boolean hasWaitingNotification()
    {
        return NotificationsEngine.getInstance().hasNotification();
    }

    /**
     * Check if this device supports camera/telephony or not. Return false if either don't exist.
     * Return false on exception. Log any exception.
     * @return True if supported, False if not.
     */
    public boolean isDeviceSupported()
    {
        boolean isSupported = false;

        try
        {
            PackageManager packageManager = this.context.getPackageManager();
            boolean hasTelephony = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            boolean hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);

            // Both telephony and camera are required; if either is missing, or the check throws,
            // the result is false.
            isSupported = hasTelephony && hasCamera;
        }
        catch (Exception e)
        {
            MyLog.warning("ZaltatorManager: exception during isDeviceSupported: " +
                Log.getStackTraceString(e));
        }

        return isSupported;
    }

    /**
     * Return true if this instance is working in live mode (zaltator_live_mode).
     * @return True if zaltator is live.
     */
    public boolean isLive()
    {
        return this.live;
    }

    /**
     * Return a true if Zaltator is in UNREADY state.
     * @return The zaltator state.
     */
    public boolean isUnready()
    {
        return this.state == InitState.UNREADY;
    }

    /**
     * Send an analytics event for the given click type.
     * @param clicktype Type of click to send an event for
     */
    public void prePurchaseClickEvent(ClickType clicktype)
    {
        this.prePurchaseClickEvent(clicktype, null, false);
    }

    /**
     * Send an analytics event for the given click type.
     * @param clicktype Type of click to send an event for
     * @param itemName Name of item in use
     */
    public void prePurchaseClickEvent(ClickType clicktype, String itemName)
    {
        this.prePurchaseClickEvent(clicktype, itemName, false);
    }

    /**
     * Send an analytics event for the given click type.
     * @param clicktype Type of click to send an event for
     * @param offerShownRand Flag passed on with the event.
     */
    public void prePurchaseClickEvent(ClickType clicktype, boolean offerShownRand)
    {
        this.prePurchaseClickEvent(clicktype, null, offerShownRand);
    }

    /**
     * Send an analytics event for the given click type.
     * @param clicktype Type of click to send an event for
     * @param itemName Name of item in use
     * @param offerShownRand Flag passed on with the event.
     */
    public void prePurchaseClickEvent(ClickType clicktype, String itemName, boolean offerShownRand)
    {
        // Analytics failures are swallowed so that reporting never affects the purchase flow.
        try
        {
            Communicator.getInstance().sendAnalyticsQuery(EventFactory.createClickEvent(this.context,
                    clicktype, itemName, offerShownRand));
        }
        catch (Exception e) {}
    }

    /**
     * Show Zaltator's screen if Zaltator is ready and the screen is needed.
     */
    public void showZaltatorScreenIfNeeded(Activity activity)
    {
        showZaltatorScreenIfNeeded(activity, R.drawable.default_mask);
    }

    public void showZaltatorScreenIfNeeded(Activity activity, int imageResId)
    {
        // Opens the screen only when READY and NewActivity.isNeeded agrees; otherwise the call
        // does nothing.
        if (this.state == InitState.READY && NewActivity.isNeeded(activity))
        {
            Intent intent = new Intent(this.context, NewActivity.class);
            intent.setAction("com.zaltator.intent.ACTION.SHOW");
            // The image resource is passed under the "resid" key.
            intent.putExtra("resid", imageResId);
            activity.startActivity(intent);
        }
    }

    /**
     * Send an analytics event for a started store purchase.
     * @param storeName Name of the store used for the purchase
     */
    public void startStorePurchaseEvent(String storeName)
    {
        try
        {
            Communicator communicator = Communicator.getInstance();
            EventParams params = new EventParams(this.context);
            params.setStoreName(storeName);
            communicator.sendAnalyticsQuery(new AnalyticsEvent("HostApp_Store_Purchase_Started", params));
        }
        catch (Exception e) {}
    }

    /**
     * Send an analytics event for a failed store purchase with a generic reason.
     */
    public void storePurchaseFailedEvent()
    {
        try
        {
            Communicator.getInstance().sendAnalyticsQuery(EventFactory.createStoreFailedEvent(
                    this.context, "GENERIC"));
        }
        catch (Exception e) {}
    }

    /**
     * Send an analytics event for a failed store purchase.
     * @param reason Reason of the failure.
     */
    public void storePurchaseFailedEvent(StoreFailureReasons reason)
    {
        try
        {
            // Sends the enum constant's name, for example "USER_CANCELED", not its int value.
            Communicator.getInstance().sendAnalyticsQuery(EventFactory.createStoreFailedEvent(
                    this.context, reason.name()));
        }
        catch (Exception e) {}
    }

    /**
     * Send an analytics event for a succeeded store purchase.
     */
    public void storePurchaseSucceededEvent(String storeName)
    {
        try
        {
            Communicator communicator = Communicator.getInstance();
            EventParams params = new EventParams(this.context);
            params.setStoreName(storeName);
            communicator.sendAnalyticsQuery(new AnalyticsEvent(
                    "HostApp_Store_Purchase_Succeeded", params));
        }
        catch (Exception e){}
    }

    private ZaltatorManager(Context context, IInitializerListener listener)
    {
        // Keeps the application context, so the singleton never holds the caller's Activity.
        this.context = context.getApplicationContext();
        this.listener = listener;

        try
        {
            // The configuration comes from manifest meta-data. A missing bundle, project number or
            // client id, or a failed package lookup, all end in IllegalStateException.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle == null)
            {
                throw new IllegalStateException("Zaltator was not initialized. meta-data is missing");
            }
            this.projectNumber = bundle.getString("zaltator_project_number");
            this.clientId = bundle.getString("zaltator_client_id");
            // If the key is absent, live mode defaults to false.
            this.live = bundle.getBoolean("zaltator_live_mode", false);

            if (this.projectNumber == null || this.clientId == null)
            {
                throw new IllegalStateException("Zaltator was not initialized. meta-data is " +
                    "missing");
            }

            MyLog.info("ZaltatorManager: CTOR finished. projectNum: " + this.projectNumber +
                    ". clientId: " + this.clientId + ". isLive: " + this.live);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new IllegalStateException("Zaltator was not initialized. meta-data is missing");
        }
    }

    void setState(InitState state)
    {
        // The state is updated on the calling thread first; the change runnable is then posted to
        // run later on the main thread.
        this.state = state;
        StateChangeRunnable state_change = new StateChangeRunnable(this);
        new Handler(Looper.getMainLooper()).post(state_change);
    }

    /**
     * Interrupt initialization thread if it is alive.
     */
    private void stopInitThread()
    {
        // Only requests a stop; the thread decides when to exit.
        if (this.initThread != null && this.initThread.isAlive())
        {
            this.initThread.interrupt();
        }
    }

    /**
     * Build a buy intent response with the Zaltator unavailable response code.
     * @return The unavailable response.
     */
    private static Bundle unavailableBundle()
    {
        Bundle response = new Bundle();
        // Code 24 is BILLING_RESPONSE_RESULT_ZALTATOR_UNAVAILABLE.
        response.putInt(ZaltatorManager.RESPONSE_CODE, ZaltatorManager.BILLING_RESPONSE_RESULT_ZALTATOR_UNAVAILABLE);
        return response;
    }
}
