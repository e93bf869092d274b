package cn.milalia.gui.activities;

import cn.milalia.gui.activities.land.ChangePasswordLand;

/**
 * The change-password host, with ChangePasswordLand as its content. Its result holds "signout" =
 * true once the password is changed.
 */
public class HostActivity extends HostPage {

	@Override
	protected ContentPage createContent() {
		// A new content page is made each time the host is created.
		return new ChangePasswordLand();
	}
}
