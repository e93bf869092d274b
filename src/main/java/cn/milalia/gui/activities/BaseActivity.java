package cn.milalia.gui.activities;

import cn.milalia.gui.activities.land.LocalVideoEditActivity;
import cn.milalia.uploader.biz.UploadItem;

/**
 * The local video editor's host, with LocalVideoEditActivity as its content, for one video. Its
 * result holds "deleteOnFinish" = true when the video is to go from the local videos.
 */
public class BaseActivity extends HostPage {
	private final UploadItem uploadItem;

	/**
	 * The item may be null: TrimEditPage passes null when no upload is pending.
	 */
	public BaseActivity(UploadItem uploadItem) {
		this.uploadItem = uploadItem;
	}

	public UploadItem getUploadItem() {
		return uploadItem;
	}

	@Override
	protected ContentPage createContent() {
		return new LocalVideoEditActivity();
	}

	/** The player reached its end. */
	public void onPlayFinished() {
		((BaseVideoActivity) content).showControls();
	}

	@Override
	public void finish() {
		// If finishWithResult returns true, the host stays open; otherwise the host really closes.
		if (!((BaseVideoActivity) content).finishWithResult()) {
			super.finish();
		}
	}
}
