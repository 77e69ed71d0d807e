package com.zaltator;

import android.content.DialogInterface;

/**
 * Closes the dialog whose button was clicked.
 */
class CloseDialogListener implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
