/*
 * Tests how a payment method is chosen: start() asks the inherited manager for a generic buy
 * intent with sku1, a payload and request code 77, checks that the response is OK and builds
 * MethodsActivity from the intent that sent() produces for the returned PendingIntent. Each test
 * then picks an item in the two-choice dialog, cancels it or gets no dialog at all, and reads the
 * activity's result code and result intent.
 */
package com.zaltator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Payment method choice: getGenericBuyIntent leads to MethodsActivity's two-choice dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MethodsActivityTest extends ScreensTestSupport {
    private MethodsActivity start(String type) throws Exception {
        // type is "inapp" or "subs"; the same sku, payload and request code are checked again in
        // the result extras.
        Bundle response = manager.getGenericBuyIntent(ZaltatorManager.ZALTATOR_API_VERSION, "sku1", type, "payload", 77);
        assertEquals(ZaltatorManager.BILLING_RESPONSE_RESULT_OK, response.getInt(ZaltatorManager.RESPONSE_CODE));
        PendingIntent buyIntent = response.getParcelable(ZaltatorManager.RESPONSE_BUY_INTENT);
        return Robolectric.buildActivity(MethodsActivity.class, sent(buyIntent)).setup().get();
    }

    @Test
    public void googlePlayChosenInTheDialogIsReturnedWithTheExtras() throws Exception {
        MethodsActivity activity = start("inapp");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Google Play is item 1; item 0 returns CHOSEN_METHOD_ZALTATOR.
        assertEquals("Google Play", dialog.getListView().getAdapter().getItem(1));

        shadowOf(dialog).clickOnItem(1);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(ZaltatorManager.CHOSEN_METHOD_GOOGLE, result.getIntExtra(ZaltatorManager.ZALTATOR_BUY_INTENT_KEY_CHOSEN_METHOD, 0));
        assertEquals("sku1", result.getStringExtra(ZaltatorManager.ZALTATOR_BUY_INTENT_KEY_SKU));
        assertEquals("payload", result.getStringExtra(ZaltatorManager.ZALTATOR_BUY_INTENT_KEY_DEVELOPER_PAYLOAD));
        // The original request code 77 comes back unchanged, together with sku and payload.
        assertEquals(77, result.getIntExtra(ZaltatorManager.ZALTATOR_BUY_INTENT_KEY_ORIGINAL_REQUEST_CODE, 0));
    }

    @Test
    public void askingSomeoneReturnsZaltatorAndCancelReturnsCancel() throws Exception {
        MethodsActivity asking = start("inapp");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(ZaltatorManager.CHOSEN_METHOD_ZALTATOR, shadowOf(asking).getResultIntent()
                .getIntExtra(ZaltatorManager.ZALTATOR_BUY_INTENT_KEY_CHOSEN_METHOD, 0));

        MethodsActivity cancelling = start("inapp");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // The cancel is handled through the main looper, so it runs before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelling.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelling).getResultCode());
    }

    @Test
    public void withoutTheSdkGooglePlayComesAtOnce() throws Exception {
        // Clears earlier dialogs, so the null check below means none was shown during this test.
        ShadowAlertDialog.reset();
        // A first screen built from a bare intent without buy extras; after it the test expects a
        // "subs" request to skip the dialog and return Google Play at once.
        Robolectric.buildActivity(MethodsActivity.class, new Intent(RuntimeEnvironment.getApplication(), MethodsActivity.class)).setup();
        MethodsActivity activity = start("subs");

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ZaltatorManager.CHOSEN_METHOD_GOOGLE, shadowOf(activity).getResultIntent()
                .getIntExtra(ZaltatorManager.ZALTATOR_BUY_INTENT_KEY_CHOSEN_METHOD, 0));
    }
}
