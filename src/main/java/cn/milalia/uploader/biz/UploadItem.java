package cn.milalia.uploader.biz;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Toast;

import cn.milalia.biz.ShareParams;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.UserManager;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.gui.layouts.land.SrecLocalVideoControllerLand;

import com.mob.MobSDK;
import com.mob.commons.SHAREREC;
import com.mob.commons.authorize.DeviceAuthorizer;
import com.mob.tools.network.ByteArrayPart;
import com.mob.tools.network.HttpConnection;
import com.mob.tools.network.HttpResponseCallback;
import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * A local video (a ShareParams record) as the local-video screens see it: its title, thumbnails
 * and size, and its upload to the server with progress, after which it has a share URL. While its
 * record exists, every listing gives the same item, so a screen sees the progress of an upload
 * another screen started.
 *
 * The upload goes to http://upload.api.example: POST /video with a JSON body (appkey, duid, userid,
 * title, size, checksum: the file's hex MD5) answers the upload's "uploadurl"; the file then goes
 * there in pieces, each a POST with an "offset" header, answered with the bytes "received" so far
 * and, after the last piece, the video's "videoid" and "shareurl". Answers are plain JSON:
 * {"status": 200, "result": {...}}.
 */
public class UploadItem extends VideoInfoBase {
	/**
	 * The video's first request goes here; the pieces go to the "uploadurl" its answer gives.
	 */
	private static final String uploadUrl = "http://upload.api.example/video";
	/**
	 * Pieces are 64 KiB. A 150,000-byte file goes as 65,536 + 65,536 + 18,928 bytes.
	 */
	private static final int PIECE = 64 * 1024;
	/**
	 * Maps a record id to its item. It is guarded by the class lock, which getLocalItems and
	 * delete both take.
	 */
	private static final HashMap<Long, UploadItem> items = new HashMap<Long, UploadItem>();
	private final Handler ui = new Handler(Looper.getMainLooper());
	private MediaMetadataRetriever retriever;
	private SrecLocalVideoControllerLand controller;
	/**
	 * Set in startUpload, then changed only by runnables posted to the UI thread.
	 */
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
			if (item != null) {
				// what was saved since, from another copy of the record, shows
				sp.copyTo(item.record);
			}
			// An item already handed out is reused, so its busy flag and progress outlive the
			// listing.
			list.add(item == null ? new UploadItem(sp) : item);
			found.put(sp.getId(), list.get(list.size() - 1));
		}
		// The map is rebuilt from this listing alone, so items whose record has gone are dropped.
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
		// The list is oldest first, so its last item is the latest. With none pending, the loader
		// returns null.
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
		// With no title and no text, the creation time is shown in the device's locale.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(record.getCreateTime()));
	}

	/** Keeps the title, and tells the listener. */
	public void setTitle(String title) {
		record.setTitle(title);
		record.save();
		notifyUpdate();
	}

	public boolean isUploaded() {
		// Any state above 0 counts as uploaded; finishUpload writes 1.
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
		// Any failure gives null: a missing file, an unreadable source, or no duration
		// (Long.parseLong(null) throws).
		try {
			if (retriever == null) {
				retriever = new MediaMetadataRetriever();
				// The retriever stays open for later frames until release(). It is shared with
				// release, hence synchronized.
				retriever.setDataSource(getFilePath());
			}
			long ms = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			// The duration is in ms and getFrameAtTime wants µs. Part 0.5 of a 10,000 ms video
			// asks for 5,000,000 µs, then takes the nearest sync frame.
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
		// This keeps the aspect ratio: a 1280x720 frame at width 320 gives 180. The floor of 1
		// keeps a very wide frame valid.
		int height = Math.max(1, frame.getHeight() * width / frame.getWidth());
		return Bitmap.createScaledBitmap(frame, width, height, true);
	}

	/** The address of the uploaded video's page (null before the upload). */
	public String getShareUrl() {
		return record.getShareUrl();
	}

	/** The first frame, the size wide, as an image file for a share; null if there is none. */
	public String getImagePath(int size) {
		Bitmap bmp = getThumbnail(size);
		if (bmp == null) {
			return null;
		}
		// The name holds the id and the size, so each width has one file, overwritten on every
		// call.
		File file = new File(ResHelper.getCachePath(MobSDK.getContext(), "images"), getId() + "_" + size + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			return file.getAbsolutePath();
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
			return null;
		}
	}

	/** The editor's controls show the upload state, and a title typed there is kept. */
	public void bindController(final SrecLocalVideoControllerLand controller) {
		this.controller = controller;
		showState();
		controller.titleEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// TYPE_NULL marks the field as not editable. Text equal to the current title,
				// including a fallback shown there, is not saved.
				if (controller.titleEdit.getInputType() != InputType.TYPE_NULL && !s.toString().equals(getTitle())) {
					setTitle(s.toString());
				}
			}
		});
	}

	private void showState() {
		if (controller != null) {
			Context context = controller.getContext();
			if (isUploaded()) {
				controller.uploadStateText.setText(ResHelper.getStringRes(context, "srec_uploaded"));
			} else if (busy) {
				// The percent fills the "srec_uploading_x" format.
				controller.uploadStateText.setText(context.getString(ResHelper.getStringRes(context, "srec_uploading_x"), progress));
			} else {
				controller.uploadStateText.setText(null);
			}
		}
	}

	private void changed() {
		showState();
		notifyUpdate();
	}

	/**
	 * Uploads the video under the title, showing the progress; onUploaded runs on the UI thread once
	 * the server has the video, at once if it has it already. A failure shows a message.
	 */
	public void startUpload(final Context context, final String title, final Runnable onUploaded) {
		// A share URL means the server has the video already. onUploaded then runs at once on the
		// calling thread.
		if (!TextUtils.isEmpty(getShareUrl())) {
			onUploaded.run();
			return;
		}
		// A call made while an upload runs is dropped, and its onUploaded never runs.
		if (busy) {
			return;
		}
		busy = true;
		progress = 0;
		// This shows 0% before the network work starts.
		changed();
		new ApiTask("upload") {
			protected void doTask() throws Throwable {
				final String shareUrl = upload(title);
				ui.post(new Runnable() {
					public void run() {
						busy = false;
						// The URL is saved before onUploaded runs, so getShareUrl already answers
						// there. The upload state stays unset until finishUpload.
						record.setShareUrl(shareUrl);
						record.save();
						changed();
						onUploaded.run();
					}
				});
			}

			protected void onError(Throwable t) {
				super.onError(t);
				ui.post(new Runnable() {
					public void run() {
						busy = false;
						// The reset makes a retry start from 0, and showState drops the percent.
						progress = 0;
						changed();
						Toast.makeText(context, ResHelper.getStringRes(context, "srec_upload_failed"), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}

	/** Marks the video as uploaded; with deleteFile, the local video goes. */
	public void finishUpload(Context context, boolean deleteFile) {
		// 1 is the value isUploaded tests (> 0).
		record.setUploadState(1);
		record.save();
		changed();
		Toast.makeText(context, ResHelper.getStringRes(context, "srec_video_uploaded"), Toast.LENGTH_SHORT).show();
		if (deleteFile) {
			delete();
		}
	}

	/** Sends the file in pieces (see the class comment) and returns the share URL. */
	private String upload(String title) throws Throwable {
		File file = new File(getFilePath());
		final long size = file.length();
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("appkey", MobSDK.getAppkey());
		req.put("duid", DeviceAuthorizer.authorize(new SHAREREC()));
		req.put("userid", UserManager.getInstance().getUserId());
		req.put("title", title);
		req.put("size", size);
		// This reads the whole file for its MD5 before any piece is sent.
		req.put("checksum", Data.MD5(file));
		HashMap<String, Object> res = post(uploadUrl, null, new Hashon().fromHashMap(req).getBytes("utf-8"));
		String pieceUrl = (String) res.get("uploadurl");
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			long offset = 0;
			// The next piece starts where the server's "received" says, not where the last piece
			// ended. An empty file sends no piece, so the first answer must carry the share URL.
			while (offset < size) {
				// The cast is within int range because the length is never above PIECE.
				byte[] piece = new byte[(int) Math.min(PIECE, size - offset)];
				in.seek(offset);
				in.readFully(piece);
				ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
				headers.add(new KVPair<String>("offset", String.valueOf(offset)));
				res = post(pieceUrl, headers, piece);
				offset = ((Number) res.get("received")).longValue();
				// This is computed in long: 131,072 of 150,000 bytes gives 87.
				final int percent = (int) (offset * 100 / size);
				ui.post(new Runnable() {
					public void run() {
						progress = percent;
						changed();
					}
				});
			}
		} finally {
			in.close();
		}
		// After the loop, res holds the last piece's answer, or the first answer for an empty
		// file.
		String shareUrl = (String) res.get("shareurl");
		if (TextUtils.isEmpty(shareUrl)) {
			throw new Throwable("The upload ended without a share URL: " + new Hashon().fromHashMap(res));
		}
		return shareUrl;
	}

	/** POSTs the body and returns the answer's result; a status other than 200 throws. */
	private static HashMap<String, Object> post(String url, ArrayList<KVPair<String>> headers, byte[] body) throws Throwable {
		final ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// A one-element array, so the anonymous callback can set it.
		final int[] code = new int[1];
		// code and answer are read after rawPost returns, so the callback must have run by then.
		new NetworkHelper().rawPost(url, headers, new ByteArrayPart().append(body), new HttpResponseCallback() {
			public void onResponse(HttpConnection conn) throws Throwable {
				code[0] = conn.getResponseCode();
				// Only a 200 body is read. Any other code leaves the answer empty and throws below
				// with that code.
				if (code[0] == 200) {
					InputStream is = conn.getInputStream();
					byte[] buf = new byte[8192];
					for (int n = is.read(buf); n > 0; n = is.read(buf)) {
						answer.write(buf, 0, n);
					}
					is.close();
				}
			}
		}, null);
		String json = answer.toString("utf-8");
		HashMap<String, Object> res = code[0] == 200 ? new Hashon().fromJson(json) : null;
		// Both the HTTP code and the body's "status" must be 200.
		if (res == null || !Integer.valueOf(200).equals(res.get("status"))) {
			throw new Throwable("Upload answer " + code[0] + ": " + json);
		}
		// The caller gets only the "result" object of the answer.
		@SuppressWarnings("unchecked")
		HashMap<String, Object> result = (HashMap<String, Object>) res.get("result");
		return result;
	}

	/** Deletes the file and the record, and tells the listener. */
	public void delete() {
		// The retriever is freed before the record goes. The map entry is removed under the same
		// lock getLocalItems takes.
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
			// Cleared, so the next getThumbnail opens the file again.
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
