package com.zaltator;

import android.view.View;

/**
 * Skips the intro to its last page, the one with the start button.
 */
class IntroSkipClickListener implements View.OnClickListener {
    private final IntroActivity activity;

    public IntroSkipClickListener(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.viewPager.setCurrentItem(activity.pagerAdapter.getCount() - 1);
    }
}
