/*
 * Stand-in for the Playphone PSGN library, which no registry serves; written from this project's
 * callers (purchase/playphone) only. No Playphone store is on this device: purchases fail.
 */
package com.playphone.psgn;

/**
 * Names of the properties, actions and parameters.
 */
public final class PSGNConst {
	public static final String PROPERTY_SECRET_KEY = "secret_key";
	public static final String PROPERTY_ICON = "icon";
	public static final String PROPERTY_ICON_GRAVITY = "icon_gravity";
	public static final String PROPERTY_TEST_MODE = "test_mode";
	public static final String PROPERTY_VALUE_ICON_SHOW = "show";

	public static final String PSGN_PURCHASE = "purchase";
	public static final String PSGN_RESTORE_PURCHASES = "restore_purchases";
	public static final String PSGN_SHOW_ICON = "show_icon";
	public static final String PSGN_HIDE_ICON = "hide_icon";
	public static final String PSGN_LOGIN = "login";

	public static final String HASH_VALUES_PURCHASE_PSGN_ITEM_ID = "psgn_item_id";
	public static final String PURCHASE_GAME_ITEM_ID = "game_item_id";

	private PSGNConst() {
	}
}
