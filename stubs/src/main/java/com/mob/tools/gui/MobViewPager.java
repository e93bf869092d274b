/*
 * Stand-in for MobTools' MobViewPager, written from this SDK's callers: it shows one page of its
 * adapter at a time, and a horizontal fling moves to the next or the previous page.
 */
package com.mob.tools.gui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class MobViewPager extends FrameLayout {
	private ViewPagerAdapter adapter;
	private int current;
	private final GestureDetector flings;

	public MobViewPager(Context context) {
		super(context);
		flings = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (Math.abs(vx) <= Math.abs(vy)) {
					return false;
				}
				scrollToScreen(current + (vx < 0 ? 1 : -1));
				return true;
			}
		});
	}

	public void setAdapter(ViewPagerAdapter adapter) {
		this.adapter = adapter;
		adapter.setPager(this);
		current = 0;
		reload();
	}

	public int getCurrentScreen() {
		return current;
	}

	/** Shows the page at index, if the adapter has it. */
	public void scrollToScreen(int index) {
		if (adapter == null || index < 0 || index >= adapter.getCount() || index == current) {
			return;
		}
		int last = current;
		current = index;
		reload();
		adapter.onScreenChange(current, last);
	}

	void reload() {
		View old = getChildCount() > 0 ? getChildAt(0) : null;
		removeAllViews();
		// past the last page (the adapter has fewer now), the last page shows
		current = adapter == null ? 0 : Math.max(0, Math.min(current, adapter.getCount() - 1));
		if (adapter != null && current < adapter.getCount()) {
			addView(adapter.getView(current, old, this));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return flings.onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		flings.onTouchEvent(ev);
		return true;
	}
}
