package com.zaltator;

import android.content.DialogInterface;

/**
 * Closes the contact's method dialog without a choice.
 */
class CancelClickListener implements DialogInterface.OnClickListener
{
  public CancelClickListener (ContactMethodChooseDialogFragment fragment)
  {
  }

  @Override
  public void onClick (DialogInterface dialog, int which)
  {
    dialog.cancel ();
  }
}
