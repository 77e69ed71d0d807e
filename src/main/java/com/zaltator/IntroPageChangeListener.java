package com.zaltator;

import android.support.v4.view.ViewPager;

/**
 * Shows the buttons of the page the intro moved to and reports the page view ("Intro<index>").
 */
class IntroPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final IntroActivity activity;

    public IntroPageChangeListener(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.updateButtonVisibility();
        Communicator.getInstance().sendAnalyticsQuery(EventFactory.createEvent(activity, "Intro" + position));
    }
}
