/*
 * Stand-in for MobTools' pager adapter base, written from this SDK's callers: it gives
 * MobViewPager its pages.
 */
package com.mob.tools.gui;

import android.view.View;
import android.view.ViewGroup;

public abstract class ViewPagerAdapter {
	private MobViewPager pager;

	public abstract int getCount();

	/** The view of the page at index; convertView is the view the pager showed before, to reuse. */
	public abstract View getView(int index, View convertView, ViewGroup parent);

	/** Called when the pager moves to another page. */
	public void onScreenChange(int currentScreen, int lastScreen) {
	}

	void setPager(MobViewPager pager) {
		this.pager = pager;
	}

	/** Makes the pager show the pages again. */
	public void notifyDataSetChanged() {
		if (pager != null) {
			pager.reload();
		}
	}
}
