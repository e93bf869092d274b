package cn.milalia.gui.activities;

import android.view.KeyEvent;
import android.view.View;

import cn.milalia.uploader.biz.UploadItem;

import com.mob.tools.FakeActivity;

/**
 * The content of the local video editor's host (BaseActivity): it gets the host as
 * {@code activity} and the video the host was opened for, then builds its screen in initUi.
 */
public abstract class BaseVideoActivity extends ContentPage {
	protected FakeActivity activity;
	protected UploadItem uploadItem;

	public void onUploadBound(UploadItem uploadItem) {
		this.uploadItem = uploadItem;
	}

	public abstract void initUi();

	/** The host is pausing. */
	public abstract void pausePlayback();

	/** Sets the result as the host finishes; true keeps the host open. */
	public abstract boolean finishWithResult();

	/** The host is closing. */
	public abstract void releasePlayer();

	/** Playback has reached its end: the controls show. */
	public abstract void showControls();

	@Override
	public void initContent() {
		// activity is the same object as host.
		activity = host;
		// This assumes the host is a BaseActivity. initUi runs only after uploadItem is set, so it
		// can read it.
		onUploadBound(((BaseActivity) host).getUploadItem());
		initUi();
	}

	public void setContentLayout(View view) {
		setPageView(view);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the host's finish, so BaseActivity asks finishWithResult first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activity.finish();
			return true;
		}
		return false;
	}

	@Override
	public void onPaused() {
		pausePlayback();
	}

	@Override
	public void onDetached() {
		releasePlayer();
	}
}
