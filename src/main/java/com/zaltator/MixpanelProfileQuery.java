/*
 * Builds a profile-update request URL. The constructor fills in the token and the device's
 * distinct id. setOperation chooses which one of the set, set-once or append groups carries the
 * given properties. buildUrl serializes the exposed fields to JSON, Base64-encodes the JSON and
 * adds it as the data parameter after the base URL and the engage path. setOperation has to be
 * called before buildUrl for the request to carry any properties.
 */
package com.zaltator;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;

/**
 * Representation of an edit query to Mixpanel's Engage API.
 */
class MixpanelProfileQuery extends MixpanelQuery {

    public static final String ENGAGE_PATH = "engage";

    /**
     * After setOperation exactly one of these three property fields is non-null, and Gson leaves
     * null fields out by default, so only the chosen operation key appears in the JSON.
     */
    @Expose
    @SerializedName("$set")
    private MixpanelProperties setProperties;

    @Expose
    @SerializedName("$set_once")
    private MixpanelProperties setOnceProperties;

    @Expose
    @SerializedName("$append")
    private MixpanelProperties appendProperties;

    @Expose
    @SerializedName("$token")
    private String token;

    @Expose
    @SerializedName("$distinct_id")
    private String distinctId;

    /**
     * Create a new edit query for the device's distinct id.
     * 
     * @param context
     *            the context used to get the distinct id.
     */
    public MixpanelProfileQuery(Context context) {
        this.token = getToken();
        this.distinctId = EventFactory.getDistinctId(context);
    }

    public final MixpanelProfileQuery setOperation(OperationType operationType, MixpanelProperties properties) {
        // The properties object is stamped with this query's distinct id, so the caller's own
        // object is changed as well as stored.
        properties.setDistinctId(distinctId);
        // Set the appropriate properties according to the update method the query represents.
        if (operationType == OperationType.SET) {
            this.setProperties = properties;
            this.setOnceProperties = null;
            this.appendProperties = null;
        } else if (operationType == OperationType.SET_ONCE) {
            this.setOnceProperties = properties;
            this.setProperties = null;
            this.appendProperties = null;
        } else if (operationType == OperationType.APPEND) {
            this.appendProperties = properties;
            this.setProperties = null;
            this.setOnceProperties = null;
        } else {
            // This branch is reached only when operationType is null, since the enum has just
            // these three values.
            throw new IllegalArgumentException("OperationType is invalid");
        }
        return this;
    }

    @Override
    public final String buildUrl() {
        MyLog.debug("MixpanelProfile: before generating json");
        GsonBuilder gsonBuilder = new GsonBuilder();
        // exclude any field without the @Expose annotation.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();
        String urlJson = gson.toJson(this, MixpanelProfileQuery.class);
        MyLog.debug("MixpanelProfile: url json: " + urlJson + ". Thread id: " + android.os.Process.myTid());
        try {
            byte[] jsonByteArray = urlJson.getBytes("UTF-8");
            // NO_WRAP keeps the encoded text on one line, so no line breaks end up inside the URL.
            String encodedJson = Base64.encodeToString(jsonByteArray, Base64.NO_WRAP);
            // The result is the superclass base URL, then "/engage/?data=", then the encoded JSON.
            return String.format("%s/%s/?data=%s", super.buildUrl(), ENGAGE_PATH, encodedJson);
        } catch (UnsupportedEncodingException exception) {
            MyLog.error("MixpanelEvent: error while building url for event: " + Log.getStackTraceString(exception));
            // If UTF-8 encoding is unavailable, the caller gets null instead of a URL.
            return null;
        }

    }

    public enum OperationType {
        SET(0), SET_ONCE(1), APPEND(2);

        private int value;

        private OperationType(int value) {
            this.value = value;
        }
    }
}
