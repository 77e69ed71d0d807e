package com.zaltator;

import android.content.Context;

/**
 * The dialog of a timed-out purchase notification.
 */
class TimeoutNotificationDialog extends NotificationDialog {

    public TimeoutNotificationDialog(Context context) {
        super(context);
    }
}
