/*
 * Base of offer-wall backends. OffersManager picks one by its game.xml name, forwards the
 * activity's lifecycle, activity results and catalog requests to it, and receives installed offers
 * back through offerInstalled.
 */
package com.telvinix.offers.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

public abstract class AndroidOffers {
	
	/**
	 * Static, so one value serves every backend; OffersManager.init sets it just before it calls
	 * the chosen backend's init.
	 */
	protected static Activity sActivity;
	
	
	protected abstract void init(Map<String, String> params);
	
	public abstract boolean isAvailable(Map<String, String> params);
	
	public abstract void openCatalog(Map<String, String> params);
	
	public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);
	
	
	public abstract void onCreate(Bundle savedInstanceState);
	public abstract void onResume();
	public abstract void onPause();
	public abstract void onStart();
	public abstract void onStop();
	public abstract void onDestroy();
	public abstract void onRestart();
	
	
	protected String findParameter(Map<String, String> params, String name) {
		return params.get(name);
	}
	
	protected void offerInstalled(String offerId, double amount) {
		OffersManager.offerInstalled(offerId, amount);
	}
}
