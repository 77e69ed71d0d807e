/*
 * Holds the fields of a request that opens a purchase. Gson writes each field under the snake_case
 * name in its SerializedName annotation, and the object cannot be changed after it is built.
 */
package com.zaltator;

import com.google.gson.annotations.SerializedName;

/**
 * Opens a purchase of an item for the user. Answered with a CreatePurchaseResponse.
 */
class CreatePurchaseRequest
{
    @SerializedName("account_id")
    private final String accountId;
    @SerializedName("package_name")
    private final String packageName;
    @SerializedName("item_id")
    private final String itemId;
    @SerializedName("sku")
    private final String sku;
    @SerializedName("product_id")
    private final String productId;
    @SerializedName("developer_payload")
    private final String developerPayload;

    /**
     * Arguments are stored as given, null included; by default Gson leaves null fields out of its
     * output.
     */
    public CreatePurchaseRequest(String accountId, String packageName, String itemId, String sku,
                                 String productId, String developerPayload)
    {
        this.accountId = accountId;
        this.packageName = packageName;
        this.itemId = itemId;
        this.sku = sku;
        this.productId = productId;
        this.developerPayload = developerPayload;
    }
}
