package com.telvinix;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;

import com.telvinix.integrationactivity.IntegrationActivity;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Utils {

	/**
	 * @return the string resource of the application with that name, or null when there is none
	 */
	public static String getStringResource(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? null : context.getString(id);
	}

	/**
	 * @return the id of the application's drawable with that name, or 0 when there is none
	 */
	public static int getDrawable(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/**
	 * The parameters of a game.xml section are its attributes, e.g.
	 * {@code <billing name="Playphone" playphone_key="..."/>} gives name and playphone_key.
	 */
	public static Map<String, String> parametersFromXmlNode(Node node) {
		Map<String, String> parameters = new HashMap<String, String>();
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); ++i) {
				Node attribute = attributes.item(i);
				parameters.put(attribute.getNodeName(), attribute.getNodeValue());
			}
		}
		return parameters;
	}

	/**
	 * A device takes the HD ("Tablet") resources when its screen is large and it meets the
	 * settings@min_dpi and settings@min_ram (MB) of game.xml; -1 means no limit.
	 */
	public static boolean isHdDevice(IntegrationActivity activity) {
		int screenSize = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return false;
		}
		if (activity.getResources().getDisplayMetrics().densityDpi < activity.getMinDpi()) {
			return false;
		}
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
		return memoryInfo.totalMem / (1024 * 1024) >= activity.getMinRam();
	}
}
