/*
 * Forwards purchase, ad, login and cloud-save calls through reflection to a class named
 * "<package>.overrided.<SimpleName>" when that class is on the classpath. The constructor gathers
 * that class's declared methods by name into a static map, then gets a delegate by invoking its
 * static getInstance. Each forwarding method goes through callOverrideMethod, which invokes the
 * mapped method on that delegate and swallows any exception. When the class, a method or the
 * delegate is absent, calls do nothing and return null, and the lifecycle callbacks are empty.
 */
package com.telvinix.purchase.wizq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telvinix.purchase.manager.AndroidPurchase;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WizQPurchase extends AndroidPurchase {

	/**
	 * Keyed by method name and holding only names listed in the constructor; if the delegate class
	 * declares overloads of one name, the one seen last in getDeclaredMethods wins.
	 */
	private static Map<String, Method> sMethodsMap;
	private static AndroidPurchase	   sOverridedInstance;
	/**
	 * Declared after the two static fields, which have no initializers, so the values the
	 * constructor stores there are not overwritten during class initialization.
	 */
	public static final WizQPurchase   instance = new WizQPurchase();

	@Override
	protected boolean isOverrideNecessary() {
		return false;
	}
	
	@Override
	protected void init(Map<String, String> params) {
	}
	
	public WizQPurchase() {
		List<String> methodsNames = new ArrayList<String>();
		methodsNames.add("getInstance");
		methodsNames.add("onStop");
		methodsNames.add("onRestart");
		methodsNames.add("setView");
		methodsNames.add("showAd");
		methodsNames.add("hideAd");
		methodsNames.add("login");
		methodsNames.add("loginCallback");
		methodsNames.add("logout");
		methodsNames.add("cloudSave");
		methodsNames.add("cloudLoad");
		methodsNames.add("openInformation");
		methodsNames.add("openEnquiry");
		methodsNames.add("unlock");
		methodsNames.add("purchaseCurrency");
		methodsNames.add("isPurchased");
		methodsNames.add("consume");
		methodsNames.add("resume");
		methodsNames.add("pause");
		methodsNames.add("dispose");
		methodsNames.add("handleActivityResult");

		sMethodsMap = getOverrideMethodsMap(methodsNames);
		
		try {
			// The null target means getInstance must be static. If it is missing, get returns null
			// and the resulting exception is caught, leaving the delegate null so every forwarded
			// call becomes a no-op.
			sOverridedInstance = (AndroidPurchase) sMethodsMap.get("getInstance").invoke(null);
		} catch(Exception e) {
			sOverridedInstance = null;
		}
	}
	
	// Looks up "<package>.overrided.<SimpleName>" and collects its declared methods with the given names
	private Map<String, Method> getOverrideMethodsMap(List<String> methods) {
		Map<String, Method> methodsMap = new HashMap<String, Method>(methods.size());
		StringBuilder overridedClassNameBuilder = new StringBuilder(100);
		// For this class the name is com.telvinix.purchase.wizq.overrided.WizQPurchase. A subclass
		// would look up its own package and simple name.
		overridedClassNameBuilder = overridedClassNameBuilder
			.append(getClass().getPackage().getName()).append(".overrided.")
			.append(getClass().getSimpleName());
		
		try {
			Class<?> overridedClass = Class.forName(overridedClassNameBuilder.toString());
			// Only methods declared on that class itself are found, not inherited ones; a missing
			// class ends in the empty map via the catch below.
			Method[]  methodArray	  = overridedClass.getDeclaredMethods();

			for(Method method : methodArray) {
				if(methods.contains(method.getName())) {
					methodsMap.put(method.getName(), method);
				}
			}			
		} catch(Exception e) {}
		
		return methodsMap;
	}
	
	@Override
	public void unlock(Map<String, String> params) {
		callOverrideMethod("unlock", new Object[] {params});
	}

	@Override
	public void purchaseCurrency(Map<String, String> params) {
		callOverrideMethod("purchaseCurrency", new Object[] {params});
	} 

	@Override
	public boolean isPurchased(String productId) {
		Object result = callOverrideMethod("isPurchased", new Object[] {productId});
		// A null result, whether from a missing delegate or method or a swallowed exception,
		// counts as not purchased.
		return result != null && (Boolean) result;
	}

	@Override
	public void consume(String productId) {
		callOverrideMethod("consume", new Object[] {productId});
	}
	
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * Exceptions thrown inside the delegate arrive wrapped by Method.invoke and are dropped here,
	 * as is the failure from a name absent from the map.
	 */
	private static Object callOverrideMethod(String name, Object[] params) {
		if(sOverridedInstance == null) {
			return null;
		}
		
		try {
			return sMethodsMap.get(name).invoke(sOverridedInstance, params);
		} catch(Exception e) {}

		return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	}
	
	@Override
	public void onStart() {
	}
	
	@Override
	public void onRestart() {
	}
	
	@Override
	public void onResume() {
	}
	
	@Override
	public void onPause() {
	}
	
	@Override
	public void onStop() {
	}
	
	@Override
	public void onDestroy() {
	}
	
	public void setView(View view, int unlockStringId, boolean enabled) {
		// The int and boolean are boxed into the array and unboxed by Method.invoke, so the
		// delegate's setView must declare matching parameter types or the call fails silently.
		callOverrideMethod("setView", new Object[] {view, unlockStringId, enabled});
	}
	/**
	 * Calling any of these static methods first initializes the class, which builds the instance
	 * and so performs the delegate lookup.
	 */
	public static void showAd() {
		callOverrideMethod("showAd", new Object[] { });
	}
	public static void hideAd() {
		callOverrideMethod("hideAd", new Object[] { });
	}
	/**
	 * Handed unchanged to the delegate's loginCallback; nothing in this class calls onFail or
	 * onComplete itself.
	 */
	public static interface WizQCallback {
		public void onFail();
		public void onComplete();
	}
	public static void login() {
		callOverrideMethod("login", new Object[] { });
	}
	public static void loginCallback(WizQCallback callback) {
		callOverrideMethod("loginCallback", new Object[] {callback});
	}
	public static void logout() {
		callOverrideMethod("logout", new Object[] { });
	}
	public static void cloudSave() {
		callOverrideMethod("cloudSave", new Object[] { });
	}
	public static void cloudLoad() {
		callOverrideMethod("cloudLoad", new Object[] { });
	}
	public static void openEnquiry() {
		callOverrideMethod("openEnquiry", new Object[] { });
	}
	public static void openInformation() {
		callOverrideMethod("openInformation", new Object[] { });
	}

}
