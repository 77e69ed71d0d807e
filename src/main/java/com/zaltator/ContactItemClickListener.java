package com.zaltator;

import android.content.DialogInterface;

/**
 * Reports the clicked method of the contact to the dialog's listener.
 */
class ContactItemClickListener implements DialogInterface.OnClickListener
{
  private final ContactMethodChooseDialogFragment fragment;

  public ContactItemClickListener (ContactMethodChooseDialogFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onClick (DialogInterface dialog, int which)
  {
    if (fragment.listener != null)
    {
      fragment.listener.onContactMethodChosen (fragment.getItems()[which]);
    }
  }
}
