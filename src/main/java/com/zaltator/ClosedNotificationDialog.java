package com.zaltator;

import android.content.Context;

/**
 * The dialog of a closed purchase notification.
 */
class ClosedNotificationDialog extends NotificationDialog {

    public ClosedNotificationDialog(Context context) {
        super(context);
    }
}
