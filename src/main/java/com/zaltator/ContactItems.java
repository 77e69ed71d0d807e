package com.zaltator;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts the backend knows for the user (the associated parents). A contact picked on the
 * device is joined to the parent of the same name, which adds asking through Zaltator to its
 * phone numbers.
 */
class ContactItems
{
  public static final String ZALTATOR_METHOD = "Zaltator";

  private final List<ContactItem> contactItems;

  public ContactItems (List<ContactItem> contactItems)
  {
    this.contactItems = contactItems;
  }

  /**
   * Reads the device contact with the given id and its phone numbers.
   * @return the contact, or null if it has no phone number.
   */
  public final ContactItem readContact (ContentResolver resolver, String contactId)
  {
    ContactItem contact = null;
    Cursor phones = resolver.query (Phone.CONTENT_URI, new String[] {Phone.DISPLAY_NAME, Phone.NUMBER},
                                    Phone.CONTACT_ID + "=?", new String[] {contactId}, null);
    while (phones.moveToNext())
    {
      if (contact == null)
      {
        contact = new ContactItem (phones.getString(0).trim(), null, null);
        for (ContactItem parent : contactItems)
        {
          if (contact.getDisplayName().equals(parent.getDisplayName()))
          {
            contact.setParentId (parent.getParentId());
          }
        }
      }
      contact.addPhoneNumber (phones.getString(1));
    }
    phones.close();
    return contact;
  }

  /**
   * @return the ways to ask the contact: Zaltator when it has a parent id, then its phone numbers.
   */
  public static String[] getMethods (ContactItem contact)
  {
    List<String> methods = new ArrayList<String> ();
    if (contact.getParentId() != null)
    {
      methods.add (ZALTATOR_METHOD);
    }
    methods.addAll (contact.getPhoneNumbers());
    return methods.toArray (new String[methods.size()]);
  }
}
