package com.zaltator;

import com.google.gson.annotations.SerializedName;

/**
 * The backend's answer to GetPurchaseStatusRequest: the user's pending notification, or none.
 */
class PurchaseStatusResponse extends ZaltatorResponse
{
    @SerializedName("notification")
    private Notification notification;

    public final Notification getNotification()
    {
        return this.notification;
    }
}
