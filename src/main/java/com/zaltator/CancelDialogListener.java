package com.zaltator;

/**
 * Told when the cancel question was backed out of without an answer.
 */
interface CancelDialogListener
{
    void onCancelDialogDismissed();
}
