package com.zaltator;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Pairs a display name with an identifier whose meaning depends on type: a phone number for phone
 * targets, a Zaltator id for zaltator targets.
 */
class Target implements Parcelable
{
    public static final Parcelable.Creator<Target> CREATOR = new TargetCreator();

    /* JSON variables */
    @SerializedName("display_name") @Expose
    private String displayName = null;
    @SerializedName("type") @Expose
    private TargetType type = null;
    @SerializedName("identifier") @Expose
    private String identifier = null;

    Target(Parcel in)
    {
        // Fields must be read in the same order writeToParcel writes them: string, serializable,
        // string.
        displayName = in.readString();
        type = (TargetType)in.readSerializable();
        identifier = in.readString();
    }

    private Target(String displayName, TargetType type, String identifier)
    {
        this.displayName = displayName;
        this.type = type;
        this.identifier = identifier;
    }

    /**
     * Get one of user's phone numbers (the one he has chosen to send the chosen item to).
     * @param targetId id of contact on device
     */
    public static Target fromActivityContact(Activity activity, String targetId)
    {
        Target target = null;
        ContentResolver cr = activity.getContentResolver();
        // Matches on the phone row's own _ID, so targetId must be a phone data row id rather than
        // a contact id.
        Cursor phones = cr.query(Phone.CONTENT_URI, null, Phone._ID + "=?",
                new String[] {targetId}, null);
        activity.startManagingCursor(phones);

        // Only the first matching row is used; with no match the method returns null.
        if (phones.moveToFirst())
        {
            target = Target.fromCursor(phones);
        }

        activity.stopManagingCursor(phones);
        phones.close();

        return target;
    }

    /**
     * Get phone target from user's contacts directly using ContentResolver.
     * @param phone Phone cursor to retrieve target from.
     * @return Target object with given details.
     */
    private static Target fromCursor(Cursor phone)
    {
        final int columnIndex = phone.getColumnIndex(Phone.NUMBER);

        // The display name is trimmed, but the number is kept exactly as stored.
        String name = phone.getString(phone.getColumnIndex(Phone.DISPLAY_NAME)).trim();
        String identifier = phone.getString(columnIndex);

        return new Target(name, TargetType.phone, identifier);
    }

    /**
     * Convert ContactItem to Target, using zaltator id as identifier.
     * @param contactItem ContactItem to convert.
     * @return Target based on given ContactItem.
     */
    public static Target fromContactItem(ContactItem contactItem)
    {
        // The identifier here is the contact item's parent id, not a phone number.
        return new Target(contactItem.getDisplayName(), TargetType.zaltator, contactItem.getParentId());
    }

    /**
     * Convert ContactItem to Target, using given id as identifier.
     */
    public static Target fromContactItemWithId(ContactItem contactItem, String chosenPhone)
    {
        return new Target(contactItem.getDisplayName(), TargetType.phone, chosenPhone);
    }

    private Target setType(TargetType type)
    {
        this.type = type;
        return this;
    }

    private Target setIdentifier(String identifier)
    {
        this.identifier = identifier;
        return this;
    }

    /**
     * Get Target's type (either phone or zaltator).
     * @return Target type.
     */
    public final TargetType getType()
    {
        return type;
    }

    /**
     * True if this target is a Zaltator id, false if it's a phone number.
     * @return If this target is a Zaltator id.
     */
    public final boolean isZaltator()
    {
        return type == TargetType.zaltator;
    }

    public final String getDisplayName()
    {
        return displayName;
    }

    public final String getIdentifier()
    {
        return identifier;
    }

    public final String getAddress()
    {
        return identifier;
    }

    /**
     * True for a phone target, whose purchase details are sent and which is reached by sharing.
     */
    public final boolean hasDetails()
    {
        return type == TargetType.phone;
    }

    @Override
    public int describeContents()
    {
        // The parcel holds no file descriptors, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Keep this order in step with the Parcel constructor, or fields will be read into the
        // wrong members.
        dest.writeString(displayName);
        dest.writeSerializable(type);
        dest.writeString(identifier);
    }
}
