package com.telvinix;

import android.app.Activity;
import android.view.View;

/**
 * The activity that hosts the game, as the marketing tools and the store modules see it.
 */
public interface GameActivity {
	public Activity getActivity();

	public PostCallback getCallback();

	/**
	 * @return the game's root view; the tools add their overlays to it
	 */
	public View getView();
}
