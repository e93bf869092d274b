package cn.milalia.gui.activities;

/** The content of the sign-in host: signs in or up, and finishes the host with the result. */
public abstract class BaseSigninActivity extends ContentPage {

	public abstract void signin();

	public abstract void signup();
}
