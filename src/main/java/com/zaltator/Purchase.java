/*
 * Holds one in-app purchase: order id, package, product id, purchase time, developer payload and
 * token. Gson annotations name the fields for JSON, and writeToParcel and the Parcel constructor
 * carry all six fields in the same order.
 */
package com.zaltator;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Represents an in-app billing purchase.
 */
class Purchase implements Parcelable {
    @Expose @SerializedName("orderId")
    private String orderId;
    @Expose @SerializedName("packageName")
    private String packageName;
    
    @Expose @SerializedName("productId")
    private String productId;
    @Expose @SerializedName("purchaseTime")
    private long purchaseTime;
    
    @Expose @SerializedName("developerPayload")
    private String developerPayload;
    @Expose @SerializedName("purchaseToken")
    private String purchaseToken;

    /**
     *
     * @param packageName package name of the purchased application.
     * @param productId product id which was purchased
     * @param developerPayload developer payload
     */
    public Purchase(String packageName, String productId, String developerPayload) {
        // A purchase built from this constructor has no order id until setOrderId, time 0 and no
        // token.
        orderId = null;
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseTime = 0;
        this.developerPayload = developerPayload;
        purchaseToken = null;
    }

    @SuppressWarnings("unused")
	private String getPackageName() {
        return packageName;
    }

    @SuppressWarnings("unused")
	private String getProductId() {
        return productId;
    }

    @SuppressWarnings("unused")
	private long getPurchaseTime() {
        return purchaseTime;
    }

    @SuppressWarnings("unused")
	private String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public final Purchase setOrderId(String orderId) {
		this.orderId = orderId;
		return this;
	}
    
    public final String getOrderId() {
		return this.orderId;
	}
    
    public final String getDeveloperPayload() {
        return developerPayload;
    }



	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		dest.writeString(orderId);
		dest.writeString(packageName);
		dest.writeString(productId);
		dest.writeLong(purchaseTime);
		dest.writeString(developerPayload);
		dest.writeString(purchaseToken);
	}

	private Purchase(Parcel in) {
		orderId = in.readString();
		packageName = in.readString();
		productId = in.readString();
		purchaseTime = in.readLong();
		developerPayload = in.readString();
		purchaseToken = in.readString();
	}

	/**
	 * Parcelable requires this CREATOR to rebuild a Purchase through the private Parcel
	 * constructor.
	 */
	public static final Creator<Purchase> CREATOR = new Creator<Purchase>() {
		public Purchase createFromParcel( Parcel source ) {
			return new Purchase( source );
		}

		@Override
		public Purchase[] newArray(int size) {
			return new Purchase[size];
		}
	};
}
