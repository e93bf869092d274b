package cn.milalia.gui.activities;

/** The content of ProfileVideosHost: a user's videos, with the avatar and name the opener knows. */
public abstract class BaseProfileVideosPage extends ContentPage {
	/**
	 * These fields all start null.
	 */
	protected String userId;
	protected String avatarUrl;
	protected String title;
}
