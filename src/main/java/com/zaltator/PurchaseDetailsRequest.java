/*
 * An immutable body whose fields are serialized by Gson under the snake_case names in their
 * SerializedName annotations, for example barter_id. The constructor stores the values as given,
 * with no checks.
 */
package com.zaltator;

import com.google.gson.annotations.SerializedName;

/**
 * Sends the details of a purchase: the barter chosen and the contact's name. Answered with a
 * ZaltatorResponse.
 */
class PurchaseDetailsRequest
{
    @SerializedName("account_id")
    private final String accountId;
    @SerializedName("package_name")
    private final String packageName;
    @SerializedName("purchase_code")
    private final String purchaseCode;
    @SerializedName("barter_id")
    private final String barterId;
    @SerializedName("contact_name")
    private final String contactName;

    public PurchaseDetailsRequest(String accountId, String packageName, String purchaseCode,
                                  String barterId, String contactName)
    {
        this.accountId = accountId;
        this.packageName = packageName;
        this.purchaseCode = purchaseCode;
        this.barterId = barterId;
        this.contactName = contactName;
    }
}
