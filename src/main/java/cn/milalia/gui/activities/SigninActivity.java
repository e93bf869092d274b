package cn.milalia.gui.activities;

/** The sign-in host, with the landscape sign-in page as its content. */
public class SigninActivity extends HostPage {

	@Override
	protected ContentPage createContent() {
		// Fully qualified, because the landscape page shares this class's name.
		return new cn.milalia.gui.activities.land.SigninActivity();
	}
}
