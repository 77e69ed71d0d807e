package com.zaltator;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for the user's pending purchase notification. Answered with a PurchaseStatusResponse.
 */
class GetPurchaseStatusRequest
{
    @SerializedName("account_id")
    private final String accountId;
    @SerializedName("package_name")
    private final String packageName;

    public GetPurchaseStatusRequest(String accountId, String packageName)
    {
        this.accountId = accountId;
        this.packageName = packageName;
    }
}
