package com.zaltator;

import android.content.Context;

/**
 * The dialog of a responded purchase notification.
 */
class RespondedNotificationDialog extends NotificationDialog {

    public RespondedNotificationDialog(Context context) {
        super(context);
    }
}
