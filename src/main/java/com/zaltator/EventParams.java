/*
 * Gathers the JSON properties of one analytics event on top of the inherited common ones. The
 * constructor fills in the token and the timestamp, and EventFactory sets the optional details.
 * Every field carries Expose, so a Gson that requires the annotation still writes them. Details
 * that are never set stay null, and Gson leaves nulls out by default.
 */
package com.zaltator;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The properties of an analytics event: the common ones, the project token and the event's time,
 * plus whichever details the event sets.
 */
class EventParams extends MixpanelProperties {

    @Expose
    @SerializedName("token")
    private String token;

    /**
     * Set once, at construction, so an event keeps the moment it was built rather than the moment
     * it is sent.
     */
    @Expose
    @SerializedName("time")
    private long time;

    @Expose
    @SerializedName("store_name")
    private String storeName;

    @Expose
    @SerializedName("sku")
    private String sku;

    @Expose
    @SerializedName("click_type")
    private String clickType;

    @Expose
    @SerializedName("item_name")
    private String itemName;

    /**
     * A Boolean object rather than a boolean, so it stays null and can be left out for events that
     * never set it; the setter boxes its argument.
     */
    @Expose
    @SerializedName("offer_shown_rand")
    private Boolean offerShownRand;

    @Expose
    @SerializedName("reason")
    private String reason;

    @Expose
    @SerializedName("purchase_id")
    private String purchaseId;

    public EventParams(Context context) {
        super(context);
        // Null when the manifest has no meta-data entry under this key.
        this.token = AppUtils.getMetaDataString(context, MixpanelQuery.ANALYTICS_TOKEN_KEY);
        // Seconds, as the analytics endpoint expects.
        this.time = AnalyticsInitializer.currentTimeMillis() / 1000;
    }

    public final void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public final void setSku(String sku) {
        this.sku = sku;
    }

    final void setClickType(String clickType) {
        this.clickType = clickType;
    }

    final void setItemName(String itemName) {
        this.itemName = itemName;
    }

    final void setOfferShownRand(boolean offerShownRand) {
        this.offerShownRand = offerShownRand;
    }

    final void setReason(String reason) {
        this.reason = reason;
    }

    final void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }
}
