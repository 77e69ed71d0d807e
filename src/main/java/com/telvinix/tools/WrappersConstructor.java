/*
 * Maps configuration node names to wrapper classes so TelvinixTools can turn XML child nodes into
 * wrapper objects. initApplication calls build to create and register each wrapper, and init later
 * calls getClassForName to find the already loaded wrapper for the same node.
 */
package com.telvinix.tools;

import com.telvinix.TelvinixException;
import com.telvinix.alawarmarketing.WelberexMarketingWrapper;
import com.telvinix.appsflyer.AppsFlyerWrapper;
import com.telvinix.flurry.FlurryAgentWrapper;
import com.telvinix.newsletter.NewsletterWrapper;
import com.telvinix.playservices.PlayServicesWrapper;
import com.telvinix.promo.CrossPromoWrapper;
import com.telvinix.pushwoosh.PushWooshWrapper;
import com.telvinix.ratemyapp.RateMyApp;
import com.telvinix.support.SupportWrapper;
import com.telvinix.tellafriend.TellAFriendWrapper;

import java.util.HashMap;
import java.util.Map;

class WrappersConstructor {

	/**
	 * Keys are node names; a name with no entry, such as a DOM text node's "#text", makes build
	 * and getClassForName return null, so that node is skipped.
	 */
	private static Map<String, Class<? extends TelvinixWrapper>> wrappersMap;
	
	static {
		wrappersMap = new HashMap<String, Class<? extends TelvinixWrapper>>();
		
		wrappersMap.put("apps_flyer", AppsFlyerWrapper.class);
		wrappersMap.put("cross_promo", CrossPromoWrapper.class);
		wrappersMap.put("flurry", FlurryAgentWrapper.class);
		wrappersMap.put("newsletter", NewsletterWrapper.class);
		wrappersMap.put("playservices", PlayServicesWrapper.class);
		wrappersMap.put("push_woosh", PushWooshWrapper.class);
		wrappersMap.put("rate_my_app", RateMyApp.class);
		wrappersMap.put("support", SupportWrapper.class);
		wrappersMap.put("tell_a_friend", TellAFriendWrapper.class);
		wrappersMap.put("welberex_marketing", WelberexMarketingWrapper.class);
	}
	
	/**
	 * Returns null for unregistered names. Wrappers are created reflectively through a no-argument
	 * constructor, and any instantiation failure becomes a TelvinixException.
	 */
	static TelvinixWrapper build(String name, TelvinixTools tools) throws TelvinixException {
		Class<? extends TelvinixWrapper> wrapperClass = wrappersMap.get(name);
		if (wrapperClass == null) {			
			return null;
		}
		
		TelvinixWrapper result;
		try {
			result = wrapperClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			throw new TelvinixException();
		}
		// The owner is attached here, before TelvinixTools sets the application context and calls
		// load and initApplication on the new wrapper.
		result.setTelvinixTools(tools);
		return result;
	}
	
	/**
	 * Returns the key used in TelvinixTools' wrapper map, or null for an unregistered name.
	 */
	static Class<? extends TelvinixWrapper> getClassForName(String name) {
		return wrappersMap.get(name);
	}
}
