package com.zaltator;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A class representing a zaltator notification JSON object
 */
class Notification implements INotification {

    public static final Parcelable.Creator<Notification> CREATOR = new NotificationCreator();

    public enum NotificationType {
        CLOSED("closed"),
        RESPONDED("responded"),
        TIMEOUT("timeout");

        String value;

        private NotificationType(String value) {
            this.value = value;
        }
    };

    @SerializedName("purchase_id")
    private String purchaseId;

    @SerializedName("product_id")
    private String productId;

    @SerializedName("status")
    private NotificationType status;

    @SerializedName("status_dialog_metadata")
    private NotificationDialogTexts dialogTexts;

    @SerializedName("purchase_data")
    private String purchaseData;

    @SerializedName("data_signature")
    private String dataSignature;

    /**
     * The read order must mirror writeToParcel exactly: purchaseId, productId, status,
     * dialogTexts, purchaseData, dataSignature.
     */
    Notification(Parcel in) {
        purchaseId = in.readString();
        productId = in.readString();
        // The enum is Serializable, so it travels through writeSerializable/readSerializable.
        status = (NotificationType) in.readSerializable();
        dialogTexts = in.readParcelable(NotificationDialogTexts.class.getClassLoader());
        purchaseData = in.readString();
        dataSignature = in.readString();
    }

    /**
     * Constructor to be used when converting a JSON notification to an object
     *
     * @param purchaseId
     * @param status
     * @param productId
     * @param dialogTexts
     */
    private Notification(
            String purchaseId,
            NotificationType status,
            String productId,
            NotificationDialogTexts dialogTexts) {
        this.purchaseId = purchaseId;
        this.status = status;
        this.productId = productId;
        this.dialogTexts = dialogTexts;
    }

    /**
     * Sets the purchase data of the notification.
     *
     * @param purchaseData
     * @param dataSignature
     * @return {@code this}.
     */
    private Notification setPurchaseInfo(String purchaseData, String dataSignature) {
        this.purchaseData = purchaseData;
        this.dataSignature = dataSignature;
        return this;
    }

    /**
     * @return the status of the notification
     */
    private NotificationType getStatus() {
        return status;
    }

    /**
     * @return the product id of the notification
     */
    private String getProductId() {
        return productId;
    }

    /**
     * @return the purchase id of the notification
     */
    public final String getPurchaseId() {
        return purchaseId;
    }

    /**
     * @return whether the notification status is closed
     */
    public final boolean isClosed() {
        // Status must be set. A null status throws here.
        return status.equals(NotificationType.CLOSED);
    }

    /**
     * @return the purchase data if the notification has one, otherwise null
     */
    public final String getPurchaseData() {
        return purchaseData;
    }

    /**
     * @return the data signature if the notification has one, otherwise null
     */
    public final String getDataSignature() {
        return dataSignature;
    }

    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        dest.writeString(purchaseId);
        dest.writeString(productId);
        dest.writeSerializable(status);
        // Flags are 0. This must stay fourth to match readParcelable in the parcel constructor.
        dest.writeParcelable(dialogTexts, 0);
        dest.writeString(purchaseData);
        dest.writeString(dataSignature);
    }

    /*
     * (non-Javadoc)
     * @see com.zaltator.INotification#show(android.content.Context, android.content.DialogInterface.OnDismissListener)
     */
    @Override
    public void show(Context context, DialogInterface.OnDismissListener listener) {
        MyLog.info("Notification: show() was called.");

        // A null or unmatched status leaves the dialog null. Nothing is shown and the dismiss
        // listener is never called.
        NotificationDialog dialog = null;
        if (status == NotificationType.CLOSED) {
            dialog = new ClosedNotificationDialog(context);
        } else if (status == NotificationType.RESPONDED) {
            dialog = new RespondedNotificationDialog(context);
        } else if (status == NotificationType.TIMEOUT) {
            dialog = new TimeoutNotificationDialog(context);
        }

        if (dialog != null) {
            dialog.setOnDismissListener(listener);
            // Texts are applied before show(), so the dialog opens with them already in place.
            dialog.setTexts(dialogTexts);
            dialog.show();

        }
    }
}
