package cn.milalia.gui.activities;

/** The host of a user's profile, with the landscape profile page as its content. */
public class ProfileActivity extends HostPage {
	private String userId;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	protected ContentPage createContent() {
		// The fully qualified name selects the landscape page rather than this class of the same
		// name.
		cn.milalia.gui.activities.land.ProfileActivity profile = new cn.milalia.gui.activities.land.ProfileActivity();
		// Read when the content is created, so setUserId must be called before that.
		profile.userId = userId;
		return profile;
	}
}
