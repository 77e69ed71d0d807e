package com.zaltator;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcelable;

/**
 * A purchase notification handed to the host application.
 */
public interface INotification extends Parcelable {

    /**
     * Shows the notification's dialog.
     *
     * @param context the context to show the dialog in
     * @param listener called when the dialog is dismissed
     */
    void show(Context context, DialogInterface.OnDismissListener listener);
}
