package cn.milalia.core.biz;

import cn.milalia.biz.ShareParams;

/**
 * A local video as the screens see it, over its record: the screen that shows it listens for its
 * changes and for its removal.
 */
public class VideoInfoBase {
	protected final ShareParams record;
	private OnUpdateListener updateListener;

	protected VideoInfoBase(ShareParams record) {
		// The record is held, not copied, so changes made through it show up here.
		this.record = record;
	}

	public long getId() {
		return record.getId();
	}

	public void setOnUpdateListener(OnUpdateListener l) {
		updateListener = l;
	}

	protected void notifyUpdate() {
		// There is only one listener, and setting a new one replaces the old. With null, changes
		// go unreported.
		if (updateListener != null) {
			updateListener.onUpdate(this);
		}
	}

	protected void notifyRemove() {
		if (updateListener != null) {
			updateListener.onRemove(this);
		}
	}

	public interface OnUpdateListener {
		/** The video's title, upload progress or state changed. */
		void onUpdate(VideoInfoBase video);

		/** The video was deleted. */
		void onRemove(VideoInfoBase video);
	}
}
