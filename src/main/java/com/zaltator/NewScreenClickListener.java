package com.zaltator;

import android.view.View;

/**
 * Closes the showcase screen when its picture is clicked.
 */
class NewScreenClickListener implements View.OnClickListener {
    private final NewActivity activity;

    public NewScreenClickListener(NewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
