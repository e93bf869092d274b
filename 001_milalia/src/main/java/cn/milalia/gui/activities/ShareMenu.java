package cn.milalia.gui.activities;

import android.graphics.drawable.BitmapDrawable;

import cn.milalia.gui.activities.land.MainLand;

import java.util.HashMap;

/**
 * The video center's host, with MainLand as its content. It receives the sign-in page's result:
 * a sign-in shows the main view, a sign-in page closed without one closes the video center.
 */
public class ShareMenu extends HostPage {

	/** The background, a bitmap the pages opened from here show too. */
	@Override
	public BitmapDrawable getBackground() {
		return (BitmapDrawable) super.getBackground();
	}

	@Override
	protected ContentPage createContent() {
		MainLand main = new MainLand();
		main.backgroundDrawable = getBackground();
		return main;
	}

	@Override
	public void onResult(HashMap<String, Object> data) {
		if (data != null && "200".equals(String.valueOf(data.get("status")))) {
			((BaseMainPage) content).showMainView();
		} else {
			finish();
		}
	}
}
