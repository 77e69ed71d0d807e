package com.telvinix;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Plain waiting screen: a spinner shown while a purchase or a licence check is under way.
 */
public class WaitActivity extends Activity {
	private static WaitActivity sShown = null;

	/**
	 * Finishes the waiting screen that is shown, if any.
	 */
	public static void close() {
		WaitActivity shown = sShown;
		if (shown != null) {
			shown.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		layout.addView(new ProgressBar(this, null, android.R.attr.progressBarStyleLarge),
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(layout);
		sShown = this;
	}

	@Override
	protected void onDestroy() {
		if (sShown == this) {
			sShown = null;
		}
		super.onDestroy();
	}
}
