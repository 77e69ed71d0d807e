package com.zaltator;

import android.content.DialogInterface;

/**
 * Confirms the cancel: the purchase flow ends.
 */
class YesClickListener implements DialogInterface.OnClickListener
{
    public YesClickListener(CancelDialogFragment fragment)
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        PurchaseFlow.cancel();
    }
}
