/*
 * A fixed two-page pager: index 0 gets a new Tab2Fragmnet and any other index a new Tab3Fragmnet.
 */
package com.bramero.olivacardusers.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The intro pages of IntroTabbedActivity.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int index) {
        return index == 0 ? new Tab2Fragmnet() : new Tab3Fragmnet();
    }

    @Override
    public int getCount() {
        // Must agree with getItem, which only tells 0 from the rest.
        return 2;
    }
}
