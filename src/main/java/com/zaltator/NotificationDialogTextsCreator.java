/*
 * Parcelable creator for NotificationDialogTexts. Each parcel is handed, together with a zero
 * byte, to the texts' Parcel constructor, and newArray gives an array of nulls of the size asked
 * for.
 */
package com.zaltator;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds notification dialog texts from parcels.
 */
class NotificationDialogTextsCreator implements Parcelable.Creator<NotificationDialogTexts> {

    @Override
    public NotificationDialogTexts createFromParcel(Parcel in) {
        return new NotificationDialogTexts(in, (byte) 0);
    }

    @Override
    public NotificationDialogTexts[] newArray(int size) {
        return new NotificationDialogTexts[size];
    }
}
