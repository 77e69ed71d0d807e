package com.telvinix;

/**
 * Runs work on the application's main thread or on the game's own thread.
 */
public interface PostCallback {
	public void postToMainThread(Runnable aRunnable);

	public void postToGameThread(Runnable aRunnable);
}
