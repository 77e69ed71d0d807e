/*
 * Runs a paged intro screen. A ViewPager is filled by IntroPagerAdapter, and an underline
 * indicator is bound to it. A footer shows either the skip and next buttons or a single start
 * button. onCreate wires the views and their click listeners, each of which receives this
 * activity, and then sets the footer for the current page. Once attached, the window is stretched
 * to fill the screen.
 */
package com.zaltator;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

public class IntroActivity extends FragmentActivity {
    /**
     * Labels are written onto the three buttons in onCreate, replacing whatever text the layout
     * gave them.
     */
    private final String skipLabel = "skip";
    private final String startLabel = "Start";
    private final String nextLabel = "Next";

    private PageIndicator pageIndicator;
    IntroPagerAdapter pagerAdapter;
    ViewPager viewPager;
    private TextView skipButton;
    private TextView nextButton;
    private TextView doneButton;
    private LinearLayout buttonLayout;
    
    /*
     * This method updates the visibility of the "buttons" (i.e. the skip and next buttons vs. just
     * the one "done" button) based on the current page index in the view pager.
     */
    final void updateButtonVisibility() {
        // Only the last page counts as the end: with 3 pages, indexes 0 and 1 show skip and next,
        // and index 2 shows only the start button.
        int currentScreenIndex = viewPager.getCurrentItem();
        int pageCount = pagerAdapter.getCount();
        int doneIndex = pageCount - 1;
        if (currentScreenIndex == doneIndex) {
            doneButton.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
        }
        else {
            doneButton.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsInitializer.initialize(this);
        setContentView(R.layout.intro_screen);
        // The adapter is set on the pager before the indicator is bound, because the indicator
        // needs a pager that already has an adapter.
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.viewPager_intro_pager);
        viewPager.setAdapter(pagerAdapter);
        UnderlinePageIndicator underlineIndicator = (UnderlinePageIndicator)findViewById(R.id.pageIndicator_intro_indicator);
        underlineIndicator.setViewPager(viewPager);
        // With fading off, the underline stays visible when paging stops instead of fading out.
        underlineIndicator.setFades(false);
        pageIndicator = underlineIndicator;

        doneButton = (TextView)findViewById(R.id.button_intro_doneOnly);
        doneButton.setOnClickListener(new IntroDoneClickListener(this));
        doneButton.setText(startLabel);

        skipButton = (TextView)findViewById(R.id.button_intro_skip);
        skipButton.setOnClickListener(new IntroSkipClickListener(this));
        skipButton.setText(skipLabel);

        nextButton = (TextView)findViewById(R.id.button_intro_next);
        nextButton.setOnClickListener(new IntroNextClickListener(this));
        nextButton.setText(nextLabel);
        
        buttonLayout = (LinearLayout)findViewById(R.id.linearLayout_intro_buttons);

        // update the visibility of the buttons to hide one or another base on the screen index.
        updateButtonVisibility();

        // The listener is registered on the indicator, which was bound to the pager above, so it
        // hears about page changes through the indicator.
        pageIndicator.setOnPageChangeListener(new IntroPageChangeListener(this));
        if (savedInstanceState == null) {
            // The intro view event is logged only on a fresh start and is not sent again when the
            // activity is recreated with saved state.
            Communicator.getInstance().sendAnalyticsQuery(EventFactory.createEvent(this, "Intro0"));
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // stretch the window to fill the screen.
        Window window = getWindow();
        View decorView = window.getDecorView();
        // The decor view's layout params are changed in place to MATCH_PARENT in both directions
        // and reapplied through the window manager, so the window covers the whole screen instead
        // of its default size.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) decorView.getLayoutParams();
        params.width= WindowManager.LayoutParams.MATCH_PARENT;
        params.height= WindowManager.LayoutParams.MATCH_PARENT;
        getWindowManager().updateViewLayout(decorView, params);
    }

}
