/*
 * Moves the intro's pager forward one page on each click.
 */
package com.zaltator;

import android.view.View;

/**
 * Moves the intro pager to the next page.
 */
class IntroNextClickListener implements View.OnClickListener {
    private final IntroActivity activity;

    public IntroNextClickListener(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Past the last page the pager clamps the index, so extra clicks do nothing.
        activity.viewPager.setCurrentItem(activity.viewPager.getCurrentItem() + 1);
    }
}
