package cn.milalia.gui.activities;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.mob.tools.FakeActivity;

/**
 * The content of a host page (HostPage): the host creates it, gives it {@code host}, calls
 * initContent, and shows the view it sets; the host's lifecycle and keys reach it here.
 */
public abstract class ContentPage {
	/**
	 * HostPage.onCreate sets this just before initContent. It is null until then.
	 */
	protected FakeActivity host;

	public abstract void initContent();

	/** Shows the view as the host's screen. */
	public void setPageView(View view) {
		((Activity) host.getContext()).setContentView(view);
	}

	/**
	 * Does the same as setPageView.
	 */
	public void setContent(View view) {
		setPageView(view);
	}

	/** Returns true if the key was handled. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// By default no key is handled.
		return false;
	}

	public void onResumed() {
	}

	public void onPaused() {
	}

	public void onDetached() {
	}
}
