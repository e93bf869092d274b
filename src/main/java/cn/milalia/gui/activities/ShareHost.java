package cn.milalia.gui.activities;

import cn.milalia.biz.ShareParams;
import cn.milalia.gui.activities.land.ShareVideoActivity;

/**
 * The share host, with ShareVideoActivity as its content: shares the recording it is given; the
 * video center opens it in share mode.
 */
public class ShareHost extends HostPage {
	private ShareParams shareContent;

	public void setShareContent(ShareParams shareContent) {
		this.shareContent = shareContent;
	}

	@Override
	protected ContentPage createContent() {
		ShareVideoActivity page = new ShareVideoActivity();
		// Read when the content is created, so calls to setShareContent after that do not reach
		// the page.
		page.shareContent = shareContent;
		return page;
	}
}
