package com.zaltator;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a Target from a parcel through its package-visible parcel constructor.
 */
class TargetCreator implements Parcelable.Creator<Target>
{
    @Override
    public Target createFromParcel(Parcel source)
    {
        return new Target(source);
    }

    @Override
    public Target[] newArray(int size)
    {
        return new Target[size];
    }
}
