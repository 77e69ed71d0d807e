/*
 * Supplies the intro pager with a fixed number of fragments. Each is created with its position in
 * an arguments bundle and, when its view is made, looks that position up in the string array to
 * fill a centered text view.
 */
package com.zaltator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The intro pages, one text each from the zaltator_intro_pages array.
 */
class IntroPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must not be larger than the length of zaltator_intro_pages, or the page lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int PAGE_COUNT = 4;
    private static final String PAGE_KEY = "page";

    /**
     * One intro page. Public and static, so the fragment manager can recreate it.
     */
    public static final class IntroPageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView pageView = new TextView(getActivity());
            pageView.setGravity(Gravity.CENTER);
            pageView.setText(getResources().getStringArray(R.array.zaltator_intro_pages)[getArguments().getInt(PAGE_KEY)]);
            return pageView;
        }
    }

    public IntroPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // The position goes in the arguments rather than a constructor, because arguments survive
        // when the fragment manager recreates the page.
        Bundle args = new Bundle();
        args.putInt(PAGE_KEY, position);
        Fragment page = new IntroPageFragment();
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
