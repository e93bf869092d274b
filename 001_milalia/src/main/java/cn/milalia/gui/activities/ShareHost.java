package cn.milalia.gui.activities;

import cn.milalia.biz.ShareParams;

/** The share host: shares the recording it is given; the video center opens it in share mode. */
public class ShareHost extends HostPage {
	private ShareParams shareContent;

	public void setShareContent(ShareParams shareContent) {
		this.shareContent = shareContent;
	}

	@Override
	protected ContentPage createContent() {
		throw new UnsupportedOperationException("Sharing comes with issue 9, \"The SDK facade\"");
	}
}
