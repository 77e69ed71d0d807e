package com.zaltator;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A dialog showing a notification's texts and the app's image; its button closes it.
 */
abstract class NotificationDialog extends Dialog {

    NotificationDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notification_dialog);
    }

    /**
     * Puts the given texts into the dialog's views and starts loading the app's image. Null texts
     * leave the views empty.
     */
    public final void setTexts(NotificationDialogTexts texts) {
        Button button = (Button) findViewById(R.id.button_notification_done);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        if (texts == null) {
            return;
        }
        ((TextView) findViewById(R.id.textView_notification_header)).setText(texts.getHeader());
        ((TextView) findViewById(R.id.textView_notification_title)).setText(texts.getTitle());
        ((TextView) findViewById(R.id.textView_notification_description)).setText(texts.getDescription());
        button.setText(texts.getButton());
        if (texts.getAppImageUrl() != null) {
            ImageView imageView = (ImageView) findViewById(R.id.imageView_notification_app);
            Communicator.getInstance().getImageLoader().get(texts.getAppImageUrl(),
                    Communicator.createImageListener(imageView, null));
        }
    }
}
