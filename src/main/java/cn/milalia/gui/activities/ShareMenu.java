package cn.milalia.gui.activities;

import android.graphics.drawable.BitmapDrawable;

import cn.milalia.biz.ShareParams;
import cn.milalia.gui.activities.land.MainLand;

import java.util.HashMap;

/**
 * The video center's host, with MainLand as its content. It receives the sign-in page's result:
 * a sign-in shows the main view, a sign-in page closed without one closes the video center. Given
 * a recording to share, it opens in share mode (pageType 1).
 */
public class ShareMenu extends HostPage {
	private ShareParams shareContent;

	public void setShareContent(ShareParams shareContent) {
		this.shareContent = shareContent;
	}

	/** The background, a bitmap the pages opened from here show too. */
	@Override
	public BitmapDrawable getBackground() {
		// This cast throws if setBackground was given a drawable that is not a BitmapDrawable.
		return (BitmapDrawable) super.getBackground();
	}

	@Override
	protected ContentPage createContent() {
		MainLand main = new MainLand();
		// The same drawable object as the host's background.
		main.backgroundDrawable = getBackground();
		if (shareContent != null) {
			// pageType is 1 only when there is something to share; otherwise it stays 0.
			main.pageType = 1;
			main.shareContent = shareContent;
		}
		return main;
	}

	@Override
	public void onResult(HashMap<String, Object> data) {
		// String.valueOf matches both the number 200 and the string "200". Null data or any other
		// status closes the video center.
		if (data != null && "200".equals(String.valueOf(data.get("status")))) {
			((BaseMainPage) content).showMainView();
		} else {
			finish();
		}
	}
}
