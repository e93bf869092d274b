package cn.milalia.gui.components.land;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.gui.activities.BaseActivity;
import cn.milalia.gui.layouts.land.SrecUploadListItemLand;
import cn.milalia.uploader.biz.UploadItem;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The local videos' list, one row per video: its thumbnail, title, size and upload state. It
 * listens to its videos, so an upload's progress and a removal show at once. A row opens the video
 * in the editor; a video the editor gives up (deleted, or uploaded) goes from the list, and the
 * page's result then holds "refresh" = true.
 */
public class LocalVideoAdapter extends BaseAdapter implements View.OnClickListener, VideoInfoBase.OnUpdateListener {
	private final Context context;
	private FakeActivity activity;
	private ArrayList<UploadItem> videos = new ArrayList<UploadItem>();
	private final HashMap<Long, Bitmap> thumbnails = new HashMap<Long, Bitmap>();

	public LocalVideoAdapter(Context context) {
		this.context = context;
	}

	/** The page that shows the list: it opens the editor and gets the list's result. */
	public void setActivity(FakeActivity activity) {
		this.activity = activity;
	}

	/** Lists the local videos, then reads the thumbnails not read yet in the background. */
	public void loadVideos() {
		// The list is replaced by the one read now, and each of its videos reports its changes to
		// this adapter.
		videos = UploadItem.getLocalItems();
		final ArrayList<UploadItem> missing = new ArrayList<UploadItem>();
		for (UploadItem item : videos) {
			item.setOnUpdateListener(this);
			// Only videos whose thumbnail is not cached yet are read, so a reload reads just what
			// is missing.
			if (!thumbnails.containsKey(item.getId())) {
				missing.add(item);
			}
		}
		notifyDataSetChanged();
		final int width = DensityUtils.dipToPx(160);
		// Thumbnails are read off the UI thread. setActivity must have been called before, since
		// the result is posted through the activity.
		new Thread("LocalVideoAdapter") {
			public void run() {
				final HashMap<Long, Bitmap> loaded = new HashMap<Long, Bitmap>();
				for (UploadItem item : missing) {
					loaded.put(item.getId(), item.getThumbnail(width));
					item.release();
				}
				activity.runOnUIThread(new Runnable() {
					public void run() {
						// The map is only changed on the UI thread, where getView reads it.
						thumbnails.putAll(loaded);
						notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	/** Lists the videos again and reads every thumbnail anew. */
	public void reloadVideos() {
		thumbnails.clear();
		loadVideos();
	}

	public int getCount() {
		return videos.size();
	}

	public UploadItem getItem(int position) {
		return videos.get(position);
	}

	public long getItemId(int position) {
		return getItem(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		SrecUploadListItemLand row = (SrecUploadListItemLand) convertView;
		if (row == null) {
			row = new SrecUploadListItemLand(parent.getContext());
			row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					DensityUtils.dipToPx(90)));
			// The click listener is set only on new rows. Recycled rows keep it, and the tag set
			// below tells which video a row shows.
			row.setOnClickListener(this);
		}
		UploadItem item = getItem(position);
		row.setTag(item);
		// Until its thumbnail is loaded a video gets a null bitmap, which clears the picture a
		// recycled row had.
		row.thumbnail.setImageBitmap(thumbnails.get(item.getId()));
		row.nameText.setText(item.getTitle());
		row.fileSizeText.setText(Formatter.formatShortFileSize(context, item.getFileSize()));
		if (item.isUploaded()) {
			row.durationText.setText(ResHelper.getStringRes(context, "srec_uploaded"));
		} else if (item.isBusy()) {
			row.durationText.setText(context.getString(ResHelper.getStringRes(context, "srec_uploading_x"),
					item.getProgress()));
		} else {
			row.durationText.setText(ResHelper.getStringRes(context, "srec_not_uploaded"));
		}
		return row;
	}

	public void onClick(View v) {
		final UploadItem item = (UploadItem) v.getTag();
		new BaseActivity(item).showForResult(context, null, new FakeActivity() {
			public void onResult(HashMap<String, Object> data) {
				// Only an explicit true for "deleteOnFinish" deletes the video and asks the page
				// to refresh. Any other result just relists.
				if (data != null && Boolean.TRUE.equals(data.get("deleteOnFinish"))) {
					item.delete();
					HashMap<String, Object> result = new HashMap<String, Object>();
					result.put("refresh", true);
					LocalVideoAdapter.this.activity.setResult(result);
				}
				// A trim changes the thumbnail.
				thumbnails.remove(item.getId());
				loadVideos();
			}
		});
	}

	public void onUpdate(VideoInfoBase video) {
		notifyDataSetChanged();
	}

	public void onRemove(VideoInfoBase video) {
		// The video is removed by equality, and the row goes at the next redraw.
		videos.remove(video);
		notifyDataSetChanged();
	}
}
