package com.zaltator;

import android.util.Pair;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The backend's answer to GetPaidManagedPurchasesRequest: each paid managed purchase's data and its
 * signature.
 */
class PaidManagedPurchasesResponse extends ZaltatorResponse
{
    @SerializedName("purchases")
    private List<PaidPurchase> purchases;

    private static class PaidPurchase
    {
        @SerializedName("purchase_data")
        private String purchaseData;
        @SerializedName("data_signature")
        private String dataSignature;
    }

    /**
     * @return (purchase data, signature) pairs in the backend's order; empty when there are none.
     */
    public final List<Pair<String, String>> getPurchases()
    {
        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        if (this.purchases != null)
        {
            for (PaidPurchase purchase : this.purchases)
            {
                result.add(new Pair<String, String>(purchase.purchaseData, purchase.dataSignature));
            }
        }
        return result;
    }
}
