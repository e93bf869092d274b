package cn.milalia.recorder.media;

import cn.milalia.uploader.biz.UploadItem;

/** A local video as a custom platform gets it: its file and title. */
public class MP4 {
	private final UploadItem item;

	/**
	 * Each getter reads from the item when called.
	 */
	public MP4(UploadItem item) {
		this.item = item;
	}

	public String getFilePath() {
		return item.getFilePath();
	}

	public String getTitle() {
		return item.getTitle();
	}
}
