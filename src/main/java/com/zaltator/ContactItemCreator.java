package com.zaltator;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a ContactItem from a parcel through its package-visible parcel constructor.
 */
class ContactItemCreator implements Parcelable.Creator<ContactItem>
{
  @Override
  public ContactItem createFromParcel (Parcel source)
  {
    return new ContactItem (source, (byte) 0);
  }

  @Override
  public ContactItem[] newArray (int size)
  {
    return new ContactItem[size];
  }
}
