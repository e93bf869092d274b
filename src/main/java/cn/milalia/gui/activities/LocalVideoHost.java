package cn.milalia.gui.activities;

import cn.milalia.gui.activities.land.LocalVideoLand;

/**
 * The local videos' host, with LocalVideoLand as its content. Its result holds "refresh" = true
 * once a video was deleted or uploaded from it.
 */
public class LocalVideoHost extends HostPage {

	@Override
	protected ContentPage createContent() {
		// A new content page is made each time the host is created.
		return new LocalVideoLand();
	}
}
