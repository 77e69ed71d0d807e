/*
 * Ends the intro by finishing its activity when the bound view is clicked.
 */
package com.zaltator;

import android.view.View;

/**
 * Closes the intro.
 */
class IntroDoneClickListener implements View.OnClickListener {
    private final IntroActivity activity;

    public IntroDoneClickListener(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
