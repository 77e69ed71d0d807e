/*
 * Parses one purchase-inbox entry from JSON, keeping the raw text for dump; a missing mType or
 * mItemId reads as an empty string, and malformed JSON throws JSONException from the constructor.
 */
package com.telvinix.purchase.samsung;

import org.json.JSONException;
import org.json.JSONObject;

/** One entry of the Samsung IAP purchase inbox. */
public class InBoxVO {
	private final String mJsonString;
	private final String mType;
	private final String mItemId;

	InBoxVO(String jsonString) throws JSONException {
		JSONObject o = new JSONObject(jsonString);
		mJsonString = jsonString;
		mType = o.optString("mType");
		mItemId = o.optString("mItemId");
	}

	public String getType() {
		return mType;
	}

	public String getItemId() {
		return mItemId;
	}

	public String dump() {
		return mJsonString;
	}
}
