/*
 * Builds analytics events. Each one starts from fresh EventParams for the context, fills in only
 * the details that event needs, and is paired with a fixed event name. The installation's distinct
 * id is generated once and then reused from the SDK's shared preferences.
 */
package com.zaltator;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Builds the SDK's analytics events.
 */
final class EventFactory {

    private static final String DISTINCT_ID_KEY = "distinct_id";

    /**
     * @return this installation's analytics id, made once and kept in the SDK's preferences.
     */
    static synchronized String getDistinctId(Context context) {
        SharedPreferences preferences = AnalyticsInitializer.getPreferences(context);
        String distinctId = preferences.getString(DISTINCT_ID_KEY, null);
        if (distinctId == null) {
            distinctId = UUID.randomUUID().toString();
            preferences.edit().putString(DISTINCT_ID_KEY, distinctId).commit();
        }
        return distinctId;
    }

    static AnalyticsEvent createEvent(Context context, String name) {
        return new AnalyticsEvent(name, new EventParams(context));
    }

    static AnalyticsEvent createClickEvent(Context context, ZaltatorManager.ClickType clickType, String itemName,
            boolean offerShownRand) {
        EventParams params = new EventParams(context);
        // The enum constant's declared name is what gets sent, not any display text.
        params.setClickType(clickType.name());
        params.setItemName(itemName);
        params.setOfferShownRand(offerShownRand);
        return new AnalyticsEvent("HostApp_PrePurchase_Click", params);
    }

    static AnalyticsEvent createStoreFailedEvent(Context context, String reason) {
        EventParams params = new EventParams(context);
        params.setReason(reason);
        return new AnalyticsEvent("HostApp_Store_Purchase_Failed", params);
    }

    static AnalyticsEvent createNotificationSyncEvent(Context context, String purchaseId) {
        EventParams params = new EventParams(context);
        params.setPurchaseId(purchaseId);
        return new AnalyticsEvent("HostApp_Notification_Sync", params);
    }
}
