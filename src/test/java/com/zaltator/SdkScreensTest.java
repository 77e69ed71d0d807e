/*
 * Exercises three SDK screens against the backend that ScreensTestSupport starts: IntroActivity's
 * pager buttons, NewActivity as opened by `showZaltatorScreenIfNeeded`, and
 * SendOnlyIntentService's upload action. Each activity or service is built by hand with
 * Robolectric, since started intents are only recorded.
 */
package com.zaltator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The intro pager, the showcase screen and the selfie upload of SendOnlyIntentService.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkScreensTest extends ScreensTestSupport {
    @Test
    public void introPagesMoveWithNextAndSkipAndCloseWithStart() {
        // The intro opens on page 0, with the Next and Skip row showing and the single Done button
        // hidden.
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        View done = activity.findViewById(R.id.button_intro_doneOnly);
        View buttons = activity.findViewById(R.id.linearLayout_intro_buttons);
        assertEquals(View.GONE, done.getVisibility());
        assertEquals(View.VISIBLE, buttons.getVisibility());

        activity.findViewById(R.id.button_intro_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.viewPager.getCurrentItem());

        activity.findViewById(R.id.button_intro_skip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Skip jumps straight to page index 3, where the button row and the Done button swap
        // visibility.
        assertEquals(3, activity.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals(View.GONE, buttons.getVisibility());

        done.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showcaseShowsOnce() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The first call on a host starts NewActivity; the test builds it from the recorded
        // intent.
        manager.showZaltatorScreenIfNeeded(host);
        Intent show = shadowOf(host).getNextStartedActivity();
        ActivityController<NewActivity> controller = Robolectric.buildActivity(NewActivity.class, show).setup();
        ImageView picture = controller.get().findViewById(R.id.imageView_new_pic);
        // The picture loads asynchronously, so its drawable is null at first.
        waitFor(() -> picture.getDrawable() != null);

        picture.performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();

        // After one showing, the manager starts nothing. A NewActivity opened directly also
        // finishes during setup, so the screen is not shown a second time either way.
        manager.showZaltatorScreenIfNeeded(host);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(Robolectric.buildActivity(NewActivity.class, new Intent(host, NewActivity.class)).setup().get().isFinishing());
    }

    @Test
    public void uploadSendsTheFileBytes() throws Exception {
        byte[] selfie = {1, 2, 3, 4};
        File file = File.createTempFile("selfie", ".jpg");
        Files.write(file.toPath(), selfie);
        // Four known bytes in a temp file, with the backend URL and a purchase id as the upload
        // target.
        Intent upload = new Intent(RuntimeEnvironment.getApplication(), SendOnlyIntentService.class)
                .setAction(SendOnlyIntentService.ACTION_UPLOAD)
                .putExtra(SendOnlyIntentService.EXTRA_FILE_PATH, file.getPath())
                .putExtra(SendOnlyIntentService.EXTRA_UPLOAD_URL, backend.getUrl())
                .putExtra(SendOnlyIntentService.EXTRA_PURCHASE_ID, "P1");

        // The service is driven by hand, because Robolectric does not run started services.
        Robolectric.buildService(SendOnlyIntentService.class, upload).create().startCommand(0, 1);

        waitFor(() -> !backend.selfies.isEmpty());
        assertArrayEquals(selfie, backend.selfies.values().iterator().next());
        // An intent with no action, handled directly, must upload nothing, so the backend still
        // holds the one selfie.
        Robolectric.buildService(SendOnlyIntentService.class).create().get().onHandleIntent(new Intent());
        assertEquals(1, backend.selfies.size());
    }
}
