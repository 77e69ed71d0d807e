package com.zaltator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

/**
 * Shows the dialog for choosing the payment method (Zaltator or Google Play) for the action
 * {@value MethodsActivity#ACTION_METHODS}.
 * 
 * When Zaltator isn't included, Google Play is returned to the caller right away as the result,
 * together with the package name, SKU, type, developer payload and original request code.
 */
public class MethodsActivity extends Activity {
    /** The action used to instantiate this activity. */
    public static final String ACTION_METHODS = "com.zaltator.intent.ACTION.METHODS";

    /**
     * Builds the same two-option dialog as onCreate, but reports to the given listener and shows
     * on the given activity. The event params still use this activity.
     */
    private void showMethodsDialog(Activity activity, String sku, IPurchaseMethodsListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Please select a payment method:");
        // Item order fixes the position passed to the click listener: 0 for asking someone, 1 for
        // Google Play.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice);
        adapter.add("Ask someone to buy it for you");
        adapter.add("Google Play");
        builder.setOnCancelListener(new MethodsCancelListener(this, listener));
        builder.setAdapter(adapter, new MethodsItemClickListener(this, listener));
        MyLog.info("ZaltatorManager: showing methods dialog...");
        builder.show();

        // report view event
        Communicator communicator = Communicator.getInstance();
        EventParams params = new EventParams(this);
        params.setSku(sku);
        communicator.sendAnalyticsQuery(new AnalyticsEvent("HostApp_ScreenView_ChoosePaymentMethod", params));
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsInitializer.initialize(this);
        setContentView(R.layout.activity_methods);

        // get intent
        Intent intent = getIntent();
        String action = intent.getAction();

        // Only ACTION_METHODS is handled. Any other action is logged and nothing else happens: no
        // dialog and no result.
        if (ACTION_METHODS.equals(action) == false) {
            MyLog.error("MethodsActivity: unexpected action received: " + action);
            return;
        }

        MyLog.info("MethodsActivity: action received.");

        // extract data
        Bundle extras = intent.getExtras();

        // Missing extras read as null strings, false booleans and 0 for the request code.
        final String packageName = extras.getString("com.zaltator.intent.EXTRAS.PACKAGE_NAME");
        final String sku = extras.getString("com.zaltator.intent.EXTRAS.SKU");
        final String type = extras.getString("com.zaltator.intent.EXTRAS.TYPE");
        final boolean managed = extras.getBoolean("com.zaltator.intent.EXTRAS.MANAGED");
        final String developerPayload = extras.getString("com.zaltator.intent.EXTRAS.DEVELOPER_PAYLOAD");
        final boolean includeZaltator = extras.getBoolean("com.zaltator.intent.EXTRAS.INCLUDE_ZALTATOR");
        final int originalRequestCode = extras.getInt("com.zaltator.intent.EXTRAS.ORIGINAL_REQUEST_CODE");

        if (includeZaltator == false) {
            // Zaltator isn't offered, so Google Play is returned to the calling code right away.
            Intent returnedIntent = new Intent();
            Bundle returnedBundle = new Bundle();
            // Google Play's value (1) is also its position in the dialog list.
            returnedBundle.putInt("com.zaltator.intent.EXTRAS.CHOSEN_METHOD", ZaltatorManager.CHOSEN_METHOD_GOOGLE);
            returnedBundle.putString("com.zaltator.intent.EXTRAS.PACKAGE_NAME", packageName);
            returnedBundle.putString("com.zaltator.intent.EXTRAS.SKU", sku);
            returnedBundle.putString("com.zaltator.intent.EXTRAS.TYPE", type);
            returnedBundle.putString("com.zaltator.intent.EXTRAS.DEVELOPER_PAYLOAD", developerPayload);
            // The caller's request code is passed back so the result can be tied to the request
            // that started the flow.
            returnedBundle.putInt("com.zaltator.intent.EXTRAS.ORIGINAL_REQUEST_CODE", originalRequestCode);
            returnedIntent.putExtras(returnedBundle);

            // The result is set and the activity finished inside onCreate, so the user never sees
            // this screen.
            setResult(RESULT_OK, returnedIntent);
            finish();
            return;
        }
        // The handler receives both the choice and a cancel. The managed flag reaches only the
        // handler, never the shortcut result above.
        PurchaseMethodsHandler purchaseHandler = new PurchaseMethodsHandler(this, packageName, sku, type, developerPayload, originalRequestCode, managed);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = "Please select a payment method:";
        builder.setTitle(title);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        String optGoogle = "Google Play";
        String optZaltator = "Ask someone to buy it for you";
        adapter.add(optZaltator);
        adapter.add(optGoogle);
        // Backing out of or dismissing the dialog goes to the cancel path, not to an item click.
        builder.setOnCancelListener(new MethodsCancelListener(this, purchaseHandler));
        builder.setAdapter(adapter, new MethodsItemClickListener(this, purchaseHandler));
        MyLog.info("ZaltatorManager: showing methods dialog...");
        builder.show();

        // report view event
        Communicator communicator = Communicator.getInstance();
        // This event is sent on every onCreate that shows the dialog, tagged with the SKU.
        EventParams params = new EventParams(this);
        params.setSku(sku);
        String eventName = "HostApp_ScreenView_ChoosePaymentMethod";
        AnalyticsEvent event = new AnalyticsEvent(eventName, params);
        communicator.sendAnalyticsQuery(event);
    }

    /**
     * Receives the result of the user's selection in the methods dialog.
     * @see com.zaltator.PurchaseMethodsHandler
     */
    public interface IPurchaseMethodsListener {
        /** will be called by the methods dialog if the user chose to use google play. **/
        void onGooglePlay();

        /** will be called by the methods dialog if the user chose to use zaltator. **/
        void onZaltator();

        /** will be called by the methods dialog if the user cancelled the dialog. **/
        void onCancelled();
    }
}
