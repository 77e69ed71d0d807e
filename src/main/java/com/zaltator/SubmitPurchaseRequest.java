package com.zaltator;

import com.google.gson.annotations.SerializedName;

/**
 * Sends the purchase to the chosen contact: the barter offered, how the contact is reached and
 * their name. Answered with a ZaltatorResponse.
 */
class SubmitPurchaseRequest
{
    @SerializedName("account_id")
    private final String accountId;
    @SerializedName("package_name")
    private final String packageName;
    @SerializedName("purchase_code")
    private final String purchaseCode;
    @SerializedName("barter_id")
    private final String barterId;
    @SerializedName("contact_method")
    private final String contactMethod;
    @SerializedName("contact_name")
    private final String contactName;

    public SubmitPurchaseRequest(String accountId, String packageName, String purchaseCode,
                                 String barterId, String contactMethod, String contactName)
    {
        this.accountId = accountId;
        this.packageName = packageName;
        this.purchaseCode = purchaseCode;
        this.barterId = barterId;
        this.contactMethod = contactMethod;
        this.contactName = contactName;
    }
}
