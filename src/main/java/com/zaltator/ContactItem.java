/*
 * Holds one contact: display name, parent id, phone numbers and a photo URI. It moves between
 * components as a Parcelable and between app and server through Gson's annotated fields.
 * writeToParcel and the Parcel constructor must read and write the four fields in the same order.
 * loadImage decodes the photo and scales it to the target ImageView's layout size.
 */
package com.zaltator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class    ContactItem implements Parcelable
{
  @Expose
  @SerializedName("display_name") private String          displayName     = null;
  @Expose
  @SerializedName("parent_id")    private String          parentId        = null;
  @Expose
  @SerializedName("phone_numbers")  private List<String>  phoneNumbers    = null;
  
  /**
   * Carries no Gson annotations, unlike the three fields above; it is always written to and read
   * from the Parcel.
   */
  private                                 Uri             photoUri        = null;
  
  public static final Parcelable.Creator  <ContactItem>   CREATOR =         new ContactItemCreator();

  public ContactItem()
  {
    this(null, null, null);
  }
  
  private ContactItem(Parcel in)
  {
    displayName    =             in.readString();
    parentId         =             in.readString();
    phoneNumbers   =             in.createStringArrayList();
    // Read in the order written by writeToParcel: name, parent id, numbers, photo.
    photoUri       =             in.readParcelable  (Uri.class.getClassLoader());
  }
  
  /**
   * Gives package code such as ContactItemCreator a way to reach the private Parcel constructor;
   * the marker value is ignored.
   */
  ContactItem(Parcel in, byte marker)
  {
    this(in);
  }
  
  private ContactItem (String displayName,  Uri photoUri)
  {
      this(displayName, null, photoUri);
  }
  
  public ContactItem (String displayName, String phoneNumber, Uri photoUri)
  {
    // A null number leaves the list null rather than empty, so callers of getPhoneNumbers must
    // handle null.
    if (phoneNumber != null)
    {
      phoneNumbers = new ArrayList <String> (1);
      phoneNumbers.add (phoneNumber);
    }
    else
    {
      phoneNumbers = null;
    }
    
    this.parentId      = null;
    this.displayName   = displayName;
    this.photoUri      = photoUri;
  }
  
  private ContactItem setPhoneNumbers (List <String> phoneNumbers)
  {
    this.phoneNumbers = phoneNumbers;
    return this;
  }
  
  /**
   * Returns null when there is no photo URI or the file is missing, and after a logged I/O error.
   * The full bitmap is decoded on the calling thread.
   */
  public final Drawable loadImage (ImageView imageView)
  {
    Drawable drawable = null;

    if (photoUri != null)
    {
      try
      {
        Context context = imageView.getContext();
        
        Bitmap selectedImage = MediaStore.Images.Media.getBitmap
                                          (context.getContentResolver(),
                                              photoUri);

        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        int      reqWidth  = layoutParams.width;
        int      reqHeight = layoutParams.height;

        // A zero or negative width, such as MATCH_PARENT or WRAP_CONTENT, takes the image's own
        // width, and such a height falls back to the width, giving a square: createScaledBitmap
        // rejects sizes of zero or less.
        if (reqWidth <= 0)
        {
          reqWidth = selectedImage.getWidth();
        }
        if (reqHeight <= 0)
        {
          reqHeight = reqWidth;
        }

        // With a width of 120 and a WRAP_CONTENT height, the result is 120 by 120.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap (selectedImage, reqWidth, reqHeight, true);
        drawable            = new BitmapDrawable (context.getResources(), scaledBitmap);
      }
      catch (FileNotFoundException e)
      {
        // missing image: no drawable
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    return drawable;
  }
  
  public final ContactItem setPhotoUri (Uri photoUri)
  {
    this.photoUri = photoUri;
    
    return this;
  }
  
  public final ContactItem setParentId (String parentId)
  {
    this.parentId = parentId;
    
    return this;
  }
  
  public final String getDisplayName ()
  {
    return displayName;
  }
  
  public final List<String> getPhoneNumbers ()
  {
    return phoneNumbers;
  }
  
  /**
   * Creates the list on first use, so an item built without a number can gain one.
   */
  public final void addPhoneNumber (String phoneNumber)
  {
    if (phoneNumbers == null)
    {
      phoneNumbers = new ArrayList<String> (1);
    }
    
    phoneNumbers.add(phoneNumber);
  }
  
  public final String getParentId ()
  {
    return parentId;
  }
  
  public final Uri getPhotoUri()
  {
    return photoUri;
  }

  @Override
  public int describeContents ()
  {
    return 0;
  }

  @Override
  public void writeToParcel (Parcel dest, int flags)
  {
    dest.writeString (          displayName);
    dest.writeString (             parentId);
    // A null list is written as absent and read back as null by createStringArrayList.
    dest.writeStringList        (phoneNumbers);
    dest.writeParcelable (        photoUri, 0);
  }
}
