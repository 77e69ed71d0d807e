/*
 * Holds the texts and URLs for a selfie dialog, filled by Gson from JSON keys such as header,
 * button_capture and upload_url, and carried between Android components as a Parcelable. The
 * parcel constructor reads the six strings in the same order writeToParcel writes them, so a field
 * added to one must be added to the other at the same position. From outside the class only the
 * header, send-button text and upload URL can be read.
 */
package com.zaltator;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

class SelfieDialogMetadata implements Parcelable {
	
	@SerializedName("header")
	private String header;
	@SerializedName("button_capture")
	private String captureButtonText;
	@SerializedName("button_send")
	private String sendButtonText;
	@SerializedName("title")
	private String title;
	@SerializedName("last_selfie_url")
	private String lastSelfieUrl;
	@SerializedName("upload_url")
	private String uploadUrl;
	
	
	public SelfieDialogMetadata() {
		
	}

    /**
     * Rebuilds an instance through the private parcel constructor, as the Android Parcelable
     * contract requires.
     */
    public static final Parcelable.Creator<SelfieDialogMetadata> CREATOR = new Parcelable.Creator<SelfieDialogMetadata>() {
        public SelfieDialogMetadata createFromParcel(Parcel source) {
            return new SelfieDialogMetadata(source);
        }

        public SelfieDialogMetadata[] newArray(int size) {
            return new SelfieDialogMetadata[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Copies all six fields from the given instance and returns this for chaining; a null argument
	 * leaves every field unchanged.
	 */
	private SelfieDialogMetadata copyFrom(SelfieDialogMetadata anotherMetadata) {
		if (anotherMetadata != null) {
			header = anotherMetadata.header;
			captureButtonText = anotherMetadata.captureButtonText;
			sendButtonText = anotherMetadata.sendButtonText;
			title = anotherMetadata.title;
			lastSelfieUrl = anotherMetadata.lastSelfieUrl;
			uploadUrl = anotherMetadata.uploadUrl;
		}
		return this;
	}

	/**
	 * Any of these strings may be null; Parcel.writeString records null and readString gives it
	 * back, so JSON keys that were absent stay null after the round trip.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(header);
		dest.writeString(captureButtonText);
		dest.writeString(sendButtonText);
		dest.writeString(title);
		dest.writeString(lastSelfieUrl);
		dest.writeString(uploadUrl);
	}
	
	private SelfieDialogMetadata(Parcel in) {
		header = in.readString();
		captureButtonText = in.readString();
		sendButtonText = in.readString();
		title = in.readString();
		lastSelfieUrl = in.readString();
		uploadUrl = in.readString();
	}
	
	private void setHeader(String header) {
		this.header = header;
	}

	private void setCaptureButtonText(String captureButtonText) {
		this.captureButtonText = captureButtonText;
	} 
	
	private void setSendButtonText(String sendButtonText) {
		this.sendButtonText = sendButtonText;
	} 
	
	private String getCaptureButtonText() {
		return captureButtonText;
	}
	
	private void setTitle(String title) {
		this.title = title;
	} 
	
	private String getTitle() {
		return title;
	}
	
	private void setLastSelfieUrl(String lastSelfieUrl) {
		this.lastSelfieUrl = lastSelfieUrl;
	}
	
	private String getLastSelfieUrl() {
		return lastSelfieUrl;
	}
	
	private void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}
	
	public final String getHeader() {
		return header;
	}

	public final String getSendButtonText() {
		return sendButtonText;
	}

	public final String getUploadUrl() {
		return uploadUrl;
	}
}
