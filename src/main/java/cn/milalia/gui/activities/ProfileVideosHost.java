package cn.milalia.gui.activities;

import cn.milalia.gui.activities.land.ProfileVideosLand;

/** The host of ProfileVideosLand, a user's videos. */
public class ProfileVideosHost extends HostPage {

	@Override
	protected ContentPage createContent() {
		// The page gets no user id, avatar or title from this host.
		return new ProfileVideosLand();
	}
}
