package cn.milalia.gui.activities;

import cn.milalia.biz.ShareParams;

/** The content of the share host (ShareHost): the recording to share. */
public abstract class BaseShareActivity extends ContentPage {
	/**
	 * ShareHost sets this before initContent; it may be null.
	 */
	protected ShareParams shareContent;
}
