/*
 * Supplies the four guide pages to the ViewPager in FirstrunActivity, creating a fresh fragment
 * whenever the pager asks for a position.
 */
package com.torsavia.hijikatakun.FirstRuns;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class FirstrunStatePagerAdapter extends FragmentStatePagerAdapter {
    public FirstrunStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FirstrunPage1();
            case 1:
                return new FirstrunPage2();
            case 2:
                return new FirstrunPage3();
            default:
                // Position 3, like any position outside 0 to 2, falls through to the final page
                // with the buttons.
                return new FirstrunPageEnd();
        }
    }
    @Override public int getCount() {
        // Must stay in step with getItem: positions 0 to 3 map to four pages.
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Titles are zero-based, so position 0 gives "ページ 0".
        return "ページ " + position;
    }

}
