package com.zaltator;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for the user's paid managed purchases. Answered with a PaidManagedPurchasesResponse.
 */
class GetPaidManagedPurchasesRequest
{
    @SerializedName("account_id")
    private final String accountId;
    @SerializedName("package_name")
    private final String packageName;

    public GetPaidManagedPurchasesRequest(String accountId, String packageName)
    {
        this.accountId = accountId;
        this.packageName = packageName;
    }
}
