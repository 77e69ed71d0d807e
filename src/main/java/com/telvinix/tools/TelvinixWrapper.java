package com.telvinix.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvinix.GameActivity;
import com.telvinix.TelvinixException;
import com.telvinix.message.PurchaseMessage;

import org.w3c.dom.Node;

/**
 * Base of the marketing tool wrappers that game.xml lists. TelvinixTools builds each listed one,
 * loads it with the application context, prepares and initializes it with the game activity and
 * forwards the lifecycle to it. Every step does nothing here; a wrapper overrides what it uses.
 */
public abstract class TelvinixWrapper {
	/**
	 * Tells TelvinixTools that a wrapper is ready to be initialized.
	 */
	public interface OnPreparedCallback {
		public void onPrepared();
	}

	protected TelvinixTools mTelvinixTools;
	protected Context mApplicationContext;
	protected GameActivity mGameActivity;

	public void setTelvinixTools(TelvinixTools tools) {
		mTelvinixTools = tools;
	}

	public void setApplicationContext(Context applicationContext) {
		mApplicationContext = applicationContext;
	}

	public void setGameActivity(GameActivity activity) {
		mGameActivity = activity;
	}

	/**
	 * Loads the tool's library; called from Application.onCreate().
	 */
	public void load() throws TelvinixException {
	}

	/**
	 * Application level set-up from the wrapper's game.xml node.
	 */
	public void initApplication(Node node) throws TelvinixException {
	}

	/**
	 * Prepares the wrapper and reports it; one with nothing to prepare reports prepared at once.
	 */
	public void prepare(OnPreparedCallback callback) {
		callback.onPrepared();
	}

	/**
	 * Activity level set-up from the wrapper's game.xml node, once it is prepared.
	 */
	public void init(Node node) throws TelvinixException {
	}

	public void onCreateApplication() {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onPause() {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onRestart() {
	}

	public void onGameStarted() {
	}

	public void onNewIntent(Intent intent) {
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * @return true when the wrapper has handled Back
	 */
	public boolean onBackPressed() {
		return false;
	}

	public void processMessage(PurchaseMessage message) {
	}
}
