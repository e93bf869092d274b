package cn.milalia.gui.activities;

/** The content of the profile host: the profile and videos of the user {@code userId}. */
public abstract class BaseProfileActivity extends ContentPage {
	/**
	 * The profile host sets this before initContent runs.
	 */
	protected String userId;
}
