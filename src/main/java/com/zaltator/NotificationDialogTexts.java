package com.zaltator;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A class representing the texts (and images) that should be displayed in the notification dialogs
 *
 */
class NotificationDialogTexts implements Parcelable {

    public static final Parcelable.Creator<NotificationDialogTexts> CREATOR = new NotificationDialogTextsCreator();

    /**
     * Keys come from the notification JSON. A missing key leaves its field null, and the matching
     * getter then returns null.
     */
    @SerializedName("header")
    private String header;

    @SerializedName("button")
    private String button;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("logo_image_url")
    private String logoImageUrl;

    @SerializedName("app_image_url")
    private String appImageUrl;

    /**
     * Default constructor to be used when the object is not needed to be initialized
     */
    public NotificationDialogTexts() {
    }

    /**
     * The read order must mirror writeToParcel exactly: header, button, title, description,
     * logoImageUrl, appImageUrl.
     */
    private NotificationDialogTexts(final Parcel in) {
        header = in.readString();
        button = in.readString();
        title = in.readString();
        description = in.readString();
        logoImageUrl = in.readString();
        appImageUrl = in.readString();
    }

    /**
     * Package-visible entry to the private parcel constructor. The byte is ignored and only
     * separates the signature.
     */
    NotificationDialogTexts(final Parcel in, byte unused) {
        this(in);
    }

    /**
     * Copies the fields of src into this object.
     *
     * @param src
     * @return {@code this}.
     */
    private NotificationDialogTexts copyFrom(final NotificationDialogTexts src) {
        // A null source leaves every field unchanged. The string references are copied as they
        // are.
        if (src != null) {
            this.header = src.header;
            this.button = src.button;
            this.title = src.title;
            this.description = src.description;
            this.logoImageUrl = src.logoImageUrl;
            this.appImageUrl = src.appImageUrl;
        }
        return this;
    }

    /**
     * Sets the header of a dialog
     *
     * @param header
     */
    private void setHeader(String header) {
        this.header = header;
    }

    /**
     * Sets the button text of a dialog
     *
     * @param button
     */
    private void setButton(String button) {
        this.button = button;
    }

    /**
     * Sets the title of a dialog
     *
     * @param title
     */
    private void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the description of a dialog
     *
     * @param description
     */
    private void setDescription(String description) {
        this.description = description;
    }

    /**
     * Sets the logo image url that should be displayed in a dialog
     *
     * @param logoImageUrl
     */
    private void setLogoImageUrl(String logoImageUrl) {
        this.logoImageUrl = logoImageUrl;
    }

    /**
     * @return the logo image url that should be displayed in a dialog
     */
    private String getLogoImageUrl() {
        return logoImageUrl;
    }

    /**
     * Sets the app image url that should be displayed in a dialog
     *
     * @param appImageUrl
     */
    private void setAppImageUrl(String appImageUrl) {
        this.appImageUrl = appImageUrl;
    }

    /**
     * @return the header of a dialog
     */
    public final String getHeader() {
        return header;
    }

    /**
     * @return the button text of a dialog
     */
    public final String getButton() {
        return button;
    }

    /**
     * @return the title of a dialog
     */
    public final String getTitle() {
        return title;
    }

    /**
     * @return the description of a dialog
     */
    public final String getDescription() {
        return description;
    }

    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return the app image url that should be displayed in a dialog
     */
    public final String getAppImageUrl() {
        return appImageUrl;
    }

    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        // This order must match the parcel constructor. Adding a field means adding it at the same
        // position in both places.
        dest.writeString(header);
        dest.writeString(button);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(logoImageUrl);
        dest.writeString(appImageUrl);
    }
}
