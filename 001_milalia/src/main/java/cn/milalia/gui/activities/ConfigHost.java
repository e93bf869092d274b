package cn.milalia.gui.activities;

/** The settings host; the video center opens it for a result ("signout"). */
public class ConfigHost extends HostPage {

	@Override
	protected ContentPage createContent() {
		throw new UnsupportedOperationException("Settings come with issue 8, \"Settings: cache, change password, sign out, bind phone, platforms\"");
	}
}
