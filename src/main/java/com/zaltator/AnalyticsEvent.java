package com.zaltator;

import android.util.Base64;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.Charset;

/**
 * An analytics event: its name and properties, sent to the endpoint's track path.
 */
class AnalyticsEvent extends MixpanelQuery {

    /**
     * Path segment placed between the base URL and the query string.
     */
    public static final String TRACK_PATH = "track";

    @Expose
    @SerializedName("event")
    private String event;

    @Expose
    @SerializedName("properties")
    private EventParams properties;

    public AnalyticsEvent(String event, EventParams properties) {
        this.event = event;
        this.properties = properties;
    }

    /**
     * Result has the form "<base>/track/?data=<base64 of the JSON>".
     */
    @Override
    public final String buildUrl() {
        String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
        String encodedJson = Base64.encodeToString(json.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
        return String.format("%s/%s/?data=%s", super.buildUrl(), TRACK_PATH, encodedJson);
    }
}
