/*
 * Backs a list of locally stored upload items, one row per item with a cached thumbnail, a title,
 * either a size label and upload button or a progress view, and a delete button. Each row's
 * children carry the row as their tag, and the row carries its UploadItem, so one click handler
 * serves every control. Bound items report back through onUpdate and onRemove, which patch the
 * list and refresh. Each refresh also reports the new count to the owning activity. setItems
 * supplies the list and resets the thumbnail cache; with no list the count is zero.
 */
package cn.milalia.gui.components.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.core.gui.preview.PreviewDialog;
import cn.milalia.core.gui.videolist.SrecLocalVideoItemPort;
import cn.milalia.gui.activities.port.LocalVideoListActivity;
import cn.milalia.uploader.biz.UploadItem;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalVideoAdapter extends BaseAdapter implements View.OnClickListener, VideoInfoBase.OnUpdateListener {
	private LocalVideoListActivity owner;
	private ArrayList<UploadItem> videos;
	/**
	 * Thumbnail file paths keyed by item id, so each thumbnail is rendered once and reloaded from
	 * file afterwards; reset by setItems and pruned by onRemove.
	 */
	private HashMap<Long, String> thumbnailPaths;
	private int thumbWidth;
	private int thumbHeight;

	public LocalVideoAdapter(LocalVideoListActivity pageView) {
		this.owner = pageView;

		// Thumbnail box in pixels, used both to request the frame and to size the composed bitmap.
		thumbWidth = DensityUtils.dipToPx(105);
		thumbHeight = DensityUtils.dipToPx(62);
	}

	public void setItems(ArrayList<UploadItem> items) {
		videos = items;
		thumbnailPaths = new HashMap<Long, String>();
	}

	public long getItemId(int position) {
		return position;
	}

	public UploadItem getVideo(int position) {
		return videos == null ? null : videos.get(position);
	}

	public int getCount() {
		return videos == null ? 0 : videos.size();
	}

	public Object getItem(int position) {
		return getVideo(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View convertViewToUse = convertView;
		if (convertViewToUse == null) {
			convertViewToUse = new SrecLocalVideoItemPort(parent.getContext());
		}

		SrecLocalVideoItemPort port = (SrecLocalVideoItemPort) convertViewToUse;
		UploadItem video = getVideo(position);
		// Registering on every bind means any item shown once keeps reporting its changes to this
		// adapter.
		video.setOnUpdateListener(this);
		port.setTag(video);

		// thumbnail
		port.thumbnailView.setTag(port);
		port.thumbnailView.setOnClickListener(this);
		try {
			Bitmap bmp = null;
			// The first bind of an id renders the frame into a fixed-size bitmap and saves it, and
			// later binds read the saved file; any failure is logged and the row keeps its
			// previous background.
			String thumbnailPath = thumbnailPaths.get(video.getId());
			if (TextUtils.isEmpty(thumbnailPath)) {
				Bitmap frame = video.getThumbnail(thumbWidth);
				bmp = createThumbnail(port.thumbnailView, frame);
				thumbnailPath = BitmapHelper.saveBitmap(parent.getContext(), bmp);
				thumbnailPaths.put(video.getId(), thumbnailPath);
			} else {
				bmp = BitmapHelper.getBitmap(thumbnailPath);
			}

			// setBackground exists only from API 16, so older releases use the deprecated setter.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				port.thumbnailView.setBackground(new BitmapDrawable(parent.getResources(), bmp));
			} else {
				port.thumbnailView.setBackgroundDrawable(new BitmapDrawable(parent.getResources(), bmp));
			}
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}

		// title
		String title = getDisplayTitle(video, parent.getContext());
		port.titleText.setText(title);
		port.titleText.setTag(port);
		port.titleText.setOnClickListener(this);

		// upload state
		if (video.isUploading()) {
			port.uploadButton.setVisibility(View.INVISIBLE);
			port.sizeText.setVisibility(View.INVISIBLE);
			port.progressView.setVisibility(View.VISIBLE);
			port.progressView.updateProgress(video.getProgress());
			port.progressView.setTag(port);
			port.progressView.setOnClickListener(this);
			port.uploadingLabel.setVisibility(View.VISIBLE);
		} else {
			port.progressView.setVisibility(View.INVISIBLE);
			port.uploadingLabel.setVisibility(View.INVISIBLE);
			port.uploadButton.setVisibility(View.VISIBLE);
			port.uploadButton.setTag(port);
			port.uploadButton.setOnClickListener(this);
			port.sizeText.setVisibility(View.VISIBLE);
			try {
				// Whole KB, with anything under 1 KB shown as 1 KB and MB shown with one truncated
				// decimal: 1,572,864 bytes is 1536 KB, remainder 512, tenths 512*10/1024 = 5,
				// giving 1.5 MB.
				int size = (int) (video.getFileSize() / 1024); // to KB
				if (size < 1) {
					port.sizeText.setText("1 KB");
				} else if (size < 1024) {
					port.sizeText.setText(size + " KB");
				} else {
					int remainder = size % 1024;
					int tenths = remainder * 10 / 1024;
					port.sizeText.setText((size / 1024) + "." + tenths + " MB");
				}
			} catch(Throwable t) {
				Logger.getInstance().w(t);
			}
		}

		// delete
		port.deleteButton.setTag(port);
		port.deleteButton.setOnClickListener(this);

		return convertViewToUse;
	}

	private Bitmap createThumbnail(View view, Bitmap frame) throws Throwable {
		int width = thumbWidth;
		int height = thumbHeight;
		Bitmap thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(thumbnail);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Centers the frame vertically at x 0: a 62 px box and a 58 px frame give a gap of 2,
		// while a taller frame gives a negative gap that crops its top and bottom.
		int gap = (height - frame.getHeight()) / 2;
		canvas.drawBitmap(frame, 0, gap, paint);
		return thumbnail;
	}

	/**
	 * Falls back from the item title to its default title to the srec_share_a_video_clip string,
	 * treating blank text as missing, and ends with an empty string.
	 */
	private String getDisplayTitle(UploadItem video, Context context) {
		String title = video.getTitle();
		if (title == null || TextUtils.isEmpty(title.trim())) {
			title = video.getDefaultTitle();
			if (title == null || TextUtils.isEmpty(title.trim())) {
				String id = "srec_share_a_video_clip";
				title = context.getString(ResHelper.getStringRes(context, id));
				if (title == null || TextUtils.isEmpty(title.trim())) {
					title = "";
				}
			}
		}
		return title;
	}

	public void onClick(final View v) {
		final SrecLocalVideoItemPort port = (SrecLocalVideoItemPort) v.getTag();
		final UploadItem video = (UploadItem) port.getTag();
		if (v.equals(port.thumbnailView)) {
			PreviewDialog previewPage = new PreviewDialog();
			previewPage.setVideoId(video.getId());
			previewPage.show(v.getContext(), null);
		} else if (v.equals(port.titleText)) {
			// The shared edit panel gets new button listeners on each title click, so confirm
			// applies to the item clicked last; a blank entry leaves the title unchanged and only
			// closes the panel.
			owner.getPageLayout().titleEditPanel.setVisibility(View.VISIBLE);
			owner.getPageLayout().titleEditText.setText(port.titleText.getText());

			owner.getPageLayout().cancelEditButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					owner.getPageLayout().titleEditPanel.setVisibility(View.GONE);
				}
			});
			owner.getPageLayout().confirmEditButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String newTitle = owner.getPageLayout().titleEditText.getText().toString().trim();
					if (!TextUtils.isEmpty(newTitle)) {
						video.setTitle(newTitle);
						video.save();
						notifyDataSetChanged();
					}
					owner.getPageLayout().titleEditPanel.setVisibility(View.GONE);
				}
			});
		} else if (v.equals(port.uploadButton)) {
			// Uploads under the title shown in the row, which may be fallback text, and marks the
			// upload finished from the completion callback.
			CharSequence text = port.titleText.getText();
			final String title = text.toString();
			video.upload(v.getContext(), title, new Runnable() {
				public void run() {
					video.finishUpload(v.getContext(), true);
				}
			});
		} else if (v.equals(port.progressView)) {
			video.cancelUpload();
		} else if (v.equals(port.deleteButton)) {
			video.delete();
		}
	}

	/**
	 * Puts the updated object at the same index, found by id, so later binds use it; ids not in
	 * the list are ignored.
	 */
	public void onUpdate(VideoInfoBase updatedItem) {
		long id = updatedItem.getId();
		int index = -1;
		int size = videos.size();
		for (int i = 0; i < size; i++) {
			UploadItem item = videos.get(i);
			if (item.getId() == id) {
				index = i;
				break;
			}
		}

		if (index != -1) {
			videos.remove(index);
			videos.add(index, (UploadItem) updatedItem);
			notifyDataSetChanged();
		}
	}

	/**
	 * Drops the matching item and its cached thumbnail path before refreshing.
	 */
	public void onRemove(VideoInfoBase removedItem) {
		long id = removedItem.getId();
		UploadItem removed = null;
		for (UploadItem item : videos) {
			if (item.getId() == id) {
				removed = item;
				break;
			}
		}
		if (removed != null) {
			videos.remove(removed);
			thumbnailPaths.remove(id);
			notifyDataSetChanged();
		}
	}

	/**
	 * The owner learns the new count before the list redraws.
	 */
	public void notifyDataSetChanged() {
		if (owner != null) {
			owner.onVideoCountChanged(getCount());
		}
		super.notifyDataSetChanged();
	}
}
