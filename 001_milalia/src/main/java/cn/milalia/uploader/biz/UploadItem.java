package cn.milalia.uploader.biz;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import cn.milalia.biz.ShareParams;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.VideoInfoBase;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * A local video (a ShareParams record) as the local-video screens see it: its title, thumbnails
 * and size, and its upload to the server with progress, after which it has a share URL. While its
 * record exists, every listing gives the same item, so a screen sees the progress of an upload
 * another screen started.
 */
public class UploadItem extends VideoInfoBase {
	private static final HashMap<Long, UploadItem> items = new HashMap<Long, UploadItem>();
	private MediaMetadataRetriever retriever;
	private boolean busy;
	private int progress;

	private UploadItem(ShareParams record) {
		super(record);
	}

	/** The local videos, oldest first. */
	public static synchronized ArrayList<UploadItem> getLocalItems() {
		ArrayList<UploadItem> list = new ArrayList<UploadItem>();
		HashMap<Long, UploadItem> found = new HashMap<Long, UploadItem>();
		for (ShareParams sp : ShareParams.listAll()) {
			UploadItem item = items.get(sp.getId());
			list.add(item == null ? new UploadItem(sp) : item);
			found.put(sp.getId(), list.get(list.size() - 1));
		}
		items.clear();
		items.putAll(found);
		return list;
	}

	/** The local videos not uploaded yet, oldest first. */
	public static ArrayList<UploadItem> getPendingUploads() {
		ArrayList<UploadItem> list = new ArrayList<UploadItem>();
		for (UploadItem item : getLocalItems()) {
			if (!item.isUploaded()) {
				list.add(item);
			}
		}
		return list;
	}

	/** Loads the thumbnail of the latest video not uploaded yet. */
	public static ThumbnailLoader getThumbnailLoader() {
		ArrayList<UploadItem> pending = getPendingUploads();
		return new ThumbnailLoader(pending.isEmpty() ? null : pending.get(pending.size() - 1));
	}

	public String getFilePath() {
		return record.getFilePath();
	}

	public String getFileName() {
		return new File(getFilePath()).getName();
	}

	public long getFileSize() {
		return new File(getFilePath()).length();
	}

	/** The title given to the video, else its share text, else when it was recorded. */
	public String getTitle() {
		if (!TextUtils.isEmpty(record.getTitle())) {
			return record.getTitle();
		}
		if (!TextUtils.isEmpty(record.getText())) {
			return record.getText();
		}
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(record.getCreateTime()));
	}

	/** Keeps the title, and tells the listener. */
	public void setTitle(String title) {
		record.setTitle(title);
		record.save();
		notifyUpdate();
	}

	public boolean isUploaded() {
		return record.getUploadState() > 0;
	}

	/** True while an upload runs. */
	public boolean isBusy() {
		return busy;
	}

	/** The upload's progress in percent. */
	public int getProgress() {
		return progress;
	}

	/** The frame at the part (0 to 1) of the video, or null if it cannot be read. */
	public synchronized Bitmap getThumbnail(float part) {
		try {
			if (retriever == null) {
				retriever = new MediaMetadataRetriever();
				retriever.setDataSource(getFilePath());
			}
			long ms = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			return retriever.getFrameAtTime((long) (ms * 1000 * part), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
			return null;
		}
	}

	/** The first frame scaled to the width, or null. */
	public Bitmap getThumbnail(int width) {
		Bitmap frame = getThumbnail(0f);
		if (frame == null || width <= 0) {
			return frame;
		}
		int height = Math.max(1, frame.getHeight() * width / frame.getWidth());
		return Bitmap.createScaledBitmap(frame, width, height, true);
	}

	/** Deletes the file and the record, and tells the listener. */
	public void delete() {
		release();
		record.delete();
		synchronized (UploadItem.class) {
			items.remove(getId());
		}
		notifyRemove();
	}

	/** Frees what reading frames holds; the item reads again when asked. */
	public synchronized void release() {
		if (retriever != null) {
			try {
				retriever.release();
			} catch (Throwable t) {
				Logger.getInstance().warn(t);
			}
			retriever = null;
		}
	}

	/** Loads the thumbnail of one video (none: null). */
	public static class ThumbnailLoader {
		private final UploadItem item;

		ThumbnailLoader(UploadItem item) {
			this.item = item;
		}

		public Bitmap loadThumbnail(int width) {
			return item == null ? null : item.getThumbnail(width);
		}
	}
}
