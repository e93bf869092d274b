package cn.milalia.gui.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Window;

import cn.milalia.biz.ShareParams;

/** The content of the video center (ShareMenu): its background, and in share mode what to share. */
public abstract class BaseMainPage extends ContentPage {
	/**
	 * ShareMenu sets this before initContent runs.
	 */
	protected Drawable backgroundDrawable;
	/** 1 opens sharing of shareContent instead of the menu. */
	protected int pageType;
	protected ShareParams shareContent;

	/** Shows the menu, or in share mode the share page; called again after a sign-in. */
	public abstract void showMainView();

	/**
	 * Valid only once the host is set, and only if the host's context is an Activity.
	 */
	public Window getWindow() {
		return ((Activity) host.getContext()).getWindow();
	}
}
