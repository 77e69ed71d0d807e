package com.telvinix.integration;

import android.app.Application;

import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

/**
 * Creates the marketing tools and loads those that game.xml lists before any activity starts.
 * game.xml is the file the game activity reads (in the external files folder); the copy shipped
 * in the assets is put there when it is missing.
 */
public class IntegrationApplication extends Application {
	private static final String TAG = "TelvinixIntegrationApplication";
	private static final String GAME_XML = "game.xml";

	private TelvinixTools mTools;

	@Override
	public void onCreate() {
		super.onCreate();
		mTools = new TelvinixTools();
		mTools.setApplicationContext(getApplicationContext());
		mTools.initApplication(readSettings());
		mTools.onCreateApplication();
	}

	public TelvinixTools getTools() {
		return mTools;
	}

	/**
	 * @return the root element of game.xml, or null when it cannot be read
	 */
	private Node readSettings() {
		File gameXml = new File(getExternalFilesDir(null), GAME_XML);
		try {
			if (!gameXml.exists()) {
				InputStream in = getAssets().open(GAME_XML);
				OutputStream out = new FileOutputStream(gameXml);
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				out.close();
				in.close();
			}
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setNamespaceAware(true);
			return domFactory.newDocumentBuilder().parse(gameXml).getDocumentElement();
		} catch (Exception e) {
			Log.e(TAG, "game.xml cannot be read", e);
			return null;
		}
	}
}
