/*
 * Parcelable creator for Notification. Each parcel is read back by Notification's Parcel
 * constructor, and newArray gives an array of nulls of the size asked for.
 */
package com.zaltator;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds notifications from parcels.
 */
class NotificationCreator implements Parcelable.Creator<Notification> {

    @Override
    public Notification createFromParcel(Parcel in) {
        return new Notification(in);
    }

    @Override
    public Notification[] newArray(int size) {
        return new Notification[size];
    }
}
