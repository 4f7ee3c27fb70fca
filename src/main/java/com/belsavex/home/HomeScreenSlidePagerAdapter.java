/*
 * Creates a new fragment for a slide whenever the pager asks, and FragmentStatePagerAdapter may
 * drop off-screen slides and call getItem again.
 */
package com.belsavex.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * The four home slides, in order.
 */
public class HomeScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

	public HomeScreenSlidePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:
			return new HomeScreenFragment1();
		case 1:
			return new HomeScreenFragment2();
		case 2:
			return new HomeScreenFragment3();
		// Any position other than 0 to 2 gives slide four, and getCount keeps the pager within 0
		// to 3.
		default:
			return new HomeScreenFragment4();
		}
	}

	@Override
	public int getCount() {
		return 4;
	}
}
