package com.brideno.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages through MainActivity's tab fragments, one page per tab, in the same order.
 */
public class LVAPagerAdapter extends FragmentPagerAdapter {

	Fragment[] fragments;

	public LVAPagerAdapter(FragmentManager fragmentManager, Fragment[] fragments) {
		super(fragmentManager);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}
}
