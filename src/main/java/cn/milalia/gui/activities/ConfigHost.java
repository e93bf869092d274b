package cn.milalia.gui.activities;

import cn.milalia.core.biz.UserManager;
import cn.milalia.gui.activities.land.ProfileConfigActivity;

import java.util.HashMap;

/** The settings host, with ProfileConfigActivity as its content; the video center opens it for a result ("signout"). */
public class ConfigHost extends HostPage {

	/** The signed-in user's profile. */
	public HashMap<String, Object> getProfileData() {
		// Nothing is cached here; every call asks UserManager again.
		return UserManager.getInstance().getProfileMap();
	}

	@Override
	protected ContentPage createContent() {
		return new ProfileConfigActivity();
	}
}
