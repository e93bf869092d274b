package cn.milalia.gui.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import com.mob.tools.FakeActivity;

/**
 * A page that shows a content page: it creates the content, gives it this host, calls its
 * initContent, and hands it the lifecycle and keys. The background, if set, fills the window.
 */
public abstract class HostPage extends FakeActivity {
	private Drawable background;
	protected ContentPage content;

	protected abstract ContentPage createContent();

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public Drawable getBackground() {
		return background;
	}

	@Override
	public void onCreate() {
		// Applied before the content exists, so the content's view draws over it. With none set,
		// the window keeps its own background.
		if (background != null) {
			((Activity) getContext()).getWindow().setBackgroundDrawable(background);
		}
		content = createContent();
		// host must be set before initContent, which depends on it.
		content.host = this;
		content.initContent();
	}

	@Override
	public void onResume() {
		// content is null until onCreate has run.
		content.onResumed();
	}

	@Override
	public void onPause() {
		content.onPaused();
	}

	@Override
	public void onDestroy() {
		content.onDetached();
	}

	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		return content.onKeyDown(keyCode, event);
	}
}
