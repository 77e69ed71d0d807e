/*
 * Stand-in for the native game engine's activity. It shows an empty game view, keeps the display
 * metrics, runs a game thread and records the engine's events in Engine. Its static initializer
 * loads the stand-in's side of the native methods (stubs/engine/jni), named by the system property
 * engine.lib.
 */
package com.telvinix.sf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class MainActivity extends Activity {
	public static DisplayMetrics metrics;

	static {
		// A fresh copy per load: the JVM binds one library file to one class loader only.
		try {
			File lib = File.createTempFile("engine", ".so");
			lib.deleteOnExit();
			Files.copy(Paths.get(System.getProperty("engine.lib", "target/native/libengine.so")), lib.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			System.load(lib.getAbsolutePath());
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * The game's own thread; runs posted work in order.
	 */
	public static class GameThread extends HandlerThread {
		private final Handler mHandler;

		GameThread() {
			super("GameThread");
			start();
			mHandler = new Handler(getLooper());
		}

		public boolean post(Runnable runnable) {
			return mHandler.post(runnable);
		}
	}

	/** Set while the game runs. */
	public GameThread gameThread = null;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private FrameLayout mView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mView = new FrameLayout(this);
		setContentView(mView);
		Init();
	}

	/**
	 * Starts the game.
	 */
	protected void Init() {
		gameThread = new GameThread();
		Engine.record("game started");
	}

	public void stopGame() {
		if (gameThread != null) {
			gameThread.quitSafely();
			gameThread = null;
		}
		Engine.record("game stopped");
		finish();
	}

	public void post(Runnable runnable) {
		mMainHandler.post(runnable);
	}

	public View getView() {
		return mView;
	}

	public void setBackBufferColorDepth(int depth) {
		Engine.record("setBackBufferColorDepth(" + depth + ")");
	}

	/**
	 * @return the folder that holds the game's files, game.xml among them
	 */
	public File getExternalFilesDir() {
		return getExternalFilesDir(null);
	}
}
