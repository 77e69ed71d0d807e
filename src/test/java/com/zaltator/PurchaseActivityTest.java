/*
 * Drives PurchaseActivity under Robolectric from a buy intent that `manager.getBuyIntent` returns,
 * then checks what the backend stored and the result the activity set. `start` sends the
 * PendingIntent and builds the activity it opens, keeping its controller in `controller`.
 * `pickBarterAndMum` clicks a barter and answers the contact picker with contact 7, which
 * DeviceContacts resolves. `chooseAndSend` and `leaveSummary` pick a way to ask and wait until the
 * backend marks the purchase sent. The superclass `@Before` runs before `deviceContacts`, so the
 * backend and a READY manager exist before any contact lookup.
 */
package com.zaltator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.zaltator.backend.BackendServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * "Ask someone to buy it": getBuyIntent opens PurchaseActivity, whose screens take the purchase
 * from the backend's barters to the contact, the summary that sends it, and sharing by SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest extends ScreensTestSupport {
    /** The device's contacts: contact 7 is "Mum" with one phone number. */
    public static final class DeviceContacts extends ContentProvider {
        /**
         * Builds a cursor with exactly the requested projection columns and adds a row only when
         * the first selection argument is "7"; any other id gives an empty cursor. The row holds
         * the name then the number, so `addRow` throws unless the projection has exactly two
         * columns. A null `args` throws here. The name carries a trailing space, yet the SMS test
         * expects "Mum" as the stored contact name.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("7".equals(args[0])) {
                cursor.addRow(new Object[] {"Mum ", "+15550001"});
            }
            return cursor;
        }

        /**
         * Returning true reports a successful creation to `setupContentProvider`; the other
         * overrides return null or 0.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void deviceContacts() {
        // Registering under ContactsContract.AUTHORITY routes the activity's contact queries on
        // that authority to DeviceContacts, before each test.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /**
     * Replaced on every `start` call, so it controls the most recently started activity; the SMS
     * test pauses and resumes it.
     */
    private ActivityController<PurchaseActivity> controller;

    /**
     * Needs the READY manager from ScreensTestSupport; `setup()` takes the activity through
     * create, start and resume before returning it.
     */
    private PurchaseActivity start(String sku) throws Exception {
        Bundle response = manager.getBuyIntent(RuntimeEnvironment.getApplication(), ZaltatorManager.ZALTATOR_API_VERSION, sku, "payload");
        PendingIntent buyIntent = response.getParcelable(ZaltatorManager.RESPONSE_BUY_INTENT);
        controller = Robolectric.buildActivity(PurchaseActivity.class, sent(buyIntent)).setup();
        return controller.get();
    }

    /** Picks a barter, then contact 7 on the device; returns the dialog of its ways to ask. */
    private AlertDialog pickBarterAndMum(PurchaseActivity activity, int barter) {
        // The barter list exists only once the backend has answered, so `findViewById` returns
        // null until then.
        waitFor(() -> activity.findViewById(R.id.twoWayView_barters_list) != null);
        TwoWayView barters = activity.findViewById(R.id.twoWayView_barters_list);
        // Position and id are both the barter index; in the SMS test index 1 ends up stored as
        // barterId "b2".
        barters.performItemClick(null, barter, barter);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked contact URI ends in "7", and the provider returns Mum only when its first
        // selection argument is "7".
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // Idling the main looper lets the activity build its dialog of ways to ask before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Chooses a way to ask, then leaves the summary once the backend has the purchase. */
    private void chooseAndSend(PurchaseActivity activity, AlertDialog methods, int method, int purchase) {
        shadowOf(methods).clickOnItem(method);
        leaveSummary(activity, purchase);
    }

    /** Leaves the summary once the backend has the purchase. */
    private void leaveSummary(PurchaseActivity activity, int purchase) {
        // `purchase` indexes backend.purchases in creation order; both the sent flag and the shown
        // Done button must hold, since the button may appear before the backend records the send.
        waitFor(() -> backend.purchases.get(purchase).sent
                && activity.findViewById(R.id.button_summary_done).isShown());
        activity.findViewById(R.id.button_summary_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void phoneContactGetsThePurchaseBySms() throws Exception {
        PurchaseActivity activity = start("sku1");
        AlertDialog methods = pickBarterAndMum(activity, 1);
        ListAdapter items = methods.getListView().getAdapter();
        // Mum has one phone number, so the dialog offers exactly one way to ask: that number.
        assertEquals(1, items.getCount());
        assertEquals("+15550001", items.getItem(0));
        // The backend holds its answer while the user leaves the app and comes back.
        synchronized (backend.purchases) {
            shadowOf(methods).clickOnItem(0);
            waitFor(() -> !backend.callsTo("PurchaseDetailsRequest").isEmpty());
            controller.pause().resume();
        }
        leaveSummary(activity, 0);

        BackendServer.StoredPurchase purchase = backend.purchases.get(0);
        assertEquals("sku1", purchase.sku);
        assertEquals("b2", purchase.barterId);
        assertEquals("Mum", purchase.contactName);
        // A single request shows that the resume did not send the purchase a second time.
        assertEquals(1, backend.callsTo("PurchaseDetailsRequest").size());

        // Finishing the sharing screen starts the SMS app for a result, addressed to Mum's number
        // with the invitation text.
        activity.findViewById(R.id.button_sharing_done).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(sms.getData().toString().endsWith("+15550001"));
        assertEquals("Get the app to answer requests.", sms.getStringExtra("sms_body"));
        // Returning RESULT_OK from the SMS app finishes the purchase with RESULT_OK and the OK
        // response code.
        shadowOf(activity).receiveResult(sms, Activity.RESULT_OK, null);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ZaltatorManager.BILLING_RESPONSE_RESULT_ZALTATOR_OK,
                shadowOf(activity).getResultIntent().getIntExtra(ZaltatorManager.RESPONSE_CODE, 0));
    }

    @Test
    public void contactPhotoFitsAnImageViewOfAnyLayoutWidth() throws Exception {
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 20 PNG, registered at a content URI so the resolver serves its bytes when
        // `loadImage` opens it.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // MATCH_PARENT width on an unattached, unmeasured view: the size has to come from
        // somewhere other than a laid-out width.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Bitmap shown = ((BitmapDrawable) new ContactItem("Mum", "+15550001", photo).loadImage(view)).getBitmap();

        // Whatever the view's width, the 40 by 20 source comes out with equal width and height.
        assertEquals(shown.getWidth(), shown.getHeight());
    }

    @Test
    public void knownParentIsAskedThroughZaltatorAndARepeatIsRefused() throws Exception {
        PurchaseActivity first = start("sku1");
        // The first purchase asks Mum by her phone number (method 0) and becomes
        // backend.purchases[0].
        chooseAndSend(first, pickBarterAndMum(first, 0), 0, 0);

        PurchaseActivity second = start("sku2");
        AlertDialog methods = pickBarterAndMum(second, 0);
        // Once Mum has received a request, the first way offered is ZALTATOR_METHOD rather than
        // her number.
        assertEquals(ContactItems.ZALTATOR_METHOD, methods.getListView().getAdapter().getItem(0));
        chooseAndSend(second, methods, 0, 1);
        assertEquals("zaltator", backend.purchases.get(1).contactMethod);
        // Asking through Zaltator finishes with RESULT_OK straight after the summary, with no
        // sharing screen in between.
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());

        PurchaseActivity repeat = start("sku1");
        // Either outcome ends the wait: the activity finishing, or a dialog other than the earlier
        // methods dialog appearing.
        waitFor(() -> repeat.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != methods);
        assertEquals("Your request for this item is waiting for an answer.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Repeating sku1 while its first request awaits an answer stores no third purchase.
        assertEquals(2, backend.purchases.size());
    }

    @Test
    public void backAsksToCancelAndYesCancelsOnTheBackend() throws Exception {
        PurchaseActivity activity = start("sku1");
        waitFor(() -> activity.findViewById(R.id.twoWayView_barters_list) != null);

        // `onBackPressed` asks first; the activity only finishes after the question is answered.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to cancel this purchase?", shadowOf(question).getMessage());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Robolectric records started services without running them, so the test builds
        // SendOnlyIntentService with the recorded cancel intent and starts it by hand.
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(SendOnlyIntentService.class, cancel).create().startCommand(0, 1);
        // The purchase already exists on the backend before any barter is picked, since index 0
        // receives the cancel reason.
        waitFor(() -> "user_canceled".equals(backend.purchases.get(0).cancelReason));
    }

    @Test
    public void backendDownShowsTheError() throws Exception {
        // The buy intent is obtained while the backend is still running; only the activity's own
        // requests meet the stopped server.
        Bundle response = manager.getBuyIntent(RuntimeEnvironment.getApplication(), ZaltatorManager.ZALTATOR_API_VERSION, "sku1", "payload");
        backend.stop();
        PendingIntent buyIntent = response.getParcelable(ZaltatorManager.RESPONSE_BUY_INTENT);
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class,
                sent(buyIntent)).setup().get();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Zaltator service is temporarily unavailable.\nPlease try again later.",
                shadowOf(error).getMessage());
        // Confirming the error closes the activity with RESULT_CANCELED.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
