/*
 * Shows a dialog listing ways to reach one contact, titled with that contact's display name. The
 * options, title and contact travel in the arguments bundle. Item taps go to a
 * ContactItemClickListener, and the single button to a CancelClickListener. onActivityCreated
 * picks the ContactMethodListener, preferring the target fragment passed to show.
 */
package com.zaltator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ArrayAdapter;

public class ContactMethodChooseDialogFragment extends BaseDialogFragment
{
  public  static final String      LIST_TAG    = "list";
  private static final String      TITLE_KEY   = "title";
  private static final String      ITEMS_KEY   = "items";
  private static final String      CONTACT_KEY = "contact";
  
  private static final int         REQUEST_CODE = 144;
  ContactMethodListener listener;
  
  final String[] getItems ()
  {
    // Returns the option labels exactly as passed to show, in the same order as the list rows.
    return getArguments().getStringArray(ITEMS_KEY);
  }
  
  final private ContactItem getContact ()
  {
    return getArguments().getParcelable(CONTACT_KEY);
  }
  
  final private String getContactDisplayName ()
  {
    return getContact().getDisplayName();
  }

  public static void show(FragmentManager fragmentManager, Fragment parent, ContactItem contact, String title, String[] items)
  {
      ContactMethodChooseDialogFragment listDialogFragment = new ContactMethodChooseDialogFragment();
      
      // The parent fragment becomes the target, so onActivityCreated can find it as the listener.
      listDialogFragment.setTargetFragment (parent, REQUEST_CODE);
      
      Bundle args = new Bundle();
      args.putString(TITLE_KEY, title);
      args.putStringArray (ITEMS_KEY, items);
      args.putParcelable (CONTACT_KEY, contact);
      
      listDialogFragment.setArguments (args);
      
      listDialogFragment.show (fragmentManager, LIST_TAG);
  }

  @Override
  public final Builder configureBuilder (Builder builder) 
  {
    // The title comes from the contact's display name in the arguments.
    builder.setTitle       (((ContactItem) getArguments().getParcelable(CONTACT_KEY)).getDisplayName());
    // Each row uses the item_list layout, and the label is placed in its list_item_text view.
    builder.setItems      (new ArrayAdapter(this.getActivity(), R.layout.item_list, R.id.list_item_text, getItems()), new ContactItemClickListener(this));
    // Labelled "Cancel" but set as the positive button; it is handled by CancelClickListener.
    builder.setPositiveButton  ("Cancel",  new CancelClickListener(this));
    
    return builder;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    
    Fragment targetFragment = this.getTargetFragment();
    
    // If neither the target nor the activity implements ContactMethodListener, listener stays
    // null.
    if (targetFragment != null && targetFragment instanceof ContactMethodListener)
    {
        listener = (ContactMethodListener) targetFragment;
    }
    else if (this.getActivity() instanceof ContactMethodListener)
    {
        listener = (ContactMethodListener) this.getActivity();
    }
  }
}
