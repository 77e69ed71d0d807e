/*
 * Shows a full-screen image, picked by a resource id extra, when launched with the show action,
 * and finishes at once for any other action. The image is decoded on a background task,
 * downsampled for the display size, and placed into the image view through a weak reference. A
 * boolean in the shared preferences from AnalyticsInitializer starts out true and is set to false
 * when the activity finishes. isNeeded reads that boolean back.
 */
package com.zaltator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class NewActivity extends Activity {
    public static final String ACTION_SHOW = "com.zaltator.intent.ACTION.SHOW";
    public static final String EXTRA_RESID = "resid";
    /**
     * Preference key for whether the showcase still needs showing; a missing key reads as true.
     */
    private static final String IS_NEEDED_KEY = "is_needed";
    private ImageView imageView = null;
    private boolean restarted = false;

    private void clearNeedFlag() {
    	SharedPreferences prefs = AnalyticsInitializer.getPreferences(this);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean(IS_NEEDED_KEY, false);
    	editor.commit();
    }

    public static boolean isNeeded(Context context) {
    	SharedPreferences prefs = AnalyticsInitializer.getPreferences(context);
    	return prefs.getBoolean(IS_NEEDED_KEY, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        AnalyticsInitializer.initialize(this);
		setContentView(R.layout.new_screen);
		imageView = (ImageView) findViewById(R.id.imageView_new_pic);

		String action = intent.getAction();

		if (ACTION_SHOW.equals(action)) {
			// The view event is sent only on a fresh start, not when the activity is recreated
			// from saved state.
			if (savedInstanceState == null) {
				EventParams params = new EventParams(this);
				Communicator communicator = Communicator.getInstance();
				AnalyticsEvent viewEvent = new AnalyticsEvent("HostApp_ScreenView_ShowCase", params);
	            communicator.sendAnalyticsQuery(viewEvent);
			}
	    	int resId = getIntent().getIntExtra(EXTRA_RESID, 1);

			int width = 0;
			int height = 0;
			Display display = this.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			// Display.getSize exists from API 13 (HONEYCOMB_MR2); older devices use the deprecated
			// getWidth and getHeight instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				display.getSize(size);
				width = size.x;
				height = size.y;
			}
			else {
				width = display.getWidth();
				height = display.getHeight();
			}

			BitmapLoadTask loadTask = new BitmapLoadTask(imageView);
			// The array order of resId, width and height has to match the order in which
			// decodeSampled reads its params.
			loadTask.execute(new Integer[]{resId, width, height});
			imageView.setOnClickListener(new NewScreenClickListener(this));
		}
		else {
			finish();
		}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a real finish clears the need flag, so isNeeded returns false from then on.
        if (isFinishing()) {
	        SharedPreferences prefs = AnalyticsInitializer.getPreferences(this);
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putBoolean(IS_NEEDED_KEY, false);
	        editor.commit();
        }
        else if (restarted == false) {
        	// destroyed without finishing and without a restart: finish the activity.
        	finish();
        }
    }

    /*
     * Marks the activity as restarted, so onDestroy() doesn't finish it.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        // Once the activity has gone through a stop and restart, a later destroy without finishing
        // no longer calls finish().
        restarted = true;
    }

    /**
     * An asynchronous task that loads a bitmap from a resource ID with the
     * correct size.
     */
    private final class BitmapLoadTask extends AsyncTask {
        private final WeakReference<ImageView> imageViewRef;

        public BitmapLoadTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage
            // collected.
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        /**
         * Decodes in two passes. The first pass only reads the bitmap's dimensions into options,
         * without allocating pixels. inSampleSize is then computed from those dimensions and the
         * requested size. The second pass decodes with that downsampling.
         */
        private Bitmap decodeSampled(Integer... params) {
        	int resId = params[0];
        	int reqWidth = params[1];
        	int reqHeight = params[2];
    		// Get the dimensions of bitmap
            Resources resources = getResources();
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, resId, options);

    		// Determine how much to scale down the image
    		options.inSampleSize = AnalyticsInitializer.calculateInSampleSize(options, reqWidth, reqHeight);

    		// Decode bitmap with inSampleSize set
    		options.inJustDecodeBounds = false;
    		Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
    		return bitmap;
        }

        private void applyBitmap(Bitmap bitmap) {
        	// Set bitmap if the view is still available, the task isn't cancelled, and the bitmap isn't empty.
            if (!isCancelled() && imageViewRef != null && bitmap != null) {
                ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread; the raw AsyncTask passes an Object array, which is cast
            // back to the Integer array built in onCreate.
            return decodeSampled((Integer [])params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread, where the image view may be touched.
            applyBitmap((Bitmap)result);
        }
    }
}
