/*
 * Holds one store product: id, type, price text, price in micros, currency code, title,
 * description and a managed flag. Instances come from an id and type, from a JSON details string,
 * from a Bundle or from a Parcel. Gson annotations map the fields to JSON names, and writeToParcel
 * and the Parcel constructor must keep the same field order.
 */
package com.zaltator;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

class Product implements Parcelable {
    /**
     * Values expected in the type field.
     */
    public static final String TYPE_INAPP = "inapp";
    public static final String TYPE_SUBS = "subs";

	@Expose @SerializedName("type")
	String type = null;
	@Expose @SerializedName("product_id")
	String productId = null;
	@Expose @SerializedName("price")
	String price = null;
	@Expose @SerializedName("title")
	String title = null;
	@Expose @SerializedName("description")
	String description = null;
	
	@Expose @SerializedName("price_amount_micros")
	long priceAmountMicros = 0;
	@Expose @SerializedName("currency_code")
	String currencyCode = null;
	/**
	 * A boxed Boolean that stays null until setManaged runs. Only the Parcel constructor always
	 * sets it to true or false.
	 */
	@Expose @SerializedName("managed")
	Boolean managed = null;

	public Product(String productId, String type) {
		this.productId = productId;
		this.type = type;
	}

    private Product(
            String productId,
            String type, 
            String price,
            long priceAmountMicros,
            String currencyCode,
            String title,
            String description)
    {
    	this.type = type;
        this.productId = productId;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.currencyCode = currencyCode;
        this.title = title;
        this.description = description;
    }

    /**
     * optString yields an empty string and optLong yields 0 for missing keys, so only malformed
     * JSON throws. The currency is read from "price_currency_code", not the serialized name
     * "currency_code". managed stays null.
     */
    public Product(String skuDetailsAsJson) throws JSONException {
        JSONObject o = new JSONObject(skuDetailsAsJson);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
        priceAmountMicros = o.optLong("price_amount_micros");
        currencyCode = o.optString("price_currency_code");
    }
    
    /**
     * Uses the keys "sku" and "desc". priceAmountMicros stays 0, and currencyCode and managed stay
     * null. A non-String value under a key makes its cast throw.
     */
    private Product(Bundle skuDetails) {
        //response data
        productId = (String) skuDetails.get("sku");
        type = (String) skuDetails.get("type");
        price = (String) skuDetails.get("price");
        title = (String) skuDetails.get("title");
        description = (String) skuDetails.get("desc");
    }

    @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
    	dest.writeString(productId);
    	dest.writeString(type);
    	dest.writeString(price);
    	dest.writeLong(priceAmountMicros);
    	dest.writeString(currencyCode);
    	dest.writeString(title);
    	dest.writeString(description);
		dest.writeByte( (byte) ( managed ? 1 : 0 ) );
	}

	/**
	 * Reads the fields back in write order. Any non-zero byte becomes managed = true.
	 */
	private Product(Parcel in) {
    	productId = in.readString();
    	type = in.readString();
    	price = in.readString();
    	priceAmountMicros = in.readLong();
    	currencyCode = in.readString();
    	title = in.readString();
    	description = in.readString();
		managed = (in.readByte() == 0 ? false : true );
	}

	/**
	 * Parcelable requires this CREATOR to rebuild instances from a Parcel.
	 */
	public static final Creator<Product> CREATOR = new Creator<Product>() {
		public Product createFromParcel( Parcel source ) {
			return new Product( source );
		}

		@Override
		public Product[] newArray(int size) {
			return new Product[size];
		}
	};

	private String getType() {
		return this.type;
	}

	private String getProductId() {
		return productId;
	}

	private Product setPrice(String price) {
		this.price = price;
		return this;
	}

	private String getPrice() {
		return this.price;
	}

	private Product setTitle(String title) {
		this.title = title;
		return this;
	}

	private String getTitle() {
		return this.title;
	}

	private Product setDescription(String description) {
		this.description = description;
		return this;
	}

	private String getDescription() {
		return this.description;
	}

	/**
	 * Returns this so that calls can be chained.
	 */
	public final Product setManaged(boolean managed) {
		this.managed = managed;
		return this;
	}

	private boolean isManaged() {
		return this.managed;
	}

	private long getPriceAmountMicros() {
		return priceAmountMicros;
	}

	private String getCurrencyCode() {
		return currencyCode;
	}
}
