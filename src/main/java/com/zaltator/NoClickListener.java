package com.zaltator;

import android.content.DialogInterface;

/**
 * Declines the cancel: the dialog closes and the purchase goes on.
 */
class NoClickListener implements DialogInterface.OnClickListener
{
    public NoClickListener(CancelDialogFragment fragment)
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
